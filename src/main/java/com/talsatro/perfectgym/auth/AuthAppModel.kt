/*
 * Turns a stream of user auth events into reactive state and app commands for registration, login,
 * Facebook login, email verification, password reset and resending the confirmation link.
 * authAppModel splits the events by type. It hands register, login and Facebook-token requests to
 * authorize and reset requests to resetPassword, then derives the token, email, password and
 * progress streams from their results. Result streams are published and connected only after the
 * progress flags that listen to them are built. composeAuthAppCommands folds failures, token
 * changes and successes into one command stream, and every API call is wrapped so that errors
 * become failure values instead of ending a stream.
 */
package com.talsatro.perfectgym.auth

import com.talsatro.perfectgym.appresult.AuthFailure
import com.talsatro.perfectgym.appresult.AuthResult
import com.talsatro.perfectgym.appresult.AuthSuccess
import com.talsatro.perfectgym.appresult.ResendEmailLinkFailure
import com.talsatro.perfectgym.appresult.ResendEmailLinkResult
import com.talsatro.perfectgym.appresult.ResendEmailLinkSuccess
import com.talsatro.perfectgym.appresult.ResetPasswordFailure
import com.talsatro.perfectgym.appresult.ResetPasswordResult
import com.talsatro.perfectgym.appresult.ResetPasswordSuccess
import com.talsatro.perfectgym.appresult.VerifyEmailCallResult
import com.talsatro.perfectgym.appresult.VerifyEmailFailure
import com.talsatro.perfectgym.appresult.VerifyEmailSuccess
import com.talsatro.perfectgym.util.code
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.AuthAppOutput
import com.talsatro.perfectgym.data.AuthorizeResponse
import com.talsatro.perfectgym.data.DbAccount
import com.talsatro.perfectgym.data.DeleteTokenAppCommand
import com.talsatro.perfectgym.data.EmptyResponse
import com.talsatro.perfectgym.data.NavigateToAppCommand
import com.talsatro.perfectgym.data.OpenBrowserAppCommand
import com.talsatro.perfectgym.data.SaveTokenAppCommands
import com.talsatro.perfectgym.data.getParamsErrorOrNull
import com.talsatro.perfectgym.data.mapToNotifyAppCommandS
import com.talsatro.perfectgym.entitiesendpoint.VerifyEmailGoApiResult
import com.talsatro.perfectgym.util.LogLevel
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.filterByOther
import com.talsatro.perfectgym.util.filterNotNull
import com.talsatro.perfectgym.util.logAny
import com.talsatro.perfectgym.util.logOnNext
import com.talsatro.perfectgym.util.optional
import com.talsatro.perfectgym.util.shareEventsForever
import com.talsatro.perfectgym.util.shareStatesForever
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.withLatestFrom

/**
 * Builds the whole auth model from the event stream, the stored account, the API functions and a
 * token saved from an earlier session. oldToken seeds userTokenS, so a previous login is restored
 * at start. Returns the token, logout, verification, not-found and email-confirmed streams
 * together with the UI state and the command stream.
 */
