/*
 * Base Retrofit callback for both service interfaces: success does nothing unless overridden, and
 * failure logs every error. Network-kind errors are also forwarded to a listener that is held only
 * weakly.
 */
package com.renrivio.renrivio.httpconnection;

import com.bzutils.LogBZ;

import java.lang.ref.WeakReference;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class RestCallback<T> implements Callback<T> {

    private static final String TAG = RestCallback.class.getSimpleName();

    /**
     * Null when the no-argument constructor was used, in which case failure only logs.
     */
    private WeakReference<NetworkFailureListener> mFailureListener;

    public RestCallback() {
    }

    public RestCallback(NetworkFailureListener failureListener) {
        this.mFailureListener = new WeakReference<>(failureListener);
    }

    @Override
    public void success(T t, Response response) {

    }

    @Override
    public void failure(RetrofitError error) {
        // Only connection-level failures reach the listener; HTTP, conversion and unexpected
        // errors are just logged.
        if (error.getKind() == RetrofitError.Kind.NETWORK) {
            if (mFailureListener != null) {
                // The listener may already have been garbage-collected, so get() can return null
                // and the call is then skipped.
                final NetworkFailureListener failureListener = mFailureListener.get();
                if (failureListener != null) {
                    failureListener.handleNetworkFailure(error);
                }
            }
        }

        LogBZ.e("REST error." + error);
    }
}
