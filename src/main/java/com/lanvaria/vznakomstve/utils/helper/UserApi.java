/*
 * Declares the session's server requests. NetHelper.getUserApi builds this interface on the client
 * that adds X-Token, and callbacks run on the main thread. Every form key is the @Field value, not
 * the Java parameter name. JsonConverterFactory parses each reply into the declared JSONObject or
 * JSONArray, and a reply of the other kind fails the call. Helper.payVerify is one caller; it
 * reads the reply's error and msg keys.
 */
package com.lanvaria.vznakomstve.utils.helper;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Calls of the session (header X-Token): every call is POST api/user/&lt;method&gt; with form
 * fields, a call without arguments is a plain POST. Lists take "offset" = items already loaded.
 */
public interface UserApi {

    @POST("api/user/updateStatus")
    Call<JSONObject> updateStatus();

    /**
     * country_id is an int here and so is always sent. The String ids of the search and filter
     * calls may be null, and are then left out of the form.
     */
    @FormUrlEncoded
    @POST("api/user/getTopPanel")
    Call<JSONObject> getTopPanel(@Field("country_id") int countryId);

    @POST("api/user/addToTopPanel")
    Call<JSONObject> addToTopPanel();

    /**
     * The int is sent as its decimal text, for example offset 20 becomes offset=20 in the form
     * body.
     */
    @FormUrlEncoded
    @POST("api/user/getUsers")
    Call<JSONObject> getUsers(@Field("offset") int offset);

    @FormUrlEncoded
    @POST("api/user/skipUser")
    Call<JSONObject> skipUser(@Field("user_id") int userId);

    @POST("api/user/restart")
    Call<JSONObject> restart();

    @FormUrlEncoded
    @POST("api/user/setLike")
    Call<JSONObject> setLike(@Field("user_id") int userId);

    @FormUrlEncoded
    @POST("api/user/setRapture")
    Call<JSONObject> setRapture(@Field("user_id") int userId);

    @POST("api/user/searchEdit")
    Call<JSONObject> searchEdit();

    @FormUrlEncoded
    @POST("api/user/searchSave")
    Call<JSONObject> searchSave(@Field("reasons") String reasons, @Field("age_from") String ageFrom, @Field("age_to") String ageTo, @Field("sex") String sex, @Field("country_id") String countryId, @Field("city_id") String cityId, @Field("city_title") String cityTitle, @Field("filter") String filter);

    @FormUrlEncoded
    @POST("api/user/getLikes")
    Call<JSONObject> getLikes(@Field("offset") int offset);

    /**
     * The argument is sent under the key id rather than user_id as in setLike, so swapping the two
     * methods would send the value under the wrong key.
     */
    @FormUrlEncoded
    @POST("api/user/setMutually")
    Call<JSONObject> setMutually(@Field("id") int id);

    @FormUrlEncoded
    @POST("api/user/setMutuallyRapture")
    Call<JSONObject> setMutuallyRapture(@Field("id") int id);

    @FormUrlEncoded
    @POST("api/user/removeLike")
    Call<JSONObject> removeLike(@Field("id") int id);

    @FormUrlEncoded
    @POST("api/user/getMutuallyLikes")
    Call<JSONObject> getMutuallyLikes(@Field("offset") int offset);

    @FormUrlEncoded
    @POST("api/user/archiveMutually")
    Call<JSONObject> archiveMutually(@Field("id") int id);

    @FormUrlEncoded
    @POST("api/user/removeMutually")
    Call<JSONObject> removeMutually(@Field("id") int id);

    @FormUrlEncoded
    @POST("api/user/getMutuallyArchive")
    Call<JSONObject> getMutuallyArchive(@Field("offset") int offset);

    @FormUrlEncoded
    @POST("api/user/removeArchive")
    Call<JSONObject> removeArchive(@Field("user_id") int userId);

    @FormUrlEncoded
    @POST("api/user/getGuests")
    Call<JSONObject> getGuests(@Field("offset") int offset);

