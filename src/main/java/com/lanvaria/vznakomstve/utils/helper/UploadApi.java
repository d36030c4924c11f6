/*
 * Multipart uploads of the session, built by NetHelper.getUploadApi on the token-adding client.
 * MultipartBody.Part arguments are sent as given, while int and String parts become text/plain
 * through JsonConverterFactory.
 */
package com.lanvaria.vznakomstve.utils.helper;

import org.json.JSONObject;

import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * Multipart calls of the session: POST api/upload/&lt;method&gt;.
 */
public interface UploadApi {

    @Multipart
    @POST("api/upload/uploadPhoto")
    Call<JSONObject> uploadPhoto(@Part MultipartBody.Part file);

    @Multipart
    @POST("api/upload/setAvatar")
    Call<JSONObject> setAvatar(@Part("photo_id") int photoId, @Part("crop_hash") String cropHash);

    @Multipart
    @POST("api/upload/sendPhoto")
    Call<JSONObject> sendPhoto(@Part MultipartBody.Part userId, @Part MultipartBody.Part file);
}
