package com.sollezo.main.tasks;

import android.os.AsyncTask;

import com.sollezo.eventsmanager.AppConfigurationProvider;
import com.sollezo.main.BaseActivity;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.utils.BroadcastUtils;
import com.sollezo.utils.MainUtils;

import java.lang.ref.WeakReference;

/**
 * Checks whether the store offers a newer version of the app than the installed one. The newest
 * store version code comes with the app content ("store_version_code" of the app configuration,
 * which app package updates keep current). Posts STORE_UPDATE, successful when an update exists.
 */
public class CheckStoreUpdateTask extends AsyncTask<Void, Void, Boolean> {

    public final WeakReference<BaseActivity> activityReference;

    public CheckStoreUpdateTask(BaseActivity activity) {
        activityReference = new WeakReference<>(activity);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        BaseActivity activity = activityReference.get();
        if (activity == null) {
            return false;
        }
        int storeVersionCode = AppConfigurationProvider.getValues().optInt("store_version_code", 0);
        return storeVersionCode > MainUtils.currentVersionCode(activity);
    }

    @Override
    protected void onPostExecute(Boolean updateAvailable) {
        BroadcastUtils.sendBroadcastEvent(new BroadcastEvent(BroadcastEvent.BroadcastEventAction.STORE_UPDATE, updateAvailable.booleanValue()));
    }
}
