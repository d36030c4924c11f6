/*
 * Declares the requests that need no session. NetHelper.getGuestApi builds this interface on the
 * plain client, so no X-Token header is attached. Each call posts its String arguments as form
 * fields, and JsonConverterFactory turns the reply into a JSONObject.
 */
package com.lanvaria.vznakomstve.utils.helper;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Calls made without a session: every call is POST api/guest/&lt;method&gt; with form fields.
 */
public interface GuestApi {

    @FormUrlEncoded
    @POST("api/guest/login")
    Call<JSONObject> login(@Field("token") String token);

    @FormUrlEncoded
    @POST("api/guest/start")
    Call<JSONObject> start(@Field("token") String token, @Field("type") String type, @Field("lang") String lang);

    /**
     * The Google ID token goes under the key id_token. A null argument here, as in every method of
     * this interface, is left out of the form rather than sent empty.
     */
    @FormUrlEncoded
    @POST("api/guest/googleTrySignIn")
    Call<JSONObject> googleTrySignIn(@Field("id_token") String idToken, @Field("lang") String lang);

    @FormUrlEncoded
    @POST("api/guest/feedback")
    Call<JSONObject> feedback(@Field("email") String email, @Field("message") String message, @Field("lang") String lang);

    @FormUrlEncoded
    @POST("api/guest/emailLogin")
    Call<JSONObject> emailLogin(@Field("email") String email, @Field("password") String password, @Field("lang") String lang);

    /**
     * These are eight positional String arguments, so two swapped ones still compile and are sent
     * under each other's keys; callers must keep this order.
     */
    @FormUrlEncoded
    @POST("api/guest/googleSignUp")
    Call<JSONObject> googleSignUp(@Field("id_token") String idToken,
                                  @Field("first_name") String firstName,
                                  @Field("sex") String sex,
                                  @Field("birth_date") String birthDate,
                                  @Field("country_id") String countryId,
                                  @Field("city_id") String cityId,
                                  @Field("city_title") String cityTitle,
                                  @Field("lang") String lang);
}