fun authAppModel(
    authEventS: Observable<AppEvent.User.Auth>,
    dbAccountS: Observable<Optional<DbAccount>>,
    apiResetPassword: (email: String) -> Single<EmptyResponse>,
    resendEmailConfirmationLink: (token: String) -> Single<EmptyResponse>,
    apiVerifyEmail: (email: String) -> Single<VerifyEmailGoApiResult.Action>,
    apiRegister: (firstName: String, lastName: String, email: String, password: String) -> Single<AuthorizeResponse>,
    apiLogin: (email: String, password: String) -> Single<AuthorizeResponse>,
    apiLoginWithFb: (fbToken: String) -> Single<AuthorizeResponse>,
    getFBToken: () -> Maybe<String>,
    oldToken: String?
): AuthAppModelOutput {
    // The reset flow owns its own publish and connect, so its result and busy-flag streams come
    // back ready to combine.
    val (resetPasswordResultS, resetPasswordInProgressS) = resetPasswordInProgress(
        authEventS,
        apiResetPassword
    )

    val registerRequestS = authEventS
        .ofType(AppEvent.User.Auth.Register::class.java)
    val loginRequestS = authEventS
        .ofType(AppEvent.User.Auth.Login::class.java)

    val requestFacebookTokenS = authEventS
        .ofType(AppEvent.User.Auth.RequestFacebookToken::class.java)
    // switchMap drops a pending token request when a new one arrives. materialize turns errors
    // into values so one failed or cancelled token fetch does not end the stream. An empty Maybe
    // yields only a completion, so it produces neither a token nor a failure.
    // Shared so the value branch here and the error branch below use one upstream, and getFBToken
    // runs once per request.
    val newFacebookTokenNotificationS = requestFacebookTokenS
        .switchMap {
            getFBToken()
                .toObservable()
                .materialize()
        }
        .shareEventsForever()
    // The non-null assertion holds because only onNext notifications pass the filter.
    val newFacebookTokenS = newFacebookTokenNotificationS
        .filter { it.isOnNext }
        .map { it.value!! }
        .logAny("auth.newFacebookTokenS", level = LogLevel.VERBOSE)
        .shareEventsForever()

    // publish gives one set of API calls to the several consumers below: the failure, success and
    // progress streams. Nothing is requested until the connect call further down.
    val authResultS = authorize(
        registerRequestS,
        loginRequestS,
        newFacebookTokenS,
        apiRegister,
        apiLogin,
        apiLoginWithFb
    )
        .publish()

    val authFailureS = authResultS
        .ofType(AuthFailure::class.java)

    // A 404 auth failure becomes an account-not-found signal here. It is also filtered out of the
    // failures passed to composeAuthAppCommands, so it never shows as an error notification.
    val authAccNotFoundS = authFailureS
        .filter { failure -> failure.code == 404 }
        .map { }

    val logoutRequestS = authEventS
        .ofType(AppEvent.User.Auth.Logout::class.java)
    // Each logout becomes a Unit signal; userTokenS and emailFromDbS turn it into a null value.
    val logoutS = logoutRequestS
        .map { }
        .logAny("auth.logoutS", level = LogLevel.DEBUG)
        .shareStatesForever()

    val authSuccessS = authResultS
        .ofType(AuthSuccess::class.java)

    // Only successes whose action is USER_LOGGED_IN change the token; a response with a null
    // action becomes "" and so never does. distinctUntilChanged sits before startWith and the
    // logout merge, so it compares login tokens only with each other. The old token and a logout's
    // null take no part in that comparison.
    val userTokenS = authSuccessS
        .filter { authSuccess -> authSuccess.action == "USER_LOGGED_IN" }
        .map { authSuccess -> Optional(authSuccess.token) }
        .distinctUntilChanged()
        .startWith(oldToken.optional)
        .mergeWith(
            logoutS
                .map { null.optional }
        )
        .logAny("auth.userTokenS", level = LogLevel.DEBUG)
        .logOnNext("ptsz AAM userTokenS")
        .shareStatesForever()

    // Keeps the password from the latest register request. Every userTokenS value, a logout's null
    // included, clears it. Login requests never set it.
    val passwordS = registerRequestS
        .map { Optional(it.password) }
        .mergeWith(
            userTokenS
                .map { Optional<String>(null) }
        )
        .startWith(null.optional)
        .shareStatesForever()

    // Emits null first, then the email-confirmed flag of every success, whatever its action.
    val isEmailConfirmedS = authSuccessS
        .map { it.isEmailConfirmed.optional }
        .startWith(null.optional)
        .shareEventsForever()

    // withLatestFrom takes the token current when the request arrives, and a later login does not
    // re-run an earlier request. switchMap drops the result of a resend still in flight when
    // another request comes.
    val resendConfirmationLinkRequestS =
        authEventS
            .ofType(AppEvent.User.Auth.ResendConfirmationLink::class.java)
    // A resend request without a token gets a failure.
    val resendEmailResultS = resendConfirmationLinkRequestS
        .withLatestFrom(
            userTokenS
        )
        .switchMap { (_, token) ->
            (token.value?.let(resendEmailConfirmationLink) ?: Single.error(IllegalStateException("Not logged in")))
                .map { ResendEmailLinkSuccess as ResendEmailLinkResult }
                .toObservable()
                .onErrorReturn { e -> ResendEmailLinkFailure(e.message, e, e.code) }
        }
        .publish()

    // Errors from the Facebook token fetch become AuthFailure values carrying the error's code.
    // They join the auth failures only in the command stream, so they are always notified and
    // never reach authAccNotFoundS.
    val newFacebookTokenFailureS = newFacebookTokenNotificationS
        .filter { it.isOnError }
        .map { it.error!! }
        .map { AuthFailure(it.message, it, it.code) }
        .shareEventsForever()

    // Holds the email the user typed. A Facebook token request resets it to null, which lets the
    // stored account's email flow through again.
    val providedEmailS = authEventS
        .ofType(AppEvent.User.Auth.EmailProvided::class.java)
        .map { Optional<String>(it.email) }
        .mergeWith(
            requestFacebookTokenS
                .map { Optional<String>(null) }
        )
        .startWith(null.optional)
        .shareStatesForever()

    // The stored account's email is used only while no email was provided and a user is logged in.
    // Logout pushes a null. emailS filters nulls out, so it keeps its last non-null email.
    val emailFromDbS = dbAccountS
        .map { it.value?.email.optional }
        .filterByOther(
            providedEmailS.map { it.value == null }
        )
        .filterByOther(
            userTokenS.map { it.value != null }
        )
        .mergeWith(
            logoutRequestS
                .map { null.optional }
        )
    // Nulls from both sources are dropped, so emailS only ever moves to another non-null email and
    // otherwise keeps the last one.
    val emailS = providedEmailS.mergeWith(emailFromDbS.shareStatesForever())
        .filterNotNull()
        .shareStatesForever()

    // Each non-null provided email starts a verification call, and switchMapSingle discards a call
    // still running when a newer email arrives. replay(1) keeps the latest result for subscribers
    // that attach later, and errors become VerifyEmailFailure values with the error's code.
    val verifyEmailResultS = providedEmailS
        .filterNotNull()
        .switchMapSingle { email ->
            apiVerifyEmail(email)
                .map { action -> VerifyEmailSuccess(action) as VerifyEmailCallResult }
                .onErrorReturn { VerifyEmailFailure(it.message, it, it.code) }
        }
        .replay(1)
    val verifyEmailSuccessS = verifyEmailResultS
        .ofType(VerifyEmailSuccess::class.java)
    // True only while the latest successful verification asks for PROCESS_WITH_FB. A failed
    // verification leaves the previous value in place.
    val isFacebookLoginS = verifyEmailSuccessS
        .map { it.action == VerifyEmailGoApiResult.Action.PROCESS_WITH_FB }
        .startWith(false)
        .shareStatesForever()

    val verifyEmailFailureS = verifyEmailResultS
        .ofType(VerifyEmailFailure::class.java)
    // Each failure pushes its message, or "" when it has none. The "" start value means no error
    // is shown before any check.
    val emailErrorS = verifyEmailFailureS
        .map { failure -> failure.message.orEmpty() }
        .startWith("")
        .shareEventsForever()

    // Requests set true and results set false. The results connect after this flag, so a request's
    // true comes before its result's false. distinctUntilChanged stops repeated values. A
    // Facebook token request alone does not set true; only a received token does. So a failed or
    // empty fetch never raises the flag.
    val authInProgressS = Observable.mergeArray(
        registerRequestS
            .map { true },
        loginRequestS
            .map { true },
        providedEmailS
            .filterNotNull()
            .map { true },
        newFacebookTokenS
            .map { true },
        authResultS
            .map { false },
        resendConfirmationLinkRequestS
            .map { true },
        resendEmailResultS
            .map { false },
        verifyEmailResultS
            .map { false }
    )
        .startWith(false)
        .distinctUntilChanged()
        .logAny("auth.authInProgressS", level = LogLevel.VERBOSE)
        .shareStatesForever()
    // Published and replayed streams do not subscribe upstream until connect, so these calls come
    // after every stream above that consumes them has been built.
    authResultS.connect()
    resendEmailResultS.connect()
    verifyEmailResultS.connect()

    // Join-online URLs pass straight to composeAuthAppCommands, which opens them in a browser.
    val joinOnlineS = authEventS
        .ofType(AppEvent.User.Auth.JoinOnline::class.java)
        .map { it.url }
        .shareEventsForever()

    // combineLatest needs one value from each flag. Both start with false, so this emits false at
    // once, then true whenever a reset or an auth flow is running.
    val inProgressS = Observables.combineLatest(
        resetPasswordInProgressS,
        authInProgressS
    ) { isResetting, isAuthorizing -> isResetting || isAuthorizing }

    return AuthAppModelOutput(
        userTokenS,
        logoutS,
        verifyEmailSuccessS,
        authAccNotFoundS,
        isEmailConfirmedS,
        AuthAppOutput(
            inProgressS,
            emailS,
            passwordS,
            isFacebookLoginS,
            emailErrorS
        ),
        composeAuthAppCommands(
            resetPasswordResultS.ofType(ResetPasswordSuccess::class.java),
            verifyEmailFailureS,
            resendEmailResultS,
            resetPasswordResultS.ofType(ResetPasswordFailure::class.java),
            authFailureS
                .filter { authFailure -> authFailure.code != 404 }
                .mergeWith(newFacebookTokenFailureS),
            userTokenS,
            joinOnlineS
        )
    )
}

