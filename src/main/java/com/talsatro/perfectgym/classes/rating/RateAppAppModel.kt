package com.talsatro.perfectgym.classes.rating

import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.classes.load
import com.talsatro.perfectgym.classes.toWriteResult
import com.talsatro.perfectgym.classes.values
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.DbRateAppDialogSettings
import com.talsatro.perfectgym.data.RateAppAppOutput
import com.talsatro.perfectgym.data.mapToNotifyAppCommandS
import com.talsatro.perfectgym.util.filterNotNull
import com.talsatro.perfectgym.util.pairWithLatestFrom
import com.talsatro.perfectgym.util.shareEventsForever
import com.talsatro.perfectgym.util.shareStatesForever
import com.talsatro.perfectgym.util.toInstant
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.Observables
import org.threeten.bp.Duration
import org.threeten.bp.Instant

private val FIRST_ASK_AFTER = Duration.ofDays(3)
private val ASK_AGAIN_AFTER = Duration.ofDays(7)

/**
 * Asks the user to rate the app once the saved time to ask has come, until they answer. The
 * first time is set a few days after the first run; "later" moves it on by a week.
 */
fun rateAppAppModel(
    eventS: Observable<AppEvent>,
    reloadDataRequestS: Observable<Unit>,
    currentTimeS: Observable<Instant>,
    dbLoadRateAppDialogSettings: () -> Single<DbRateAppDialogSettings>,
    dbSaveRateAppDialogSettings: (DbRateAppDialogSettings) -> Completable
): Pair<RateAppAppOutput, Observable<AppCommand>> {
    val loadResultS = reloadDataRequestS.load(dbLoadRateAppDialogSettings).shareStatesForever()
    val settingsS = loadResultS.values()

    val shouldAskS = Observables.combineLatest(settingsS, currentTimeS) { settings, now ->
        !settings.isAnswered && settings.askAfter != null && now >= settings.askAfter.toInstant()
    }
        .startWith(false)
        .distinctUntilChanged()
        .shareStatesForever()

    val firstRunS = Observables.combineLatest(settingsS, currentTimeS)
        .filter { (settings, _) -> settings.askAfter == null && !settings.isAnswered }
        .take(1)
        .map { (settings, now) -> settings.copy(askAfter = now.plus(FIRST_ASK_AFTER).toString()) }
    val answerS = eventS.ofType(AppEvent.User.RateApp::class.java)
        .pairWithLatestFrom(Observables.combineLatest(settingsS, currentTimeS))
        .map { (answer, latest) ->
            val (settings, now) = latest
            when (answer) {
                AppEvent.User.RateApp.Later -> settings.copy(askAfter = now.plus(ASK_AGAIN_AFTER).toString())
                else -> settings.copy(isAnswered = true)
            }
        }
    val saveResultS = Observable.merge(firstRunS, answerS)
        .concatMapSingle { dbSaveRateAppDialogSettings(it).toWriteResult() }
        .shareEventsForever()
    val dbChangeS = saveResultS.filter { it.value == null }.map { }.shareEventsForever()

    val commandS = Observable.merge(loadResultS.ofType(Failure::class.java), saveResultS.filterNotNull())
        .mapToNotifyAppCommandS()

    return RateAppAppOutput(shouldAskS, dbChangeS) to commandS
}
