/*
 * Composes the clubs screen state. It fetches clubs and who-is-in counts through the data repo,
 * loads all, visible and favourite clubs from the db on every reload, and shows the list that the
 * user's filter picks. Favourite add and remove calls pass only while the favourites feature
 * setting is on, and each success refetches the clubs. Details are loaded for the chosen club and
 * for the home club of the first remote account, for the current day. Failures become notify
 * commands, and filter changes become SaveClubsFilter commands; a second function composes the
 * selected club ids.
 */
package com.talsatro.perfectgym.clubs

import com.talsatro.perfectgym.DI
import com.talsatro.perfectgym.appresult.*
import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.data.repo.DataRepo
import com.talsatro.perfectgym.util.*
import io.reactivex.*
import io.reactivex.rxkotlin.Observables
import java.util.concurrent.TimeUnit
import org.threeten.bp.Instant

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
    scheduler: Scheduler
): Pair<ClubsAppOutput, Observable<AppCommand>> {
    // Favourites are on with the feature setting "favourites" (ignoring case and underscores).
    val isFavouritesEnabledS = featureSettingsS
        .map { settings -> settings.any { it.isEnabled && it.name.replace("_", "").equals("favourites", ignoreCase = true) } }
        .distinctUntilChanged()
        .shareStatesForever()

    // Events are dropped while favourites are off. Each API call is timed out after 30 seconds on
    // scheduler.
    val favouriteCall = Observable.merge(
        eventS.ofType(AppEvent.User.Clubs.AddClubToFavourites::class.java).map { it.clubId to true },
        eventS.ofType(AppEvent.User.Clubs.RemoveClubFromFavourites::class.java).map { it.clubId to false }
    ).filterByOther(isFavouritesEnabledS).callWithToken(tokenS) { token, (clubId, add) ->
        (if (add) apiAddClubToFavourites(token, clubId) else apiRemoveClubFromFavourites(token, clubId))
            .timeout(30, TimeUnit.SECONDS, scheduler)
    }

    // Only a Refresh of the Clubs data type counts here; other types are ignored.
    val refreshClubsS = eventS.ofType(AppEvent.User.Refresh::class.java).filter { it.type == DataType.Clubs }.map { }

    // Left cold, so the fetch reads the new company id before this trigger fires on its change.
    val fetchClubsTriggerS = Observable.mergeArray(
        selectedCompanyIdS.map { },
        tokenS.filterNotNull().distinctUntilChanged().map { },
        autoRefreshS,
        refreshClubsS,
        favouriteCall.successS()
    ).filterByOther(tokenS) { it.isNotNull() }
    // Only streamS is kept. Its FetchDataSuccess items feed the db-change output and its failures
    // feed the commands.
    val fetchClubsS = dataRepo.fetchClubs(tokenS, selectedCompanyIdS, fetchClubsTriggerS).streamS

    // The home club comes from the first remote account. With no account, or no home club, it is
    // an empty Optional.
    val homeClubIdS = remoteAccountsS
        .map { it.firstOrNull()?.homeClubId.optional }
        .distinctUntilChanged()
        .shareStatesForever()

    // Who-is-in is refetched on auto refresh, on a clubs refresh or on a new home club id, and
    // only while a token is present.
    val whoIsInTriggerS = Observable.merge(autoRefreshS, refreshClubsS, homeClubIdS.filterNotNull().map { })
        .filterByOther(tokenS) { it.isNotNull() }
    val whoIsInS = dataRepo.fetchWhoIsInHomeClub(tokenS, whoIsInTriggerS).streamS
    // Maps club id to people count from each successful fetch. It starts empty and empties again
    // on each logout; for duplicate club ids, associate keeps the last count.
    val peopleInClubsS = Observable.merge(
        whoIsInS.ofType(FetchWhoIsInClubSuccess::class.java).map { success -> success.people.associate { it.clubId to it.count } },
        logoutS.startWith(Unit).map { emptyMap<Long, Int>() }
    ).shareStatesForever()

    // All three lists load again on every reload request.
    val allClubsLoadS = loadResultS(reloadDataRequestS, dbLoadClubs)
    val visibleClubsLoadS = loadResultS(reloadDataRequestS, dbLoadVisibleClubs)
    val favouriteClubsLoadS = loadResultS(reloadDataRequestS, dbLoadFavouriteClubs)

    val allClubsS = allClubsLoadS.successValues()
    // Keeps visible clubs whose company is visible, comparing the numeric companyId as text, e.g.
    // companyId 12 matches company id "12".
    val visibleClubsS = Observables.combineLatest(visibleClubsLoadS.successValues(), visibleCompaniesS) { clubs, companies ->
        clubs.filter { club -> companies.any { it.id == club.companyId.toString() } }
    }
    // With favourites off every club passes, so the FAVOURITES filter then shows the full list.
    val favouriteClubsS = Observables.combineLatest(allClubsS, favouriteClubsLoadS.successValues(), isFavouritesEnabledS) { clubs, favourites, enabled ->
        if (enabled) clubs.filter { club -> favourites.any { it.clubId == club.id } } else clubs
    }

    // Starts from the saved filter, or from ALL when none was saved.
    val clubsFilterS = eventS.ofType(AppEvent.User.Clubs.ChangeClubsFilter::class.java)
        .map { it.filter }
        .startWith(oldSelectedClubsFilter ?: ClubsFilterType.ALL)
        .distinctUntilChanged()
        .shareStatesForever()

    // switchMap drops the old list's stream on each filter change, so only the chosen list emits.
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
        .map { it.atZone(DI.provideTimeZoneId()).toLocalDate().atStartOfDay(DI.provideTimeZoneId()) }
        .distinctUntilChanged()

    // The null start lets the selected details emit empty before any club is chosen.
    val chosenClubIdS = eventS.ofType(AppEvent.User.Clubs.ChooseClubDetails::class.java).map { it.clubId }.startWithNull()
    // The details (none for no id or a missing club) of the club for the day, reloaded on db changes.
    fun clubDetailsS(clubIdS: Observable<Optional<Long>>) =
        Observables.combineLatest(clubIdS, dayS, reloadDataRequestS.startWith(Unit)) { clubId, day, _ -> clubId to day }
            .loadEach { (clubId, day) ->
                (clubId.value?.let { dbLoadClubDetails(it, day.toInstant(), day.plusDays(1).toInstant()) } ?: Maybe.empty())
                    .map { it.optional }
                    .toSingle(Optional(null))
            }
    // The same loader serves both the chosen club and the home club; each returns a pair of values
    // and failures.
    val (selectedClubDetailsS, selectedClubFailureS) = clubDetailsS(chosenClubIdS)
    val (homeClubDetailsS, homeClubFailureS) = clubDetailsS(homeClubIdS)

    val commandS = Observable.merge(
        clubsFilterS.skip(1).map { AppCommand.SaveClubsFilter(it) },
        Observable.mergeArray<Any>(
            fetchClubsS,
            whoIsInS,
            favouriteCall.resultS,
            allClubsLoadS,
            visibleClubsLoadS,
            favouriteClubsLoadS,
            selectedClubFailureS,
            homeClubFailureS
        ).ofType(Failure::class.java).mapToNotifyAppCommandS()
    )

    // The last field is a Unit for each successful clubs fetch.
    return ClubsAppOutput(
        currentFullListS,
        selectedClubDetailsS,
        homeClubDetailsS,
        peopleInClubsS,
        fetchClubsS.ofType(FetchDataSuccess::class.java).map { }.shareEventsForever()
    ) to commandS
}

