package com.talsatro.perfectgym.classes

import com.talsatro.perfectgym.DI
import com.talsatro.perfectgym.Module
import com.talsatro.perfectgym.appresult.ActionFailure
import com.talsatro.perfectgym.appresult.ActionResult
import com.talsatro.perfectgym.appresult.ActionSuccess
import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.appresult.FetchDataSuccess
import com.talsatro.perfectgym.appresult.LoadFailure
import com.talsatro.perfectgym.appresult.LoadResult
import com.talsatro.perfectgym.appresult.LoadSuccess
import com.talsatro.perfectgym.appresult.toActionResult
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.ClassesAppOutput
import com.talsatro.perfectgym.data.ClassesDetails
import com.talsatro.perfectgym.data.ClassesFilter
import com.talsatro.perfectgym.data.DbBooking
import com.talsatro.perfectgym.data.DbClassesParticipant
import com.talsatro.perfectgym.data.DbClassesVisit
import com.talsatro.perfectgym.data.EmptyResponse
import com.talsatro.perfectgym.data.OpenBrowserAppCommand
import com.talsatro.perfectgym.data.StreamingLinkResponse
import com.talsatro.perfectgym.data.repo.DataRepo
import com.talsatro.perfectgym.db.loadFromDbSingle
import com.talsatro.perfectgym.entitiesendpoint.RateClassParams
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.filterByOther
import com.talsatro.perfectgym.util.optional
import com.talsatro.perfectgym.util.pairWithLatestFrom
import com.talsatro.perfectgym.util.shareEventsForever
import com.talsatro.perfectgym.util.shareStatesForever
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.rxkotlin.Observables
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate

private const val API_TIMEOUT_SECONDS = 30L

