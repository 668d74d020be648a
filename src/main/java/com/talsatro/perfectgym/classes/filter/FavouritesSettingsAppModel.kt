/*
 * Loads the favourites settings on each reload and saves the settings carried by each
 * ChangeFavouritesSettings event. It does this through localSettingsModel, which the rate-app
 * model uses as well.
 */
package com.talsatro.perfectgym.classes.filter

import com.talsatro.perfectgym.appresult.*
import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.util.*
import io.reactivex.*

fun favouritesSettingsAppModel(
    eventS: Observable<AppEvent>,
    reloadDataRequestS: Observable<Unit>,
    dbLoadFavouriteSettings: () -> Single<DbFavouritesSettings>,
    dbSaveFavouriteSettings: (DbFavouritesSettings) -> Completable
): Pair<FavouritesSettingsAppOutput, Observable<AppCommand>> {
    // The lambda ignores the loaded settings and sends the user's settings straight to saving.
    val (settingsS, dbChangeS, commandS) = localSettingsModel(reloadDataRequestS, dbLoadFavouriteSettings, dbSaveFavouriteSettings) {
        eventS.ofType(AppEvent.User.Classes.ChangeFavouritesSettings::class.java).map { it.settings }
    }
    return FavouritesSettingsAppOutput(settingsS, dbChangeS) to commandS
}

/** Local settings loaded on every reload; the values changesS makes from them saved (db changes) in order. */
fun <T> localSettingsModel(
    reloadS: Observable<Unit>,
    dbLoad: () -> Single<T>,
    dbSave: (T) -> Completable,
    changesS: (settingsS: Observable<T>) -> Observable<T>
): Triple<Observable<T>, Observable<Unit>, Observable<AppCommand>> {
    val loadS = loadResultS(reloadS, dbLoad)
    // concatMapSingle saves one value at a time, in arrival order, so a later save never overtakes
    // an earlier one.
    val saveS = changesS(loadS.successValues())
        .concatMapSingle { dbSave(it).toSingleDefault(Unit).toActionResult() }
        .shareEventsForever()
    // Both load and save failures become notify commands.
    val commandS = Observable.merge(loadS.ofType(Failure::class.java), saveS.ofType(Failure::class.java)).mapToNotifyAppCommandS()
    // The second element is a Unit for each successful save.
    return Triple(loadS.successValues(), saveS.ofType(ActionSuccess::class.java).map { }.shareEventsForever(), commandS)
}
