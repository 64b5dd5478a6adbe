package com.renrivio.renrivio.httpconnection;

import retrofit.RetrofitError;

/**
 * RestCallback holds implementers only through a weak reference, so something else must keep them
 * alive for them to be notified.
 */
public interface NetworkFailureListener {

    /**
     * This will notify the listener that the network calls failed in some way.
     * @param error the failure reported by Retrofit
     */
    void handleNetworkFailure(RetrofitError error);
}
