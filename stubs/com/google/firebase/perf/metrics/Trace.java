// Stand-in for Firebase Performance's Trace (com.google.firebase:firebase-perf), which no registry
// here serves: it measures the time between start and stop and logs it.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

public class Trace {

    private final String name;
    private long startTime = -1;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startTime = SystemClock.elapsedRealtime();
    }

    /**
     * Ends the trace and logs its duration; a trace that was never started is ignored.
     */
    public void stop() {
        if (startTime < 0) {
            return;
        }
        Log.d("FirebasePerformance", "Trace " + name + ": " + (SystemClock.elapsedRealtime() - startTime) + " ms");
        startTime = -1;
    }
}
