package com.talsatro.perfectgym.classes.rating

import com.talsatro.perfectgym.classes.filter.localSettingsModel
import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.util.*
import io.reactivex.*
import io.reactivex.rxkotlin.Observables
import org.threeten.bp.*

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
    val (settingsS, dbChangeS, commandS) = localSettingsModel(
        reloadDataRequestS, dbLoadRateAppDialogSettings, dbSaveRateAppDialogSettings
    ) { settingsS ->
        val latestS = Observables.combineLatest(settingsS, currentTimeS)
        val firstRunS = latestS
            .filter { (settings, _) -> settings.askAfter == null && !settings.isAnswered }
            .take(1)
            .map { (settings, now) -> settings.copy(askAfter = now.plus(Duration.ofDays(3)).toString()) }
        val answerS = eventS.ofType(AppEvent.User.RateApp::class.java).pairWithLatestFrom(latestS).map { (answer, latest) ->
            val (settings, now) = latest
            if (answer == AppEvent.User.RateApp.Later) settings.copy(askAfter = now.plus(Duration.ofDays(7)).toString())
            else settings.copy(isAnswered = true)
        }
        Observable.merge(firstRunS, answerS)
    }

    val shouldAskS = Observables.combineLatest(settingsS, currentTimeS) { settings, now ->
        !settings.isAnswered && settings.askAfter != null && now >= settings.askAfter.toInstant()
    }
        .startWith(false)
        .distinctUntilChanged()
        .shareStatesForever()

    return RateAppAppOutput(shouldAskS, dbChangeS) to commandS
}