    @FormUrlEncoded
    @POST("api/user/removeGuest")
    Call<JSONObject> removeGuest(@Field("user_id") int userId);

    @FormUrlEncoded
    @POST("api/user/getFans")
    Call<JSONObject> getFans(@Field("offset") int offset);

    @FormUrlEncoded
    @POST("api/user/openFan")
    Call<JSONObject> openFan(@Field("id") int id);

    @FormUrlEncoded
    @POST("api/user/getFavorites")
    Call<JSONObject> getFavorites(@Field("offset") int offset);

    @FormUrlEncoded
    @POST("api/user/addToFavorite")
    Call<JSONObject> addToFavorite(@Field("user_id") int userId);

    @FormUrlEncoded
    @POST("api/user/removeFavorite")
    Call<JSONObject> removeFavorite(@Field("id") int id);

    @FormUrlEncoded
    @POST("api/user/getBlacklist")
    Call<JSONObject> getBlacklist(@Field("offset") int offset);

    @FormUrlEncoded
    @POST("api/user/addToBlacklist")
    Call<JSONObject> addToBlacklist(@Field("user_id") int userId);

    @FormUrlEncoded
    @POST("api/user/removeBlacklist")
    Call<JSONObject> removeBlacklist(@Field("id") int id);

    @FormUrlEncoded
    @POST("api/user/getGifts")
    Call<JSONObject> getGifts(@Field("offset") int offset);

    @FormUrlEncoded
    @POST("api/user/removeGiftText")
    Call<JSONObject> removeGiftText(@Field("id") int id);

    @POST("api/user/getGiftsData")
    Call<JSONObject> getGiftsData();

    /**
     * The form key private is a Java keyword, hence the parameter name; its value is an int sent
     * as decimal text.
     */
    @FormUrlEncoded
    @POST("api/user/sendGift")
    Call<JSONObject> sendGift(@Field("user_id") int userId, @Field("gift_id") int giftId, @Field("text") String text, @Field("private") int isPrivate);

    /**
     * The four list calls from here share this shape: their String filters are omitted when null,
     * while offset is always sent.
     */
    @FormUrlEncoded
    @POST("api/user/getTopUsersByRating")
    Call<JSONObject> getTopUsersByRating(@Field("sex") String sex, @Field("country_id") String countryId, @Field("city_id") String cityId, @Field("offset") int offset);

    @FormUrlEncoded
    @POST("api/user/getTopUsersByScores")
    Call<JSONObject> getTopUsersByScores(@Field("sex") String sex, @Field("country_id") String countryId, @Field("city_id") String cityId, @Field("offset") int offset);

    @FormUrlEncoded
    @POST("api/user/getVipUsers")
    Call<JSONObject> getVipUsers(@Field("sex") String sex, @Field("country_id") String countryId, @Field("city_id") String cityId, @Field("offset") int offset);

    /**
     * Unlike getVipUsers, this call sends city_title and no offset.
     */
    @FormUrlEncoded
    @POST("api/user/saveVipUsers")
    Call<JSONObject> saveVipUsers(@Field("sex") String sex, @Field("country_id") String countryId, @Field("city_id") String cityId, @Field("city_title") String cityTitle);

    @FormUrlEncoded
    @POST("api/user/getNewUsers")
    Call<JSONObject> getNewUsers(@Field("sex") String sex, @Field("country_id") String countryId, @Field("city_id") String cityId, @Field("offset") int offset);

    /**
     * saveFilterSettings below sends type plus the same sex, country_id, city_id and city_title
     * keys as saveVipUsers.
     */
    @POST("api/user/getFilterSettings")
    Call<JSONObject> getFilterSettings();

    @FormUrlEncoded
    @POST("api/user/saveFilterSettings")
    Call<JSONObject> saveFilterSettings(@Field("type") String type, @Field("sex") String sex, @Field("country_id") String countryId, @Field("city_id") String cityId, @Field("city_title") String cityTitle);

    @POST("api/user/getVipOffers")
    Call<JSONObject> getVipOffers();

