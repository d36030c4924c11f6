package com.lanvaria.vznakomstve.utils.helper;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * VK REST API, against the base URL of the server setting "vkApiUrl".
 */
public interface VKApi {

    /**
     * The API version is pinned in the path. Retrofit appends the parameters as a query string,
     * and offset pages through the found cities.
     */
    @GET("method/database.getCities?v=5.131")
    Call<JSONObject> getCities(@Query("access_token") String accessToken,
                               @Query("country_id") String countryId,
                               @Query("q") String query,
                               @Query("offset") int offset,
                               @Query("lang") String lang);
}
