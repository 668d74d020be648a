package com.talsatro.perfectgym.profile.settings.reminders

import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.appresult.LoadFailure
import com.talsatro.perfectgym.appresult.LoadResult
import com.talsatro.perfectgym.appresult.LoadSuccess
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.ClassesDetails
import com.talsatro.perfectgym.data.ClassesFilter
import com.talsatro.perfectgym.data.DbAccountNotificationsSettings
import com.talsatro.perfectgym.data.DbBooking
import com.talsatro.perfectgym.util.shareEventsForever
import com.talsatro.perfectgym.util.shareStatesForever
import com.talsatro.perfectgym.util.toInstant
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.Observables

/** Tells the platform to remind the user of a class at a time (ISO-8601); one per class. */
data class ScheduleClassReminder(val classId: Long, val title: String, val at: String) : AppCommand

/** Tells the platform to drop the reminder of a class. */
data class CancelClassReminder(val classId: Long) : AppCommand

data class ClassRemindersAppOutput(val failureS: Observable<Failure>)

/**
 * Keeps one reminder per booked class, classReminderMinutesBefore its start, while the
 * notification settings allow reminders: new ones are scheduled, those no longer wanted cancelled.
 */
fun classRemindersAppModel(
    bookingsS: Observable<List<DbBooking>>,
    notificationsSettingsS: Observable<List<DbAccountNotificationsSettings>>,
    dbLoadClassesDetails: (ClassesFilter) -> Single<List<ClassesDetails>>,
    reloadDataRequestS: Observable<Unit>
): Pair<ClassRemindersAppOutput, Observable<AppCommand>> {
    val remindersResultS = Observables.combineLatest(
        bookingsS.map { bookings -> bookings.map { it.classId }.distinct().sorted() }.distinctUntilChanged(),
        notificationsSettingsS.map { settings -> settings.firstOrNull()?.takeIf { it.classRemindersEnabled }?.classReminderMinutesBefore ?: -1 },
        reloadDataRequestS.startWith(Unit)
    ) { classIds, minutesBefore, _ -> classIds to minutesBefore }
        .switchMapSingle { (classIds, minutesBefore) ->
            if (minutesBefore < 0 || classIds.isEmpty()) Single.just<LoadResult<List<ScheduleClassReminder>>>(LoadSuccess(emptyList()))
            else dbLoadClassesDetails(ClassesFilter(emptyList(), classIds = classIds))
                .map<LoadResult<List<ScheduleClassReminder>>> { details ->
                    LoadSuccess(details.map {
                        val at = it.classes.startDate.toInstant().minusSeconds(minutesBefore * 60L)
                        ScheduleClassReminder(it.classes.id, it.type?.name.orEmpty(), at.toString())
                    })
                }
                .onErrorReturn { LoadFailure(it) }
        }
        .shareStatesForever()

    val commandS = remindersResultS.ofType(LoadSuccess::class.java)
        .map { result -> (result.value as List<*>).filterIsInstance<ScheduleClassReminder>() }
        .startWith(emptyList<ScheduleClassReminder>())
        .buffer(2, 1)
        .filter { it.size == 2 }
        .concatMapIterable<AppCommand> { (old, new) ->
            val newIds = new.map { it.classId }.toSet()
            old.filter { it.classId !in newIds }.map { CancelClassReminder(it.classId) } + (new - old)
        }
        .shareEventsForever()

    return ClassRemindersAppOutput(remindersResultS.ofType(Failure::class.java)) to commandS
}
