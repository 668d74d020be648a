/*
 * Retrofit declarations for favourite clubs and trainers, the check-in QR code and the list of
 * people in clubs. All of them send the token in the Authorization header.
 */
package com.talsatro.perfectgym.api

import com.talsatro.perfectgym.data.*
import io.reactivex.Single
import retrofit2.http.*

interface ClubsApi {
    @POST("clubs/{clubId}/favourite")
    fun addClubToFavourites(@Header("Authorization") token: String, @Path("clubId") clubId: Long): Single<EmptyResponse>

    @DELETE("clubs/{clubId}/favourite")
    fun removeClubFromFavourites(@Header("Authorization") token: String, @Path("clubId") clubId: Long): Single<EmptyResponse>

    @POST("trainers/{trainerId}/favourite")
    fun addTrainerToFavourites(@Header("Authorization") token: String, @Path("trainerId") trainerId: Long): Single<EmptyResponse>

    @DELETE("trainers/{trainerId}/favourite")
    fun removeTrainerFromFavourites(@Header("Authorization") token: String, @Path("trainerId") trainerId: Long): Single<EmptyResponse>

    // The QR code is generated for one remote account, passed as a query value.
    @GET("checkin/qrcode")
    fun generateQrCode(@Header("Authorization") token: String, @Query("remoteAccountId") remoteAccountId: Long): Single<GenerateQrCodeResponse>

    @GET("clubs/whoisin")
    fun getWhoIsInClub(@Header("Authorization") token: String): Single<List<PeopleInClub>>
}
