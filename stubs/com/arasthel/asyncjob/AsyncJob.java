// Stand-in for com.arasthel:asyncjob-library (AsyncJob), which no registry here serves. Only the
// members the app calls: the builder runs its background action on a new thread and hands the
// result to the finished action on the main looper.
package com.arasthel.asyncjob;

import android.os.Handler;
import android.os.Looper;

public class AsyncJob<JobResult> {

    public interface AsyncAction<ActionResult> {
        ActionResult doAsync();
    }

    public interface AsyncResultAction<ActionResult> {
        void onResult(ActionResult result);
    }

    private AsyncAction<JobResult> actionInBackground;
    private AsyncResultAction<JobResult> actionOnMainThread;

    /**
     * Runs the background action on its own thread; its result, once there, is posted to the main
     * looper for the finished action.
     */
    public void start() {
        new Thread(() -> {
            final JobResult result = actionInBackground.doAsync();
            if (actionOnMainThread != null) {
                new Handler(Looper.getMainLooper()).post(() -> actionOnMainThread.onResult(result));
            }
        }).start();
    }

    public static class AsyncJobBuilder<JobResult> {

        private AsyncAction<JobResult> asyncAction;
        private AsyncResultAction<JobResult> asyncResultAction;

        public AsyncJobBuilder<JobResult> doInBackground(AsyncAction<JobResult> action) {
            asyncAction = action;
            return this;
        }

        public AsyncJobBuilder<JobResult> doWhenFinished(AsyncResultAction<JobResult> action) {
            asyncResultAction = action;
            return this;
        }

        public AsyncJob<JobResult> create() {
            AsyncJob<JobResult> asyncJob = new AsyncJob<>();
            asyncJob.actionInBackground = asyncAction;
            asyncJob.actionOnMainThread = asyncResultAction;
            return asyncJob;
        }
    }
}
