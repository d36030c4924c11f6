/*
 * Converts between HTTP bodies and org.json values for the Retrofit instances NetHelper builds. A
 * reply declared as JSONObject or JSONArray is read as text and parsed. A request value becomes a
 * JSON or plain-text body. Any other type gets null, which makes Retrofit look to its other
 * converters, such as its built-in one for ResponseBody.
 */
package com.lanvaria.vznakomstve.utils.helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Retrofit converter for org.json: JSONObject and JSONArray bodies both ways, plain values as
 * text parts of multipart calls. ResponseBody passes through Retrofit's own converter.
 */
public class JsonConverterFactory extends Converter.Factory {

    private static final MediaType MEDIA_JSON = MediaType.parse("application/json; charset=UTF-8");
    private static final MediaType MEDIA_TEXT = MediaType.parse("text/plain; charset=UTF-8");

    public static JsonConverterFactory create() {
        return new JsonConverterFactory();
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        if (type == JSONObject.class) {
            return (Converter<ResponseBody, JSONObject>) body -> {
                try {
                    return new JSONObject(body.string());
                } catch (JSONException e) {
                    // A reply that is not valid JSON of the declared kind surfaces as an
                    // IOException, so Retrofit reports it through the call's failure path.
                    throw new IOException(e);
                } finally {
                    body.close();
                }
            };
        }
        if (type == JSONArray.class) {
            return (Converter<ResponseBody, JSONArray>) body -> {
                try {
                    return new JSONArray(body.string());
                } catch (JSONException e) {
                    throw new IOException(e);
                } finally {
                    body.close();
                }
            };
        }
        return null;
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        if (type == JSONObject.class || type == JSONArray.class) {
            // Used for @Body and @Part values, such as Ape's command array, which is sent as its
            // compact JSON text.
            return (Converter<Object, RequestBody>) value -> RequestBody.create(MEDIA_JSON, value.toString());
        }
        // int.class counts as primitive, so UploadApi.setAvatar(42, "ab") sends parts whose bodies
        // are "42" and "ab", both text/plain. MultipartBody.Part arguments never reach this
        // method.
        if (type == String.class || (type instanceof Class && (((Class<?>) type).isPrimitive() || Number.class.isAssignableFrom((Class<?>) type)))) {
            return (Converter<Object, RequestBody>) value -> RequestBody.create(MEDIA_TEXT, String.valueOf(value));
        }
        return null;
    }
}
