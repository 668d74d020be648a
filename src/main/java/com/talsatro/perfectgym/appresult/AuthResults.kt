/*
 * Paired result types for the auth calls. Each marker interface has a success type and a failure
 * type, so one stream can carry either outcome. Each failure also extends Failure, which lets
 * generic code such as the account model's ofType(Failure) gather them all.
 */
package com.talsatro.perfectgym.appresult

import com.talsatro.perfectgym.entitiesendpoint.VerifyEmailGoApiResult

interface AuthResult
/**
 * Returned by login and registration: the token, the server's action string and whether the email
 * is confirmed.
 */
data class AuthSuccess(val token: String, val action: String, val isEmailConfirmed: Boolean) : AuthResult
class AuthFailure(message: String?, throwable: Throwable?, code: Int? = null) : Failure(message, throwable, code), AuthResult

interface ResetPasswordResult
/**
 * The success types with nothing to carry are objects, so any two successes are equal.
 */
object ResetPasswordSuccess : ResetPasswordResult
class ResetPasswordFailure(message: String?, throwable: Throwable?, code: Int? = null) : Failure(message, throwable, code), ResetPasswordResult

interface ResendEmailLinkResult
object ResendEmailLinkSuccess : ResendEmailLinkResult
class ResendEmailLinkFailure(message: String?, throwable: Throwable?, code: Int? = null) : Failure(message, throwable, code), ResendEmailLinkResult

interface VerifyEmailCallResult
data class VerifyEmailSuccess(val action: VerifyEmailGoApiResult.Action) : VerifyEmailCallResult {
    /** Whether the email already belongs to an account: only a new email (REGISTER) is not. */
    val isUtilized: Boolean get() = action != VerifyEmailGoApiResult.Action.REGISTER
}
class VerifyEmailFailure(message: String?, throwable: Throwable?, code: Int? = null) : Failure(message, throwable, code), VerifyEmailCallResult
