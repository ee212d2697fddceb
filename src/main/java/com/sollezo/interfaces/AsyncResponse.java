package com.sollezo.interfaces;

/**
 * Receives the results of background work: a resolved download address, or the end of a sync.
 */
public interface AsyncResponse {

    void processAsyncResponseFinish(String result, String url);

    void onAsyncResponseProcessFinish();
}
