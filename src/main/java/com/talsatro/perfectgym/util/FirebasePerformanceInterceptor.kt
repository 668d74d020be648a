package com.talsatro.perfectgym.util

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response

// A stand-in for Firebase Performance monitoring, which is not served here: it logs each API
// call's method, URL, response code and duration to the app log instead.
object FirebasePerformanceInterceptor : Interceptor {
    private const val TAG = "PerfectGym.api"

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val start = System.nanoTime()
        fun took() = (System.nanoTime() - start) / 1_000_000
        try {
            return chain.proceed(request).also {
                Log.i(TAG, "${request.method()} ${request.url()} -> ${it.code()} in ${took()} ms")
            }
        } catch (e: Exception) {
            Log.w(TAG, "${request.method()} ${request.url()} failed in ${took()} ms: $e")
            throw e
        }
    }
}