fun classesAppModel(
    eventS: Observable<AppEvent>,
    dataRepo: DataRepo,
    moduleS: Observable<Module>,
    tokenS: Observable<Optional<String>>,
    selectClubIdListS: Observable<List<Long>>,
    currentTimeS: Observable<Instant>,
    selectedCompanyIdS: Observable<Optional<Long>>,
    reloadDataRequestS: Observable<Unit>,
    dbLoadClassesDetails: (ClassesFilter) -> Single<List<ClassesDetails>>,
    dbLoadClassDetailsResultS: (Long) -> Single<ClassesDetails>,
    dbLoadUpcomingClassesDetails: (Instant, Long) -> Single<List<ClassesDetails>>,
    dbLoadParticipantsOfClasses: (classesVisitsId: Long) -> Single<List<DbClassesParticipant>>,
    dbLoadUnratedClasses: () -> Single<List<DbClassesVisit>>,
    dbLoadBookings: () -> Single<List<DbBooking>>,
    apiRateClasses: (token: String, RateClassParams) -> Single<EmptyResponse>,
    apiDismissRating: (token: String, Long) -> Single<EmptyResponse>,
    apiGenerateStreamingLink: (token: String, Long) -> Single<StreamingLinkResponse>,
    scheduler: Scheduler = Schedulers.computation()
): Pair<ClassesAppOutput, Observable<AppCommand>> {
    val classesEventS = eventS.ofType(AppEvent.User.Classes::class.java).shareEventsForever()

    // The chosen days, kept as the start of the first day and the start of the day after the last.
    val datesS = classesEventS.ofType(AppEvent.User.Classes.SelectDates::class.java)
        .map { it.from?.startOfDay().optional to it.to?.plusDays(1)?.startOfDay().optional }
        .startWith(Optional<Instant>(null) to Optional<Instant>(null))

    // Never earlier than now, so ended classes drop out as the clock moves on.
    val currentFilterS = Observables.combineLatest(selectClubIdListS, datesS, currentTimeS) { clubIds, (from, to), now ->
        ClassesFilter(clubIds, from.value?.takeIf { it > now } ?: now, to.value)
    }
        .distinctUntilChanged()
        .shareStatesForever()

    val classesResultS = currentFilterS
        .switchMap { filter -> reloadDataRequestS.load { dbLoadClassesDetails(filter) } }
        .shareStatesForever()

    val classDetailsResultS = classesEventS.ofType(AppEvent.User.Classes.ChooseClassDetails::class.java)
        .switchMap { event -> reloadDataRequestS.load { dbLoadClassDetailsResultS(event.classId) } }
        .shareStatesForever()

    val upcomingResultS = Observables.combineLatest(currentTimeS, selectedCompanyIdS)
        .switchMap { (now, companyId) ->
            companyId.value?.let { id -> reloadDataRequestS.load { dbLoadUpcomingClassesDetails(now, id) } }
                ?: Observable.just(LoadSuccess(emptyList()))
        }
        .shareStatesForever()

    val participantsResultS = classesEventS.ofType(AppEvent.User.Classes.ShowParticipants::class.java)
        .switchMap { event -> reloadDataRequestS.load { dbLoadParticipantsOfClasses(event.classesVisitId) } }
        .shareStatesForever()

    val unratedResultS = reloadDataRequestS.load(dbLoadUnratedClasses).shareStatesForever()
    val bookingsResultS = reloadDataRequestS.load(dbLoadBookings).shareStatesForever()

    // Booking and unbooking go through the data repo; the ids are both the input and the trigger.
    val bookClassIdS = classesEventS.ofType(AppEvent.User.Classes.BookClass::class.java)
        .map { it.classId }
        .shareEventsForever()
    val bookOutput = dataRepo.bookClass(tokenS, bookClassIdS, bookClassIdS.map { })
    val unbookS = classesEventS.ofType(AppEvent.User.Classes.UnbookClass::class.java)
        .map { it.classId to it.bookingId }
        .shareEventsForever()
    val unbookOutput = dataRepo.unbookClass(tokenS, unbookS, unbookS.map { })
    val bookingInProgressS = Observables.combineLatest(
        bookOutput.isLoadingS.startWith(false),
        unbookOutput.isLoadingS.startWith(false)
    ) { book, unbook -> book || unbook }
        .distinctUntilChanged()
        .shareStatesForever()
    val bookingResultS = Observable.merge(bookOutput.streamS, unbookOutput.streamS).shareEventsForever()

    val rateResultS = classesEventS.ofType(AppEvent.User.Classes.RateClass::class.java)
        .callApi(tokenS) { token, event ->
            apiRateClasses(token, RateClassParams(event.classesVisitId, event.rating, event.comment))
                .timeout(API_TIMEOUT_SECONDS, TimeUnit.SECONDS, scheduler)
        }
    val dismissResultS = classesEventS.ofType(AppEvent.User.Classes.DismissRating::class.java)
        .callApi(tokenS) { token, event ->
            apiDismissRating(token, event.classesVisitId).timeout(API_TIMEOUT_SECONDS, TimeUnit.SECONDS, scheduler)
        }
    val streamingResultS = classesEventS.ofType(AppEvent.User.Classes.OpenStreaming::class.java)
        .callApi(tokenS) { token, event ->
            apiGenerateStreamingLink(token, event.classId).timeout(API_TIMEOUT_SECONDS, TimeUnit.SECONDS, scheduler)
        }

    // Bookings and ratings are refetched when the classes module is chosen and after the user
    // changes them, for a member of a company only.
    val hasCompanyS = selectedCompanyIdS.map { it.value != null }
    val classesChosenS = moduleS.filter { it == Module.CLASSES }.map { }
    val bookingsFetchOutput = Observable.merge(classesChosenS, bookingResultS.ofType(FetchDataSuccess::class.java).map { })
        .filterByOther(hasCompanyS)
        .shareEventsForever()
        .let { dataRepo.fetchBookingsData(tokenS, selectedCompanyIdS, it) }
    val ratingsFetchOutput = Observable.merge(
        classesChosenS,
        rateResultS.ofType(ActionSuccess::class.java).map { },
        dismissResultS.ofType(ActionSuccess::class.java).map { }
    )
        .filterByOther(hasCompanyS)
        .shareEventsForever()
        .let { dataRepo.fetchClassesRatings(tokenS, selectedCompanyIdS, it) }

    val dbChangeS = Observable.merge(
        bookingsFetchOutput.streamS.ofType(FetchDataSuccess::class.java),
        ratingsFetchOutput.streamS.ofType(FetchDataSuccess::class.java)
    ).map { }.shareEventsForever()

    val failureS = Observable.mergeArray(
        classesResultS.ofType(Failure::class.java),
        classDetailsResultS.ofType(Failure::class.java),
        upcomingResultS.ofType(Failure::class.java),
        participantsResultS.ofType(Failure::class.java),
        unratedResultS.ofType(Failure::class.java),
        bookingsResultS.ofType(Failure::class.java),
        bookingResultS.ofType(Failure::class.java),
        rateResultS.ofType(Failure::class.java),
        dismissResultS.ofType(Failure::class.java),
        streamingResultS.ofType(Failure::class.java),
        bookingsFetchOutput.streamS.ofType(Failure::class.java),
        ratingsFetchOutput.streamS.ofType(Failure::class.java)
    ).shareEventsForever()

    // Failures reach the user through failureS, which the app model turns into notifications.
    val commandS = streamingResultS.ofType(ActionSuccess::class.java)
        .map<AppCommand> { OpenBrowserAppCommand((it.value as StreamingLinkResponse).url) }
        .shareEventsForever()

    return ClassesAppOutput(
        currentFilterS,
        classesResultS.values(),
        classDetailsResultS.values(),
        upcomingResultS.values(),
        participantsResultS.values(),
        unratedResultS.values(),
        bookingsResultS.values(),
        bookingInProgressS,
        failureS,
        dbChangeS
    ) to commandS
}

private fun LocalDate.startOfDay(): Instant = atStartOfDay(DI.provideTimeZoneId()).toInstant()

/** Loads now and on every reload; a failed load gives a LoadFailure. */
internal fun <T> Observable<Unit>.load(dbLoad: () -> Single<T>): Observable<LoadResult<T>> =
    loadFromDbSingle(this, dbLoad, { LoadSuccess(it) }, { LoadFailure(it) })

@Suppress("UNCHECKED_CAST")
internal fun <T> Observable<out LoadResult<T>>.values(): Observable<T> =
    ofType(LoadSuccess::class.java).map { it.value as T }.shareStatesForever()

/** Calls the API with the latest token for each request; a missing token or an error gives an ActionFailure. */
internal fun <E, T> Observable<E>.callApi(
    tokenS: Observable<Optional<String>>,
    call: (token: String, E) -> Single<T>
): Observable<ActionResult<T>> = pairWithLatestFrom(tokenS)
    .flatMapSingle { (event, token) ->
        token.value?.let { call(it, event).toActionResult() } ?: Single.just(ActionFailure("Not logged in", null))
    }
    .shareEventsForever()

/** A db write: an empty Optional when it succeeded, else its failure. */
internal fun Completable.toWriteResult(): Single<Optional<Failure>> =
    toSingleDefault(Optional<Failure>(null)).onErrorReturn { Optional(Failure(it.message, it)) }
