package com.lanvaria.vznakomstve.utils.helper;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * nginx push-stream style long poll on the user's channel (sid).
 */
public interface PushStream {

    /**
     * The raw body is returned, and the caller reads and parses it. The call uses the 90 s
     * read-timeout client.
     */
    @GET("push/lp")
    Call<ResponseBody> lp(@Query("sid") String sid);
}
