/*
 * Builds the app's PerfectGymApi from one Retrofit instance and delegates every method to it. The
 * OkHttp client applies three interceptors in the order added: headers, logging, then the
 * performance logger. Because headers come first, the log shows the final headers. Gson converts
 * bodies. The Rx adapter hands each call to a scheduler that reads Clears.start when the call is
 * scheduled, falls back to Clears.count if that is null, and then runs the call on
 * Schedulers.io().
 */
package com.talsatro.perfectgym.api

import com.talsatro.perfectgym.db.*
import io.reactivex.schedulers.Schedulers
import okhttp3.*
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/** The API over HTTP: every call carries the app headers and runs on the io scheduler, keeping its Clears.start. */
class RetrofitPerfectGymApi(
    apiUrl: String,
    userAgent: String,
    preferredLanguage: String,
    headers: Map<String, String>,
    logLevel: HttpLoggingInterceptor.Level,
    performanceLogger: Interceptor
) : PerfectGymApi by Retrofit.Builder()
    .baseUrl(apiUrl)
    .client(OkHttpClient.Builder()
        .addInterceptor { chain ->
            val request = chain.request().newBuilder()
            /**
             * header() replaces any value already set under the same name, so each entry in the
             * map ends up as one header.
             */
            headers.forEach { (name, value) -> request.header(name, value) }
            /**
             * User-Agent and Accept-Language are set after the map, so they override entries of
             * the same name in headers.
             */
            chain.proceed(request.header("User-Agent", userAgent).header("Accept-Language", preferredLanguage).build())
        }
        .addInterceptor(HttpLoggingInterceptor().setLevel(logLevel))
        .addInterceptor(performanceLogger)
        .build())
    .addConverterFactory(GsonConverterFactory.create())
    .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.from { call ->
        (Clears.start.get() ?: Clears.count).let { start -> Schedulers.io().scheduleDirect { at(start, call::run) } }
    }))
    .build()
    .create(PerfectGymApi::class.java)
