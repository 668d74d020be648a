package com.talsatro.perfectgym.data.repo.fetchers

import com.talsatro.perfectgym.appresult.FetchDataFailure
import com.talsatro.perfectgym.data.repo.TokenI
import com.talsatro.perfectgym.util.*
import io.reactivex.*
import io.reactivex.functions.BiFunction

/**
 * On every trigger, runs fetch with the latest token and input, read when the trigger comes (so a
 * token that is itself the trigger is already the latest), one after another. A trigger while
 * nobody is logged in fetches nothing; a failed call gives a FetchDataFailure (which is every
 * fetch's failure result), so each other trigger gets one result.
 */
@Suppress("UNCHECKED_CAST")
fun <T, R> TokenI.fetchWith(inputS: Observable<T>, fetch: (token: String, input: T) -> Single<out R>): Observable<R> =
    triggerS
        .switchMap { Observable.combineLatest(tokenS, inputS, BiFunction { token: Optional<String>, input: T -> token to input }).take(1) }
        .filter { (token) -> token.value != null }
        .concatMapSingle { (token, input) ->
            fetch(token.value!!, input).map { it as R }.onErrorReturn { FetchDataFailure(it.message, it, it.code) as R }
        }

fun <R> TokenI.fetchWithToken(fetch: (token: String) -> Single<out R>): Observable<R> =
    fetchWith(Observable.just(Unit)) { token, _ -> fetch(token) }
