package com.talsatro.perfectgym.api

import com.talsatro.perfectgym.data.DbBooking
import com.talsatro.perfectgym.data.DbClasses
import com.talsatro.perfectgym.data.EmptyResponse
import com.talsatro.perfectgym.data.StreamingLinkResponse
import com.talsatro.perfectgym.entitiesendpoint.RateClassParams
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ClassesApi {
    /** The timetable of the companies; companyId is repeated once per company. */
    @GET("data/classes")
    fun getClasses(@Header("Authorization") token: String, @Query("companyId") companyIds: List<Long>): Single<List<DbClasses>>

    @POST("classes/{classId}/booking")
    fun bookClass(@Header("Authorization") token: String, @Path("classId") classId: Long): Single<DbBooking>

    @DELETE("classes/{classId}/booking/{bookingId}")
    fun unbookClass(@Header("Authorization") token: String, @Path("classId") classId: Long, @Path("bookingId") bookingId: Long): Single<EmptyResponse>

    @POST("classes/rating")
    fun rateClasses(@Header("Authorization") token: String, @Body params: RateClassParams): Single<EmptyResponse>

    @POST("classes/visits/{classesVisitId}/dismissrating")
    fun dismissRating(@Header("Authorization") token: String, @Path("classesVisitId") classesVisitId: Long): Single<EmptyResponse>

    @POST("classes/{classId}/streaminglink")
    fun generateStreamingLink(@Header("Authorization") token: String, @Path("classId") classId: Long): Single<StreamingLinkResponse>

    @POST("classes/types/{classTypeId}/favourite")
    fun addClassTypeToFavourites(@Header("Authorization") token: String, @Path("classTypeId") classTypeId: Long): Single<EmptyResponse>

    @DELETE("classes/types/{classTypeId}/favourite")
    fun removeClassTypeFromFavourites(@Header("Authorization") token: String, @Path("classTypeId") classTypeId: Long): Single<EmptyResponse>
}