/**
 * Wires the reset flow: requests feed resetPassword, whose shared result stream also drives a busy
 * flag.
 */
private fun resetPasswordInProgress(
    authEventS: Observable<AppEvent.User.Auth>,
    apiResetPassword: (email: String) -> Single<EmptyResponse>
): Pair<Observable<ResetPasswordResult>, Observable<Boolean>> {
    val resetPasswordRequestS = authEventS
        .ofType(AppEvent.User.Auth.ResetPassword::class.java)
    val resetPasswordResultS = resetPassword(resetPasswordRequestS, apiResetPassword)
        .publish()
    // Parameter errors also produce a result, so every request is paired with a false, connected
    // after the flag so that it follows the request's true.
    val resetPasswordInProgressS = Observable.merge(
        resetPasswordRequestS
            .map { true },
        resetPasswordResultS
            .map { false }
    )
        .startWith(false)
        .distinctUntilChanged()
        .logAny("auth.resetPasswordInProgressS", level = LogLevel.VERBOSE)
        .shareStatesForever()
    resetPasswordResultS.connect()
    return Pair(resetPasswordResultS, resetPasswordInProgressS)
}

/**
 * Merges the auth side effects into one AppCommand stream. It covers notifications for every
 * failure kind, saving or deleting the token, navigation after a resend or reset success, and
 * opening join-online URLs in the browser.
 */
