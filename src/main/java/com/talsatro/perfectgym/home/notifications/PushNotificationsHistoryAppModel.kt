/*
 * Drives the notification history. It fetches from the server on refresh or when a company is
 * selected, while a token exists, and shows stored notifications for the selected company. It
 * marks notifications read in the database and reloads the chosen one on every reload request. A
 * successful fetch or mark is emitted as dbChangeS. Failures of the fetch, the marks, the list
 * load and the detail load all become notify commands.
 */
package com.talsatro.perfectgym.home.notifications

import com.talsatro.perfectgym.appresult.*
import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.data.repo.DataRepo
import com.talsatro.perfectgym.util.*
import io.reactivex.*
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
    // Fetched on request and when a company is selected, while logged in.
    val fetchS = dataRepo.fetchPushNotifications(
        tokenS,
        selectedCompanyIdS,
        eventS.ofType(AppEvent.User.Refresh::class.java).filter { it.type == DataType.Notifications }.map { }
            .mergeWith(selectedCompanyIdS.filter { it.value != null }.map { })
            .filterByOther(tokenS) { it.value != null }
    ).streamS

    // Each mark event creates its own Completable, and flatMapSingle lets several marks run at
    // once.
    val markResultS = Observable.merge(
        eventS.ofType(AppEvent.User.Notifications.MarkAsRead::class.java).map { dbMarkNotificationAsRead(it.notificationId) },
        eventS.ofType(AppEvent.User.Notifications.MarkAllAsRead::class.java).map { dbMarkAllNotificationsAsRead() }
    ).flatMapSingle { it.toSingleDefault(Unit).toActionResult() }.shareEventsForever()

    // Signals that stored notifications changed, either by a mark or by a fetch.
    val dbChangeS = Observable.merge(
        markResultS.ofType(ActionSuccess::class.java).map { },
        fetchS.ofType(FetchPushNotificationsSuccess::class.java).map { }
    ).shareEventsForever()

    val loadS = loadResultS(reloadDataRequestS, dbLoadNotifications)
    // Filtering happens again on every company change without reloading. With no company selected,
    // only notifications whose companyId is null are kept.
    val notificationsS = Observables.combineLatest(loadS.successValues(), selectedCompanyIdS) { notifications, companyId ->
        notifications.filter { it.companyId == companyId.value }
    }.shareStatesForever()

    // The chosen notification, loaded again on every db change (e.g. once it is marked as read).
    val (detailsS, detailsFailureS) = eventS.ofType(AppEvent.User.Notifications.ChooseNotification::class.java)
        .switchMap { event -> reloadDataRequestS.startWith(Unit).map { event.notificationId } }
        .loadEach { dbLoadNotification(it).orEmptyWhenMissing() }

    // Collects the four failure sources into one command stream.
    val commandS = Observable.mergeArray(
        fetchS.ofType(Failure::class.java),
        markResultS.ofType(Failure::class.java),
        loadS.ofType(Failure::class.java),
        detailsFailureS
    ).mapToNotifyAppCommandS()

    // Details start empty, so the screen has a state before any notification is chosen.
    return PushNotificationsHistoryAppOutput(
        notificationsS,
        detailsS.startWith(Optional<DbPushNotification>(null)).shareStatesForever(),
        dbChangeS
    ) to commandS
}
