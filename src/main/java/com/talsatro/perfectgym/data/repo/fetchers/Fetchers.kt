package com.talsatro.perfectgym.data.repo.fetchers

import com.talsatro.perfectgym.appresult.FetchDataFailure
import com.talsatro.perfectgym.data.repo.TokenI
import com.talsatro.perfectgym.db.*
import com.talsatro.perfectgym.util.*
import io.reactivex.*
import io.reactivex.functions.BiFunction

/**
 * On every trigger, runs fetch with the latest token and input, read when the trigger comes (so a
 * token that is itself the trigger is already the latest), one after another. A trigger while
 * nobody is logged in fetches nothing; a failed call gives a FetchDataFailure (which is every
 * fetch's failure result), so each other trigger gets one result, unless the user's data was
 * cleared after the trigger came: then none, and what it brings is not kept (see Clears).
 */
@Suppress("UNCHECKED_CAST")
fun <T, R> TokenI.fetchWith(inputS: Observable<T>, fetch: (token: String, input: T) -> Single<out R>): Observable<R> =
    triggerS
        .switchMap { Observable.combineLatest(tokenS, inputS, BiFunction { token: Optional<String>, input: T -> Triple(token, input, Clears.count) }).take(1) }
        .filter { (token) -> token.value != null }
        .concatMapMaybe { (token, input, start) ->
            fetch(token.value!!, input).map { it as R }.startedAt(start)
                .onErrorReturn { FetchDataFailure(it.message, it, it.code) as R }.filter { !Clears.isStale(Any::class.java) }
        }

fun <R> TokenI.fetchWithToken(fetch: (token: String) -> Single<out R>): Observable<R> =
    fetchWith(Observable.just(Unit)) { token, _ -> fetch(token) }