fun composeAuthAppCommands(
    resetPasswordSuccessS: Observable<ResetPasswordSuccess>,
    verifyEmailFailureS: Observable<VerifyEmailFailure>,
    resendConfirmationEmailResultS: Observable<ResendEmailLinkResult>,
    resetPasswordFailureS: Observable<ResetPasswordFailure>,
    authFailureS: Observable<AuthFailure>,
    tokenS: Observable<Optional<String>>,
    joinOnlineS: Observable<String>
): Observable<AppCommand> {

    // Takes only failures, including ResendEmailLinkFailure picked out of the mixed resend
    // results; mapToNotifyAppCommandS turns each into notify commands.
    val failureCommandS = Observable.merge(
        resetPasswordFailureS,
        authFailureS,
        verifyEmailFailureS,
        resendConfirmationEmailResultS.ofType(ResendEmailLinkFailure::class.java)
    )
        .mapToNotifyAppCommandS()

    // skip(1) drops the first token, which in authAppModel is the oldToken start value, so a
    // restored token is not saved again. After that, a null token deletes the stored one and any
    // other value saves it.
    val saveTokenS = tokenS
        .skip(1)
        .map { token ->
            if (token.value == null) DeleteTokenAppCommand
            else SaveTokenAppCommands(token.value!!)
        }

    val resentEmailNotifyS = resendConfirmationEmailResultS.ofType(ResendEmailLinkSuccess::class.java)
        .map {
            NavigateToAppCommand("RESENT_CONFIRMATION_EMAIL")
        }

    // withLatestFrom reads the token at the moment of success. A non-null token picks
    // RESET_PASSWORD_SUCCESS_LOGGED and a null one picks RESET_PASSWORD_SUCCESS. A success that
    // arrives before tokenS has emitted produces no command.
    val resetPasswordNavigateS = resetPasswordSuccessS
        .withLatestFrom(tokenS)
        .map { (_, token) ->
            val isLogged = token.value != null
            NavigateToAppCommand(if (isLogged) "RESET_PASSWORD_SUCCESS_LOGGED" else "RESET_PASSWORD_SUCCESS")
        }

    val openBrowserS = joinOnlineS
        .map { OpenBrowserAppCommand(it) }

    return Observable.mergeArray(
        failureCommandS,
        saveTokenS,
        resentEmailNotifyS,
        resetPasswordNavigateS,
        openBrowserS
    )
}

