package com.talsatro.perfectgym.checkin

import com.talsatro.perfectgym.appresult.ActionSuccess
import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.appresult.toActionResult
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.CheckInAppOutput
import com.talsatro.perfectgym.data.GenerateQrCodeResponse
import com.talsatro.perfectgym.data.RemoteAccountDetails
import com.talsatro.perfectgym.data.mapToNotifyAppCommandS
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.optional
import com.talsatro.perfectgym.util.shareEventsForever
import com.talsatro.perfectgym.util.shareStatesForever
import com.talsatro.perfectgym.util.toInstant
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.withLatestFrom
import org.threeten.bp.Instant

private data class CheckInChoice(val clubId: Long, val token: String?, val remoteAccountId: Long?)

/** A code shown (or none) and the failures met getting it. */
private typealias QrCodeRound = Pair<Optional<GenerateQrCodeResponse>, List<Failure>>

private val noCode: QrCodeRound = Optional<GenerateQrCodeResponse>(null) to emptyList()

// The least time a code is kept, so a code that comes already expired is not asked for again at once.
private const val MIN_CODE_SECONDS = 5L

/**
 * While the QR code screen is open, shows a code for the chosen club's membership (the active
 * remote account whose home club it is, else the first active one) and asks for a new one when it
 * expires. When the api fails, the emergency code is shown. Failures of the first code of each
 * opening are notified; later renewals fall back silently.
 */
fun checkInAppModel(
    eventS: Observable<AppEvent.User.CheckIn>,
    closeS: Observable<Unit>,
    tokenS: Observable<Optional<String>>,
    currentTimeS: Observable<Instant>,
    remoteAccountsS: Observable<List<RemoteAccountDetails>>,
    apiGenerateQrCode: (token: String, remoteAccountId: Long) -> Single<GenerateQrCodeResponse>,
    utilsGenerateEmergencyQrCode: (clubId: Long, now: Instant) -> Single<GenerateQrCodeResponse>
): Pair<CheckInAppOutput, Observable<AppCommand>> {
    val choiceS = eventS.ofType(AppEvent.User.CheckIn.ChooseClub::class.java)
        .withLatestFrom(tokenS, remoteAccountsS) { (clubId), token, accounts ->
            val account = accounts.firstOrNull { it.homeClubId == clubId } ?: accounts.firstOrNull()
            CheckInChoice(clubId, token.value, account?.id).optional
        }

    // Gets a code, then waits until it expires (or a while when there is none) and completes.
    fun roundS(choice: CheckInChoice): Observable<QrCodeRound> = Single.defer {
        val apiCode = if (choice.token != null && choice.remoteAccountId != null) apiGenerateQrCode(choice.token, choice.remoteAccountId)
        else Single.error(IllegalStateException("No membership to check in with"))
        apiCode.toActionResult().flatMap { api ->
            if (api is ActionSuccess) Single.just<QrCodeRound>(api.value.optional to emptyList())
            else currentTimeS.firstOrError()
                .flatMap { utilsGenerateEmergencyQrCode(choice.clubId, it) }
                .toActionResult()
                .map { emergency ->
                    val code = if (emergency is ActionSuccess) emergency.value else null
                    code.optional to listOfNotNull(api as? Failure, emergency as? Failure)
                }
        }
    }.flatMapObservable { round -> Observable.just(round).concatWith(untilExpired(round.first.value, currentTimeS)) }

    val roundS = Observable.merge(choiceS, closeS.map { Optional<CheckInChoice>(null) })
        .switchMap { (choice) ->
            if (choice == null) Observable.just(noCode)
            else roundS(choice).concatWith(roundS(choice).map { (code) -> code to emptyList<Failure>() }.repeat())
                .startWith(noCode)
        }
        .shareEventsForever()

    val qrCodeS = roundS
        .map { it.first }
        .startWith(Optional<GenerateQrCodeResponse>(null))
        .distinctUntilChanged()
        .shareStatesForever()

    val commandS = roundS.flatMapIterable { it.second }.mapToNotifyAppCommandS()

    return CheckInAppOutput(qrCodeS) to commandS
}

private fun untilExpired(code: GenerateQrCodeResponse?, currentTimeS: Observable<Instant>): Completable =
    currentTimeS.take(1).flatMap { now ->
        val least = now.plusSeconds(MIN_CODE_SECONDS)
        val expiry = code?.let { runCatching { it.expiresAt.toInstant() }.getOrNull() }
        val until = if (expiry != null && expiry.isAfter(least)) expiry else least
        currentTimeS.filter { !it.isBefore(until) }.take(1)
    }.ignoreElements()

/** A code made on the device from the club id and the minute alone, valid until the minute ends. */
fun generateEmergencyQrCode(clubId: Long, now: Instant): Single<GenerateQrCodeResponse> = Single.fromCallable {
    val minute = now.epochSecond / 60
    GenerateQrCodeResponse("EMERGENCY:$clubId:$minute", Instant.ofEpochSecond((minute + 1) * 60).toString())
}
