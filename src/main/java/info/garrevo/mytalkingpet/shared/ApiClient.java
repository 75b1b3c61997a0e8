/*
 * Holds process-wide HTTP setup, built once when the class loads: an OkHttp client with 3-second
 * connect and read timeouts, and a Retrofit instance over it that uses SERVER_URL as its base and
 * Gson for bodies. Only the OkHttp client is exposed.
 */
package info.garrevo.mytalkingpet.shared;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

public class ApiClient {

    public static final String SERVER_URL = "https://api.example/v1.0/";
    private static OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS);
    private static OkHttpClient httpClient = clientBuilder.build();

    private static Retrofit.Builder retrofitBuilder =
            new Retrofit.Builder()
                    .baseUrl(SERVER_URL)
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .client(httpClient);
    private static Retrofit retrofit = retrofitBuilder.build();

    public static OkHttpClient getHttpClient() {
        return ApiClient.httpClient;
    }
}
