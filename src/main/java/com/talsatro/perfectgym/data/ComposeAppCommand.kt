package com.talsatro.perfectgym.data

import com.talsatro.perfectgym.appresult.Failure
import io.reactivex.*
import java.util.concurrent.TimeUnit

/**
 * The app model's own commands: failures to notify, values to save for the next start (once a
 * selection has settled for 300 ms on scheduler), location on and off, permission changes and
 * navigation.
 */
fun composeAppCommandS(
    failureS: Observable<out Failure>,
    selectedClubIdsS: Observable<List<Long>>,
    unitsS: Observable<Units>,
    enableLocationS: Observable<Unit>,
    disableLocationS: Observable<Unit>,
    permissionChangeS: Observable<String>,
    navigateS: Observable<NavigationTarget>,
    scheduler: Scheduler
): Observable<AppCommand> = Observable.mergeArray(
    failureS.mapToNotifyAppCommandS(),
    selectedClubIdsS.debounce(300, TimeUnit.MILLISECONDS, scheduler).map { AppCommand.SaveSelectedClubIds(it) },
    unitsS.map { AppCommand.SaveUnits(it) },
    enableLocationS.map { AppCommand.EnableLocation },
    disableLocationS.map { AppCommand.DisableLocation },
    permissionChangeS.map { AppCommand.PermissionChanged(it) },
    navigateS.map { AppCommand.Navigate(it) }
)
