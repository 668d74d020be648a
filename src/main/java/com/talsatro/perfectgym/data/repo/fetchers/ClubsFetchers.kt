package com.talsatro.perfectgym.data.repo.fetchers

import com.talsatro.perfectgym.api.PerfectGymApi
import com.talsatro.perfectgym.appresult.FetchClubsResult
import com.talsatro.perfectgym.appresult.FetchClubsSuccess
import com.talsatro.perfectgym.appresult.FetchTrainersResult
import com.talsatro.perfectgym.appresult.FetchTrainersSuccess
import com.talsatro.perfectgym.appresult.FetchWhoIsInClubResult
import com.talsatro.perfectgym.appresult.FetchWhoIsInClubSuccess
import com.talsatro.perfectgym.data.DbFavouriteClub
import com.talsatro.perfectgym.data.DbFavouriteTrainer
import com.talsatro.perfectgym.data.repo.CompanyDataI
import com.talsatro.perfectgym.data.repo.TokenI
import com.talsatro.perfectgym.db.PerfectGymDb
import com.talsatro.perfectgym.db.saveAll
import com.talsatro.perfectgym.util.Optional
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

// These fetches ask for everything (since 0). Favourites are replaced whole, so removed ones go.
private const val EVERYTHING = 0L

private inline fun <reified T : Any> Single<List<T>>.saveTo(db: PerfectGymDb, noinline id: (T) -> Any): Completable =
    doOnSuccess { db.saveAll(it, id) }.ignoreElement()

private inline fun <reified T : Any> Single<List<T>>.replaceIn(db: PerfectGymDb, noinline id: (T) -> Any): Completable =
    doOnSuccess { db.clear(T::class.java); db.saveAll(it, id) }.ignoreElement()

/** All clubs, the favourite clubs and, for the selected company, its clubs' data. */
fun clubsFetcher(api: PerfectGymApi, db: PerfectGymDb): CompanyDataI.() -> Observable<FetchClubsResult> = {
    fetchWith<Optional<Long>, FetchClubsResult>(companyIdS) { token, id ->
        val companyData = id.value?.let { companyId ->
            listOf(
                api.getClubsLimits(token, companyId, EVERYTHING).saveTo(db) { it.id },
                api.getClubsPhotos(token, companyId, EVERYTHING).saveTo(db) { it.id },
                api.getContacts(token, companyId, EVERYTHING).saveTo(db) { it.id },
                api.getEquipment(token, companyId, EVERYTHING).saveTo(db) { it.id },
                api.getOpeningHours(token, companyId, EVERYTHING).saveTo(db) { it.id },
                api.getOpeningHoursExceptions(token, companyId, EVERYTHING).saveTo(db) { it.id },
                api.getUrls(token, companyId, EVERYTHING).saveTo(db) { it.id }
            )
        }.orEmpty()
        Completable.merge(
            companyData + api.getClubs(token, EVERYTHING).saveTo(db) { it.id } +
                api.getFavouriteClubs(token, EVERYTHING).replaceIn<DbFavouriteClub>(db) { it.id }
        ).toSingleDefault(FetchClubsSuccess)
    }
}

/** The favourite trainers and, for the selected company, its trainers and their clubs. */
fun trainersFetcher(api: PerfectGymApi, db: PerfectGymDb): CompanyDataI.() -> Observable<FetchTrainersResult> = {
    fetchWith<Optional<Long>, FetchTrainersResult>(companyIdS) { token, id ->
        val companyData = id.value?.let { companyId ->
            listOf(
                api.getTrainers(token, companyId, EVERYTHING).saveTo(db) { it.id },
                api.getTrainersClubs(token, companyId, EVERYTHING).saveTo(db) { it.id }
            )
        }.orEmpty()
        Completable.merge(companyData + api.getFavouriteTrainers(token, EVERYTHING).replaceIn<DbFavouriteTrainer>(db) { it.id })
            .toSingleDefault(FetchTrainersSuccess)
    }
}

/** Who is in the clubs now: kept in memory only. */
fun whoIsInClubFetcher(api: PerfectGymApi): TokenI.() -> Observable<FetchWhoIsInClubResult> = {
    fetchWithToken<FetchWhoIsInClubResult> { token -> api.getWhoIsInClub(token).map(::FetchWhoIsInClubSuccess) }
}
