package com.talsatro.perfectgym.profile.settings

import com.talsatro.perfectgym.account.*
import com.talsatro.perfectgym.appresult.*
import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.data.repo.DataRepo
import com.talsatro.perfectgym.entitiesendpoint.UpdateAccountNotificationsSettingsParams
import com.talsatro.perfectgym.util.*
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import java.util.concurrent.TimeUnit

/**
 * Feature and notification settings from the db, notification and privacy settings changed
 * through the API, and the local class reminder dialog settings.
 */
fun settingsAppModel(
    dataRepo: DataRepo,
    eventS: Observable<AppEvent>,
    tokenS: Observable<Optional<String>>,
    logoutS: Observable<Unit>,
    apiUpdateAccountNotificationsSettings: (String, UpdateAccountNotificationsSettingsParams) -> Single<EmptyResponse>,
    apiGetAccountPrivacySettings: (String) -> Single<List<AccountPrivacySettings>>,
    apiUpdateAccountPrivacySettings: (String, AccountPrivacySettings) -> Single<EmptyResponse>,
    dbLoadFeatureSettings: () -> Single<List<DbFeatureSetting>>,
    dbLoadAccountNotificationsSettings: () -> Single<List<DbAccountNotificationsSettings>>,
    dbLoadClassReminderDialogSettingsS: () -> Single<DbClassReminderDialogSettings>,
    dbSaveClassReminderSettingsS: (DbClassReminderDialogSettings) -> Completable,
    reloadDataRequestS: Observable<Unit>,
    scheduler: Scheduler
): Pair<SettingsAppOutput, Observable<AppCommand>> {
    val featuresLoadS = loadResultS(reloadDataRequestS, dbLoadFeatureSettings)
    val notificationsLoadS = loadResultS(reloadDataRequestS, dbLoadAccountNotificationsSettings)
    val dialogLoadS = loadResultS(reloadDataRequestS, dbLoadClassReminderDialogSettingsS)

    // A slider sends many changes: only the last one of a burst goes to the server, and the
    // stored settings are then fetched again.
    val notificationsCall = eventS.ofType(AppEvent.User.Settings.UpdateNotificationsSettings::class.java)
        .debounce(500, TimeUnit.MILLISECONDS, scheduler)
        .map { UpdateAccountNotificationsSettingsParams(it.classRemindersEnabled, it.classReminderMinutesBefore) }
        .callWithToken(tokenS, apiUpdateAccountNotificationsSettings)
    val notificationsUpdatedS = notificationsCall.successS()
    val accountSettingsFetch = dataRepo.fetchAccountSettings(tokenS, notificationsUpdatedS)

    // Privacy settings live on the server only: got on request and after each update, forgotten
    // on logout.
    val privacyUpdateCall = eventS.ofType(AppEvent.User.Settings.UpdatePrivacySettings::class.java)
        .map { it.settings }
        .callWithToken(tokenS, apiUpdateAccountPrivacySettings)
    val privacyUpdatedS = privacyUpdateCall.successS()
    val privacyLoadCall = Observable.merge(eventS.ofType(AppEvent.User.Settings.LoadPrivacySettings::class.java).map { }, privacyUpdatedS)
        .callWithToken(tokenS) { token, _ -> apiGetAccountPrivacySettings(token) }
    @Suppress("UNCHECKED_CAST")
    val privacySettingsS = Observable.merge(
        privacyLoadCall.resultS.filter { it is ActionSuccess }.map { (it as ActionSuccess<List<AccountPrivacySettings>>).value },
        logoutS.map { emptyList<AccountPrivacySettings>() }
    ).startWith(emptyList<AccountPrivacySettings>()).shareStatesForever()

    val dialogSaveS = eventS.ofType(AppEvent.User.Settings.SaveClassReminderDialogSettings::class.java)
        .flatMapSingle { event ->
            dbSaveClassReminderSettingsS(event.settings)
                .toSingleDefault<ActionResult<Unit>>(ActionSuccess(Unit))
                .onErrorReturn { ActionFailure(it.message, it) }
        }
        .shareEventsForever()

    val dbChangeS = Observable.mergeArray(
        notificationsUpdatedS,
        accountSettingsFetch.streamS.ofType(FetchDataSuccess::class.java).map { },
        privacyUpdatedS,
        dialogSaveS.filter { it is ActionSuccess }.map { }
    ).shareEventsForever()

    val commandS = Observable.mergeArray(
        featuresLoadS.ofType(Failure::class.java),
        notificationsLoadS.ofType(Failure::class.java),
        dialogLoadS.ofType(Failure::class.java),
        notificationsCall.resultS.ofType(Failure::class.java),
        accountSettingsFetch.streamS.ofType(Failure::class.java),
        privacyUpdateCall.resultS.ofType(Failure::class.java),
        privacyLoadCall.resultS.ofType(Failure::class.java),
        dialogSaveS.ofType(Failure::class.java)
    ).mapToNotifyAppCommandS()

    return SettingsAppOutput(
        featuresLoadS.successValues().shareStatesForever(),
        notificationsLoadS.successValues().shareStatesForever(),
        privacySettingsS,
        dialogLoadS.successValues().shareStatesForever(),
        dbChangeS
    ) to commandS
}
