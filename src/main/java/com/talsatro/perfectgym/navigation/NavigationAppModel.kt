/*
 * Decides where the app navigates and whether the global loading flag shows. A state target is
 * derived from authorization, email confirmation, guest mode, membership selection and company
 * availability, in priority order. One-off targets come straight from events. The loading flag
 * combines many in-progress flags and turns false only after a quiet delay.
 */
package com.talsatro.perfectgym.navigation

import com.talsatro.perfectgym.appresult.*
import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.data.NavigationTarget.*
import com.talsatro.perfectgym.util.*
import io.reactivex.*
import io.reactivex.functions.Function
import io.reactivex.rxkotlin.Observables
import java.util.concurrent.TimeUnit

/** Where to send the user, and isLoadingS: true while any flag is, false delayAfter ms after the last one. */
fun navigationAppModel(
    eventS: Observable<AppEvent>,
    verifyEmailActionS: Observable<VerifyEmailSuccess>,
    isUserAuthorizedS: Observable<Boolean>,
    isRemoteAccountSelectedS: Observable<Boolean>,
    selectedRemoteAccountChangedS: Observable<Unit>,
    loginEmailConfirmedS: Observable<Optional<Boolean>>,
    loginInProgressS: Observable<Boolean>,
    authInProgressS: Observable<Boolean>,
    updateAccountInProgressS: Observable<Boolean>,
    refreshRemoteAccountsInProgressS: Observable<Boolean>,
    selectRemoteAccountInProgressS: Observable<Boolean>,
    bookingInProgressS: Observable<Boolean>,
    joinGameInProgressS: Observable<Boolean>,
    dropChallengeInProgressS: Observable<Boolean>,
    leaveCompetitionInProgressS: Observable<Boolean>,
    deleteActivityInProgressS: Observable<Boolean>,
    connectIntegrationInProgressS: Observable<Boolean>,
    disconnectIntegrationInProgressS: Observable<Boolean>,
    switchConfigurationInProgressS: Observable<Boolean>,
    goalInProgressS: Observable<Boolean>,
    refreshDataResultS: Observable<*>,
    logoutS: Observable<Unit>,
    isSelectedCompanyActiveS: Observable<Boolean>,
    isSelectedCompanyVisibleInUniversalS: Observable<Boolean>,
    isUniversalS: Observable<Boolean>,
    personalTrainingsBusyS: Observable<Boolean>,
    facilityBookingBusyS: Observable<Boolean>,
    favouriteClassesBusyS: Observable<Boolean>,
    familyBookingBusyS: Observable<Boolean>,
    buyContractBusyS: Observable<Boolean>,
    scheduler: Scheduler,
    delayAfter: Long
): Pair<Observable<NavigationTarget>, Observable<Boolean>> {
    // The email confirmation of the last login, unknown after logout.
    val isEmailConfirmedS = loginEmailConfirmedS.mergeWith(logoutS.map { Optional<Boolean>(null) }).startWith(Optional<Boolean>(null))
    // Guest mode holds from DiscoverAsGuest until logout.
    val isGuestS = eventS.ofType(AppEvent.DiscoverAsGuest::class.java).map { true }
        .mergeWith(logoutS.map { false })
        .startWith(false)
    // Whether a membership is selected, and whether a missing one is known: only from the remote
    // accounts read after this login's memberships were saved, not in a login refresh or after logout.
    val isMembershipMissingS = Observable.merge(loginInProgressS.filter { it }, logoutS).map { false }
        .mergeWith(refreshDataResultS.ofType(FetchNoMembershipDataSuccess::class.java).map { !it.hasMembership }).startWith(false)
    // Missing is reset to false when a login starts or on logout; only
    // FetchNoMembershipDataSuccess can set it.
    val membershipS = Observables.combineLatest(isRemoteAccountSelectedS, isMembershipMissingS) { isSelected, isMissing -> isSelected to isMissing }
    // In universal mode a company must also be visible. For example, active with universal true
    // and visible false gives unavailable.
    val isCompanyAvailableS = Observables.combineLatest(
        isSelectedCompanyActiveS, isSelectedCompanyVisibleInUniversalS, isUniversalS
    ) { isActive, isVisible, isUniversal -> isActive && (!isUniversal || isVisible) }
    // The first matching case wins. An unknown (null) email confirmation does not lead to
    // VERIFY_EMAIL; only an explicit false does. When nothing matches, null is filtered out and no
    // navigation happens.
    val stateTargetS = Observables.combineLatest(
        isUserAuthorizedS, isEmailConfirmedS, isGuestS, membershipS, isCompanyAvailableS
    ) { isAuthorized, isEmailConfirmed, isGuest, (isSelected, isMembershipMissing), isCompanyAvailable ->
        when {
            !isAuthorized -> LOGIN
            isEmailConfirmed.value == false -> VERIFY_EMAIL
            isGuest -> MAIN
            isSelected && !isCompanyAvailable -> COMPANY_UNAVAILABLE
            isSelected -> MAIN
            isMembershipMissing -> MEMBERSHIP
            else -> null
        }.optional
    }
        .filterNotNull()
        .distinctUntilChanged()
        .shareStatesForever()

    // NEW_USER is sent only for an unutilized verify result while the user is not authorized.
    val navigateS = Observable.mergeArray(
        stateTargetS,
        // Another membership selected: back to where the state says, even if already there.
        selectedRemoteAccountChangedS.mapToLatestFrom(stateTargetS),
        verifyEmailActionS.filter { !it.isUtilized }.filterByOther(isUserAuthorizedS.map { !it }).map { NEW_USER },
        eventS.ofType(AppEvent.AddNewEmail::class.java).map { ADD_NEW_EMAIL },
        eventS.ofType(AppEvent.CheckWhyMembershipNotFound::class.java).map { MEMBERSHIP_NOT_FOUND_HELP },
        eventS.ofType(AppEvent.Back::class.java).map { BACK },
        eventS.ofType(AppEvent.OpenEmailApp::class.java).map { EMAIL_APP }
    ).shareStatesForever()

    // Seeding each flag with false lets combineLatest emit without waiting for every flag.
    val busyS = listOf(
        loginInProgressS, authInProgressS, updateAccountInProgressS, refreshRemoteAccountsInProgressS,
        selectRemoteAccountInProgressS, bookingInProgressS, joinGameInProgressS, dropChallengeInProgressS,
        leaveCompetitionInProgressS, deleteActivityInProgressS, connectIntegrationInProgressS,
        disconnectIntegrationInProgressS, switchConfigurationInProgressS, goalInProgressS, personalTrainingsBusyS,
        facilityBookingBusyS, favouriteClassesBusyS, familyBookingBusyS, buyContractBusyS
    ).map { it.startWith(false) }
    // true is shown at once, but false only after delayAfter ms with nothing busy, and a new true
    // cancels the timer. With delayAfter 300, busy ending at t=0 and starting again at t=100 emits
    // no false. The final distinctUntilChanged drops the repeated false after the seed.
    val isLoadingS = Observable.combineLatest(busyS, Function<Array<Any>, Boolean> { it.contains(true) })
        .distinctUntilChanged()
        .switchMap { isBusy ->
            if (isBusy) Observable.just(true)
            else Observable.timer(delayAfter, TimeUnit.MILLISECONDS, scheduler).map { false }
        }
        .startWith(false)
        .distinctUntilChanged()
        .shareStatesForever()

    return navigateS to isLoadingS
}
