/*
 * Builds one shared Retrofit client for the backend and hands it out until resetApiClient clears
 * it. An OkHttp interceptor adds the Package-Name and Authorization headers to every request, and
 * their values are read from Prefs only when the client is built. Storing a new key therefore
 * takes effect only after resetApiClient and a fresh getClient.
 */
package com.welrozo.androidsdk.network;

import android.content.Context;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.welrozo.androidsdk.app.Config;
import com.welrozo.androidsdk.utils.Prefs;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit client of the backend; each request carries the package name and the stored keys.
 */
public class ApiClient {

    private static Retrofit retrofit = null;

    public static Retrofit getClient(Context context) {
        if (retrofit == null) {
            final String packageName = context.getPackageName();
            Prefs prefs = Prefs.with(context);
            // Both keys follow the Token api_key= prefix with two colons between them; a key not
            // yet stored comes back from Prefs as null, and Java string concatenation writes it as
            // the text null.
            final String authorization = "Token api_key=" + prefs.getApiKey() + "::" + prefs.getPartnerApiKey();
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
                @Override
                public okhttp3.Response intercept(Chain chain) throws IOException {
                    Request request = chain.request().newBuilder()
                            .header("Package-Name", packageName)
                            .header("Authorization", authorization)
                            .build();
                    return chain.proceed(request);
                }
            }).build();

            // The Gson naming policy maps camel-case fields to lower-case underscore names, so
            // imageUrl is read from image_url and shopAddress from shop_address.
            retrofit = new Retrofit.Builder()
                    .baseUrl(Config.BASE_URL)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create(new GsonBuilder()
                            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()))
                    .build();
        }
        return retrofit;
    }

    /**
     * Drops the client, so that the next one carries a newly stored api key
     */
    public static void resetApiClient() {
        retrofit = null;
    }
}
