/*
 * Derives the home club's live state: how many people are in it, from a per-club count map, and
 * whether it is open now, from its opening hours in the zone DI provides. Both streams drop
 * repeats and are shared.
 */
package com.talsatro.perfectgym.home

import com.talsatro.perfectgym.DI
import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.util.*
import io.reactivex.*
import io.reactivex.rxkotlin.Observables
import org.threeten.bp.*

fun homeClubAppModel(
    homeClubDetailsS: Observable<Optional<ClubDetails>>,
    peopleInClubsS: Observable<Map<Long, Int>>,
    currentTimeS: Observable<Instant>
): HomeClubAppOutput {
    // Empty when there is no home club or when the map has no count for its id.
    val peopleInClubS = Observables.combineLatest(homeClubDetailsS, peopleInClubsS) { (club), people ->
        club?.let { people[it.club.id] }.optional
    }
        .distinctUntilChanged()
        .shareStatesForever()

    // Recomputed on every currentTimeS tick; with no club it counts as closed.
    val isOpenS = Observables.combineLatest(homeClubDetailsS, currentTimeS) { (club), now -> club?.isOpenAt(now) ?: false }
        .distinctUntilChanged()
        .shareStatesForever()

    return HomeClubAppOutput(homeClubDetailsS, peopleInClubS, isOpenS)
}

/**
 * Open in one of the day's periods: the date's exceptions if any, else the weekday's hours. A
 * period closing at or before it opens lasts to midnight.
 */
private fun ClubDetails.isOpenAt(now: Instant): Boolean {
    val local = now.atZone(DI.provideTimeZoneId())
    val time = local.toLocalTime()
    // The date is compared as ISO text. dayOfWeek.value runs from 1 for Monday to 7 for Sunday.
    val periods = openingHoursExceptions.filter { it.date == local.toLocalDate().toString() }.map { it.openTime to it.closeTime }
        .ifEmpty { openingHours.filter { it.dayOfWeek == local.dayOfWeek.value }.map { it.openTime to it.closeTime } }
    return periods.any { (openText, closeText) ->
        runCatching {
            val open = LocalTime.parse(openText)
            val close = LocalTime.parse(closeText)
            // With open 22:00 and close 02:00, close is not after open, so the period runs from
            // 22:00 to midnight and 01:00 is closed. With 08:00 to 20:00, 20:00 is closed. A
            // period that fails to parse counts as closed.
            !time.isBefore(open) && (time.isBefore(close) || !close.isAfter(open))
        }.getOrDefault(false)
    }
}
