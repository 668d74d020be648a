package com.talsatro.perfectgym

import android.content.Context
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build

import com.talsatro.perfectgym.api.PerfectGymApi
import com.talsatro.perfectgym.api.RetrofitPerfectGymApi
import com.talsatro.perfectgym.data.repo.FetchDataRepo
import com.talsatro.perfectgym.data.repo.PerfectGymDataFetcher
import com.talsatro.perfectgym.util.FirebasePerformanceInterceptor

import java.util.Locale

import okhttp3.logging.HttpLoggingInterceptor

private val Context.currentLocale: Locale
    get() {
        return when {
            // From API 24 the configuration holds a locale list, whose first entry is the primary
            // locale. Older versions expose only the single deprecated locale field.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> resources.configuration.locales[0]
            else -> @Suppress("DEPRECATION") resources.configuration.locale
        }
    }

private fun createApi(): PerfectGymApi {
    val userAgent = DI.provideUserAgentHeader()
    val preferredLanguage = DI.provideLocale().language
    val logLevel = HttpLoggingInterceptor.Level.NONE
    // Version name has the form "major.minor.patch.build"
    val (major, minor, patch, buildNumber) = "1.15.5.001".split('.')
    val headers = mutableMapOf(
            "X-Go-App-Platform" to "Android",
            "X-Go-App-Version" to "$major.$minor.$patch",
            "X-Go-App-Build-Number" to buildNumber,
            "X-Go-Device-Name" to Build.MODEL)
    // The white-label header is sent only when whiteLabelId is non-null.
    DI.config.whiteLabelId?.let { headers += "X-Go-White-Label-ID" to it }
    return RetrofitPerfectGymApi(
            DI.config.apiUrl, userAgent, preferredLanguage, headers, logLevel,
            DI.provideApiPerformanceLogger())
}

internal fun createDataRepo() = FetchDataRepo(PerfectGymDataFetcher(DI.providePerfectGymApi(), DI.providePerfectGymDb()))
fun provideFirebaseApiPerformanceLogger() = FirebasePerformanceInterceptor
private val soundUri: Uri? get() = listOf(RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM).map { RingtoneManager.getDefaultUri(it) }.firstOrNull()
