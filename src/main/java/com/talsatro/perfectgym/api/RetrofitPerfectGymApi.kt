package com.talsatro.perfectgym.api

import io.reactivex.schedulers.Schedulers
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/** The API over HTTP: every call carries the app headers and runs on the io scheduler. */
class RetrofitPerfectGymApi(
    apiUrl: String,
    userAgent: String,
    preferredLanguage: String,
    headers: Map<String, String>,
    logLevel: HttpLoggingInterceptor.Level,
    performanceLogger: Interceptor
) : PerfectGymApi by createRetrofit(apiUrl, userAgent, preferredLanguage, headers, logLevel, performanceLogger)
    .create(PerfectGymApi::class.java)

private fun createRetrofit(
    apiUrl: String,
    userAgent: String,
    preferredLanguage: String,
    headers: Map<String, String>,
    logLevel: HttpLoggingInterceptor.Level,
    performanceLogger: Interceptor
): Retrofit {
    val client = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val request = chain.request().newBuilder()
            headers.forEach { (name, value) -> request.header(name, value) }
            request.header("User-Agent", userAgent).header("Accept-Language", preferredLanguage)
            chain.proceed(request.build())
        }
        .addInterceptor(HttpLoggingInterceptor().setLevel(logLevel))
        .addInterceptor(performanceLogger)
        .build()
    return Retrofit.Builder()
        // Retrofit resolves the relative paths against a base URL that ends with a slash.
        .baseUrl(if (apiUrl.endsWith("/")) apiUrl else "$apiUrl/")
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
        .build()
}
