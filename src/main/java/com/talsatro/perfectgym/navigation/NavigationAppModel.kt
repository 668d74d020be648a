package com.talsatro.perfectgym.navigation

import com.talsatro.perfectgym.appresult.VerifyEmailSuccess
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.NavigationTarget
import com.talsatro.perfectgym.util.*
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.functions.Function
import io.reactivex.rxkotlin.Observables
import java.util.concurrent.TimeUnit

/**
 * Where to send the user, from the auth and account state:
 * not logged in -> LOGIN; email not confirmed -> VERIFY_EMAIL; discovering as a guest -> MAIN;
 * a membership selected -> MAIN, or COMPANY_UNAVAILABLE when its company is inactive or (in the
 * universal app) hidden there; no membership -> MEMBERSHIP, once the login data refresh has ended.
 * A new email found by the email check sends a logged-out user to NEW_USER; membership screen
 * events navigate at once. isLoadingS is true while any in-progress or busy flag is, and turns
 * false delayAfter ms after the last one does.
 */
fun navigationAppModel(
    eventS: Observable<AppEvent>,
    verifyEmailActionS: Observable<VerifyEmailSuccess>,
    isUserAuthorizedS: Observable<Boolean>,
    isRemoteAccountSelectedS: Observable<Boolean>,
    selectedRemoteAccountChangedS: Observable<Unit>,
    isNewUserS: Observable<Optional<Boolean>>,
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
    // The email confirmation (isNewUserS) of the last login, unknown after logout.
    val isEmailConfirmedS = Observable.merge(isNewUserS, logoutS.map { Optional<Boolean>(null) })
        .startWith(Optional<Boolean>(null))
    val isGuestS = Observable.merge(eventS.ofType(AppEvent.DiscoverAsGuest::class.java).map { true }, logoutS.map { false })
        .startWith(false)
    // A missing membership is known to be missing only once the login data refresh has ended.
    val isMembershipKnownS = Observable.merge(loginInProgressS.map { !it }, refreshDataResultS.map { true })
        .startWith(true)
    val membershipTargetS = Observables.combineLatest(
        isRemoteAccountSelectedS, isSelectedCompanyActiveS, isSelectedCompanyVisibleInUniversalS, isUniversalS
    ) { isSelected, isActive, isVisible, isUniversal ->
        when {
            !isSelected -> null
            !isActive || (isUniversal && !isVisible) -> NavigationTarget.COMPANY_UNAVAILABLE
            else -> NavigationTarget.MAIN
        }.optional
    }
    val stateTargetS = Observables.combineLatest(isUserAuthorizedS, isEmailConfirmedS, isGuestS, isMembershipKnownS, membershipTargetS) { isAuthorized, isEmailConfirmed, isGuest, isMembershipKnown, membershipTarget ->
        when {
            !isAuthorized -> NavigationTarget.LOGIN
            isEmailConfirmed.value == false -> NavigationTarget.VERIFY_EMAIL
            isGuest -> NavigationTarget.MAIN
            membershipTarget.value != null -> membershipTarget.value
            isMembershipKnown -> NavigationTarget.MEMBERSHIP
            else -> null
        }.optional
    }
        .filterNotNull()
        .distinctUntilChanged()
        .shareStatesForever()

    val navigateS = Observable.mergeArray(
        stateTargetS,
        // Another membership selected: back to where the state says, even if already there.
        selectedRemoteAccountChangedS.mapToLatestFrom(stateTargetS),
        verifyEmailActionS.filter { !it.isUtilized }.filterByOther(isUserAuthorizedS.map { !it }).map { NavigationTarget.NEW_USER },
        eventS.ofType(AppEvent.AddNewEmail::class.java).map { NavigationTarget.ADD_NEW_EMAIL },
        eventS.ofType(AppEvent.CheckWhyMembershipNotFound::class.java).map { NavigationTarget.MEMBERSHIP_NOT_FOUND_HELP },
        eventS.ofType(AppEvent.Back::class.java).map { NavigationTarget.BACK },
        eventS.ofType(AppEvent.OpenEmailApp::class.java).map { NavigationTarget.EMAIL_APP }
    ).shareStatesForever()

    val busyS = listOf(
        loginInProgressS, authInProgressS, updateAccountInProgressS, refreshRemoteAccountsInProgressS,
        selectRemoteAccountInProgressS, bookingInProgressS, joinGameInProgressS, dropChallengeInProgressS,
        leaveCompetitionInProgressS, deleteActivityInProgressS, connectIntegrationInProgressS,
        disconnectIntegrationInProgressS, switchConfigurationInProgressS, goalInProgressS, personalTrainingsBusyS,
        facilityBookingBusyS, favouriteClassesBusyS, familyBookingBusyS, buyContractBusyS
    ).map { it.startWith(false) }
    val isLoadingS = Observable.combineLatest(busyS, Function<Array<Any>, Boolean> { values -> values.any { it == true } })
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
