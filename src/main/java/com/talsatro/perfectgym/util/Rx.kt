package com.talsatro.perfectgym.util

import io.reactivex.Observable
import io.reactivex.functions.*

fun <T> Observable<Optional<T>>.filterNotNull(): Observable<T> = filter { it.value != null }.map { it.value!! }

fun <T> Observable<T>.startWithNull(): Observable<Optional<T>> = map<Optional<T>> { Optional(it) }.startWith(Optional<T>(null))

/** Passes a value on only while the latest value of other, as judged by predicate, allows it. */
fun <T, U> Observable<T>.filterByOther(other: Observable<U>, predicate: (U) -> Boolean): Observable<T> =
    pairWithLatestFrom(other).filter { (_, o) -> predicate(o) }.map { it.first }

fun <T> Observable<T>.filterByOther(other: Observable<Boolean>): Observable<T> = filterByOther(other) { it }

fun <T, U> Observable<T>.pairWithLatestFrom(other: Observable<U>): Observable<Pair<T, U>> =
    withLatestFrom(other, BiFunction<T, U, Pair<T, U>> { t, u -> t to u })

fun <T, U> Observable<T>.mapToLatestFrom(other: Observable<U>): Observable<U> = pairWithLatestFrom(other).map { it.second }

/** Connected at once and never disposed: new subscribers get the latest value. */
fun <T> Observable<T>.shareStatesForever(): Observable<T> = replay(1).also { it.connect() }

/** Connected at once and never disposed: new subscribers get only later values. */
fun <T> Observable<T>.shareEventsForever(): Observable<T> = publish().also { it.connect() }

fun <T> Observable<T>.subscribeForever(onNext: (T) -> Unit) {
    subscribe({ onNext(it) }, { logError("subscribeForever", it) })
}

fun <T> Observable<T>.subscribeForever(consumer: Consumer<in T>) = subscribeForever { consumer.accept(it) }
