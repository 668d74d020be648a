package com.talsatro.perfectgym.home

import com.talsatro.perfectgym.DI
import com.talsatro.perfectgym.data.ClubDetails
import com.talsatro.perfectgym.data.HomeClubAppOutput
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.optional
import com.talsatro.perfectgym.util.shareStatesForever
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables
import org.threeten.bp.Instant
import org.threeten.bp.LocalTime

/** The home club, the people in it and whether it is open, checked on every tick of currentTimeS. */
fun homeClubAppModel(
    homeClubDetailsS: Observable<Optional<ClubDetails>>,
    peopleInClubsS: Observable<Map<Long, Int>>,
    currentTimeS: Observable<Instant>
): HomeClubAppOutput {
    val peopleInClubS = Observables.combineLatest(homeClubDetailsS, peopleInClubsS) { (club), people ->
        club?.let { people[it.club.id] }.optional
    }
        .distinctUntilChanged()
        .shareStatesForever()

    val isOpenS = Observables.combineLatest(homeClubDetailsS, currentTimeS) { (club), now -> club?.isOpenAt(now) ?: false }
        .distinctUntilChanged()
        .shareStatesForever()

    return HomeClubAppOutput(homeClubDetailsS, peopleInClubS, isOpenS)
}

/**
 * Open when the time falls in one of that day's periods: the date's exception if there is one (no
 * times = closed), else the weekday's hours. A period closing at or before it opens lasts to midnight.
 */
private fun ClubDetails.isOpenAt(now: Instant): Boolean {
    val local = now.atZone(DI.provideTimeZoneId())
    val date = local.toLocalDate().toString()
    val time = local.toLocalTime()
    val exceptions = openingHoursExceptions.filter { it.date == date }
    val periods = if (exceptions.isNotEmpty()) exceptions.map { it.openTime to it.closeTime }
    else openingHours.filter { it.dayOfWeek == local.dayOfWeek.value }.map { it.openTime to it.closeTime }
    return periods.any { (openText, closeText) ->
        val open = openText.toLocalTimeOrNull()
        val close = closeText.toLocalTimeOrNull()
        open != null && close != null && !time.isBefore(open) && (time.isBefore(close) || !close.isAfter(open))
    }
}

private fun String?.toLocalTimeOrNull(): LocalTime? = this?.let { runCatching { LocalTime.parse(it) }.getOrNull() }
