/*
 * Turns booked classes and the reminder setting into reminder commands. Class ids, the
 * minutes-before value (-1 when no settings row exists or reminders are off) and reload requests
 * are combined. Each combination loads the wanted reminders, and a newer combination cancels a
 * load still running. Consecutive lists are diffed into cancels and schedules, and load failures
 * go out separately.
 */
package com.talsatro.perfectgym.profile.settings.reminders

import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.util.*
import io.reactivex.*
import io.reactivex.rxkotlin.Observables

/** Tells the platform to remind the user of a class at a time (ISO-8601); one per class. */
data class ScheduleClassReminder(val classId: Long, val title: String, val at: String) : AppCommand

data class CancelClassReminder(val classId: Long) : AppCommand

data class ClassRemindersAppOutput(val failureS: Observable<Failure>)

/** Keeps one reminder per booked class while the settings allow them; those no longer wanted are cancelled. */
fun classRemindersAppModel(
    bookingsS: Observable<List<DbBooking>>,
    notificationsSettingsS: Observable<List<DbAccountNotificationsSettings>>,
    dbLoadClassesDetails: (ClassesFilter) -> Single<List<ClassesDetails>>,
    reloadDataRequestS: Observable<Unit>
): Pair<ClassRemindersAppOutput, Observable<AppCommand>> {
    val (remindersS, failureS) = Observables.combineLatest(
        bookingsS.map { bookings -> bookings.map { it.classId } },
        notificationsSettingsS.map { settings -> settings.firstOrNull()?.takeIf { it.classRemindersEnabled }?.classReminderMinutesBefore ?: -1 },
        reloadDataRequestS.startWith(Unit)
    ) { classIds, minutesBefore, _ -> classIds to minutesBefore }
        .loadEach { (classIds, minutesBefore) ->
            if (minutesBefore < 0 || classIds.isEmpty()) Single.just(emptyList<ScheduleClassReminder>())
            else dbLoadClassesDetails(ClassesFilter(emptyList(), classIds = classIds)).map { details ->
                details.map {
                    // With 60 minutes before a 10:00 start, the reminder is set 3600 s back, at
                    // 09:00; multiplying by 60L makes the product a Long.
                    val at = it.classes.startDate.toInstant().minusSeconds(minutesBefore * 60L)
                    ScheduleClassReminder(it.classes.id, it.type?.name.orEmpty(), at.toString())
                }
            }
        }

    /**
     * The empty start lets the first loaded list schedule every reminder; the size check drops the
     * short buffer emitted on completion.
     */
    val commandS = remindersS.startWith(emptyList<ScheduleClassReminder>())
        .buffer(2, 1)
        .filter { it.size == 2 }
        .concatMapIterable<AppCommand> { (old, new) ->
            val newIds = new.map { it.classId }
            // Reminders are data classes, so new - old also reschedules a class whose time or
            // title changed: old [1 at 09:00, 2] and new [1 at 08:30] give cancel 2 and schedule 1
            // at 08:30.
            old.filter { it.classId !in newIds }.map { CancelClassReminder(it.classId) } + (new - old)
        }
        .shareEventsForever()

    return ClassRemindersAppOutput(failureS) to commandS
}
