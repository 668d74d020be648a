package com.talsatro.perfectgym.clubs

import com.talsatro.perfectgym.DI
import com.talsatro.perfectgym.appresult.ActionFailure
import com.talsatro.perfectgym.appresult.ActionResult
import com.talsatro.perfectgym.appresult.ActionSuccess
import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.appresult.FetchDataSuccess
import com.talsatro.perfectgym.appresult.FetchWhoIsInClubSuccess
import com.talsatro.perfectgym.appresult.LoadFailure
import com.talsatro.perfectgym.appresult.LoadResult
import com.talsatro.perfectgym.appresult.LoadSuccess
import com.talsatro.perfectgym.appresult.toActionResult
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.ClubDetails
import com.talsatro.perfectgym.data.ClubsAppOutput
import com.talsatro.perfectgym.data.ClubsFilterType
import com.talsatro.perfectgym.data.DataType
import com.talsatro.perfectgym.data.DbClub
import com.talsatro.perfectgym.data.DbCompany
import com.talsatro.perfectgym.data.DbFavouriteClub
import com.talsatro.perfectgym.data.DbFeatureSetting
import com.talsatro.perfectgym.data.EmptyResponse
import com.talsatro.perfectgym.data.RemoteAccountDetails
import com.talsatro.perfectgym.data.mapToNotifyAppCommandS
import com.talsatro.perfectgym.data.repo.DataRepo
import com.talsatro.perfectgym.db.loadFromDbSingle
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.filterByOther
import com.talsatro.perfectgym.util.filterNotNull
import com.talsatro.perfectgym.util.isNotNull
import com.talsatro.perfectgym.util.optional
import com.talsatro.perfectgym.util.pairWithLatestFrom
import com.talsatro.perfectgym.util.shareEventsForever
import com.talsatro.perfectgym.util.shareStatesForever
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.rxkotlin.Observables
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import org.threeten.bp.Instant

// The feature setting that turns favourite clubs on (matched ignoring case and underscores).
private const val FAVOURITES_FEATURE = "favourites"
private const val API_TIMEOUT_SECONDS = 30L

