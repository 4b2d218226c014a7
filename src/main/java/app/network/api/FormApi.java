package app.network.api;

import com.google.gson.j_2;

import h.f0;
import h.h0;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface FormApi {
    @FormUrlEncoded @Headers("Content-Type: application/x-www-form-urlencoded; charset=UTF-8") @POST Call<j_2> postEncoded(
        @Url String url, @HeaderMap Map<String, Object> headers, @QueryMap Map<String, Object> query,
        @FieldMap Map<String, Object> postForm);

    @POST Call<h0> postBody(@Url String url, @HeaderMap Map<String, Object> headers,
        @QueryMap Map<String, Object> query, @Body f0 body);

    @GET Call<j_2> getQuery(@Url String url, @HeaderMap Map<String, Object> headers,
        @QueryMap Map<String, Object> query);

    @Headers("Content-Type: application/x-www-form-urlencoded; charset=UTF-8") @POST Call<j_2> postFields(
        @Url String url, @HeaderMap Map<String, Object> headers, @QueryMap Map<String, Object> query,
        @Body Map<String, Object> postForm);
}
