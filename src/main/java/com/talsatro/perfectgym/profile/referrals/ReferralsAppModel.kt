package com.talsatro.perfectgym.profile.referrals

import com.talsatro.perfectgym.appresult.ActionFailure
import com.talsatro.perfectgym.appresult.ActionResult
import com.talsatro.perfectgym.appresult.ActionSuccess
import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.appresult.FetchReferralsSuccess
import com.talsatro.perfectgym.appresult.LoadFailure
import com.talsatro.perfectgym.appresult.LoadSuccess
import com.talsatro.perfectgym.appresult.toActionResult
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.DataType
import com.talsatro.perfectgym.data.GenerateReferralResponse
import com.talsatro.perfectgym.data.ReferralsAppOutput
import com.talsatro.perfectgym.data.ReferralsDetails
import com.talsatro.perfectgym.data.mapToNotifyAppCommandS
import com.talsatro.perfectgym.data.repo.DataRepo
import com.talsatro.perfectgym.db.loadFromDbSingle
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.mapToLatestFrom
import com.talsatro.perfectgym.util.shareEventsForever
import com.talsatro.perfectgym.util.shareStatesForever
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/** A referral generation that gets no answer within this time fails. */
const val GENERATE_REFERRAL_TIMEOUT_SECONDS = 30L

fun referralsAppModel(
    dataRepo: DataRepo,
    eventS: Observable<AppEvent>,
    tokenS: Observable<Optional<String>>,
    reloadDataRequestS: Observable<Unit>,
    dbLoadReferralsDetails: () -> Single<ReferralsDetails>,
    apiGenerateReferral: (token: String) -> Single<GenerateReferralResponse>,
    scheduler: Scheduler = Schedulers.computation()
): Pair<ReferralsAppOutput, Observable<AppCommand>> {
    val generateResultS = eventS.ofType(AppEvent.User.Referrals.Generate::class.java)
        .mapToLatestFrom(tokenS)
        .flatMapSingle { token ->
            token.value?.let {
                apiGenerateReferral(it).timeout(GENERATE_REFERRAL_TIMEOUT_SECONDS, TimeUnit.SECONDS, scheduler).toActionResult()
            } ?: Single.just<ActionResult<GenerateReferralResponse>>(ActionFailure("Not logged in", null))
        }
        .shareEventsForever()
    val generatedS = generateResultS.ofType(ActionSuccess::class.java)
        .map { it.value as GenerateReferralResponse }
        .shareEventsForever()

    // A new referral is fetched again so the list shows it.
    val fetchTriggerS = eventS.ofType(AppEvent.User.Refresh::class.java)
        .filter { it.type == DataType.Referrals }
        .map { }
        .mergeWith(generatedS.map { })
        .shareEventsForever()
    val fetchResultS = dataRepo.fetchReferrals(tokenS, fetchTriggerS).streamS.shareEventsForever()

    val dbChangeS = Observable.merge(generatedS.map { }, fetchResultS.ofType(FetchReferralsSuccess::class.java).map { })
        .shareEventsForever()

    val loadS = loadFromDbSingle(reloadDataRequestS, dbLoadReferralsDetails, { LoadSuccess(it) }, ::LoadFailure)
        .shareStatesForever()
    val referralsDetailsS = loadS.ofType(LoadSuccess::class.java)
        .map { it.value as ReferralsDetails }
        .shareStatesForever()

    val commandS = Observable.merge(
        generatedS.map<AppCommand> { AppCommand.ShareText(it.link) },
        Observable.merge(
            generateResultS.ofType(Failure::class.java),
            fetchResultS.ofType(Failure::class.java),
            loadS.ofType(Failure::class.java)
        ).mapToNotifyAppCommandS()
    ).shareEventsForever()

    return ReferralsAppOutput(referralsDetailsS, dbChangeS) to commandS
}
