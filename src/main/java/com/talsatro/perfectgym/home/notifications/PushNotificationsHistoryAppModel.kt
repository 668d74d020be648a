package com.talsatro.perfectgym.home.notifications

import com.talsatro.perfectgym.appresult.ActionFailure
import com.talsatro.perfectgym.appresult.ActionResult
import com.talsatro.perfectgym.appresult.ActionSuccess
import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.appresult.FetchPushNotificationsSuccess
import com.talsatro.perfectgym.appresult.LoadFailure
import com.talsatro.perfectgym.appresult.LoadSuccess
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.DataType
import com.talsatro.perfectgym.data.DbPushNotification
import com.talsatro.perfectgym.data.PushNotificationsHistoryAppOutput
import com.talsatro.perfectgym.data.mapToNotifyAppCommandS
import com.talsatro.perfectgym.data.repo.DataRepo
import com.talsatro.perfectgym.db.loadFromDbSingle
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.filterByOther
import com.talsatro.perfectgym.util.optional
import com.talsatro.perfectgym.util.shareEventsForever
import com.talsatro.perfectgym.util.shareStatesForever
import com.talsatro.perfectgym.util.subscribeForever
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.Observables

fun pushNotificationsHistoryAppModel(
    dataRepo: DataRepo,
    eventS: Observable<AppEvent>,
    tokenS: Observable<Optional<String>>,
    selectedCompanyIdS: Observable<Optional<Long>>,
    dbLoadNotifications: () -> Single<List<DbPushNotification>>,
    dbLoadNotification: (notificationId: Long) -> Single<DbPushNotification>,
    dbMarkNotificationAsRead: (notificationId: Long) -> Completable,
    dbMarkAllNotificationsAsRead: () -> Completable,
    reloadDataRequestS: Observable<Unit>
): Pair<PushNotificationsHistoryAppOutput, Observable<AppCommand>> {
    // The fetch is made first, so it sees a new company id before the trigger that id gives.
    val fetchTriggerS = PublishRelay.create<Unit>()
    val fetchResultS = dataRepo.fetchPushNotifications(tokenS, selectedCompanyIdS, fetchTriggerS).streamS
        .shareEventsForever()
    // Fetched on request, when another company is selected and when a push arrives, while logged in.
    Observable.mergeArray(
        eventS.ofType(AppEvent.User.Refresh::class.java).filter { it.type == DataType.Notifications }.map { },
        selectedCompanyIdS.filter { it.value != null }.distinctUntilChanged().map { },
        eventS.ofType(AppEvent.System.FirebasePush::class.java).filter { it.message != null }.map { }
    )
        .filterByOther(tokenS) { it.value != null }
        .subscribeForever(fetchTriggerS)

    val markResultS = Observable.merge(
        eventS.ofType(AppEvent.User.Notifications.MarkAsRead::class.java).map { dbMarkNotificationAsRead(it.notificationId) },
        eventS.ofType(AppEvent.User.Notifications.MarkAllAsRead::class.java).map { dbMarkAllNotificationsAsRead() }
    )
        .flatMapSingle { mark ->
            mark.toSingleDefault<ActionResult<Unit>>(ActionSuccess(Unit)).onErrorReturn { ActionFailure(it.message, it) }
        }
        .shareEventsForever()

    val dbChangeS = Observable.merge(
        markResultS.ofType(ActionSuccess::class.java).map { },
        fetchResultS.ofType(FetchPushNotificationsSuccess::class.java).map { }
    ).shareEventsForever()

    val loadS = loadFromDbSingle(reloadDataRequestS, dbLoadNotifications, { LoadSuccess(it) }, ::LoadFailure)
        .shareStatesForever()
    @Suppress("UNCHECKED_CAST")
    val notificationsS = Observables.combineLatest(
        loadS.ofType(LoadSuccess::class.java).map { it.value as List<DbPushNotification> },
        selectedCompanyIdS
    ) { notifications, companyId -> notifications.filter { it.companyId == companyId.value } }
        .distinctUntilChanged()
        .shareStatesForever()

    // The chosen notification, loaded again on every db change (e.g. once it is marked as read).
    val detailsLoadS = eventS.ofType(AppEvent.User.Notifications.ChooseNotification::class.java)
        .switchMap { event ->
            loadFromDbSingle(reloadDataRequestS, { dbLoadNotification(event.notificationId) }, { LoadSuccess(it) }, ::LoadFailure)
        }
        .shareEventsForever()
    val notificationDetailsS = detailsLoadS
        .map { ((it as? LoadSuccess<*>)?.value as? DbPushNotification).optional }
        .startWith(Optional<DbPushNotification>(null))
        .shareStatesForever()

    val commandS = Observable.mergeArray(
        fetchResultS.ofType(Failure::class.java),
        markResultS.ofType(Failure::class.java),
        loadS.ofType(Failure::class.java),
        detailsLoadS.ofType(Failure::class.java)
    ).mapToNotifyAppCommandS().shareEventsForever()

    return PushNotificationsHistoryAppOutput(notificationsS, notificationDetailsS, dbChangeS) to commandS
}