    @FormUrlEncoded
    @POST("api/user/buyVip")
    Call<JSONObject> buyVip(@Field("offer") String offer);

    /**
     * Called by Helper.payVerify with the purchase's first product id and its token. A reply
     * without a true error key lets that method consume the purchase when it has a billing client.
     */
    @FormUrlEncoded
    @POST("api/user/payVerify")
    Call<JSONObject> payVerify(@Field("product_id") String productId, @Field("purchase_token") String purchaseToken);

    @FormUrlEncoded
    @POST("api/user/getContacts")
    Call<JSONObject> getContacts(@Field("offset") int offset);

    /**
     * Declared as JSONArray, so the reply must be a top-level array; an object here makes the
     * converter throw and the call fail.
     */
    @FormUrlEncoded
    @POST("api/user/removeChat")
    Call<JSONArray> removeChat(@Field("user_id") int userId);

    @FormUrlEncoded
    @POST("api/user/getMessages")
    Call<JSONObject> getMessages(@Field("user_id") int userId, @Field("offset") int offset);

    /**
     * captcha_id and captcha_value may be null and are then left out, so a message can be sent
     * with no captcha fields at all.
     */
    @FormUrlEncoded
    @POST("api/user/addMessage")
    Call<JSONObject> addMessage(@Field("user_id") int userId, @Field("message") String message, @Field("mode") int mode, @Field("captcha_id") String captchaId, @Field("captcha_value") String captchaValue);

    @FormUrlEncoded
    @POST("api/user/setTyping")
    Call<JSONObject> setTyping(@Field("user_id") int userId);

    @FormUrlEncoded
    @POST("api/user/setReaded")
    Call<JSONObject> setReaded(@Field("user_id") int userId);

    /**
     * Takes a long, unlike the int ids elsewhere; narrowing it to int would break ids above
     * 2147483647.
     */
    @FormUrlEncoded
    @POST("api/user/removeMessage")
    Call<JSONObject> removeMessage(@Field("id") long id);

    @POST("api/user/getChatFilter")
    Call<JSONObject> getChatFilter();

    @FormUrlEncoded
    @POST("api/user/saveChatFilter")
    Call<JSONObject> saveChatFilter(@Field("min_reputation") int minReputation, @Field("match_filter") int matchFilter);

    @FormUrlEncoded
    @POST("api/user/getUser")
    Call<JSONObject> getUser(@Field("user_id") int userId);

    @FormUrlEncoded
    @POST("api/user/getPhotos")
    Call<JSONObject> getPhotos(@Field("user_id") int userId);

    @FormUrlEncoded
    @POST("api/user/getPhoto")
    Call<JSONObject> getPhoto(@Field("photo_id") int photoId);

    @FormUrlEncoded
    @POST("api/user/removePhoto")
    Call<JSONObject> removePhoto(@Field("photo_id") int photoId);

    @FormUrlEncoded
    @POST("api/user/sendComplaintOnPhoto")
    Call<JSONObject> sendComplaintOnPhoto(@Field("photo_id") int photoId);

    /**
     * reason and add_to_blacklist are ints and always sent, while comment is omitted when null.
     */
    @FormUrlEncoded
    @POST("api/user/sendComplaintOnUser")
    Call<JSONObject> sendComplaintOnUser(@Field("user_id") int userId, @Field("reason") int reason, @Field("comment") String comment, @Field("add_to_blacklist") int addToBlacklist);

    @POST("api/user/profileEdit")
    Call<JSONObject> profileEdit();

