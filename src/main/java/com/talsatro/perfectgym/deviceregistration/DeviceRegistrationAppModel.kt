package com.talsatro.perfectgym.deviceregistration

import com.jakewharton.rxrelay2.BehaviorRelay
import com.talsatro.perfectgym.appresult.*
import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.util.*
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.withLatestFrom

data class DeviceRegistrationAppModelOutput(val commandS: Observable<AppCommand>)

/**
 * Keeps the device's push token registered with the server while a user is logged in: registers
 * it when no registration id is known, otherwise updates the registration with the latest push
 * token; unregisters on logout. Each new registration id is saved to come back as
 * oldRegistrationId.
 */
fun deviceRegistrationAppModel(
    tokenS: Observable<Optional<String>>,
    logoutS: Observable<Unit>,
    oldRegistrationId: String?,
    pushTokenS: Observable<AppEvent.System.NewDeviceToken>,
    apiRegisterDevice: (token: String, pushToken: String) -> Single<RegisterDeviceResponse>,
    apiUpdateDeviceRegistration: (token: String, registrationId: String, pushToken: String) -> Single<EmptyResponse>,
    apiUnregisterDevice: (token: String, registrationId: String) -> Single<EmptyResponse>
): DeviceRegistrationAppModelOutput {
    val registrationIdS = BehaviorRelay.createDefault(oldRegistrationId.optional)
    // The token is already cleared when logout arrives, so the last one is kept for unregistering.
    val lastTokenS = tokenS.filterNotNull().shareStatesForever()

    // Success values are the new registration id, or none after an update.
    val registerResultS = Observables.combineLatest(tokenS, pushTokenS.map { it.token })
        .filter { (token, _) -> token.value != null }
        .map { (token, pushToken) -> token.value!! to pushToken }
        .distinctUntilChanged()
        .concatMapSingle { (token, pushToken) ->
            Single.defer {
                val registrationId = registrationIdS.value?.value
                if (registrationId == null) apiRegisterDevice(token, pushToken).map { it.registrationId.optional }
                else apiUpdateDeviceRegistration(token, registrationId, pushToken).map { Optional<String>(null) }
            }.toActionResult()
        }
        .doOnNext { result -> (result as? ActionSuccess)?.value?.value?.let { registrationIdS.accept(it.optional) } }
        .shareEventsForever()
    val registeredIdS = registerResultS.filter { it is ActionSuccess }.map { (it as ActionSuccess).value }.filterNotNull()

    val unregisterS = logoutS
        .withLatestFrom(lastTokenS, registrationIdS) { _, token, registrationId -> token to registrationId.value }
        .filter { it.second != null }
        .doOnNext { registrationIdS.accept(Optional(null)) }
        .shareEventsForever()
    val unregisterResultS = unregisterS
        .concatMapSingle { (token, registrationId) -> apiUnregisterDevice(token, registrationId!!).toActionResult() }
        .shareEventsForever()

    val commandS = Observable.mergeArray<AppCommand>(
        registeredIdS.map { AppCommand.SaveRegistrationId(it) },
        unregisterS.map { AppCommand.SaveRegistrationId(null) },
        Observable.merge(registerResultS.ofType(Failure::class.java), unregisterResultS.ofType(Failure::class.java))
            .mapToNotifyAppCommandS()
    ).shareEventsForever()
    return DeviceRegistrationAppModelOutput(commandS)
}
