package com.lanvaria.vznakomstve.utils.callback;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Callback with a completion step (onDone) that runs on success and on failure, before the answer
 * or the error is handled, and a retry hook for subclasses.
 */
public class SimpleCallback<T> extends ApeCallback<T> {

    public SimpleCallback(Listener<T> l) {
        super(l);
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        // onDone runs before the listener sees the response.
        onDone(call);
        super.onResponse(call, response);
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        // Failures go to onFail, after onDone, instead of to the parent's onFailure.
        onDone(call);
        onFail(t);
    }

    /**
     * Runs once the request has finished, successfully or not.
     */
    protected void onDone(Call<T> call) {}

    /**
     * Runs when a failed request is about to be sent again.
     */
    protected void onRetry() {}
}
