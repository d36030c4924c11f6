/*
 * Bridges a Retrofit Callback to a one-method Listener. A non-null response body goes to the
 * listener. A null body, a network failure or a JSONException thrown by the listener all end in
 * onFail, which is empty here, so subclasses choose how failures are handled.
 */
package com.lanvaria.vznakomstve.utils.callback;

import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ApeCallback<T> implements Callback<T> {

    protected Listener<T> listener;

    protected ApeCallback(Listener<T> l) {
        listener = l;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.body() != null) {
            try {
                listener.run(response.body());
            } catch (JSONException e) {
                e.printStackTrace();
                onFail(e);
            }
        } else {
            // Non-2xx responses land here too, because Retrofit leaves body() null for them.
            onFail(new Throwable());
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        onFail(t);
    }

    /**
     * Общая обработка ошибок, например, бросить лог
     */
    protected void onFail(Throwable throwable) {}

    public interface Listener<T> {
        void run(T data) throws JSONException;
    }
}
