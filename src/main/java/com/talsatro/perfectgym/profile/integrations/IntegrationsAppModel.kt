package com.talsatro.perfectgym.profile.integrations

import com.talsatro.perfectgym.appresult.ActionSuccess
import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.appresult.FetchDataSuccess
import com.talsatro.perfectgym.clubgames.callApi
import com.talsatro.perfectgym.util.loadEach
import com.talsatro.perfectgym.clubgames.timeLimit
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.ConnectIntegrationResponse
import com.talsatro.perfectgym.data.DataType
import com.talsatro.perfectgym.data.EmptyResponse
import com.talsatro.perfectgym.data.IntegrationsAppOutput
import com.talsatro.perfectgym.data.OpenBrowserAppCommand
import com.talsatro.perfectgym.data.RequestTokenResponse
import com.talsatro.perfectgym.data.TrackingService
import com.talsatro.perfectgym.data.TrackingServiceWithConfigurations
import com.talsatro.perfectgym.data.mapToNotifyAppCommandS
import com.talsatro.perfectgym.data.repo.DataRepo
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.optional
import com.talsatro.perfectgym.util.shareEventsForever
import com.talsatro.perfectgym.util.shareStatesForever
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.rxkotlin.Observables
import io.reactivex.schedulers.Schedulers

/**
 * Tracking services and the chosen one's activity configurations, loaded from the db on every
 * reload. OAuth 1 connects in two steps: the request token's authorization page is opened in the
 * browser, and its callback (ConnectOauth1) connects; OAuth 2 connects with the callback's code.
 * Each successful connect, disconnect or switch, and a refresh of DataType.TrackingServices,
 * fetch the tracking services again. API calls are timed on scheduler.
 */
fun integrationsAppModel(
    dataRepo: DataRepo,
    eventS: Observable<AppEvent>,
    tokenS: Observable<Optional<String>>,
    dbLoadTrackingServices: () -> Single<List<TrackingService>>,
    dbLoadTrackingServiceWithConfigurations: (trackingServiceId: Long) -> Maybe<TrackingServiceWithConfigurations>,
    apiRequestToken: (token: String, trackingServiceId: Long) -> Single<RequestTokenResponse>,
    apiConnectOauth1Integration: (token: String, trackingServiceId: Long, oauthToken: String, oauthVerifier: String) -> Single<ConnectIntegrationResponse>,
    apiConnectOauth2Integration: (token: String, trackingServiceId: Long, code: String) -> Single<ConnectIntegrationResponse>,
    apiDisconnectTrackingService: (token: String, trackingServiceId: Long) -> Single<EmptyResponse>,
    apiUpdateActivityConfiguration: (token: String, configurationId: Long, isEnabled: Boolean) -> Single<EmptyResponse>,
    reloadDataRequestS: Observable<Unit>,
    scheduler: Scheduler = Schedulers.computation()
): Pair<IntegrationsAppOutput, Observable<AppCommand>> {
    val integrationsEventS = eventS.ofType(AppEvent.User.Integrations::class.java)

    val (requestTokenResultS, requestTokenInProgressS) = integrationsEventS
        .ofType(AppEvent.User.Integrations.RequestToken::class.java)
        .callApi(tokenS) { token, it -> apiRequestToken(token, it.trackingServiceId).timeLimit(scheduler) }
    val (connectOauth1ResultS, connectOauth1InProgressS) = integrationsEventS
        .ofType(AppEvent.User.Integrations.ConnectOauth1::class.java)
        .callApi(tokenS) { token, it ->
            apiConnectOauth1Integration(token, it.trackingServiceId, it.oauthToken, it.oauthVerifier).timeLimit(scheduler)
        }
    val (connectOauth2ResultS, connectOauth2InProgressS) = integrationsEventS
        .ofType(AppEvent.User.Integrations.ConnectOauth2::class.java)
        .callApi(tokenS) { token, it -> apiConnectOauth2Integration(token, it.trackingServiceId, it.code).timeLimit(scheduler) }
    val (disconnectResultS, disconnectIntegrationInProgressS) = integrationsEventS
        .ofType(AppEvent.User.Integrations.Disconnect::class.java)
        .callApi(tokenS) { token, it -> apiDisconnectTrackingService(token, it.trackingServiceId).timeLimit(scheduler) }
    val (switchResultS, switchConfigurationInProgressS) = integrationsEventS
        .ofType(AppEvent.User.Integrations.SwitchConfiguration::class.java)
        .callApi(tokenS) { token, it -> apiUpdateActivityConfiguration(token, it.configurationId, it.isEnabled).timeLimit(scheduler) }

    val connectIntegrationInProgressS = Observables
        .combineLatest(requestTokenInProgressS, connectOauth1InProgressS, connectOauth2InProgressS) { a, b, c -> a || b || c }
        .distinctUntilChanged()
        .shareStatesForever()

    val changeResultS = Observable.merge(connectOauth1ResultS, connectOauth2ResultS, disconnectResultS, switchResultS)
    val fetchTriggerS = Observable.merge(
        eventS.ofType(AppEvent.User.Refresh::class.java).filter { it.type == DataType.TrackingServices }.map { },
        changeResultS.ofType(ActionSuccess::class.java).map { }
    ).shareEventsForever()
    val fetchOutput = dataRepo.fetchTrackingServices(tokenS, fetchTriggerS)
    val dbChangeS = fetchOutput.streamS.ofType(FetchDataSuccess::class.java).map { }.shareEventsForever()

    val reloadS = reloadDataRequestS.startWith(Unit)
    val (trackingServicesS, trackingServicesFailureS) = reloadS.loadEach { dbLoadTrackingServices() }
    val (trackingServiceDetailsS, trackingServiceDetailsFailureS) = integrationsEventS
        .ofType(AppEvent.User.Integrations.ChooseTrackingService::class.java)
        .map { it.trackingServiceId.optional }
        .startWith(Optional<Long>(null))
        .let { Observables.combineLatest(it, reloadS) { id, _ -> id } }
        .loadEach { id ->
            id.value?.let { dbLoadTrackingServiceWithConfigurations(it).map { details -> details.optional }.toSingle(Optional(null)) }
                ?: Single.just(Optional<TrackingServiceWithConfigurations>(null))
        }

    // The authorization page of an OAuth 1 request token.
    val openAuthorizationS = requestTokenResultS
        .ofType(ActionSuccess::class.java)
        .map { OpenBrowserAppCommand((it.value as RequestTokenResponse).authorizationUrl) }
    val failureS = Observable.mergeArray(
        requestTokenResultS.ofType(Failure::class.java),
        changeResultS.ofType(Failure::class.java),
        fetchOutput.streamS.ofType(Failure::class.java),
        trackingServicesFailureS,
        trackingServiceDetailsFailureS
    )
    val commandS = Observable.merge(openAuthorizationS, failureS.mapToNotifyAppCommandS())

    return IntegrationsAppOutput(
        trackingServicesS,
        trackingServiceDetailsS,
        connectIntegrationInProgressS,
        disconnectIntegrationInProgressS,
        switchConfigurationInProgressS,
        dbChangeS
    ) to commandS
}