fun clubsAppModel(
    eventS: Observable<AppEvent>,
    dataRepo: DataRepo,
    tokenS: Observable<Optional<String>>,
    selectedCompanyIdS: Observable<Optional<Long>>,
    remoteAccountsS: Observable<List<RemoteAccountDetails>>,
    currentTimeS: Observable<Instant>,
    autoRefreshS: Observable<Unit>,
    featureSettingsS: Observable<List<DbFeatureSetting>>,
    logoutS: Observable<Unit>,
    reloadDataRequestS: Observable<Unit>,
    visibleCompaniesS: Observable<List<DbCompany>>,
    dbLoadClubs: () -> Single<List<DbClub>>,
    dbLoadVisibleClubs: () -> Single<List<DbClub>>,
    dbLoadClubDetails: (clubId: Long, from: Instant, to: Instant) -> Maybe<ClubDetails>,
    dbLoadFavouriteClubs: () -> Single<List<DbFavouriteClub>>,
    apiAddClubToFavourites: (token: String, clubId: Long) -> Single<EmptyResponse>,
    apiRemoveClubFromFavourites: (token: String, clubId: Long) -> Single<EmptyResponse>,
    oldSelectedClubsFilter: ClubsFilterType?,
    scheduler: Scheduler = Schedulers.computation()
): Pair<ClubsAppOutput, Observable<AppCommand>> {
    val isLoggedInS = tokenS.map { it.isNotNull() }

    val isFavouritesEnabledS = featureSettingsS
        .map { settings -> settings.any { it.isEnabled && it.name.replace("_", "").equals(FAVOURITES_FEATURE, ignoreCase = true) } }
        .distinctUntilChanged()
        .shareStatesForever()

    val favouriteResultS = favouriteActionS(
        Observable.merge(
            eventS.ofType(AppEvent.User.Clubs.AddClubToFavourites::class.java).map { it.clubId to true },
            eventS.ofType(AppEvent.User.Clubs.RemoveClubFromFavourites::class.java).map { it.clubId to false }
        ).filterByOther(isFavouritesEnabledS),
        tokenS, apiAddClubToFavourites, apiRemoveClubFromFavourites, scheduler
    )

    val refreshClubsS = eventS.ofType(AppEvent.User.Refresh::class.java).filter { it.type == DataType.Clubs }.map { }

    // Left cold, so the fetch reads the new company id before this trigger fires on its change.
    val fetchClubsTriggerS = Observable.merge(
        selectedCompanyIdS.map { },
        tokenS.filterNotNull().distinctUntilChanged().map { },
        Observable.merge(autoRefreshS, refreshClubsS),
        favouriteResultS.ofType(ActionSuccess::class.java).map { }
    ).filterByOther(isLoggedInS)
    val fetchClubsS = dataRepo.fetchClubs(tokenS, selectedCompanyIdS, fetchClubsTriggerS).streamS

    val homeClubIdS = remoteAccountsS
        .map { accounts -> accounts.firstOrNull()?.homeClubId.optional }
        .distinctUntilChanged()
        .shareStatesForever()

    val whoIsInTriggerS = Observable.merge(autoRefreshS, refreshClubsS, homeClubIdS.filterNotNull().map { })
        .filterByOther(isLoggedInS)
    val whoIsInS = dataRepo.fetchWhoIsInHomeClub(tokenS, whoIsInTriggerS).streamS
    val peopleInClubsS = Observable.merge(
        whoIsInS.ofType(FetchWhoIsInClubSuccess::class.java).map { success -> success.people.associate { it.clubId to it.count } },
        logoutS.map { emptyMap<Long, Int>() }
    )
        .startWith(emptyMap<Long, Int>())
        .shareStatesForever()

    val allClubsLoadS = loadS(reloadDataRequestS, dbLoadClubs).shareStatesForever()
    val visibleClubsLoadS = loadS(reloadDataRequestS, dbLoadVisibleClubs).shareStatesForever()
    val favouriteClubsLoadS = loadS(reloadDataRequestS, dbLoadFavouriteClubs).shareStatesForever()

    val allClubsS = allClubsLoadS.loadedValues()
    val visibleClubsS = Observables.combineLatest(visibleClubsLoadS.loadedValues(), visibleCompaniesS) { clubs, companies ->
        val companyIds = companies.map { it.id }.toSet()
        clubs.filter { it.companyId.toString() in companyIds }
    }
    val favouriteClubIdsS = favouriteClubsLoadS.loadedValues()
        .map { favourites -> favourites.map { it.clubId }.toSet() }
        .shareStatesForever()
    val favouriteClubsS = Observables.combineLatest(allClubsS, favouriteClubIdsS, isFavouritesEnabledS) { clubs, ids, enabled ->
        if (enabled) clubs.filter { it.id in ids } else clubs
    }

    val clubsFilterS = eventS.ofType(AppEvent.User.Clubs.ChangeClubsFilter::class.java)
        .map { it.filter }
        .startWith(oldSelectedClubsFilter ?: ClubsFilterType.ALL)
        .distinctUntilChanged()
        .shareStatesForever()

    val currentFullListS = clubsFilterS
        .switchMap { filter ->
            when (filter) {
                ClubsFilterType.ALL -> allClubsS
                ClubsFilterType.VISIBLE -> visibleClubsS
                ClubsFilterType.FAVOURITES -> favouriteClubsS
            }
        }
        .distinctUntilChanged()
        .shareStatesForever()

    // Details cover the current day, so opening hours follow the date.
    val dayS = currentTimeS
        .map { now ->
            val start = now.atZone(DI.provideTimeZoneId()).toLocalDate().atStartOfDay(DI.provideTimeZoneId())
            start.toInstant() to start.plusDays(1).toInstant()
        }
        .distinctUntilChanged()
        .shareStatesForever()

    val chosenClubIdS = Observable.merge(
        eventS.ofType(AppEvent.User.Clubs.ChooseClubDetails::class.java).map { it.clubId.optional },
        logoutS.map { Optional<Long>(null) }
    ).startWith(Optional<Long>(null))
    val selectedClubLoadS = clubDetailsS(chosenClubIdS, dayS, reloadDataRequestS, dbLoadClubDetails).shareStatesForever()
    val homeClubLoadS = clubDetailsS(homeClubIdS, dayS, reloadDataRequestS, dbLoadClubDetails).shareStatesForever()

    val dbChangeS = fetchClubsS.ofType(FetchDataSuccess::class.java).map { }.shareEventsForever()

    val commandS = Observable.merge(
        clubsFilterS.skip(1).map { AppCommand.SaveClubsFilter(it) },
        Observable.mergeArray(
            fetchClubsS.ofType(Failure::class.java),
            whoIsInS.ofType(Failure::class.java),
            favouriteResultS.ofType(Failure::class.java),
            allClubsLoadS.ofType(LoadFailure::class.java),
            visibleClubsLoadS.ofType(LoadFailure::class.java),
            favouriteClubsLoadS.ofType(LoadFailure::class.java),
            selectedClubLoadS.ofType(LoadFailure::class.java),
            homeClubLoadS.ofType(LoadFailure::class.java)
        ).mapToNotifyAppCommandS()
    )

    return ClubsAppOutput(
        currentFullListS,
        clubsFilterS,
        isFavouritesEnabledS,
        favouriteClubIdsS,
        selectedClubLoadS.loadedValues().shareStatesForever(),
        homeClubLoadS.loadedValues().shareStatesForever(),
        peopleInClubsS,
        dbChangeS
    ) to commandS
}

