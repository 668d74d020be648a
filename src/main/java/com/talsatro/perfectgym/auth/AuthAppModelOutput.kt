/*
 * Bundles the streams authAppModel exposes to the rest of the app, along with its screen output
 * and commands.
 */
package com.talsatro.perfectgym.auth

import com.talsatro.perfectgym.appresult.VerifyEmailSuccess
import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.util.Optional
import io.reactivex.Observable

/**
 * In authAppModel, tokenS starts with the restored token and emits an empty Optional on logout.
 */
data class AuthAppModelOutput(
    val tokenS: Observable<Optional<String>>,
    val logoutS: Observable<Unit>,
    val emailVerifiedS: Observable<VerifyEmailSuccess>,
    val authAccNotFoundS: Observable<Unit>,
    val isEmailConfirmedS: Observable<Optional<Boolean>>,
    val output: AuthAppOutput,
    val commandS: Observable<AppCommand>
)
