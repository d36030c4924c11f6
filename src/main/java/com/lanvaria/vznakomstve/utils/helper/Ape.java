package com.lanvaria.vznakomstve.utils.helper;

import org.json.JSONArray;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * APE transport: the command array is sent as the raw JSON body.
 */
public interface Ape {

    /**
     * Posted to ape/ on the long-poll client, whose read timeout is 90 s.
     */
    @POST("ape/")
    Call<JSONArray> request(@Body JSONArray commands);
}
