// Stand-in for Facebook's login SDK, a sign-in service that can't be had here. It never has a
// Facebook session, so asking for a token completes empty: no token, and no failure.
package com.talsatro.perfectgym.auth

import io.reactivex.Maybe

fun getFacebookToken(): Maybe<String> = Maybe.empty()
