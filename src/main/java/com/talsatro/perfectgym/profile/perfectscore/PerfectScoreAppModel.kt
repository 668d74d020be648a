/*
 * Builds the reactive perfect-score feature from injected streams and DB functions. A date change
 * or a Refresh event triggers a remote fetch. Scores, levels and settings are read from the DB
 * through loadFromDbSingle, driven by dbChangeS, and turned into the month total, the current
 * level and whether alerts are enabled. Settings edits are merged with the latest loaded settings
 * and saved, and a successful fetch or save emits on updateDbS. Failures from the fetch, the three
 * loads and the save are merged with delayed alerts into one AppCommand stream.
 */
package com.talsatro.perfectgym.profile.perfectscore

import com.talsatro.perfectgym.DI
import com.talsatro.perfectgym.R
import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.appresult.FetchPerfectScoreSuccess
import com.talsatro.perfectgym.appresult.LoadPerfectScoreFailure
import com.talsatro.perfectgym.appresult.LoadPerfectScoreLevelsFailure
import com.talsatro.perfectgym.appresult.LoadPerfectScoreLevelsSuccess
import com.talsatro.perfectgym.appresult.LoadPerfectScoreSettingsFailure
import com.talsatro.perfectgym.appresult.LoadPerfectScoreSettingsSuccess
import com.talsatro.perfectgym.appresult.LoadPerfectScoreSuccess
import com.talsatro.perfectgym.appresult.SavePerfectScoreSettingsFailure
import com.talsatro.perfectgym.appresult.SavePerfectScoreSettingsResult
import com.talsatro.perfectgym.appresult.SavePerfectScoreSettingsSuccess
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.DbFeatureSetting
import com.talsatro.perfectgym.data.DbPerfectScore
import com.talsatro.perfectgym.data.DbPerfectScoreLevel
import com.talsatro.perfectgym.data.DbPerfectScoreSettings
import com.talsatro.perfectgym.data.DynamicFeature
import com.talsatro.perfectgym.data.PerfectScoreAppOutput
import com.talsatro.perfectgym.data.ShowAlert
import com.talsatro.perfectgym.data.mapToNotifyAppCommandS
import com.talsatro.perfectgym.data.repo.DataRepo
import com.talsatro.perfectgym.db.loadFromDbSingle
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.enabled
import com.talsatro.perfectgym.util.filterByOther
import com.talsatro.perfectgym.util.filterNotNull
import com.talsatro.perfectgym.util.isNotNull
import com.talsatro.perfectgym.util.optional
import com.talsatro.perfectgym.util.pairWithLatestFrom
import com.talsatro.perfectgym.util.shareEventsForever
import com.talsatro.perfectgym.util.shareStatesForever
import com.talsatro.perfectgym.util.toInstant

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.Observables
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.Period

/**
 * The scheduler is used only for the 10-second alert delay, so a test can pass its own scheduler
 * to control time.
 */
