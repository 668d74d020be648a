/*
 * Drives the classes screens. The chosen clubs, dates and current time form a filter, and that
 * filter plus user events feed database loads that repeat on every reload request. Booking and
 * unbooking go through the data repo, and rating and streaming go through the api with the current
 * token. A successful booking or rating triggers a server refetch for members, and those refetch
 * successes become dbChangeS. Failures from all of these merge into one stream, and streaming
 * links become open-browser commands.
 */
package com.talsatro.perfectgym.classes

import com.talsatro.perfectgym.*
import com.talsatro.perfectgym.appresult.*
import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.data.AppEvent.User.Classes
import com.talsatro.perfectgym.data.repo.DataRepo
import com.talsatro.perfectgym.entitiesendpoint.RateClassParams
import com.talsatro.perfectgym.util.*
import io.reactivex.*
import io.reactivex.rxkotlin.Observables
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import org.threeten.bp.*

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
    dbLoadClassDetails: (Long) -> Single<ClassesDetails>,
    dbLoadUpcomingClassesDetails: (Instant, Long) -> Single<List<ClassesDetails>>,
    dbLoadParticipantsOfClasses: (classesVisitId: Long) -> Single<List<DbClassesParticipant>>,
    dbLoadUnratedClasses: () -> Single<List<DbClassesVisit>>,
    dbLoadBookings: () -> Single<List<DbBooking>>,
    apiRateClasses: (token: String, RateClassParams) -> Single<EmptyResponse>,
    apiDismissRating: (token: String, Long) -> Single<EmptyResponse>,
    apiGenerateStreamingLink: (token: String, Long) -> Single<StreamingLinkResponse>,
    scheduler: Scheduler = Schedulers.computation()
): Pair<ClassesAppOutput, Observable<AppCommand>> {
    // Shared so that each ofType branch below reuses one upstream subscription.
    val classesEventS = eventS.ofType(Classes::class.java).shareEventsForever()
    // Every api call times out after 30 seconds on the given scheduler, which callers can replace.
    fun <T> Single<T>.withTimeout() = timeout(30, TimeUnit.SECONDS, scheduler)

    // Each load runs for every input and reload; its failures are gathered for failureS.
    val loadFailureS = mutableListOf<Observable<Failure>>()
    // The reload stream starts with Unit, so the first input loads at once, and each reload
    // repeats the last input. Each load's failure stream is appended to loadFailureS, so every
    // load must be declared before failureS reads that list.
    fun <A : Any, T> Observable<A>.load(dbLoad: (A) -> Single<T>): Observable<T> =
        Observables.combineLatest(this, reloadDataRequestS.startWith(Unit)) { input, _ -> input }
            .loadEach(dbLoad)
            .let { (valueS, failureS) -> loadFailureS += failureS; valueS }

    // Starts with no dates, so a filter exists before the user picks any.
    val datesS = classesEventS.ofType(Classes.SelectDates::class.java)
        .startWith(Classes.SelectDates(null, null))
    // From the first chosen day but never before now (so ended classes drop out), to the day after the last.
    val currentFilterS = Observables.combineLatest(selectClubIdListS, datesS, currentTimeS) { clubIds, dates, now ->
        ClassesFilter(clubIds, dates.from?.startOfDay()?.takeIf { it > now } ?: now, dates.to?.plusDays(1)?.startOfDay())
    }
        .distinctUntilChanged()
        .shareStatesForever()

    // A from date earlier than now is replaced by now. So each new time changes the filter and
    // triggers a fresh load, even without a date choice.
    val classesS = currentFilterS.load(dbLoadClassesDetails)
    val classDetailsS = classesEventS.ofType(Classes.ChooseClassDetails::class.java)
        .load { dbLoadClassDetails(it.classId) }
    // With no selected company, this emits an empty list without touching the database.
    val upcomingClassesS = Observables.combineLatest(currentTimeS, selectedCompanyIdS).load { (now, companyId) ->
        companyId.value?.let { dbLoadUpcomingClassesDetails(now, it) } ?: Single.just(emptyList())
    }
    val participantsS = classesEventS.ofType(Classes.ShowParticipants::class.java)
        .load { dbLoadParticipantsOfClasses(it.classesVisitId) }
    // Loaded once at start and again on each reload.
    val unratedClassesS = Observable.just(Unit).load { dbLoadUnratedClasses() }
    val bookingsS = Observable.just(Unit).load { dbLoadBookings() }

    // The ids are the input and the trigger; states, as the fetch reads its input when triggered.
    val bookClassIdS = classesEventS.ofType(Classes.BookClass::class.java).map { it.classId }.shareStatesForever()
    // The id stream is both the input and the trigger, so each BookClass event books that class.
    val bookOutput = dataRepo.bookClass(tokenS, bookClassIdS, bookClassIdS.map { })
    val unbookS = classesEventS.ofType(Classes.UnbookClass::class.java).map { it.classId to it.bookingId }.shareStatesForever()
    val unbookOutput = dataRepo.unbookClass(tokenS, unbookS, unbookS.map { })
    // Merges the two loading flags, starting from false and dropping repeats.
    val bookingInProgressS = Observable.merge(bookOutput.isLoadingS, unbookOutput.isLoadingS)
        .startWith(false)
        .distinctUntilChanged()
        .shareStatesForever()
    // Shared because both the refetch trigger and failureS read it.
    val bookingResultS = Observable.merge(bookOutput.streamS, unbookOutput.streamS).shareEventsForever()

    // Rating and dismissing share one call stream. Only these two event kinds pass the filter, so
    // the else branch sees DismissRating alone.
    val ratingCall = classesEventS.filter { it is Classes.RateClass || it is Classes.DismissRating }.callWithToken(tokenS) { token, event ->
        if (event is Classes.RateClass) apiRateClasses(token, RateClassParams(event.classesVisitId, event.rating, event.comment)).withTimeout()
        else apiDismissRating(token, (event as Classes.DismissRating).classesVisitId).withTimeout()
    }
    val streamingCall = classesEventS.ofType(Classes.OpenStreaming::class.java).callWithToken(tokenS) { token, event ->
        apiGenerateStreamingLink(token, event.classId).withTimeout()
    }

    // Fetched again after the user's changes and when the module is chosen, for members only.
    val classesChosenS = moduleS.filter { it == Module.CLASSES }.map { }
    // Adds the module-chosen trigger, then passes events only while a company is selected.
    fun Observable<Unit>.forMember() = mergeWith(classesChosenS)
        .filterByOther(selectedCompanyIdS) { it.value != null }
        .shareEventsForever()
    // Each successful book or unbook refetches bookings from the server.
    val bookingsFetchS = bookingResultS.ofType(FetchDataSuccess::class.java).map { }.forMember()
        .let { dataRepo.fetchBookingsData(tokenS, selectedCompanyIdS, it).streamS }
    // Each successful rating or dismissal refetches ratings.
    val ratingsFetchS = ratingCall.successS().forMember()
        .let { dataRepo.fetchClassesRatings(tokenS, selectedCompanyIdS, it).streamS }

    // Only successful refetches count as database changes.
    val dbChangeS = Observable.merge(bookingsFetchS, ratingsFetchS).ofType(FetchDataSuccess::class.java).map { }.shareEventsForever()

    // Collects the db load failures together with failures from booking, rating, streaming and
    // both refetches.
    val failureS = Observable.merge(
        loadFailureS + listOf<Observable<*>>(bookingResultS, ratingCall.resultS, streamingCall.resultS, bookingsFetchS, ratingsFetchS)
            .map { it.ofType(Failure::class.java) }
    ).shareEventsForever()

    // The success value is cast to StreamingLinkResponse, and its url opens in the browser.
    val commandS = streamingCall.resultS.ofType(ActionSuccess::class.java)
        .map<AppCommand> { OpenBrowserAppCommand((it.value as StreamingLinkResponse).url) }
        .shareEventsForever()

    // The arguments are positional, so their order must match the ClassesAppOutput constructor.
    return ClassesAppOutput(
        currentFilterS,
        classesS,
        classDetailsS,
        upcomingClassesS,
        participantsS,
        unratedClassesS,
        bookingsS,
        bookingInProgressS,
        failureS,
        dbChangeS
    ) to commandS
}

/**
 * Midnight in the app's time zone from DI, so day boundaries follow that zone rather than UTC.
 */
private fun LocalDate.startOfDay(): Instant = atStartOfDay(DI.provideTimeZoneId()).toInstant()
