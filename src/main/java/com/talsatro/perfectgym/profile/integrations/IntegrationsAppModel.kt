/*
 * Manages tracking integrations: requesting an OAuth 1 token, connecting, disconnecting and
 * switching configurations, each as its own call with the current token. A successful connect,
 * disconnect or switch, or a refresh of DataType.TrackingServices, triggers a repo fetch. The
 * service list and the chosen service's details come from the db and load again on throttled
 * reload requests. The request token's authorization URL goes out as an OpenBrowserAppCommand, and
 * failures become notify commands.
 */
package com.talsatro.perfectgym.profile.integrations

import com.talsatro.perfectgym.appresult.*
import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.data.AppEvent.User.Integrations
import com.talsatro.perfectgym.data.repo.DataRepo
import com.talsatro.perfectgym.profile.activities.loadChosen
import com.talsatro.perfectgym.util.*
import io.reactivex.*
import io.reactivex.rxkotlin.Observables
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * OAuth 1 connects in two steps: the request token's page opens in the browser, whose callback
 * connects (ConnectOauth1). Db reloads come at most once a second, timed on scheduler.
 */
fun integrationsAppModel(
    dataRepo: DataRepo,
    eventS: Observable<AppEvent>,
    tokenS: Observable<Optional<String>>,
    dbLoadTrackingServices: () -> Single<List<TrackingService>>,
    dbLoadTrackingServiceWithConfigurations: (Long) -> Maybe<TrackingServiceWithConfigurations>,
    apiRequestToken: (String, Long) -> Single<RequestTokenResponse>,
    apiConnectOauth1Integration: (String, Long, String, String) -> Single<ConnectIntegrationResponse>,
    apiConnectOauth2Integration: (String, Long, String) -> Single<ConnectIntegrationResponse>,
    apiDisconnectTrackingService: (String, Long) -> Single<EmptyResponse>,
    apiUpdateActivityConfiguration: (String, Long, Boolean) -> Single<EmptyResponse>,
    reloadDataRequestS: Observable<Unit>,
    scheduler: Scheduler = Schedulers.computation()
): Pair<IntegrationsAppOutput, Observable<AppCommand>> {
    val requestTokenCall = eventS.ofType(Integrations.RequestToken::class.java)
        .callWithToken(tokenS) { token, event -> apiRequestToken(token, event.trackingServiceId) }
    // One call serves both OAuth kinds. The filter admits only those two types, so the cast in the
    // else branch holds.
    val connectCall = eventS.filter { it is Integrations.ConnectOauth1 || it is Integrations.ConnectOauth2 }.callWithToken(tokenS) { token, event ->
        if (event is Integrations.ConnectOauth1) apiConnectOauth1Integration(token, event.trackingServiceId, event.oauthToken, event.oauthVerifier)
        else (event as Integrations.ConnectOauth2).run { apiConnectOauth2Integration(token, trackingServiceId, code) }
    }
    val disconnectCall = eventS.ofType(Integrations.Disconnect::class.java)
        .callWithToken(tokenS) { token, event -> apiDisconnectTrackingService(token, event.trackingServiceId) }
    val switchCall = eventS.ofType(Integrations.SwitchConfiguration::class.java)
        .callWithToken(tokenS) { token, event -> apiUpdateActivityConfiguration(token, event.configurationId, event.isEnabled) }

    // A token request changes nothing stored, so it does not trigger a fetch.
    val fetchTriggerS = Observable.mergeArray(
        eventS.ofType(AppEvent.User.Refresh::class.java).filter { it.type == DataType.TrackingServices }.map { },
        connectCall.successS(),
        disconnectCall.successS(),
        switchCall.successS()
    ).shareEventsForever()
    val fetchOutput = dataRepo.fetchTrackingServices(tokenS, fetchTriggerS)

    // throttleLatest emits the first request at once, then at most the latest one per second. For
    // example, five requests within 300 ms give two loads. startWith comes after the throttle, so
    // the first load is not delayed.
    val reloadS = reloadDataRequestS.throttleLatest(1, TimeUnit.SECONDS, scheduler).startWith(Unit)
    val trackingServices = reloadS.loadEach { dbLoadTrackingServices() }
    // Empty until a service is chosen, and reloaded together with the list.
    val trackingServiceDetails = eventS.ofType(Integrations.ChooseTrackingService::class.java)
        .map { it.trackingServiceId }
        .loadChosen(reloadS, dbLoadTrackingServiceWithConfigurations)

    val failureS = Observable.mergeArray(
        Observable.merge(requestTokenCall.resultS, connectCall.resultS, disconnectCall.resultS, switchCall.resultS)
            .ofType(Failure::class.java),
        fetchOutput.streamS.ofType(Failure::class.java),
        trackingServices.second,
        trackingServiceDetails.second
    )
    val openAuthorizationPageS = requestTokenCall.resultS
        .ofType(ActionSuccess::class.java)
        .map { OpenBrowserAppCommand((it.value as RequestTokenResponse).authorizationUrl) }

    // The connect flag is true while either the token request or the connect call runs, so both
    // OAuth steps show as one. distinctUntilChanged drops repeats: (true,false) followed by
    // (true,true) both give true, which is emitted once.
    return IntegrationsAppOutput(
        trackingServices.first,
        trackingServiceDetails.first,
        Observables.combineLatest(requestTokenCall.inProgressS, connectCall.inProgressS) { a, b -> a || b }.distinctUntilChanged(),
        disconnectCall.inProgressS,
        switchCall.inProgressS,
        fetchOutput.streamS.ofType(FetchDataSuccess::class.java).map { }.shareEventsForever()
    ) to Observable.merge(openAuthorizationPageS, failureS.mapToNotifyAppCommandS())
}