fun perfectScoreAppModel(
    eventS: Observable<AppEvent.User.PerfectScore>,
    selectedCompanyIdS: Observable<Optional<Long>>,
    currentTimeS: Observable<Instant>,
    dbChangeS: Observable<Unit>,
    tokenS: Observable<Optional<String>>,
    dataRepo: DataRepo,
    isUniversalS: Observable<Boolean>,
    featureSettingsS: Observable<List<DbFeatureSetting>>,
    dbLoadPerfectScores: () -> Single<List<DbPerfectScore>>,
    dbLoadPerfectScoreLevels: () -> Single<List<DbPerfectScoreLevel>>,
    dbLoadPerfectScoreSettings: () -> Single<DbPerfectScoreSettings>,
    dbSavePerfectScoreSettings: (DbPerfectScoreSettings) -> Completable,
    scheduler: Scheduler = Schedulers.computation()
): PerfectScoreAppModelOutput {
    // The current time is converted to a local date in the DI time zone. distinctUntilChanged
    // keeps ticks within the same day from emitting again, so only the first date and later day
    // changes trigger a fetch.
    val currentDateS = currentTimeS
        .map { LocalDate.from(it.atZone(DI.provideTimeZoneId())) }
        .distinctUntilChanged()
        .shareStatesForever()

    // Each new date and each Refresh event is reduced to Unit and becomes one fetch trigger. The
    // token and selected-company streams are passed to fetchPerfectScore alongside it. The
    // returned output supplies both the result stream and isLoadingS.
    val fetchOutput = Observable.merge(
        currentDateS,
        eventS.ofType(AppEvent.User.PerfectScore.Refresh::class.java)
    )
        .map { }
        .shareEventsForever()
        .let { dataRepo.fetchPerfectScore(tokenS, selectedCompanyIdS, it) }

    // Only successful fetches pass here. Their score lists are used only as a trigger for
    // updateDbS, which maps them to Unit.
    val fetchPerfectScoreS = fetchOutput.streamS
        .ofType(FetchPerfectScoreSuccess::class.java)
        .map { it.data.perfectScores }
        .shareStatesForever()

    // Wraps the DB read of all scores so that a result arrives as a LoadPerfectScoreSuccess or
    // LoadPerfectScoreFailure value, driven by dbChangeS.
    val loadPerfectScoresS = loadFromDbSingle(
        dbChangeS = dbChangeS,
        dbLoad = { dbLoadPerfectScores() },
        mapToSuccess = ::LoadPerfectScoreSuccess,
        mapToFailure = ::LoadPerfectScoreFailure
    ).shareStatesForever()

    // The total is the sum of points over every loaded row, with no filtering by date. For
    // example, rows worth 10, 25 and 5 give 40. The stream starts at 0 before any load. A failed
    // load emits nothing here, so the last successful total stays in place.
    val currentMonthTotalS = loadPerfectScoresS
        .ofType(LoadPerfectScoreSuccess::class.java)
        .map { it.perfectScores }
        .startWith(emptyList<DbPerfectScore>())
        .map { scores -> scores.sumBy { it.points } }
        .shareStatesForever()

    val loadLevelsS = loadFromDbSingle(
        dbChangeS = dbChangeS,
        dbLoad = { dbLoadPerfectScoreLevels() },
        mapToSuccess = ::LoadPerfectScoreLevelsSuccess,
        mapToFailure = ::LoadPerfectScoreLevelsFailure
    ).shareStatesForever()

    // Starts from an empty list, so the first value is an empty Optional until levels load.
    val currentLevelS = loadLevelsS
        .ofType(LoadPerfectScoreLevelsSuccess::class.java)
        .map { it.levels }
        .startWith(emptyList<DbPerfectScoreLevel>())
        .map { levels -> levels.getCurrentLevel() }
        .shareStatesForever()

    // True only when the feature is on (the universal flag, or PERFECT_SCORE in the feature
    // settings) and a current level exists. combineLatest waits until isUniversalS,
    // featureSettingsS and currentLevelS have all emitted, and startWith(false) covers that gap.
    val isPerfectScoreAlertEnabledS = Observable
        .combineLatest(
            Observables.combineLatest(isUniversalS, featureSettingsS),
            currentLevelS,
            BiFunction { (isUniversal, featureSettings): Pair<Boolean, List<DbFeatureSetting>>, currentLevel: Optional<DbPerfectScoreLevel> ->
                (isUniversal || featureSettings.enabled(DynamicFeature.PERFECT_SCORE)) && currentLevel.isNotNull()
            })
        .startWith(false)
        .shareStatesForever()

    // Drops the empty Optionals, so alerts are computed only while a current level exists.
    val currentLevelNotNullS = currentLevelS.filterNotNull()

    // Alert candidates come from today's date, a non-empty current level and the month total
    // loaded from the DB. Only loaded totals count, not the startWith zero, so no alert is computed
    // from a fake zero. distinctUntilChanged stops the same triple from alerting twice, and each alert is
    // emitted 10 seconds later on the given scheduler.
    val alertS = Observables
        .combineLatest(
            currentDateS,
            currentLevelNotNullS,
            // not currentMonthTotalS.skip(1): its replay already holds the loaded total when the load is synchronous
            loadPerfectScoresS.ofType(LoadPerfectScoreSuccess::class.java).map { it.perfectScores.sumBy { s -> s.points } }
        )
        .filterByOther(isPerfectScoreAlertEnabledS) { it }
        .distinctUntilChanged()
        .map { (today, level, score) -> getAlertCommand(score, level, today) }
        .filterNotNull()
        .delay(10L, TimeUnit.SECONDS, scheduler)
        .shareEventsForever()

    // Emits the full list of level types once; it does not depend on any input.
    val levelTypesS = Observable.just(PerfectScoreLevelType.values().toList())
        .shareStatesForever()

    val loadSettingsS = loadFromDbSingle(
        dbChangeS = dbChangeS,
        dbLoad = { dbLoadPerfectScoreSettings() },
        mapToSuccess = ::LoadPerfectScoreSettingsSuccess,
        mapToFailure = ::LoadPerfectScoreSettingsFailure
    ).shareStatesForever()

    // Only successful settings loads pass. A failed load leaves settingsS at its last value.
    val settingsS = loadSettingsS
        .ofType(LoadPerfectScoreSettingsSuccess::class.java)
        .map { it.perfectScoreSettings }
        .shareStatesForever()

    // Each ChangeSettings event takes the latest loaded settings and changes only showCalculation;
    // all other fields are copied. The returned pair holds save successes first and save failures
    // second.
    val settingsChangeSaveResultS = eventS.ofType(AppEvent.User.PerfectScore.ChangeSettings::class.java)
        .pairWithLatestFrom(settingsS)
        .map { (changeSetting, settings) -> settings.copy(showCalculation = changeSetting.showCalculationChange) }
        .shareEventsForever()
        .let { savePerfectScoresSettings(it, dbSavePerfectScoreSettings) }

    // Emits Unit after each successful fetch and each successful settings save.
    val updateDbS = Observable.merge(fetchPerfectScoreS, settingsChangeSaveResultS.first)
        .map { }
        .shareEventsForever()

    // Each failure stream below is typed only as Failure, so composeAppCommands can merge them
    // all.
    val fetchFailureS = fetchOutput.streamS.ofType(Failure::class.java)
    val loadPerfectScoresFailureS = loadPerfectScoresS.ofType(Failure::class.java)
    val loadLevelsFailureS = loadLevelsS.ofType(Failure::class.java)
    val loadSettingsFailureS = loadSettingsS.ofType(Failure::class.java)
    val settingsSaveResultFailureS = settingsChangeSaveResultS.second

    val appCommandS = composeAppCommands(
        alertS,
        fetchFailureS,
        loadPerfectScoresFailureS,
        loadLevelsFailureS,
        loadSettingsFailureS,
        settingsSaveResultFailureS
    )

    return PerfectScoreAppModelOutput(
        PerfectScoreAppOutput(
            levelTypesS,
            currentMonthTotalS,
            currentLevelS,
            settingsS,
            fetchOutput.isLoadingS,
            updateDbS
        ),
        appCommandS
    )
}

