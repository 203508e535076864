/*
 * Keeps one Retrofit TMB_Interface and rebuilds it whenever Common.API_URL no longer equals the
 * base it was built with, so assigning a new server root takes effect on the next getInterface
 * call. Every instance shares one OkHttpClient, whose interceptor reads the login token from the
 * app's preferences on each request.
 */
package io.lanrilix.tm.browser.network;

import android.text.TextUtils;

import io.lanrilix.tm.browser.BaseApplication;
import io.lanrilix.tm.browser.common.Common;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds TMB_Interface on Common.API_URL. The three getters share that base; the interface's
 * paths already name each call. A request without an Authorization header gets the stored login
 * token ("Bearer ...") when there is one.
 */
public class TMB_RestfulAdapter {

    private static final OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(chain -> {
                Request request = chain.request();
                // Read on each request, so a token stored or cleared after login takes effect
                // without rebuilding the client.
                String token = BaseApplication.getInstance().getSPController().getLoginToken();
                // An Authorization header set on the call itself is kept; the stored token is
                // written unchanged as the header value.
                if (!TextUtils.isEmpty(token) && request.header("Authorization") == null)
                    request = request.newBuilder().header("Authorization", token).build();
                return chain.proceed(request);
            })
            .build();

    private static TMB_Interface api;
    private static String apiBase;

    /**
     * synchronized, so api and apiBase are always read and replaced as a pair.
     */
    public static synchronized TMB_Interface getInterface() {
        // Compares with equals, so assigning an equal string to API_URL keeps the cached
        // interface.
        if (api == null || !Common.API_URL.equals(apiBase)) {
            apiBase = Common.API_URL;
            // Retrofit requires the base URL to end in "/", which the initializer of
            // Common.API_URL adds; Gson converts the bodies and the RxJava adapter makes calls
            // return Observables.
            api = new Retrofit.Builder()
                    .baseUrl(apiBase)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build()
                    .create(TMB_Interface.class);
        }
        return api;
    }

    public static TMB_Interface getV10Interface() {
        return getInterface();
    }

    public static TMB_Interface getNewInterface() {
        return getInterface();
    }
}
