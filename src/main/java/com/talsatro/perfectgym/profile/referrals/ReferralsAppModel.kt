/*
 * A Generate event calls the server with a 30-second timeout on scheduler, and the returned link
 * is shared as text. A Referrals refresh or a successful generate fetches the referrals again. The
 * referral details load through loadResultS on reload requests, and every failure becomes a notify
 * command.
 */
package com.talsatro.perfectgym.profile.referrals

import com.talsatro.perfectgym.appresult.*
import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.data.repo.DataRepo
import com.talsatro.perfectgym.util.*
import io.reactivex.*
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/** A generated referral link goes to sharing; the referrals are then fetched again. */
fun referralsAppModel(
    dataRepo: DataRepo,
    eventS: Observable<AppEvent>,
    tokenS: Observable<Optional<String>>,
    reloadDataRequestS: Observable<Unit>,
    dbLoadReferralsDetails: () -> Single<ReferralsDetails>,
    apiGenerateReferral: (token: String) -> Single<GenerateReferralResponse>,
    scheduler: Scheduler = Schedulers.computation()
): Pair<ReferralsAppOutput, Observable<AppCommand>> {
    val generateCall = eventS.ofType(AppEvent.User.Referrals.Generate::class.java)
        .callWithToken(tokenS) { token, _ -> apiGenerateReferral(token).timeout(30, TimeUnit.SECONDS, scheduler) }
    // Reused as a fetch trigger and as a db change.
    val generatedS = generateCall.successS()

    val fetchS = dataRepo.fetchReferrals(
        tokenS,
        eventS.ofType(AppEvent.User.Refresh::class.java).filter { it.type == DataType.Referrals }.map { }.mergeWith(generatedS)
    ).streamS
    // Signals both right after a generate and after the fetch stores the new data.
    val dbChangeS = generatedS.mergeWith(fetchS.ofType(FetchReferralsSuccess::class.java).map { }).shareEventsForever()

    val loadS = loadResultS(reloadDataRequestS, dbLoadReferralsDetails)

    // Each successful generate gives one ShareText command with its link.
    val commandS = Observable.merge(
        generateCall.resultS.ofType(ActionSuccess::class.java).map {
            AppCommand.ShareText((it.value as GenerateReferralResponse).link)
        },
        Observable.merge(
            generateCall.resultS.ofType(Failure::class.java),
            fetchS.ofType(Failure::class.java),
            loadS.ofType(Failure::class.java)
        ).mapToNotifyAppCommandS()
    )

    // Only successful loads reach the details output.
    return ReferralsAppOutput(loadS.successValues().shareStatesForever(), dbChangeS) to commandS
}