    /**
     * All 36 arguments are Strings matched by position, so two swapped arguments still compile and
     * land under each other's keys; callers must follow this order exactly. Null arguments are
     * left out of the form.
     */
    @FormUrlEncoded
    @POST("api/user/profileSaveAll")
    Call<JSONObject> profileSaveAll(@Field("reasons") String reasons, @Field("first_name") String firstName, @Field("birth_date") String birthDate, @Field("sex") String sex, @Field("country_id") String countryId, @Field("city_id") String cityId, @Field("city_title") String cityTitle, @Field("growth") String growth, @Field("weight") String weight, @Field("about") String about, @Field("marriage") String marriage, @Field("children") String children, @Field("education") String education, @Field("finances") String finances, @Field("communication") String communication, @Field("character") String character, @Field("smoking") String smoking, @Field("alcohol") String alcohol, @Field("fitness") String fitness, @Field("hair") String hair, @Field("eye") String eye, @Field("residence") String residence, @Field("status") String status, @Field("job") String job, @Field("has_car") String hasCar, @Field("car_text") String carText, @Field("interests") String interests, @Field("quality") String quality, @Field("aspirations") String aspirations, @Field("music") String music, @Field("films") String films, @Field("books") String books, @Field("vk_hide") String vkHide, @Field("invisible") String invisible, @Field("sound") String sound, @Field("lang") String lang);

    @POST("api/user/restoreProfile")
    Call<JSONObject> restoreProfile();

    @FormUrlEncoded
    @POST("api/user/getVkId")
    Call<JSONObject> getVkId(@Field("user_id") int userId);

    @FormUrlEncoded
    @POST("api/user/getFbId")
    Call<JSONObject> getFbId(@Field("user_id") int userId);

    /**
     * Returns the raw ResponseBody, which passes through Retrofit's built-in converter untouched;
     * the caller reads it and must close it.
     */
    @FormUrlEncoded
    @POST("api/user/getPage")
    Call<ResponseBody> getPage(@Field("alias") String alias);

    /**
     * Sends the same alias field as getPage, but the reply is parsed as a JSONArray.
     */
    @FormUrlEncoded
    @POST("api/user/getHelp")
    Call<JSONArray> getHelp(@Field("alias") String alias);

    /**
     * The photo lists from here on, like the user lists, page by offset only; no count or limit is
     * sent.
     */
    @FormUrlEncoded
    @POST("api/user/getWaitPhotos")
    Call<JSONObject> getWaitPhotos(@Field("offset") int offset);

    @FormUrlEncoded
    @POST("api/user/getActivePhotos")
    Call<JSONObject> getActivePhotos(@Field("offset") int offset);

    @FormUrlEncoded
    @POST("api/user/getApprovedPhotos")
    Call<JSONObject> getApprovedPhotos(@Field("offset") int offset);

    @FormUrlEncoded
    @POST("api/user/getBannedPhotos")
    Call<JSONObject> getBannedPhotos(@Field("offset") int offset);

    /**
     * photo_id goes as an int; approvePhoto, blockPhoto and banPhoto differ only in the path they
     * post to.
     */
    @FormUrlEncoded
    @POST("api/user/approvePhoto")
    Call<JSONObject> approvePhoto(@Field("photo_id") int photoId);

    @FormUrlEncoded
    @POST("api/user/blockPhoto")
    Call<JSONObject> blockPhoto(@Field("photo_id") int photoId);

    @FormUrlEncoded
    @POST("api/user/banPhoto")
    Call<JSONObject> banPhoto(@Field("photo_id") int photoId);

    @FormUrlEncoded
    @POST("api/user/getComplaints")
    Call<JSONObject> getComplaints(@Field("offset") int offset);

    @FormUrlEncoded
    @POST("api/user/ignoreComplaint")
    Call<JSONObject> ignoreComplaint(@Field("id") int id);

    @FormUrlEncoded
    @POST("api/user/blockPhotoByComplaint")
    Call<JSONObject> blockPhotoByComplaint(@Field("id") int id);

    @FormUrlEncoded
    @POST("api/user/banPhotoByComplaint")
    Call<JSONObject> banPhotoByComplaint(@Field("id") int id);

    @FormUrlEncoded
    @POST("api/user/getUserComplaints")
    Call<JSONObject> getUserComplaints(@Field("offset") int offset);

    @FormUrlEncoded
    @POST("api/user/ignoreUserComplaint")
    Call<JSONObject> ignoreUserComplaint(@Field("id") int id);

    @FormUrlEncoded
    @POST("api/user/banUserByComplaint")
    Call<JSONObject> banUserByComplaint(@Field("id") int id);