/**
 * The club ids classes are shown for: the restored ids (else the first full list), then each
 * selection, opened club details, the home club of the remote account switched to, none on logout.
 */
fun composeSelectedClubIdListS(
    activeRemoteAccountsS: Observable<List<RemoteAccountDetails>>,
    userSelectClubIdsS: Observable<AppEvent.User.SelectClubIdList>,
    userFakeSelectClubIdsS: Observable<AppEvent.User.Clubs.ChooseClubDetails>,
    loadClubIdListOnStartS: Observable<List<DbClub>>,
    oldSelectedClubsIds: List<Long>?,
    logoutS: Observable<Unit>,
    userSelectRemoteAccountS: Observable<AppEvent.User.Account.SelectRemoteAccount>
): Observable<List<Long>> {
    // Choosing a remote account waits until that account appears among the active accounts with a
    // home club, then selects that one club once. switchMap abandons a wait still open when
    // another account is chosen.
    val choiceS = Observable.merge(
        userSelectClubIdsS.map { it.ids },
        userFakeSelectClubIdsS.map { listOf(it.clubId) },
        userSelectRemoteAccountS.switchMap { (remoteAccountId) ->
            activeRemoteAccountsS
                .map { accounts -> accounts.firstOrNull { it.id == remoteAccountId }?.homeClubId.optional }
                .filterNotNull()
                .take(1)
                .map { listOf(it) }
        },
        logoutS.map { emptyList<Long>() }
    ).shareEventsForever()

    // Non-empty restored ids win. Otherwise the first non-empty db club list gives all its ids,
    // and takeUntil drops this start once any choice comes, so the start cannot overwrite a
    // choice.
    val startS = oldSelectedClubsIds?.takeIf { it.isNotEmpty() }?.let { Observable.just(it) }
        ?: loadClubIdListOnStartS.filter { it.isNotEmpty() }.take(1).map { clubs -> clubs.map { it.id } }.takeUntil(choiceS)

    // Start ids are followed by each later choice.
    return Observable.merge(startS, choiceS).shareStatesForever()
}
