/*
 * Turns add and remove favourite class-type events into API calls, refetches the companies'
 * classes through the data repo after each successful call, and loads the stored favourites from
 * the db on every reload request. Both events travel as (classTypeId, add) pairs through one call.
 * The busy flag joins that call's progress with the fetch's loading flag. Failures of the call,
 * the fetch and the db load come back as notify commands beside the output.
 */
package com.talsatro.perfectgym.classes

import com.talsatro.perfectgym.appresult.*
import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.data.AppEvent.User.Classes
import com.talsatro.perfectgym.data.repo.DataRepo
import com.talsatro.perfectgym.util.*
import io.reactivex.*
import io.reactivex.rxkotlin.Observables

/** After each add or remove through the API the companies' classes, which bring the favourites, are fetched again. */
fun favouriteClassesAppModel(
    dataRepo: DataRepo,
    eventS: Observable<AppEvent.User.Classes>,
    tokenS: Observable<Optional<String>>,
    reloadDataRequestS: Observable<Unit>,
    companyIdsS: Observable<List<Long>>,
    dbLoadFavouriteClasses: () -> Single<List<DbFavouriteClassType>>,
    apiAddClassTypeToFavourites: (token: String, classTypeId: Long) -> Single<EmptyResponse>,
    apiRemoveClassTypeFromFavourites: (token: String, classTypeId: Long) -> Single<EmptyResponse>
): Pair<FavouriteClassesAppOutput, Observable<AppCommand>> {
    // The Boolean picks the endpoint: true adds and false removes. Because both events share one
    // call, a single in-progress flag covers them.
    val call = Observable.merge(
        eventS.ofType(Classes.AddClassTypeToFavourites::class.java).map { it.classTypeId to true },
        eventS.ofType(Classes.RemoveClassTypeFromFavourites::class.java).map { it.classTypeId to false }
    ).callWithToken(tokenS) { token, (classTypeId, add) ->
        if (add) apiAddClassTypeToFavourites(token, classTypeId) else apiRemoveClassTypeFromFavourites(token, classTypeId)
    }
    // call.successS() is the fetch trigger, so only successful adds and removes cause a refetch.
    val fetchOutput = dataRepo.fetchClasses(tokenS, companyIdsS, call.successS())

    // The fetch flag starts as false so combineLatest can emit before the fetch reports anything.
    // For example, call true and fetch false gives busy true.
    val isBusyS = Observables.combineLatest(call.inProgressS, fetchOutput.isLoadingS.startWith(false)) { action, fetch -> action || fetch }
        .distinctUntilChanged()
        .shareStatesForever()

    val favouritesResultS = loadResultS(reloadDataRequestS, dbLoadFavouriteClasses)
    // Gives a Unit for each successful fetch, whose data the db load on reload then reads.
    val dbChangedS = fetchOutput.streamS.ofType(FetchDataSuccess::class.java).map { }.shareEventsForever()

    // Each failure, from any of the three sources, becomes one AppCommand.Notify.
    val commandS = Observable.merge(
        call.resultS.ofType(Failure::class.java),
        fetchOutput.streamS.ofType(Failure::class.java),
        favouritesResultS.ofType(Failure::class.java)
    ).mapToNotifyAppCommandS()

    // Only successful load values reach the output; a failed load shows up only as a command.
    return FavouriteClassesAppOutput(favouritesResultS.successValues(), isBusyS, dbChangedS) to commandS
}