/** The details of the club whose id is given (none for no id) for the day, reloaded on db changes. */
private fun clubDetailsS(
    clubIdS: Observable<Optional<Long>>,
    dayS: Observable<Pair<Instant, Instant>>,
    reloadS: Observable<Unit>,
    dbLoadClubDetails: (clubId: Long, from: Instant, to: Instant) -> Maybe<ClubDetails>
): Observable<LoadResult<Optional<ClubDetails>>> = Observables.combineLatest(clubIdS, dayS)
    .switchMap { (clubId, day) ->
        val id = clubId.value
        if (id == null) Observable.just<LoadResult<Optional<ClubDetails>>>(LoadSuccess(Optional(null)))
        else loadS(reloadS) { dbLoadClubDetails(id, day.first, day.second).map { it.optional }.toSingle(Optional(null)) }
    }

/**
 * The club ids that classes are shown for: the restored ids (or, when none, the first full list),
 * then each explicit selection, opened club details, the home club of a remote account switched
 * to (once it is active) and nothing after logout.
 */
fun composeSelectedClubIdListS(
    activeRemoteAccountsS: Observable<List<RemoteAccountDetails>>,
    userSelectClubIdsS: Observable<AppEvent.User.SelectClubIdList>,
    userFakeSelectClubIdsS: Observable<AppEvent.User.Clubs.ChooseClubDetails>,
    loadClubIdListOnStartS: Observable<List<DbClub>>,
    oldSelectedClubsIds: List<Long>?,
    logoutS: Observable<Unit>,
    userChooseClubS: Observable<AppEvent.User.Account.SelectRemoteAccount>
): Observable<List<Long>> {
    val choiceS = Observable.merge(
        userSelectClubIdsS.map { it.ids },
        userFakeSelectClubIdsS.map { listOf(it.clubId) },
        userChooseClubS.switchMap { (remoteAccountId) ->
            activeRemoteAccountsS
                .map { accounts -> accounts.firstOrNull { it.id == remoteAccountId }?.homeClubId.optional }
                .filterNotNull()
                .take(1)
                .map { listOf(it) }
        },
        logoutS.map { emptyList<Long>() }
    ).shareEventsForever()

    val startS = oldSelectedClubsIds?.takeIf { it.isNotEmpty() }?.let { Observable.just(it) }
        ?: loadClubIdListOnStartS.filter { it.isNotEmpty() }.take(1).map { clubs -> clubs.map { it.id } }.takeUntil(choiceS)

    return Observable.merge(startS, choiceS).shareStatesForever()
}

// Shared by the clubs and trainers models.

/** Loads at once and on every reload; a failed load becomes a LoadFailure. */
fun <T> loadS(reloadS: Observable<Unit>, dbLoad: () -> Single<T>): Observable<LoadResult<T>> =
    loadFromDbSingle(reloadS, dbLoad, { LoadSuccess(it) }, ::LoadFailure)

fun <T> Observable<LoadResult<T>>.loadedValues(): Observable<T> =
    flatMapIterable { if (it is LoadSuccess) listOf(it.value) else emptyList() }

/** Adds (true) or removes (false) the favourite of each id through the api, with the latest token. */
fun favouriteActionS(
    requestS: Observable<Pair<Long, Boolean>>,
    tokenS: Observable<Optional<String>>,
    apiAdd: (token: String, id: Long) -> Single<EmptyResponse>,
    apiRemove: (token: String, id: Long) -> Single<EmptyResponse>,
    scheduler: Scheduler
): Observable<ActionResult<EmptyResponse>> = requestS
    .pairWithLatestFrom(tokenS)
    .flatMapSingle { (request, token) ->
        val (id, add) = request
        val value = token.value
        if (value == null) Single.just<ActionResult<EmptyResponse>>(ActionFailure("Not logged in", null))
        else (if (add) apiAdd(value, id) else apiRemove(value, id))
            .timeout(API_TIMEOUT_SECONDS, TimeUnit.SECONDS, scheduler)
            .toActionResult()
    }
    .shareEventsForever()
