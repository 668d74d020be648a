package com.talsatro.perfectgym.api

import com.talsatro.perfectgym.data.EmptyResponse
import com.talsatro.perfectgym.data.GenerateQrCodeResponse
import com.talsatro.perfectgym.data.PeopleInClub
import io.reactivex.Single
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** Favourite clubs and trainers, the check-in code and who is in the clubs now. */
interface ClubsApi {
    @POST("clubs/{clubId}/favourite")
    fun addClubToFavourites(@Header("Authorization") token: String, @Path("clubId") clubId: Long): Single<EmptyResponse>

    @DELETE("clubs/{clubId}/favourite")
    fun removeClubFromFavourites(@Header("Authorization") token: String, @Path("clubId") clubId: Long): Single<EmptyResponse>

    @POST("trainers/{trainerId}/favourite")
    fun addTrainerToFavourites(@Header("Authorization") token: String, @Path("trainerId") trainerId: Long): Single<EmptyResponse>

    @DELETE("trainers/{trainerId}/favourite")
    fun removeTrainerFromFavourites(@Header("Authorization") token: String, @Path("trainerId") trainerId: Long): Single<EmptyResponse>

    @GET("checkin/qrcode")
    fun generateQrCode(@Header("Authorization") token: String, @Query("remoteAccountId") remoteAccountId: Long): Single<GenerateQrCodeResponse>

    /** The people in the user's home club (or clubs) now. */
    @GET("clubs/whoisin")
    fun getWhoIsInClub(@Header("Authorization") token: String): Single<List<PeopleInClub>>
}
