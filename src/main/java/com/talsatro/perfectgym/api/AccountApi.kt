/*
 * Retrofit declarations for account and device endpoints: profile, notification and privacy
 * settings, remote-account selection and discovery, photo upload, push-token registration and the
 * online-join URL. Every method except onlineJoinUrl sends the token in the Authorization header.
 * The photo extension at the end turns a File into the multipart part that uploadAccountPhoto
 * expects.
 */
package com.talsatro.perfectgym.api

import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.entitiesendpoint.*
import io.reactivex.Single
import java.io.File
import okhttp3.*
import retrofit2.http.*

private const val AUTH = "Authorization"

/**
 * Most calls return EmptyResponse, so callers learn only success or failure. updateAccount and the
 * photo upload return UpdateAccountResponse instead.
 */
interface AccountApi {
    @POST("account/notificationssettings")
    fun updateAccountNotificationsSettings(@Header(AUTH) token: String, @Body params: UpdateAccountNotificationsSettingsParams): Single<EmptyResponse>

    @GET("account/privacysettings")
    fun getAccountPrivacySettings(@Header(AUTH) token: String): Single<List<AccountPrivacySettings>>

    @POST("account/privacysettings")
    fun updateAccountPrivacySettings(@Header(AUTH) token: String, @Body settings: AccountPrivacySettings): Single<EmptyResponse>

    @POST("account/update")
    fun updateAccount(@Header(AUTH) token: String, @Body params: UpdateAccountParams): Single<UpdateAccountResponse>

    /**
     * The id travels in the path as a Long. The account model calls this with the id from a
     * SelectRemoteAccount event.
     */
    @POST("account/remoteaccounts/{remoteAccountId}/select")
    fun selectRemoteAccount(@Header(AUTH) token: String, @Path("remoteAccountId") remoteAccountId: Long): Single<EmptyResponse>

    @Multipart
    @POST("account/photo")
    fun uploadAccountPhoto(@Header(AUTH) token: String, @Part photo: MultipartBody.Part): Single<UpdateAccountResponse>

    /**
     * Sends the push token as a form field. The RegisterDeviceResponse it returns is what a caller
     * needs for the update and unregister paths below.
     */
    @FormUrlEncoded
    @POST("device/register")
    fun registerDevice(@Header(AUTH) token: String, @Field("pushToken") pushToken: String): Single<RegisterDeviceResponse>

    @FormUrlEncoded
    @POST("device/{registrationId}/update")
    fun updateDeviceRegistration(
        @Header(AUTH) token: String,
        @Path("registrationId") registrationId: String,
        @Field("pushToken") pushToken: String
    ): Single<EmptyResponse>

    @POST("device/{registrationId}/unregister")
    fun unregisterDevice(@Header(AUTH) token: String, @Path("registrationId") registrationId: String): Single<EmptyResponse>

    /**
     * This is the only call here with no Authorization header, so it can run before login.
     */
    @GET("onlinejoin/url")
    fun onlineJoinUrl(): Single<String>

    /**
     * Both values are form fields. The account model refuses unavailable companies before it
     * reaches this call.
     */
    @FormUrlEncoded
    @POST("account/remoteaccounts/discover")
    fun discoverRemoteAccount(@Header(AUTH) token: String, @Field("companyId") companyId: Long, @Field("email") email: String): Single<EmptyResponse>
}

/**
 * Builds the part under the field name "photo", using the file's own name. The content type is
 * always image/jpeg, whatever the file holds.
 */
fun PerfectGymApi.updateAccountPhoto(token: String, file: File): Single<UpdateAccountResponse> =
    uploadAccountPhoto(token, MultipartBody.Part.createFormData("photo", file.name, RequestBody.create(MediaType.parse("image/jpeg"), file)))
