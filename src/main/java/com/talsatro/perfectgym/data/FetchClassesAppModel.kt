/*
 * Drives the network fetches of classes and of their participants and turns the results into app
 * commands and db-change signals. selectedCompanyIdsS maps a classes filter to the companies whose
 * classes to fetch. fetchClassesAppModel fires a fetch when the token or companies change while a
 * token is present, and fetchClassesParticipantsAppModel fires one on each show-participants
 * event. Both hand the repo's result stream to toFetchOutput.
 */
package com.talsatro.perfectgym.data

import com.talsatro.perfectgym.appresult.*
import com.talsatro.perfectgym.data.repo.DataRepo
import com.talsatro.perfectgym.util.*
import io.reactivex.*
import io.reactivex.rxkotlin.Observables

/**
 * Failure notifications as commands, and a Unit signal per successful fetch.
 */
data class FetchClassesAppModelOutput(val commandS: Observable<AppCommand>, val dbChangeS: Observable<Unit>)

/** The distinct company ids of the filter's clubs; clubs missing from the db are left out. */
fun Observable<ClassesFilter>.selectedCompanyIdsS(dbLoadClub: (Long) -> Single<DbClub>): Observable<List<Long>> = this
    .switchMapSingle { filter ->
        Observable.fromIterable(filter.clubIds)
            .concatMapMaybe { dbLoadClub(it).map { club -> club.companyId }.toMaybe().onErrorComplete() }
            .distinct()
            .toSortedList()
    }
    .distinctUntilChanged()
    .shareStatesForever()

/** Fetches the classes of the companies whenever they change while logged in. */
fun fetchClassesAppModel(
    dataRepo: DataRepo,
    tokenS: Observable<Optional<String>>,
    companyIdsS: Observable<List<Long>>
): FetchClassesAppModelOutput {
    // Pairs token and company ids, drops pairs without a token and skips a pair equal to the last
    // one passed: (t, [1, 2]) twice triggers once, then (t, [1, 3]) triggers again.
    val triggerS = Observables.combineLatest(tokenS, companyIdsS)
        .filter { (token, _) -> token.value != null }
        .distinctUntilChanged()
        .map { }
    // Only the trigger is deduplicated; the token and id streams go to the repo as they come.
    return dataRepo.fetchClasses(tokenS, companyIdsS, triggerS).streamS.toFetchOutput()
}

/**
 * Each ShowParticipants event, reduced to Unit, is passed to the repo as the trigger along with
 * tokenS.
 */
fun fetchClassesParticipantsAppModel(
    dataRepo: DataRepo,
    tokenS: Observable<Optional<String>>,
    eventS: Observable<AppEvent>
): FetchClassesAppModelOutput = dataRepo
    .fetchClassesParticipants(tokenS, eventS.ofType(AppEvent.User.Classes.ShowParticipants::class.java).map { })
    .streamS
    .toFetchOutput()

/**
 * Failures become notify commands, and successes become a shared Unit signal; results of any other
 * type are dropped.
 */
private fun Observable<*>.toFetchOutput() = FetchClassesAppModelOutput(
    ofType(FetchDataFailure::class.java).mapToNotifyAppCommandS(),
    ofType(FetchDataSuccess::class.java).map { }.shareEventsForever()
)
