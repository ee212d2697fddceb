package com.sollezo.favorites.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.sollezo.favorites.FavoritesManager;
import com.sollezo.main.eventbus.BroadcastEvent;
import com.sollezo.utils.BroadcastUtils;

/**
 * Runs after a new data package of the current event is installed. Favorites and notes live in
 * the user database, apart from the replaced content database: they are read again from there
 * for the current event, and the screens are told to reload their lists against the new content.
 */
public class CopyFavoritesFromDBWorker extends Worker {

    public CopyFavoritesFromDBWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            FavoritesManager.getInstance(getApplicationContext()).loadCurrentEventFavoritesAndNotes();
        } catch (Exception e) {
            e.printStackTrace();
            return Result.failure();
        }

        BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.ITEM_FAVORITED_STATE_CHANGED);

        return Result.success();
    }
}
