/*
 * Enters the Tech Week event without a backend and opens its document list, which stays hidden
 * behind a password dialog. A wrong password must be refused with a message, and the right one
 * must reveal the documents.
 */
package com.sollezo.documents;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.sollezo.R;
import com.sollezo.host.AppHost;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.meglinks.Meglink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LockedDocumentsTest {

    @Test
    public void lockedDocumentsAskForThePasswordAndRefuseAWrongOne() throws Exception {
        AppHost host = new AppHost();
        host.launch(null);
        host.run(3000);
        host.tap("I agree");
        host.run(1500);
        host.tap("Tech Week 2038");
        host.run(3000);
        FragmentLauncher.handleMeglink(host.current(), new Meglink("meglink://document/collection"));
        host.run(1000);
        assertFalse(host.visibleTexts().contains("Nimbus Service Overview"));

        // The same dialog's field is kept and reused after the error's OK, so the second attempt
        // types into that dialog.
        EditText password = ShadowDialog.getLatestDialog().findViewById(R.id.edtAuthenticationDialogPassword);
        password.setText("wrong");
        assertTrue(host.tap("Verify"));
        assertTrue(host.waitFor("The password is not correct.", 30000));
        assertTrue(host.tap("OK"));
        host.run(500);

        // The password that unlocks the list in this scenario.
        password.setText("TECHWEEK");
        assertTrue(host.tap("Verify"));
        assertTrue(host.waitFor("Nimbus Service Overview", 30000));
    }
}
