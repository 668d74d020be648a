package com.talsatro.perfectgym.api

import com.talsatro.perfectgym.data.EmptyResponse
import com.talsatro.perfectgym.data.JoinChallengeResponse
import com.talsatro.perfectgym.data.JoinCompetitionResponse
import io.reactivex.Single
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

/** Joining (with the tracking service whose activities count), dropping and leaving club games. */
interface GamesApi {
    @FormUrlEncoded
    @POST("challenges/{challengeId}/join")
    fun joinChallenge(
        @Header("Authorization") token: String,
        @Path("challengeId") challengeId: Long,
        @Field("trackingServiceId") trackingServiceId: Long
    ): Single<JoinChallengeResponse>

    @POST("challenges/{challengeId}/drop")
    fun dropChallenge(@Header("Authorization") token: String, @Path("challengeId") challengeId: Long): Single<EmptyResponse>

    @FormUrlEncoded
    @POST("competitions/{competitionId}/join")
    fun joinCompetition(
        @Header("Authorization") token: String,
        @Path("competitionId") competitionId: Long,
        @Field("trackingServiceId") trackingServiceId: Long
    ): Single<JoinCompetitionResponse>

    @POST("competitions/{competitionId}/leave")
    fun leaveCompetition(@Header("Authorization") token: String, @Path("competitionId") competitionId: Long): Single<EmptyResponse>
}
