/*
 * Retrofit declarations for sign-up, login by email or Facebook token, password reset, email
 * verification and confirmation resend. Login and register need no token and return
 * AuthorizeResponse. Only resendconfirmation, newuserstarted and refreshuserdata send the
 * Authorization header.
 */
package com.talsatro.perfectgym.api

import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.entitiesendpoint.VerifyEmailGoApiResult
import io.reactivex.Single
import retrofit2.http.*

interface AuthApi {
    @FormUrlEncoded
    @POST("auth/resetpassword")
    fun resetPassword(@Field("email") email: String): Single<EmptyResponse>

    @POST("auth/resendconfirmation")
    fun resendEmailConfirmationLink(@Header("Authorization") token: String): Single<EmptyResponse>

    /** Answers the action as a bare JSON string, e.g. "LOGIN". */
    @FormUrlEncoded
    @POST("auth/verifyemail")
    fun verifyEmail(@Field("email") email: String): Single<VerifyEmailGoApiResult.Action>

    // The four fields are sent form-encoded, in the same shape the login call uses.
    @FormUrlEncoded
    @POST("auth/register")
    fun register(
        @Field("firstName") firstName: String,
        @Field("lastName") lastName: String,
        @Field("email") email: String,
        @Field("password") password: String
    ): Single<AuthorizeResponse>

    @FormUrlEncoded
    @POST("auth/login")
    fun login(@Field("email") email: String, @Field("password") password: String): Single<AuthorizeResponse>

    @FormUrlEncoded
    @POST("auth/loginfb")
    fun loginWithFb(@Field("accessToken") accessToken: String): Single<AuthorizeResponse>

    @POST("auth/newuserstarted")
    fun sendNewUserStarted(@Header("Authorization") token: String): Single<EmptyResponse>

    // An empty answer only reports success; any refreshed data has to be loaded separately.
    @POST("auth/refreshuserdata")
    fun refreshUserData(@Header("Authorization") token: String): Single<EmptyResponse>
}
