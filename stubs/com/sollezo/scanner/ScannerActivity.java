/*
 * Stand-in for the badge scanner (camera and barcode reader), which is a device this build
 * cannot use. Instead of reading a code with the camera it lets the user type or paste the code,
 * and answers exactly as the scanner does: result code 123, the scanned meglink in the extra
 * "scanner_result_key" and "scanner_result_finished" = true. A plain code is turned into the
 * scan meglink "meglink://scans/<code>"; a code that is a meglink already is returned as is.
 */
package com.sollezo.scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class ScannerActivity extends Activity {

    public static final int RESULT_SCANNED = 123;
    public static final String SCANNER_RESULT_KEY = "scanner_result_key";
    public static final String SCANNER_RESULT_FINISHED = "scanner_result_finished";

    public EditText codeInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        codeInput = new EditText(this);
        codeInput.setSingleLine(true);
        layout.addView(codeInput);

        Button scanButton = new Button(this);
        scanButton.setText(android.R.string.ok);
        scanButton.setOnClickListener(v -> deliverCode(codeInput.getText().toString()));
        layout.addView(scanButton);

        setContentView(layout);
    }

    /**
     * Ends the scanner with the code read; an empty code cancels.
     */
    public void deliverCode(String code) {
        if (TextUtils.isEmpty(code.trim())) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        String result = code.trim().startsWith("meglink://") ? code.trim() : "meglink://scans/" + code.trim();

        Intent data = new Intent();
        data.putExtra(SCANNER_RESULT_KEY, result);
        data.putExtra(SCANNER_RESULT_FINISHED, true);
        setResult(RESULT_SCANNED, data);
        finish();
    }
}