/**
 * Runs one reset per request, and switchMap drops the outcome of a reset still in flight once a
 * newer request arrives. A request with a parameter error fails at once with that message and a
 * null cause, without calling the API. An API error becomes a failure carrying its message, the
 * throwable and its code.
 */
fun resetPassword(
    requestS: Observable<AppEvent.User.Auth.ResetPassword>,
    apiResetPassword: (email: String) -> Single<EmptyResponse>
): Observable<ResetPasswordResult> {
    return requestS
        .switchMap { request ->
            val paramsErrorOrNull = request.getParamsErrorOrNull()
            return@switchMap when {
                paramsErrorOrNull != null ->
                    Observable.just(
                        ResetPasswordFailure(paramsErrorOrNull, null)
                    )
                else ->
                    apiResetPassword(request.email)
                        .map {
                            ResetPasswordSuccess as ResetPasswordResult
                        }
                        .toObservable()
                        .onErrorReturn { ResetPasswordFailure(it.message, it, it.code) }
            }
        }
}

/**
 * Turns the register, login and Facebook-token streams into one AuthResult stream. Register and
 * login requests are checked with getParamsErrorOrNull first and fail without an API call when
 * invalid; Facebook tokens go straight to loginWithFb. Each kind uses its own switchMap, so a new
 * request replaces one of the same kind in flight while the three kinds run independently.
 */
fun authorize(
    registerRequestS: Observable<AppEvent.User.Auth.Register>,
    loginRequestS: Observable<AppEvent.User.Auth.Login>,
    newFacebookTokenS: Observable<String>,
    register: (firstName: String, lastName: String, email: String, password: String) -> Single<AuthorizeResponse>,
    login: (email: String, password: String) -> Single<AuthorizeResponse>,
    loginWithFb: (fbToken: String) -> Single<AuthorizeResponse>
): Observable<AuthResult> {

    val registerResultS = registerRequestS
        .switchMap { request ->
            val paramsErrorOrNull = request.getParamsErrorOrNull()
            return@switchMap when {
                paramsErrorOrNull != null ->
                    Observable.just(
                        AuthFailure(paramsErrorOrNull, null)
                    )
                else ->
                    register(
                        request.firstName,
                        request.lastName,
                        request.email,
                        request.password
                    )
                        .toObservable()
                        .map { authorizeResponse ->
                            authorizeResponse.toAuthSuccess() as AuthResult
                        }
                        .onErrorReturn { AuthFailure(it.message, it, it.code) }
            }
        }
    val loginResultS = loginRequestS.switchMap { request ->
        val paramsErrorOrNull = request.getParamsErrorOrNull()
        return@switchMap when {
            paramsErrorOrNull != null ->
                Observable.just(
                    AuthFailure(paramsErrorOrNull, null)
                )
            else ->
                login(request.email, request.password)
                    .toObservable()
                    .map { authorizeResponse ->
                        authorizeResponse.toAuthSuccess() as AuthResult
                    }
                    .onErrorReturn { AuthFailure(it.message, it, it.code) }
        }
    }
    val loginWithFacebookResultS =
        newFacebookTokenS.switchMap { fbToken ->
            loginWithFb(fbToken)
                .toObservable()
                .map { authorizeResponse ->
                    authorizeResponse.toAuthSuccess() as AuthResult
                }
                .onErrorReturn { AuthFailure(it.message, it, it.code) }
        }

    return Observable.merge(
        registerResultS,
        loginResultS,
        loginWithFacebookResultS
    )
}

/**
 * A null action becomes "", which matches no action check. Such a success still carries its token
 * and email flag, but it never sets userTokenS.
 */
private fun AuthorizeResponse.toAuthSuccess() =
    AuthSuccess(token, action ?: "", isEmailConfirmed)
