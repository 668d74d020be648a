package com.talsatro.perfectgym.entitiesendpoint

/** The answer of the verify-email call: what the app must do next with the email. */
class VerifyEmailGoApiResult {
    /** LOGIN: an account with a password; REGISTER: a new email; PROCESS_WITH_FB: an account that logs in with Facebook. */
    enum class Action { LOGIN, REGISTER, PROCESS_WITH_FB }
}
