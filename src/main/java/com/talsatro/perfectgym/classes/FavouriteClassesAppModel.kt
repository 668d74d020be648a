package com.talsatro.perfectgym.classes

import com.talsatro.perfectgym.appresult.ActionResult
import com.talsatro.perfectgym.appresult.ActionSuccess
import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.appresult.FetchDataSuccess
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.DbFavouriteClassType
import com.talsatro.perfectgym.data.EmptyResponse
import com.talsatro.perfectgym.data.FavouriteClassesAppOutput
import com.talsatro.perfectgym.data.mapToNotifyAppCommandS
import com.talsatro.perfectgym.data.repo.DataRepo
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.shareEventsForever
import com.talsatro.perfectgym.util.shareStatesForever
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.Observables

/**
 * Favourite class types from the db; adding and removing go through the API, after which the
 * classes of the companies are fetched again, which brings the favourites with them.
 */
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
    val addS = eventS.ofType(AppEvent.User.Classes.AddClassTypeToFavourites::class.java).shareEventsForever()
    val removeS = eventS.ofType(AppEvent.User.Classes.RemoveClassTypeFromFavourites::class.java).shareEventsForever()
    val addResultS = addS.callApi(tokenS) { token, event -> apiAddClassTypeToFavourites(token, event.classTypeId) }
    val removeResultS = removeS.callApi(tokenS) { token, event -> apiRemoveClassTypeFromFavourites(token, event.classTypeId) }
    val actionResultS: Observable<ActionResult<EmptyResponse>> = Observable.merge(addResultS, removeResultS).shareEventsForever()

    val fetchOutput = actionResultS.ofType(ActionSuccess::class.java)
        .map { }
        .shareEventsForever()
        .let { dataRepo.fetchClasses(tokenS, companyIdsS, it) }

    // Busy from a request until its call ends, and while the favourites are fetched again.
    val actionBusyS = Observable.merge(
        Observable.merge(addS, removeS).map { 1 },
        actionResultS.map { -1 }
    ).scan(0) { running, change -> running + change }.map { it > 0 }
    val isBusyS = Observables.combineLatest(actionBusyS, fetchOutput.isLoadingS.startWith(false)) { action, fetch -> action || fetch }
        .distinctUntilChanged()
        .shareStatesForever()

    val favouritesResultS = reloadDataRequestS.load(dbLoadFavouriteClasses).shareStatesForever()
    val dbChangedS = fetchOutput.streamS.ofType(FetchDataSuccess::class.java).map { }.shareEventsForever()

    val commandS = Observable.mergeArray(
        actionResultS.ofType(Failure::class.java),
        fetchOutput.streamS.ofType(Failure::class.java),
        favouritesResultS.ofType(Failure::class.java)
    ).mapToNotifyAppCommandS()

    return FavouriteClassesAppOutput(favouritesResultS.values(), isBusyS, dbChangedS) to commandS
}
