/*
 * Turns the home screen's booking events into link requests. Each event becomes its params and is
 * sent with the current token through callWithToken. A successful LinkResponse opens its url in
 * the browser, and a failure becomes a notify command. The busy flag is the call's in-progress
 * stream. The three entry points share one private helper.
 */
package com.talsatro.perfectgym.home

import com.talsatro.perfectgym.appresult.*
import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.entitiesendpoint.*
import com.talsatro.perfectgym.util.*
import io.reactivex.*

data class BookingLinkAppOutput(val isBusyS: Observable<Boolean>)
/**
 * Pairs the busy flag with the commands the same call produces.
 */
data class BookingLinkAppModelOutput(val output: BookingLinkAppOutput, val commandS: Observable<AppCommand>)

fun personalTrainingsAppModel(
    eventS: Observable<AppEvent>,
    tokenS: Observable<Optional<String>>,
    apiGeneratePersonalTrainingLink: (token: String, param: GeneratePersonalTrainingLinkParams) -> Single<LinkResponse>
) = eventS.ofType(AppEvent.User.Home.BookPersonalTraining::class.java)
    .map { GeneratePersonalTrainingLinkParams(it.clubId, it.trainerId) }
    .bookingLinkAppModel(tokenS, apiGeneratePersonalTrainingLink)

fun facilityBookingAppModel(
    eventS: Observable<AppEvent>,
    tokenS: Observable<Optional<String>>,
    apiGenerateFacilityBookingLink: (token: String, param: GenerateFacilityBookingLinkParams) -> Single<LinkResponse>
) = eventS.ofType(AppEvent.User.Home.BookFacility::class.java)
    .map { GenerateFacilityBookingLinkParams(it.clubId) }
    .bookingLinkAppModel(tokenS, apiGenerateFacilityBookingLink)

fun familyBookingAppModel(
    eventS: Observable<AppEvent>,
    tokenS: Observable<Optional<String>>,
    apiGenerateFamilyBookingLink: (token: String, param: GenerateFamilyBookingLinkParams) -> Single<LinkResponse>
) = eventS.ofType(AppEvent.User.Home.BookFamily::class.java)
    .map { GenerateFamilyBookingLinkParams(it.clubId) }
    .bookingLinkAppModel(tokenS, apiGenerateFamilyBookingLink)

/**
 * A single ApiCall feeds both the busy flag and the commands, so each event is sent once.
 */
private fun <P> Observable<P>.bookingLinkAppModel(tokenS: Observable<Optional<String>>, api: (String, P) -> Single<LinkResponse>) =
    callWithToken(tokenS, api).let { BookingLinkAppModelOutput(BookingLinkAppOutput(it.inProgressS), it.linkCommandS()) }

/**
 * The result stream is split by type; the success value is cast to LinkResponse to read its url.
 */
fun ApiCall<out LinkResponse>.linkCommandS(): Observable<AppCommand> = Observable.merge(
    resultS.ofType(ActionSuccess::class.java).map { OpenBrowserAppCommand((it.value as LinkResponse).url) },
    resultS.ofType(Failure::class.java).mapToNotifyAppCommandS()
)
