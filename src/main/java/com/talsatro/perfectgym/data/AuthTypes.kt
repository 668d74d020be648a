/*
 * Holds the auth feature's output streams and the server's authorize reply, and checks the
 * parameters of register, login and reset-password events. Each check returns the first error
 * message it finds, or null when the input passes.
 */
package com.talsatro.perfectgym.data

import com.talsatro.perfectgym.util.Optional
import io.reactivex.Observable

data class AuthAppOutput(
    val authInProgressS: Observable<Boolean>,
    val providedEmailS: Observable<String>,
    val providedPasswordS: Observable<Optional<String>>,
    val isFacebookLoginS: Observable<Boolean>,
    val emailErrorS: Observable<String>
)

/** action "USER_LOGGED_IN" means the token is the user's session token. */
data class AuthorizeResponse(val token: String, val action: String?, val isEmailConfirmed: Boolean)

private val emailRegex = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

private fun emailError(email: String) = when {
    email.isBlank() -> "Email is empty"
    !emailRegex.matches(email.trim()) -> "Email is invalid"
    else -> null
}

/**
 * The email error wins over the password error, and the password is only tested for emptiness, so
 * a single space is accepted.
 */
private fun credentialsError(email: String, password: String) =
    emailError(email) ?: if (password.isEmpty()) "Password is empty" else null

// Names are not checked: the membership screen re-registers a known email without them.
fun AppEvent.User.Auth.Register.getParamsErrorOrNull() = credentialsError(email, password)

fun AppEvent.User.Auth.Login.getParamsErrorOrNull() = credentialsError(email, password)

/**
 * Only the email is checked, since a reset needs no password.
 */
fun AppEvent.User.Auth.ResetPassword.getParamsErrorOrNull() = emailError(email)
