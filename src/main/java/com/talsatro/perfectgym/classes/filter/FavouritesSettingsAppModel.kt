package com.talsatro.perfectgym.classes.filter

import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.classes.load
import com.talsatro.perfectgym.classes.toWriteResult
import com.talsatro.perfectgym.classes.values
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.DbFavouritesSettings
import com.talsatro.perfectgym.data.FavouritesSettingsAppOutput
import com.talsatro.perfectgym.data.mapToNotifyAppCommandS
import com.talsatro.perfectgym.util.filterNotNull
import com.talsatro.perfectgym.util.shareEventsForever
import com.talsatro.perfectgym.util.shareStatesForever
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

/** The favourites settings of the classes filter, loaded from the db and saved on change. */
fun favouritesSettingsAppModel(
    eventS: Observable<AppEvent>,
    reloadDataRequestS: Observable<Unit>,
    dbLoadFavouriteSettings: () -> Single<DbFavouritesSettings>,
    dbSaveFavouriteSettings: (DbFavouritesSettings) -> Completable
): Pair<FavouritesSettingsAppOutput, Observable<AppCommand>> {
    val loadResultS = reloadDataRequestS.load(dbLoadFavouriteSettings).shareStatesForever()

    val saveResultS = eventS.ofType(AppEvent.User.Classes.ChangeFavouritesSettings::class.java)
        .flatMapSingle { dbSaveFavouriteSettings(it.settings).toWriteResult() }
        .shareEventsForever()
    val dbChangeS = saveResultS.filter { it.value == null }.map { }.shareEventsForever()

    val commandS = Observable.merge(loadResultS.ofType(Failure::class.java), saveResultS.filterNotNull())
        .mapToNotifyAppCommandS()

    return FavouritesSettingsAppOutput(loadResultS.values(), dbChangeS) to commandS
}
