package com.talsatro.perfectgym.data

import com.talsatro.perfectgym.appresult.FetchDataFailure
import com.talsatro.perfectgym.appresult.FetchDataSuccess
import com.talsatro.perfectgym.data.repo.DataRepo
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.shareEventsForever
import com.talsatro.perfectgym.util.shareStatesForever
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.Observables

/** Fetch failures as notify commands, and a signal after each fetch saved to the db. */
data class FetchClassesAppModelOutput(val commandS: Observable<AppCommand>, val dbChangeS: Observable<Unit>)

/** The distinct company ids of the filter's clubs; clubs missing from the db are left out. */
fun Observable<ClassesFilter>.selectedCompanyIdsS(dbLoadClub: (Long) -> Single<DbClub>): Observable<List<Long>> = this
    .map { it.clubIds.distinct() }
    .distinctUntilChanged()
    .switchMapSingle { clubIds ->
        Observable.fromIterable(clubIds)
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
    val triggerS = Observables.combineLatest(tokenS, companyIdsS)
        .filter { (token, _) -> token.value != null }
        .distinctUntilChanged()
        .map { }
    // Left cold: subscribed by the fetch after its inputs, so it never fires ahead of the new ids.
    val streamS = dataRepo.fetchClasses(tokenS, companyIdsS, triggerS).streamS
    return FetchClassesAppModelOutput(
        streamS.ofType(FetchDataFailure::class.java).mapToNotifyAppCommandS(),
        streamS.ofType(FetchDataSuccess::class.java).map { }.shareEventsForever()
    )
}

data class FetchClassesParticipantsAppOutput(val commandS: Observable<AppCommand>, val dbChangeS: Observable<Unit>)

/** Fetches the classes participants each time the user asks to see them. */
fun fetchClassesParticipantsAppModel(
    dataRepo: DataRepo,
    tokenS: Observable<Optional<String>>,
    eventS: Observable<AppEvent>
): FetchClassesParticipantsAppOutput {
    val triggerS = eventS.ofType(AppEvent.User.Classes.ShowParticipants::class.java).map { }.shareEventsForever()
    val streamS = dataRepo.fetchClassesParticipants(tokenS, triggerS).streamS
    return FetchClassesParticipantsAppOutput(
        streamS.ofType(FetchDataFailure::class.java).mapToNotifyAppCommandS(),
        streamS.ofType(FetchDataSuccess::class.java).map { }.shareEventsForever()
    )
}
