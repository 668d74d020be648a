package com.talsatro.perfectgym.trainers

import com.talsatro.perfectgym.appresult.ActionSuccess
import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.appresult.FetchDataSuccess
import com.talsatro.perfectgym.appresult.LoadFailure
import com.talsatro.perfectgym.appresult.LoadSuccess
import com.talsatro.perfectgym.clubs.favouriteActionS
import com.talsatro.perfectgym.clubs.loadS
import com.talsatro.perfectgym.clubs.loadedValues
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.DbFavouriteTrainer
import com.talsatro.perfectgym.data.DbTrainer
import com.talsatro.perfectgym.data.EmptyResponse
import com.talsatro.perfectgym.data.TrainersAppOutput
import com.talsatro.perfectgym.data.mapToNotifyAppCommandS
import com.talsatro.perfectgym.data.repo.DataRepo
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.filterByOther
import com.talsatro.perfectgym.util.isNotNull
import com.talsatro.perfectgym.util.optional
import com.talsatro.perfectgym.util.shareEventsForever
import com.talsatro.perfectgym.util.shareStatesForever
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

/**
 * Trainers of the selected company are fetched when it changes, on Refresh and after a favourite
 * changes; the chosen trainer and the favourite trainers are loaded from the db.
 */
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
    scheduler: Scheduler = Schedulers.computation()
): Pair<TrainersAppOutput, Observable<AppCommand>> {
    val favouriteResultS = favouriteActionS(
        Observable.merge(
            eventS.ofType(AppEvent.User.Trainers.AddTrainerToFavourites::class.java).map { it.trainerId to true },
            eventS.ofType(AppEvent.User.Trainers.RemoveTrainerFromFavourites::class.java).map { it.trainerId to false }
        ),
        tokenS, apiAddTrainerToFavourites, apiRemoveTrainerFromFavourites, scheduler
    )

    // Left cold, so the fetch reads the new company id before this trigger fires on its change.
    val fetchTriggerS = Observable.merge(
        selectedCompanyIdS.map { },
        eventS.ofType(AppEvent.User.Trainers.Refresh::class.java).map { },
        favouriteResultS.ofType(ActionSuccess::class.java).map { }
    ).filterByOther(tokenS) { it.isNotNull() }
    val fetchTrainersS = dataRepo.fetchTrainers(tokenS, selectedCompanyIdS, fetchTriggerS).streamS

    val selectedTrainerLoadS = eventS.ofType(AppEvent.User.Trainers.ChooseTrainer::class.java)
        .switchMap { (trainerId) -> loadS(reloadDataRequestS) { dbLoadTrainer(trainerId).map { it.optional } } }
        .startWith(LoadSuccess(Optional<DbTrainer>(null)))
        .shareStatesForever()

    val favouriteTrainersLoadS = loadS(reloadDataRequestS, dbLoadFavouriteTrainers).shareStatesForever()

    val commandS = Observable.mergeArray(
        fetchTrainersS.ofType(Failure::class.java),
        favouriteResultS.ofType(Failure::class.java),
        selectedTrainerLoadS.ofType(LoadFailure::class.java),
        favouriteTrainersLoadS.ofType(LoadFailure::class.java)
    ).mapToNotifyAppCommandS()

    return TrainersAppOutput(
        selectedTrainerLoadS.loadedValues().shareStatesForever(),
        favouriteTrainersLoadS.loadedValues().map { favourites -> favourites.map { it.trainerId }.toSet() }.shareStatesForever(),
        fetchTrainersS.ofType(FetchDataSuccess::class.java).map { }.shareEventsForever()
    ) to commandS
}
