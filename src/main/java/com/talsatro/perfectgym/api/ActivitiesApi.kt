package com.talsatro.perfectgym.api

import com.talsatro.perfectgym.data.ConnectIntegrationResponse
import com.talsatro.perfectgym.data.EmptyResponse
import com.talsatro.perfectgym.data.RequestTokenResponse
import io.reactivex.Single
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

/** Timeline activities and the tracking services (integrations) that record them. */
interface ActivitiesApi {
    @POST("activities/{activityId}/delete")
    fun deleteActivity(@Header("Authorization") token: String, @Path("activityId") activityId: Long): Single<EmptyResponse>

    /** OAuth 1, step one: a request token and the page where the user authorizes it. */
    @POST("integrations/{trackingServiceId}/token")
    fun requestToken(@Header("Authorization") token: String, @Path("trackingServiceId") trackingServiceId: Long): Single<RequestTokenResponse>

    @FormUrlEncoded
    @POST("integrations/{trackingServiceId}/connect/oauth1")
    fun connectOauth1Integration(
        @Header("Authorization") token: String,
        @Path("trackingServiceId") trackingServiceId: Long,
        @Field("oauthToken") oauthToken: String,
        @Field("oauthVerifier") oauthVerifier: String
    ): Single<ConnectIntegrationResponse>

    @FormUrlEncoded
    @POST("integrations/{trackingServiceId}/connect/oauth2")
    fun connectOauth2Integration(
        @Header("Authorization") token: String,
        @Path("trackingServiceId") trackingServiceId: Long,
        @Field("code") code: String
    ): Single<ConnectIntegrationResponse>

    @POST("integrations/{trackingServiceId}/disconnect")
    fun disconnectTrackingService(@Header("Authorization") token: String, @Path("trackingServiceId") trackingServiceId: Long): Single<EmptyResponse>

    @FormUrlEncoded
    @POST("integrations/configurations/{configurationId}")
    fun updateActivityConfiguration(
        @Header("Authorization") token: String,
        @Path("configurationId") configurationId: Long,
        @Field("isEnabled") isEnabled: Boolean
    ): Single<EmptyResponse>
}