/**
 * Period.between from today to the last day of the same month gives the days left. In a 30-day
 * month on day 20, that is 10.
 */
private fun getAlertCommand(score: Int, level: DbPerfectScoreLevel, today: LocalDate): Optional<ShowAlert> {
    val daysUntilEndOfMonth = Period.between(today, today.withDayOfMonth(today.lengthOfMonth())).days
    val alert = ShowAlert(
        DI.translate(R.string.android_perfect_score_target_warning),
        icon = R.drawable.ic_warning,
        iconTint = android.R.color.white
    )
    // Alerts only when all three conditions hold. Integer division halves the target: with
    // monthlyNeededPoints of 75 the limit is 37, so a score of 36 alerts and 37 does not. Days
    // left must be 14 or fewer, and the level must not be Green. Otherwise an empty Optional is
    // returned.
    return (if (
        score < level.type.monthlyNeededPoints / 2 &&
        daysUntilEndOfMonth <= 14 &&
        level.type != PerfectScoreLevelType.Green
    ) alert
    else null).optional
}

/**
 * Ignores levels that have a demotionDate and picks the one with the latest promotionDate. If two
 * levels tie, maxBy keeps the first one. An empty list, or one where every level is demoted, gives
 * an empty Optional.
 */
fun List<DbPerfectScoreLevel>.getCurrentLevel(): Optional<DbPerfectScoreLevel> = this
    .filter { it.demotionDate == null }
    .maxBy { it.promotionDate.toInstant() }
    .optional

/**
 * Failures are merged and converted by mapToNotifyAppCommandS. Alerts pass through unchanged as
 * commands.
 */
private fun composeAppCommands(
    alertS: Observable<ShowAlert>,
    vararg failuresS: Observable<out Failure>
): Observable<AppCommand> {
    val mappedFailuresS = Observable.merge(
        failuresS.asList()
    ).mapToNotifyAppCommandS()

    return Observable.merge(mappedFailuresS, alertS)
}

/**
 * flatMapSingle starts a save for each settings value without waiting for earlier saves to finish.
 * onErrorReturn turns a failed save into a value, so the stream survives for later edits. A save
 * that completes yields SavePerfectScoreSettingsSuccess.
 */
fun savePerfectScoresSettings(
    settingsS: Observable<DbPerfectScoreSettings>,
    dbSavePerfectScoreSettings: (DbPerfectScoreSettings) -> Completable
): Pair<Observable<SavePerfectScoreSettingsSuccess>, Observable<SavePerfectScoreSettingsFailure>> {
    // The result is shared so the two ofType outputs observe the same saves instead of each
    // subscribing to the settings stream and starting its own save.
    val resultS = settingsS.flatMapSingle {
        dbSavePerfectScoreSettings(it)
            .toSingleDefault<SavePerfectScoreSettingsResult>(SavePerfectScoreSettingsSuccess)
            .onErrorReturn(::SavePerfectScoreSettingsFailure)
    }.shareStatesForever()

    return resultS.ofType(SavePerfectScoreSettingsSuccess::class.java) to
        resultS.ofType(SavePerfectScoreSettingsFailure::class.java)
}
