/*
 * Retrofit declarations for the class timetable, booking and unbooking, rating and dismissing
 * ratings, streaming links and favourite class types. Every call sends the token in the
 * Authorization header.
 */
package com.talsatro.perfectgym.api

import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.entitiesendpoint.RateClassParams
import io.reactivex.Single
import retrofit2.http.*

private const val AUTH = "Authorization"

interface ClassesApi {
    /** The timetable of the companies; companyId is repeated once per company. */
    @GET("data/classes")
    fun getClasses(@Header(AUTH) token: String, @Query("companyId") companyIds: List<Long>): Single<List<DbClasses>>

    /**
     * Returns the created DbBooking. The bookingId needed to unbook later comes from there.
     */
    @POST("classes/{classId}/booking")
    fun bookClass(@Header(AUTH) token: String, @Path("classId") classId: Long): Single<DbBooking>

    /**
     * Both the class id and the booking id go in the path, so one class can be unbooked only by
     * naming the booking too.
     */
    @DELETE("classes/{classId}/booking/{bookingId}")
    fun unbookClass(@Header(AUTH) token: String, @Path("classId") classId: Long, @Path("bookingId") bookingId: Long): Single<EmptyResponse>

    @POST("classes/rating")
    fun rateClasses(@Header(AUTH) token: String, @Body params: RateClassParams): Single<EmptyResponse>

    @POST("classes/visits/{classesVisitId}/dismissrating")
    fun dismissRating(@Header(AUTH) token: String, @Path("classesVisitId") classesVisitId: Long): Single<EmptyResponse>

    /**
     * Uses POST although it only returns a link.
     */
    @POST("classes/{classId}/streaminglink")
    fun generateStreamingLink(@Header(AUTH) token: String, @Path("classId") classId: Long): Single<StreamingLinkResponse>

    /**
     * Adding and removing a favourite share one path and differ only by the POST or DELETE verb.
     */
    @POST("classes/types/{classTypeId}/favourite")
    fun addClassTypeToFavourites(@Header(AUTH) token: String, @Path("classTypeId") classTypeId: Long): Single<EmptyResponse>

    @DELETE("classes/types/{classTypeId}/favourite")
    fun removeClassTypeFromFavourites(@Header(AUTH) token: String, @Path("classTypeId") classTypeId: Long): Single<EmptyResponse>
}
