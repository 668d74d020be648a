/*
 * Retrofit declarations for creating and ending goals and for generating a referral. ProfileApi
 * extends this interface, so these calls are reachable through it too.
 */
package com.talsatro.perfectgym.api

import com.talsatro.perfectgym.data.*
import io.reactivex.Single
import retrofit2.http.*

interface GoalApi {

    @POST("goals/create")
    fun createGoal(@Header("Authorization") token: String, @Body param: CreateGoalParam): Single<CreateGoalResponse>

    // The goal id goes in the path. The call returns EndGoalResponse rather than an empty answer.
    @POST("goals/{goalId}/end")
    fun endGoal(@Header("Authorization") token: String, @Path("goalId") goalId: Long): Single<EndGoalResponse>

    @POST("referrals/generate")
    fun generateReferral(@Header("Authorization") token: String): Single<GenerateReferralResponse>
}
