package com.talsatro.perfectgym.util

import com.talsatro.perfectgym.appresult.*
import com.talsatro.perfectgym.db.loadFromDbSingle
import io.reactivex.*

/** An API action: its results and whether one is running (true before each result). */
class ApiCall<T>(val resultS: Observable<ActionResult<T>>, val inProgressS: Observable<Boolean>) {
    fun successS(): Observable<Unit> = resultS.filter { it is ActionSuccess }.map { }.shareEventsForever()
}

/**
 * Calls api for each request with the latest token, one after another, so each request gets its
 * own result. No token or an API error gives an ActionFailure.
 */
fun <E, T> Observable<E>.callWithToken(tokenS: Observable<Optional<String>>, api: (String, E) -> Single<T>): ApiCall<T> {
    val stepS = pairWithLatestFrom(tokenS)
        .concatMap { (request, token) ->
            val call = token.value
                ?.let { Single.defer { api(it, request) }.toActionResult() }
                ?: Single.just<ActionResult<T>>(ActionFailure("Not logged in", null))
            call.toObservable().map { it.optional }.startWith(Optional<ActionResult<T>>(null))
        }
        .shareEventsForever()
    return ApiCall(
        stepS.filterNotNull().shareEventsForever(),
        stepS.map { it.value == null }.startWith(false).distinctUntilChanged().shareStatesForever()
    )
}

/** Loads at once and on every reload; a failed load is a LoadFailure. */
fun <T> loadResultS(reloadS: Observable<Unit>, load: () -> Single<T>): Observable<LoadResult<T>> =
    loadFromDbSingle<T, LoadResult<T>>(reloadS, load, { LoadSuccess(it) }, { LoadFailure(it) }).shareStatesForever()

@Suppress("UNCHECKED_CAST")
fun <T> Observable<LoadResult<T>>.successValues(): Observable<T> = filter { it is LoadSuccess }.map { (it as LoadSuccess<T>).value }

/**
 * Loads for each value (a newer value cancels a load still running): the loaded values as a
 * state, and the failures of the loads.
 */
@Suppress("UNCHECKED_CAST")
fun <A, T> Observable<A>.loadEach(dbLoad: (A) -> Single<T>): Pair<Observable<T>, Observable<Failure>> {
    val resultS = switchMapSingle { value ->
        Single.defer { dbLoad(value) }.map<LoadResult<T>> { LoadSuccess(it) }.onErrorReturn { LoadFailure(it) }
    }.shareStatesForever()
    return resultS.ofType(LoadSuccess::class.java).map { it.value as T }.shareStatesForever() to resultS.ofType(Failure::class.java)
}

/** A missing entity (NoSuchElementException) is an empty value rather than a failure. */
fun <T> Single<T>.orEmptyWhenMissing(): Single<Optional<T>> =
    map<Optional<T>> { Optional(it) }
        .onErrorResumeNext { if (it is NoSuchElementException) Single.just(Optional(null)) else Single.error(it) }
