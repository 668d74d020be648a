/*
 * Fetches clubs and trainers, with per-company data when a company is chosen, and saves each list
 * through saveTo. saveTo turns a saving Single into a Completable. The Completables of one fetch
 * are merged, and success comes once all of them complete. Favourite clubs and trainers are saved
 * with replace, so the stored list matches what the server sent.
 */
package com.talsatro.perfectgym.data.repo.fetchers

import com.talsatro.perfectgym.api.PerfectGymApi
import com.talsatro.perfectgym.appresult.*
import com.talsatro.perfectgym.data.repo.*
import com.talsatro.perfectgym.db.*
import io.reactivex.*

private const val EVERYTHING = 0L

/** Saves the list; with replace, what was stored is cleared first, so removed favourites go. */
private inline fun <reified T : Any> Single<List<T>>.saveTo(db: PerfectGymDb, replace: Boolean = false, noinline id: (T) -> Any): Completable =
    doOnSuccess { if (replace) db.clear(T::class.java); db.saveAll(it, id) }.ignoreElement()

fun clubsFetcher(api: PerfectGymApi, db: PerfectGymDb): CompanyDataI.() -> Observable<FetchClubsResult> = {
    fetchWith(companyIdS) { token, id ->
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
        // Completable.merge subscribes to all the saves at once. If one request fails, the merge
        // fails, the fetch yields a FetchDataFailure, and lists already saved by the other
        // requests stay saved. With no company id, only clubs and favourite clubs are fetched.
        Completable.merge(
            companyData + api.getClubs(token, EVERYTHING).saveTo(db) { it.id } +
                api.getFavouriteClubs(token, EVERYTHING).saveTo(db, replace = true) { it.id }
        ).toSingleDefault(FetchClubsSuccess)
    }
}

fun trainersFetcher(api: PerfectGymApi, db: PerfectGymDb): CompanyDataI.() -> Observable<FetchTrainersResult> = {
    fetchWith(companyIdS) { token, id ->
        val companyData = id.value?.let { companyId ->
            listOf(
                api.getTrainers(token, companyId, EVERYTHING).saveTo(db) { it.id },
                api.getTrainersClubs(token, companyId, EVERYTHING).saveTo(db) { it.id }
            )
        }.orEmpty()
        // With no company id, only the favourite trainers are fetched.
        Completable.merge(companyData + api.getFavouriteTrainers(token, EVERYTHING).saveTo(db, replace = true) { it.id })
            .toSingleDefault(FetchTrainersSuccess)
    }
}

// Who is in the clubs now is kept in memory only.
fun whoIsInClubFetcher(api: PerfectGymApi): TokenI.() -> Observable<FetchWhoIsInClubResult> = {
    fetchWithToken { token -> api.getWhoIsInClub(token).map(::FetchWhoIsInClubSuccess) }
}
