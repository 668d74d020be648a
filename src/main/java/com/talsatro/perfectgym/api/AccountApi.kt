package com.talsatro.perfectgym.api

import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.entitiesendpoint.UpdateAccountNotificationsSettingsParams
import com.talsatro.perfectgym.entitiesendpoint.UpdateAccountParams
import io.reactivex.Single
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

interface AccountApi {
    @POST("account/notificationssettings")
    fun updateAccountNotificationsSettings(@Header("Authorization") token: String, @Body params: UpdateAccountNotificationsSettingsParams): Single<EmptyResponse>

    @GET("account/privacysettings")
    fun getAccountPrivacySettings(@Header("Authorization") token: String): Single<List<AccountPrivacySettings>>

    @POST("account/privacysettings")
    fun updateAccountPrivacySettings(@Header("Authorization") token: String, @Body settings: AccountPrivacySettings): Single<EmptyResponse>

    @POST("account/update")
    fun updateAccount(@Header("Authorization") token: String, @Body params: UpdateAccountParams): Single<UpdateAccountResponse>

    @POST("account/remoteaccounts/{remoteAccountId}/select")
    fun selectRemoteAccount(@Header("Authorization") token: String, @Path("remoteAccountId") remoteAccountId: Long): Single<EmptyResponse>

    /** The photo as the multipart part "photo"; called through [updateAccountPhoto]. */
    @Multipart
    @POST("account/photo")
    fun uploadAccountPhoto(@Header("Authorization") token: String, @Part photo: MultipartBody.Part): Single<UpdateAccountResponse>

    @FormUrlEncoded
    @POST("device/register")
    fun registerDevice(@Header("Authorization") token: String, @Field("pushToken") pushToken: String): Single<RegisterDeviceResponse>

    @FormUrlEncoded
    @POST("device/{registrationId}/update")
    fun updateDeviceRegistration(
        @Header("Authorization") token: String,
        @Path("registrationId") registrationId: String,
        @Field("pushToken") pushToken: String
    ): Single<EmptyResponse>

    @POST("device/{registrationId}/unregister")
    fun unregisterDevice(@Header("Authorization") token: String, @Path("registrationId") registrationId: String): Single<EmptyResponse>

    /** Answers the URL as a bare JSON string. */
    @GET("onlinejoin/url")
    fun onlineJoinUrl(): Single<String>

    @FormUrlEncoded
    @POST("account/remoteaccounts/discover")
    fun discoverRemoteAccount(
        @Header("Authorization") token: String,
        @Field("companyId") companyId: Long,
        @Field("email") email: String
    ): Single<EmptyResponse>
}

fun PerfectGymApi.updateAccountPhoto(token: String, file: File): Single<UpdateAccountResponse> =
    uploadAccountPhoto(token, MultipartBody.Part.createFormData("photo", file.name, RequestBody.create(MediaType.parse("image/jpeg"), file)))
