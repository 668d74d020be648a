package com.talsatro.perfectgym.checkin

import com.talsatro.perfectgym.appresult.*
import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.util.*
import io.reactivex.*
import io.reactivex.rxkotlin.withLatestFrom
import org.threeten.bp.Instant

/** A code (or none) and the failures met getting it. */
private typealias QrCodeRound = Pair<Optional<GenerateQrCodeResponse>, List<Failure>>

private val noCode: QrCodeRound = Optional<GenerateQrCodeResponse>(null) to emptyList()

/**
 * While the QR code screen is open, shows a code for the chosen club's remote account (the one
 * whose home club it is, else the first) and renews it as it expires; the emergency code when the
 * api fails. Only the first code's failures of each opening are notified.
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
    // A round gets a code, then waits until it expires (5 s at least, not to ask again at once).
    val roundOfChoiceS = eventS.ofType(AppEvent.User.CheckIn.ChooseClub::class.java)
        .withLatestFrom(tokenS, remoteAccountsS) { (clubId), (token), accounts ->
            val remoteAccountId = (accounts.firstOrNull { it.homeClubId == clubId } ?: accounts.firstOrNull())?.id
            Single.defer {
                if (token != null && remoteAccountId != null) apiGenerateQrCode(token, remoteAccountId)
                else Single.error(IllegalStateException("No membership to check in with"))
            }.toActionResult().flatMap { api ->
                if (api is ActionSuccess) Single.just<QrCodeRound>(api.value.optional to emptyList())
                else currentTimeS.firstOrError()
                    .flatMap { utilsGenerateEmergencyQrCode(clubId, it) }
                    .toActionResult()
                    .map { emergency ->
                        (emergency as? ActionSuccess)?.value.optional to listOfNotNull(api as? Failure, emergency as? Failure)
                    }
            }.flatMapObservable { round ->
                Observable.just(round).concatWith(currentTimeS.take(1).flatMap { now ->
                    val expiry = round.first.value?.let { runCatching { it.expiresAt.toInstant() }.getOrNull() } ?: now
                    currentTimeS.filter { !it.isBefore(maxOf(expiry, now.plusSeconds(5))) }.take(1)
                }.ignoreElements())
            }.optional
        }

    val roundS = Observable.merge(roundOfChoiceS, closeS.map { Optional<Observable<QrCodeRound>>(null) })
        .switchMap { (roundS) ->
            if (roundS == null) Observable.just(noCode)
            else roundS.concatWith(roundS.map { (code) -> code to emptyList<Failure>() }.repeat()).startWith(noCode)
        }
        .shareEventsForever()

    val qrCodeS = roundS
        .map { it.first }
        .startWith(Optional<GenerateQrCodeResponse>(null))
        .distinctUntilChanged()
        .shareStatesForever()

    return CheckInAppOutput(qrCodeS) to roundS.flatMapIterable { it.second }.mapToNotifyAppCommandS()
}

/** A code made on the device from the club id and the minute alone, valid until the minute ends. */
fun generateEmergencyQrCode(clubId: Long, now: Instant): Single<GenerateQrCodeResponse> = Single.fromCallable {
    val minute = now.epochSecond / 60
    GenerateQrCodeResponse("EMERGENCY:$clubId:$minute", Instant.ofEpochSecond((minute + 1) * 60).toString())
}
