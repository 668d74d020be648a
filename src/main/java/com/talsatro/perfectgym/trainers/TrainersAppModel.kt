/*
 * Wires the trainers screen. Adding or removing a favourite becomes an API call with the latest
 * token. Company changes, refreshes and successful favourite calls trigger a trainers fetch while
 * a token is present. A chosen trainer is loaded from the database again on each reload. Failures
 * from all of these become commands, and the output carries the chosen trainer, the favourite ids
 * and the fetch successes.
 */
package com.talsatro.perfectgym.trainers

import com.talsatro.perfectgym.appresult.*
import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.data.repo.DataRepo
import com.talsatro.perfectgym.util.*
import io.reactivex.*
import java.util.concurrent.TimeUnit

fun trainersAppModel(
    dataRepo: DataRepo,
    eventS: Observable<AppEvent.User.Trainers>,
    tokenS: Observable<Optional<String>>,
    reloadDataRequestS: Observable<Unit>,
    selectedCompanyIdS: Observable<Optional<Long>>,
    dbLoadTrainer: (trainerId: Long) -> Single<DbTrainer>,
    dbLoadFavouriteTrainers: () -> Single<List<DbFavouriteTrainer>>,
    apiAddTrainerToFavourites: (token: String, trainerId: Long) -> Single<EmptyResponse>,
    apiRemoveTrainerFromFavourites: (token: String, trainerId: Long) -> Single<EmptyResponse>,
    scheduler: Scheduler
): Pair<TrainersAppOutput, Observable<AppCommand>> {
    // Each event becomes (trainerId, add), and calls run one at a time with the latest token; a
    // call that gets no reply within 30 s on scheduler fails.
    val favouriteCall = Observable.merge(
        eventS.ofType(AppEvent.User.Trainers.AddTrainerToFavourites::class.java).map { it.trainerId to true },
        eventS.ofType(AppEvent.User.Trainers.RemoveTrainerFromFavourites::class.java).map { it.trainerId to false }
    ).callWithToken(tokenS) { token, (trainerId, add) ->
        (if (add) apiAddTrainerToFavourites(token, trainerId) else apiRemoveTrainerFromFavourites(token, trainerId))
            .timeout(30, TimeUnit.SECONDS, scheduler)
    }

    // Left cold, so the fetch reads the new company id before this trigger fires on its change.
    val fetchTriggerS = Observable.merge(
        selectedCompanyIdS.map { },
        eventS.ofType(AppEvent.User.Trainers.Refresh::class.java).map { },
        favouriteCall.successS()
    ).filterByOther(tokenS) { it.isNotNull() }
    val fetchTrainersS = dataRepo.fetchTrainers(tokenS, selectedCompanyIdS, fetchTriggerS).streamS

    // switchMap drops the previous trainer's reloads; a trainer missing from the database gives an
    // empty value rather than a failure.
    val (selectedTrainerS, selectedTrainerFailureS) = eventS.ofType(AppEvent.User.Trainers.ChooseTrainer::class.java)
        .switchMap { (trainerId) -> reloadDataRequestS.startWith(Unit).map { trainerId } }
        .loadEach { trainerId -> dbLoadTrainer(trainerId).orEmptyWhenMissing() }

    val favouriteTrainersLoadS = loadResultS(reloadDataRequestS, dbLoadFavouriteTrainers)

    // mergeArray<Any> is used because the result types differ; only Failure values pass on.
    val commandS = Observable.mergeArray<Any>(fetchTrainersS, favouriteCall.resultS, selectedTrainerFailureS, favouriteTrainersLoadS)
        .ofType(Failure::class.java)
        .mapToNotifyAppCommandS()

    // The chosen trainer starts empty, so readers have a value before any choice is made.
    return TrainersAppOutput(
        selectedTrainerS.startWith(Optional<DbTrainer>(null)),
        favouriteTrainersLoadS.successValues().map { favourites -> favourites.map { it.trainerId }.toSet() },
        fetchTrainersS.ofType(FetchDataSuccess::class.java).map { }.shareEventsForever()
    ) to commandS
}
