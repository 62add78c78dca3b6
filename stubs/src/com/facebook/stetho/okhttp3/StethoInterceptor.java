// Stand-in for com.facebook.stetho.okhttp3.StethoInterceptor (Stetho, not served by the build's registry);
// only what the app calls: the no-argument constructor, used as an OkHttp network interceptor.
package com.facebook.stetho.okhttp3;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Stetho reports each call to Chrome DevTools; with no Stetho inspector in this build there is no one to
 * report to, so the call is passed on unchanged.
 */
public class StethoInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
