/*
 * Declares Retrofit calls to full URLs, each taking its own header and query maps. They are a
 * form-encoded POST, a raw-body POST that returns the unparsed response, a GET, and a POST that
 * sends its map through the body converter under a form content type.
 */
package app.network.api;

import com.google.gson.JsonElement;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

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
    @FormUrlEncoded @Headers("Content-Type: application/x-www-form-urlencoded; charset=UTF-8") @POST Call<JsonElement> postEncoded(
        @Url String url, @HeaderMap Map<String, Object> headers, @QueryMap Map<String, Object> query,
        @FieldMap Map<String, Object> postForm);

    /**
     * Returns ResponseBody so the caller reads the raw response bytes.
     */
    @POST Call<ResponseBody> postBody(@Url String url, @HeaderMap Map<String, Object> headers,
        @QueryMap Map<String, Object> query, @Body RequestBody body);

    @GET Call<JsonElement> getQuery(@Url String url, @HeaderMap Map<String, Object> headers,
        @QueryMap Map<String, Object> query);

    @Headers("Content-Type: application/x-www-form-urlencoded; charset=UTF-8") @POST Call<JsonElement> postFields(
        @Url String url, @HeaderMap Map<String, Object> headers, @QueryMap Map<String, Object> query,
        @Body Map<String, Object> postForm);
}
