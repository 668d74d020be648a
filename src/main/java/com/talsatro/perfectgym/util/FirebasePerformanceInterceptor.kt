package com.talsatro.perfectgym.util

import android.util.Log
import okhttp3.*

// A stand-in for Firebase Performance monitoring, which is not served here: it logs each API
// call's method, URL, response code and duration to the app log instead.
object FirebasePerformanceInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val start = System.nanoTime()
        return chain.proceed(request).also {
            val ms = (System.nanoTime() - start) / 1_000_000
            Log.i("PerfectGym.api", "${request.method()} ${request.url()} -> ${it.code()} in $ms ms")
        }
    }
}