    @FormUrlEncoded
    @POST("api/user/getModeration")
    Call<JSONObject> getModeration(@Field("offset") int offset);

    @FormUrlEncoded
    @POST("api/user/getBanned")
    Call<JSONObject> getBanned(@Field("offset") int offset);

    @FormUrlEncoded
    @POST("api/user/getUnbanned")
    Call<JSONObject> getUnbanned(@Field("offset") int offset);

    @FormUrlEncoded
    @POST("api/user/getSpammers")
    Call<JSONObject> getSpammers(@Field("offset") int offset);

    @FormUrlEncoded
    @POST("api/user/getSuspicious")
    Call<JSONObject> getSuspicious(@Field("offset") int offset);

    @FormUrlEncoded
    @POST("api/user/banUser")
    Call<JSONObject> banUser(@Field("user_id") int userId);

    @FormUrlEncoded
    @POST("api/user/unbanUser")
    Call<JSONObject> unbanUser(@Field("user_id") int userId);

    @FormUrlEncoded
    @POST("api/user/blockUserName")
    Call<JSONObject> blockUserName(@Field("user_id") int userId);

    @FormUrlEncoded
    @POST("api/user/blockTextFields")
    Call<JSONObject> blockTextFields(@Field("user_id") int userId);

    @FormUrlEncoded
    @POST("api/user/changeSex")
    Call<JSONObject> changeSex(@Field("user_id") int userId);

    @FormUrlEncoded
    @POST("api/user/getUserClones")
    Call<JSONObject> getUserClones(@Field("user_id") int userId, @Field("by_agent") int byAgent, @Field("by_ip") int byIp);

    /**
     * This overloads the method below on the same path, and this one also sends owner_id. count is
     * an Integer, so null omits that key, while limit and offset are always sent.
     */
    @FormUrlEncoded
    @POST("api/user/getLastUserMessages")
    Call<JSONObject> getLastUserMessages(@Field("user_id") int userId, @Field("count") Integer count, @Field("limit") int limit, @Field("offset") int offset, @Field("owner_id") int ownerId);

    /**
     * Same endpoint without owner_id. Java picks this overload from the argument count, so the key
     * is absent rather than sent as 0.
     */
    @FormUrlEncoded
    @POST("api/user/getLastUserMessages")
    Call<JSONObject> getLastUserMessages(@Field("user_id") int userId, @Field("count") Integer count, @Field("limit") int limit, @Field("offset") int offset);

    @FormUrlEncoded
    @POST("api/user/blockUserSpam")
    Call<JSONObject> blockUserSpam(@Field("user_id") int userId);

    /**
     * count is nullable as in getLastUserMessages, so null leaves it out of the form.
     */
    @FormUrlEncoded
    @POST("api/user/getSpam")
    Call<JSONObject> getSpam(@Field("count") Integer count, @Field("limit") int limit, @Field("offset") int offset);

    /**
     * text is omitted when null, while user_id, add_to_stop_list and add_to_spam are always sent.
     */
    @FormUrlEncoded
    @POST("api/user/blockSpam")
    Call<JSONObject> blockSpam(@Field("user_id") int userId, @Field("text") String text, @Field("add_to_stop_list") int addToStopList, @Field("add_to_spam") int addToSpam);

    @FormUrlEncoded
    @POST("api/user/getSpamTexts")
    Call<JSONObject> getSpamTexts(@Field("offset") int offset);

    @FormUrlEncoded
    @POST("api/user/setSpam")
    Call<JSONObject> setSpam(@Field("id") int id);

    @FormUrlEncoded
    @POST("api/user/removeSpam")
    Call<JSONObject> removeSpam(@Field("id") int id);

    @FormUrlEncoded
    @POST("api/user/setNotSpam")
    Call<JSONObject> setNotSpam(@Field("id") int id);

    /**
     * Sends nothing but the path and the X-Token header.
     */
    @POST("api/user/processAllSpam")
    Call<JSONObject> processAllSpam();
}
