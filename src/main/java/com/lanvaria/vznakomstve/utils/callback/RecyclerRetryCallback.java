/*
 * Keeps a recycler adapter's loading flag in step with a request made through RetryCallback.
 * Loading is switched on when the user picks retry and switched off whenever onDone runs, which
 * includes the start of every failure.
 */
package com.lanvaria.vznakomstve.utils.callback;

import android.content.Context;

import com.lanvaria.vznakomstve.utils.adapter.AbstractJsonRecyclerLoaderAdapter;

import org.json.JSONObject;

import retrofit2.Call;

public class RecyclerRetryCallback extends RetryCallback<JSONObject> {

    protected AbstractJsonRecyclerLoaderAdapter adapter;

    public RecyclerRetryCallback(Context context, AbstractJsonRecyclerLoaderAdapter adapter, Listener<JSONObject> listener) {
        super(context, listener);
        this.adapter = adapter;
    }

    @Override
    protected void onRetry() {
        adapter.setLoading(true);
    }

    @Override
    protected void onDone(Call<JSONObject> call) {
        super.onDone(call);
        adapter.setLoading(false);
    }
}
