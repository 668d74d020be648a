/*
 * Retrofit declarations for profile actions. They cover joining challenges and competitions
 * through a tracking service, dropping or leaving them, deleting activities, and connecting,
 * disconnecting and configuring tracking-service integrations. Every call sends the token in the
 * Authorization header. Because the interface extends GoalApi, goal and referral calls come with
 * it.
 */
package com.talsatro.perfectgym.api

import com.talsatro.perfectgym.data.*
import io.reactivex.Single
import retrofit2.http.*

private const val AUTH = "Authorization"

/**
 * An implementation of ProfileApi must also provide the GoalApi methods.
 */
interface ProfileApi : GoalApi {
    /**
     * The tracking service is a form field, so joining a challenge ties it to the service that
     * will report progress. The same shape is used for competitions below.
     */
    @FormUrlEncoded
    @POST("challenges/{challengeId}/join")
    fun joinChallenge(
        @Header(AUTH) token: String,
        @Path("challengeId") challengeId: Long,
        @Field("trackingServiceId") trackingServiceId: Long
    ): Single<JoinChallengeResponse>

    /**
     * Dropping a challenge and leaving a competition return only success or failure.
     */
    @POST("challenges/{challengeId}/drop")
    fun dropChallenge(@Header(AUTH) token: String, @Path("challengeId") challengeId: Long): Single<EmptyResponse>

    @FormUrlEncoded
    @POST("competitions/{competitionId}/join")
    fun joinCompetition(
        @Header(AUTH) token: String,
        @Path("competitionId") competitionId: Long,
        @Field("trackingServiceId") trackingServiceId: Long
    ): Single<JoinCompetitionResponse>

    @POST("competitions/{competitionId}/leave")
    fun leaveCompetition(@Header(AUTH) token: String, @Path("competitionId") competitionId: Long): Single<EmptyResponse>

    @POST("activities/{activityId}/delete")
    fun deleteActivity(@Header(AUTH) token: String, @Path("activityId") activityId: Long): Single<EmptyResponse>

    /** OAuth 1, step one: a request token and the page where the user authorizes it. */
    @POST("integrations/{trackingServiceId}/token")
    fun requestToken(@Header(AUTH) token: String, @Path("trackingServiceId") trackingServiceId: Long): Single<RequestTokenResponse>

    /**
     * OAuth 1 step two: after the user authorizes, the request token and the verifier the provider
     * returned are sent together as form fields.
     */
    @FormUrlEncoded
    @POST("integrations/{trackingServiceId}/connect/oauth1")
    fun connectOauth1Integration(
        @Header(AUTH) token: String,
        @Path("trackingServiceId") trackingServiceId: Long,
        @Field("oauthToken") oauthToken: String,
        @Field("oauthVerifier") oauthVerifier: String
    ): Single<ConnectIntegrationResponse>

    /**
     * For OAuth 2, the authorization code is the only form field sent.
     */
    @FormUrlEncoded
    @POST("integrations/{trackingServiceId}/connect/oauth2")
    fun connectOauth2Integration(
        @Header(AUTH) token: String,
        @Path("trackingServiceId") trackingServiceId: Long,
        @Field("code") code: String
    ): Single<ConnectIntegrationResponse>

    /**
     * Disconnecting uses the same tracking-service id as the connect calls.
     */
    @POST("integrations/{trackingServiceId}/disconnect")
    fun disconnectTrackingService(@Header(AUTH) token: String, @Path("trackingServiceId") trackingServiceId: Long): Single<EmptyResponse>

    /**
     * Retrofit writes the Boolean field as "true" or "false" in the form body.
     */
    @FormUrlEncoded
    @POST("integrations/configurations/{configurationId}")
    fun updateActivityConfiguration(
        @Header(AUTH) token: String,
        @Path("configurationId") configurationId: Long,
        @Field("isEnabled") isEnabled: Boolean
    ): Single<EmptyResponse>
}
