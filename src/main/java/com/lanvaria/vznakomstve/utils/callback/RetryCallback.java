/*
 * On a failed request, shows a dialog offering retry or cancel. Retry calls onRetry and, two
 * seconds later, enqueues a copy of the call with this same callback, so the cycle can repeat
 * until the request succeeds or the user cancels. Cancel, or any exception while building the
 * dialog, hands the original error to onFail.
 */
package com.lanvaria.vznakomstve.utils.callback;

import android.content.Context;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import com.lanvaria.vznakomstve.R;

import retrofit2.Call;

public class RetryCallback<T> extends SimpleCallback<T> {

    private Context context;

    public RetryCallback(Context c, Listener<T> l) {
        super(l);
        context = c;
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        // onDone runs before the dialog appears, so subclasses can end their loading state while
        // the user decides.
        onDone(call);
        try {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.warning)
                    .setMessage(R.string.alert_server_error)
                    .setPositiveButton(R.string.button_retry, (dialog, id) -> {
                        onRetry();
                        // A Retrofit Call can be executed only once, so each retry enqueues a
                        // clone of it.
                        new Handler().postDelayed(() -> call.clone().enqueue(this), 2000);
                    })
                    .setNegativeButton(R.string.button_cancel, (dialog, id) -> {
                        t.printStackTrace();
                        onFail(t);
                    })
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
            onFail(t);
        }
    }
}
