/*
 * Gathers the settings screen state. Feature, notification and class-reminder dialog settings are
 * loaded from the db, while privacy settings are kept in memory from the server. A notification
 * change is sent to the server and then triggers a repo fetch of account settings; a privacy
 * update is followed by reading the privacy settings again. Dialog settings are saved straight to
 * the db. Every load, call, fetch or save failure becomes one notify command.
 */
package com.talsatro.perfectgym.profile.settings

import com.talsatro.perfectgym.appresult.*
import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.data.AppEvent.User.Settings.*
import com.talsatro.perfectgym.data.repo.DataRepo
import com.talsatro.perfectgym.entitiesendpoint.UpdateAccountNotificationsSettingsParams
import com.talsatro.perfectgym.util.*
import io.reactivex.*
import java.util.concurrent.TimeUnit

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
    dbLoadClassReminderDialogSettings: () -> Single<DbClassReminderDialogSettings>,
    dbSaveClassReminderSettings: (DbClassReminderDialogSettings) -> Completable,
    reloadDataRequestS: Observable<Unit>,
    scheduler: Scheduler
): Pair<SettingsAppOutput, Observable<AppCommand>> {
    // Each of the three db loads goes through loadResultS with the reload requests.
    val featuresLoadS = loadResultS(reloadDataRequestS, dbLoadFeatureSettings)
    val notificationsLoadS = loadResultS(reloadDataRequestS, dbLoadAccountNotificationsSettings)
    val dialogLoadS = loadResultS(reloadDataRequestS, dbLoadClassReminderDialogSettings)

    // Only the last change of a slider's burst is sent; the stored settings are then fetched again.
    val notificationsCall = eventS.ofType(UpdateNotificationsSettings::class.java)
        .debounce(500, TimeUnit.MILLISECONDS, scheduler)
        .map { UpdateAccountNotificationsSettingsParams(it.classRemindersEnabled, it.classReminderMinutesBefore) }
        .callWithToken(tokenS, apiUpdateAccountNotificationsSettings)
    // Only a successful notification update triggers this fetch.
    val accountSettingsFetch = dataRepo.fetchAccountSettings(tokenS, notificationsCall.successS())

    // Privacy settings live on the server only.
    val privacyUpdateCall = eventS.ofType(UpdatePrivacySettings::class.java)
        .map { it.settings }
        .callWithToken(tokenS, apiUpdateAccountPrivacySettings)
    // Loaded on request or after a successful update, so the list shows what the server kept.
    val privacyLoadCall = eventS.ofType(LoadPrivacySettings::class.java).map { }
        .mergeWith(privacyUpdateCall.successS())
        .callWithToken(tokenS) { token, _ -> apiGetAccountPrivacySettings(token) }
    // The cast is unchecked because ofType loses the value's type. Logout clears the list so one
    // user's settings are not shown to the next.
    @Suppress("UNCHECKED_CAST")
    val privacySettingsS = privacyLoadCall.resultS.ofType(ActionSuccess::class.java).map { it.value as List<AccountPrivacySettings> }
        .mergeWith(logoutS.map { emptyList() })
        .startWith(emptyList<AccountPrivacySettings>())
        .shareStatesForever()

    // flatMapSingle runs every save, even when a new one arrives before the last has finished.
    val dialogSaveS = eventS.ofType(SaveClassReminderDialogSettings::class.java)
        .flatMapSingle { dbSaveClassReminderSettings(it.settings).toSingleDefault(Unit).toActionResult() }
        .shareEventsForever()

    // mergeArray<Any> lets streams of different result types merge before ofType picks out the
    // failures.
    val commandS = Observable.mergeArray<Any>(
        featuresLoadS, notificationsLoadS, dialogLoadS, notificationsCall.resultS, accountSettingsFetch.streamS,
        privacyUpdateCall.resultS, privacyLoadCall.resultS, dialogSaveS
    ).ofType(Failure::class.java).mapToNotifyAppCommandS()

    // The last stream signals a stored change: a successful account-settings fetch or a successful
    // dialog save.
    return SettingsAppOutput(
        featuresLoadS.successValues().shareStatesForever(),
        notificationsLoadS.successValues().shareStatesForever(),
        privacySettingsS,
        dialogLoadS.successValues().shareStatesForever(),
        Observable.merge(accountSettingsFetch.streamS.ofType(FetchDataSuccess::class.java), dialogSaveS.ofType(ActionSuccess::class.java))
            .map { }
            .shareEventsForever()
    ) to commandS
}
