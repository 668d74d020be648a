/*
 * Keeps the device's push registration with the server in step with the login token and the push
 * token. The registration id lives in a relay seeded with the stored id. Registering stores the
 * new id, logout clears it and unregisters using the last token, and each change after the seed
 * becomes a SaveRegistrationId command. Failures of any of the three calls become notify commands.
 */
package com.talsatro.perfectgym.deviceregistration

import com.jakewharton.rxrelay2.BehaviorRelay
import com.talsatro.perfectgym.appresult.*
import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.util.*
import io.reactivex.*
import io.reactivex.rxkotlin.*

data class DeviceRegistrationAppModelOutput(val commandS: Observable<AppCommand>)

/** Registers the push token when no registration id is known, else updates the registration. */
fun deviceRegistrationAppModel(
    tokenS: Observable<Optional<String>>,
    logoutS: Observable<Unit>,
    oldRegistrationId: String?,
    pushTokenS: Observable<AppEvent.System.NewDeviceToken>,
    apiRegisterDevice: (token: String, pushToken: String) -> Single<RegisterDeviceResponse>,
    apiUpdateDeviceRegistration: (token: String, registrationId: String, pushToken: String) -> Single<EmptyResponse>,
    apiUnregisterDevice: (token: String, registrationId: String) -> Single<EmptyResponse>
): DeviceRegistrationAppModelOutput {
    // Each change is saved to come back as oldRegistrationId.
    val registrationIdS = BehaviorRelay.createDefault(oldRegistrationId.optional)
    // The token is already cleared when logout arrives.
    val lastTokenS = tokenS.filterNotNull().shareStatesForever()
    // Each distinct (token, pushToken) pair triggers one call. concatMapSingle runs them one at a
    // time, in order, so a new id is stored before the next pair reads it.
    val registerResultS = Observables.combineLatest(lastTokenS, pushTokenS.map { it.token })
        .distinctUntilChanged()
        .concatMapSingle { (token, pushToken) ->
            Single.defer {
                // defer reads the relay when the call starts, not when the pair arrives. The !!
                // holds because the relay was created with a default.
                val registrationId = registrationIdS.value!!.value
                if (registrationId != null) apiUpdateDeviceRegistration(token, registrationId, pushToken)
                else apiRegisterDevice(token, pushToken).doOnSuccess { registrationIdS.accept(it.registrationId.optional) }
            }.toActionResult()
        }
    // A logout with no stored id is dropped. The id is cleared before the call, so a later token
    // pair registers afresh.
    val unregisterResultS = logoutS
        .withLatestFrom(lastTokenS, registrationIdS) { _, token, registrationId -> token to registrationId.value }
        .filter { it.second != null }
        .doOnNext { registrationIdS.accept(Optional(null)) }
        .concatMapSingle { (token, registrationId) -> apiUnregisterDevice(token, registrationId!!).toActionResult() }

    // skip(1) drops the seed, so the id that was loaded is not saved back unchanged.
    return DeviceRegistrationAppModelOutput(
        registrationIdS.skip(1).distinctUntilChanged().map<AppCommand> { AppCommand.SaveRegistrationId(it.value) }
            .mergeWith(Observable.merge(registerResultS, unregisterResultS).ofType(Failure::class.java).mapToNotifyAppCommandS())
            .shareEventsForever()
    )
}
