package com.talsatro.perfectgym.data.repo

import com.talsatro.perfectgym.util.*
import io.reactivex.Observable

interface FetchOutputI<I : TokenI, R> {
    val streamS: Observable<R>
    val isLoadingS: Observable<Boolean>
}

/**
 * Runs block once with input as its receiver and shares the results. A trigger with a token starts
 * loading and the next result or a logout ends it.
 */
class FetchOutput<I : TokenI, R>(block: I.() -> Observable<R>, input: I) : FetchOutputI<I, R> {
    override val streamS: Observable<R> = input.block().shareEventsForever()
    override val isLoadingS: Observable<Boolean> = Observable.merge(
        Observable.merge(input.triggerS.switchMap { input.tokenS.take(1) }, input.tokenS.filter { it.value == null })
            .map { it.value != null },
        streamS.map { false }
    )
}

interface TokenI {
    val tokenS: Observable<Optional<String>>
    val triggerS: Observable<Unit>
}

interface CompanyDataI : TokenI {
    val companyIdS: Observable<Optional<Long>>
}

interface CompaniesI : TokenI {
    val companiesIdsS: Observable<List<Long>>
}

interface BookClassI : TokenI {
    val classIdS: Observable<Long>
}

/** bookingS carries the class id and the booking id, in that order. */
interface UnbookClassI : TokenI {
    val bookingS: Observable<Pair<Long, Long>>
}

class TokenT(override val tokenS: Observable<Optional<String>>, override val triggerS: Observable<Unit>) : TokenI

class CompanyDataT(
    override val companyIdS: Observable<Optional<Long>>,
    override val tokenS: Observable<Optional<String>>,
    override val triggerS: Observable<Unit>
) : CompanyDataI

/** Bookings of one company: the same inputs as CompanyDataT. */
class BookClassFetchT(
    override val companyIdS: Observable<Optional<Long>>,
    override val tokenS: Observable<Optional<String>>,
    override val triggerS: Observable<Unit>
) : CompanyDataI

class CompaniesT(
    override val companiesIdsS: Observable<List<Long>>,
    override val tokenS: Observable<Optional<String>>,
    override val triggerS: Observable<Unit>
) : CompaniesI

class BookClassT(
    override val classIdS: Observable<Long>,
    override val tokenS: Observable<Optional<String>>,
    override val triggerS: Observable<Unit>
) : BookClassI

class UnbookClassT(
    override val bookingS: Observable<Pair<Long, Long>>,
    override val tokenS: Observable<Optional<String>>,
    override val triggerS: Observable<Unit>
) : UnbookClassI
