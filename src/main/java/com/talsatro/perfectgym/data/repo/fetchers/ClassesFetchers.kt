/*
 * Fetches class data for the chosen companies, plus participants, ratings and bookings, and sends
 * book and unbook requests. All of them go through fetchWith, so each trigger reads the latest
 * token and input. The list fetchers write to the db before emitting success. bookClass and
 * unbookClass only map the server's answer to FetchClassBookingSuccess and store nothing, so the
 * new booking state shows only after a later bookings fetch.
 */
package com.talsatro.perfectgym.data.repo.fetchers

import com.talsatro.perfectgym.api.PerfectGymApi
import com.talsatro.perfectgym.appresult.*
import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.data.repo.*
import com.talsatro.perfectgym.db.*
import io.reactivex.*
import io.reactivex.rxkotlin.Singles

// The lists below are fetched whole (since = 0), so they replace what is stored.

fun classesFetcher(api: PerfectGymApi, db: PerfectGymDb): CompaniesI.() -> Observable<FetchClassesResult> = {
    fetchWith(companiesIdsS) { token, companyIds ->
        if (companyIds.isEmpty()) Single.just(FetchClassesSuccess)
        else Singles.zip(
            api.getClasses(token, companyIds),
            Observable.fromIterable(companyIds).concatMapSingle { api.getClassesTypes(token, it, 0) }.toList(),
            api.getFavouriteClassesTypes(token, 0)
        ) { classes, types, favourites ->
            db.loadAll<DbClasses>().filter { it.companyId in companyIds }.forEach { db.delete(DbClasses::class.java, it.id) }
            // The stored classes of the requested companies were deleted just above. Classes the
            // server no longer lists for them therefore go, while classes of other companies stay.
            db.saveAll(classes) { it.id }
            // types holds one list per company, fetched one after another by concatMapSingle. For
            // example, ids [1, 2] give [[types of 1], [types of 2]], which are flattened here.
            db.saveAll(types.flatten()) { it.id }
            db.replaceAll(favourites) { it.id }
            FetchClassesSuccess
        }
    }
}

fun classesParticipantsFetcher(api: PerfectGymApi, db: PerfectGymDb): TokenI.() -> Observable<FetchClassesParticipantsResult> = {
    fetchWithToken { token ->
        api.getClassesParticipants(token, 0).map {
            db.replaceAll(it) { participant -> participant.id }
            FetchClassesParticipantsSuccess
        }
    }
}

fun classesRatingsFetcher(api: PerfectGymApi, db: PerfectGymDb): CompanyDataI.() -> Observable<FetchClassesRatingsResult> = {
    fetchWithToken { token ->
        Singles.zip(api.getClassesVisits(token, 0), api.getClassesRatings(token, 0)) { visits, ratings ->
            db.replaceAll(visits) { it.id }
            db.replaceAll(ratings) { it.id }
            FetchClassesRatingsSuccess
        }
    }
}

fun bookingFetcher(api: PerfectGymApi, db: PerfectGymDb): CompanyDataI.() -> Observable<FetchBookingDataResult> = {
    fetchWithToken { token ->
        api.getBookings(token, 0).map {
            db.replaceAll(it) { booking -> booking.id }
            FetchBookingDataSuccess
        }
    }
}

fun bookClass(api: PerfectGymApi): BookClassI.() -> Observable<FetchClassBookingResult> = {
    fetchWith(classIdS) { token, classId -> api.bookClass(token, classId).map { FetchClassBookingSuccess } }
}

fun unbookClass(api: PerfectGymApi): UnbookClassI.() -> Observable<FetchClassBookingResult> = {
    fetchWith(bookingS) { token, (classId, bookingId) -> api.unbookClass(token, classId, bookingId).map { FetchClassBookingSuccess } }
}
