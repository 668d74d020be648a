package com.talsatro.perfectgym.home

import com.talsatro.perfectgym.appresult.ActionFailure
import com.talsatro.perfectgym.appresult.ActionResult
import com.talsatro.perfectgym.appresult.ActionSuccess
import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.appresult.toActionResult
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.FacilityBookingLinkResponse
import com.talsatro.perfectgym.data.FamilyBookingLinkResponse
import com.talsatro.perfectgym.data.LinkResponse
import com.talsatro.perfectgym.data.OpenBrowserAppCommand
import com.talsatro.perfectgym.data.PersonalTrainingLinkResponse
import com.talsatro.perfectgym.data.mapToNotifyAppCommandS
import com.talsatro.perfectgym.entitiesendpoint.GenerateFacilityBookingLinkParams
import com.talsatro.perfectgym.entitiesendpoint.GenerateFamilyBookingLinkParams
import com.talsatro.perfectgym.entitiesendpoint.GeneratePersonalTrainingLinkParams
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.pairWithLatestFrom
import com.talsatro.perfectgym.util.shareEventsForever
import com.talsatro.perfectgym.util.shareStatesForever
import io.reactivex.Observable
import io.reactivex.Single

data class BookingLinkAppOutput(val isBusyS: Observable<Boolean>)
data class BookingLinkAppModelOutput(val output: BookingLinkAppOutput, val commandS: Observable<AppCommand>)

fun personalTrainingsAppModel(
    eventS: Observable<AppEvent>,
    tokenS: Observable<Optional<String>>,
    apiGeneratePersonalTrainingLink: (token: String, param: GeneratePersonalTrainingLinkParams) -> Single<PersonalTrainingLinkResponse>
): BookingLinkAppModelOutput = eventS.ofType(AppEvent.User.Home.BookPersonalTraining::class.java)
    .map { GeneratePersonalTrainingLinkParams(it.clubId, it.trainerId) }
    .let { linkAppModel(it, tokenS, apiGeneratePersonalTrainingLink) }
    .let { (isBusyS, commandS) -> BookingLinkAppModelOutput(BookingLinkAppOutput(isBusyS), commandS) }

fun facilityBookingAppModel(
    eventS: Observable<AppEvent>,
    tokenS: Observable<Optional<String>>,
    apiGenerateFacilityBookingLink: (token: String, param: GenerateFacilityBookingLinkParams) -> Single<FacilityBookingLinkResponse>
): BookingLinkAppModelOutput = eventS.ofType(AppEvent.User.Home.BookFacility::class.java)
    .map { GenerateFacilityBookingLinkParams(it.clubId) }
    .let { linkAppModel(it, tokenS, apiGenerateFacilityBookingLink) }
    .let { (isBusyS, commandS) -> BookingLinkAppModelOutput(BookingLinkAppOutput(isBusyS), commandS) }

fun familyBookingAppModel(
    eventS: Observable<AppEvent>,
    tokenS: Observable<Optional<String>>,
    apiGenerateFamilyBookingLink: (token: String, param: GenerateFamilyBookingLinkParams) -> Single<FamilyBookingLinkResponse>
): BookingLinkAppModelOutput = eventS.ofType(AppEvent.User.Home.BookFamily::class.java)
    .map { GenerateFamilyBookingLinkParams(it.clubId) }
    .let { linkAppModel(it, tokenS, apiGenerateFamilyBookingLink) }
    .let { (isBusyS, commandS) -> BookingLinkAppModelOutput(BookingLinkAppOutput(isBusyS), commandS) }

/**
 * Turns each request into a link from the API, opened in the browser; failures are notified.
 * Gives the busy flag (true while a call runs) and the commands.
 */
internal fun <P> linkAppModel(
    requestS: Observable<P>,
    tokenS: Observable<Optional<String>>,
    apiGenerateLink: (token: String, param: P) -> Single<out LinkResponse>
): Pair<Observable<Boolean>, Observable<AppCommand>> {
    val sharedRequestS = requestS.shareEventsForever()
    val resultS = sharedRequestS
        .pairWithLatestFrom(tokenS)
        .switchMapSingle { (param, token) ->
            if (token.value == null) Single.just<ActionResult<LinkResponse>>(ActionFailure("Not logged in", null))
            else apiGenerateLink(token.value, param).map<LinkResponse> { it }.toActionResult()
        }
        .share()
    // Subscribed to the requests before the call is, so a result given at once ends the busy state.
    val isBusyS = Observable.merge(sharedRequestS.map { true }, resultS.map { false })
        .startWith(false)
        .distinctUntilChanged()
        .shareStatesForever()
    val commandS = Observable.merge(
        resultS.ofType(ActionSuccess::class.java).map<AppCommand> { OpenBrowserAppCommand((it.value as LinkResponse).url) },
        resultS.ofType(Failure::class.java).mapToNotifyAppCommandS()
    )
    return isBusyS to commandS
}
