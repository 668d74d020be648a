package com.talsatro.perfectgym.data.repo.fetchers

import com.talsatro.perfectgym.api.PerfectGymApi
import com.talsatro.perfectgym.appresult.FetchBookingDataResult
import com.talsatro.perfectgym.appresult.FetchBookingDataSuccess
import com.talsatro.perfectgym.appresult.FetchClassBookingResult
import com.talsatro.perfectgym.appresult.FetchClassBookingSuccess
import com.talsatro.perfectgym.appresult.FetchClassesParticipantsResult
import com.talsatro.perfectgym.appresult.FetchClassesParticipantsSuccess
import com.talsatro.perfectgym.appresult.FetchClassesRatingsResult
import com.talsatro.perfectgym.appresult.FetchClassesRatingsSuccess
import com.talsatro.perfectgym.appresult.FetchClassesResult
import com.talsatro.perfectgym.appresult.FetchClassesSuccess
import com.talsatro.perfectgym.appresult.FetchDataFailure
import com.talsatro.perfectgym.data.DbBooking
import com.talsatro.perfectgym.data.DbClasses
import com.talsatro.perfectgym.data.DbClassesParticipant
import com.talsatro.perfectgym.data.DbClassesRating
import com.talsatro.perfectgym.data.DbClassesType
import com.talsatro.perfectgym.data.DbClassesTypesRatingSummary
import com.talsatro.perfectgym.data.DbClassesVisit
import com.talsatro.perfectgym.data.DbFavouriteClassType
import com.talsatro.perfectgym.data.repo.BookClassI
import com.talsatro.perfectgym.data.repo.CompaniesI
import com.talsatro.perfectgym.data.repo.CompanyDataI
import com.talsatro.perfectgym.data.repo.TokenI
import com.talsatro.perfectgym.data.repo.UnbookClassI
import com.talsatro.perfectgym.db.PerfectGymDb
import com.talsatro.perfectgym.db.loadAll
import com.talsatro.perfectgym.db.saveAll
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.Function3

// The lists below are fetched whole (since = 0), so they replace what is stored.

/** The timetable and class types of the companies, and the favourite class types. */
fun classesFetcher(api: PerfectGymApi, db: PerfectGymDb): CompaniesI.() -> Observable<FetchClassesResult> = {
    fetchWith(companiesIdsS) { token, companyIds ->
        if (companyIds.isEmpty()) Single.just(FetchClassesSuccess)
        else Single.zip(
            api.getClasses(token, companyIds),
            Observable.fromIterable(companyIds).concatMapSingle { api.getClassesTypes(token, it, 0) }.toList(),
            api.getFavouriteClassesTypes(token, 0),
            Function3 { classes: List<DbClasses>, types: List<List<DbClassesType>>, favourites: List<DbFavouriteClassType> ->
                db.loadAll<DbClasses>().filter { it.companyId in companyIds }.forEach { db.delete(DbClasses::class.java, it.id) }
                db.saveAll(classes) { it.id }
                db.saveAll(types.flatten()) { it.id }
                db.clear(DbFavouriteClassType::class.java)
                db.saveAll(favourites.filter { !it.isDeleted }) { it.id }
                FetchClassesSuccess
            })
    }
}

fun classesParticipantsFetcher(api: PerfectGymApi, db: PerfectGymDb): TokenI.() -> Observable<FetchClassesParticipantsResult> = {
    fetchWithToken { token ->
        api.getClassesParticipants(token, 0).map {
            db.clear(DbClassesParticipant::class.java)
            db.saveAll(it.filter { p -> !p.isDeleted }) { p -> p.id }
            FetchClassesParticipantsSuccess
        }
    }
}

/** The user's visits and ratings and the rating summaries, for a member of a company. */
fun classesRatingsFetcher(api: PerfectGymApi, db: PerfectGymDb): CompanyDataI.() -> Observable<FetchClassesRatingsResult> = {
    fetchWith(companyIdS) { token, companyId ->
        if (companyId.value == null) Single.just(FetchDataFailure("No company selected", null))
        else Single.zip(
            api.getClassesVisits(token, 0),
            api.getClassesRatings(token, 0),
            api.getClassesTypesRatingSummaries(token, 0),
            Function3 { visits: List<DbClassesVisit>, ratings: List<DbClassesRating>, summaries: List<DbClassesTypesRatingSummary> ->
                db.clear(DbClassesVisit::class.java, DbClassesRating::class.java)
                db.saveAll(visits.filter { !it.isDeleted }) { it.id }
                db.saveAll(ratings) { it.id }
                db.saveAll(summaries) { it.id }
                FetchClassesRatingsSuccess
            })
    }
}

/** The user's bookings, for a member of a company. */
fun bookingFetcher(api: PerfectGymApi, db: PerfectGymDb): CompanyDataI.() -> Observable<FetchBookingDataResult> = {
    fetchWith(companyIdS) { token, companyId ->
        if (companyId.value == null) Single.just(FetchDataFailure("No company selected", null))
        else api.getBookings(token, 0).map {
            db.clear(DbBooking::class.java)
            db.saveAll(it.filter { b -> !b.isDeleted }) { b -> b.id }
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
