/*
 * Builds the membership screen's reactive model from app-level streams. View events are translated
 * into app events, and the account, company, credential and busy streams are combined into a
 * screen state. The public entry point pulls its inputs from the app model output and passes them
 * to the implementation. The implementation returns the state stream paired with the app-event
 * stream. Remote accounts filtered by the visible companies become items, and those items drive
 * both the state's stage and the first pick for StartNow.
 */
package com.talsatro.perfectgym.membership

import com.talsatro.perfectgym.account.isUserAGuest
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.AppModelOutput
import com.talsatro.perfectgym.data.DbAccount
import com.talsatro.perfectgym.data.DbCompany
import com.talsatro.perfectgym.data.RemoteAccountDetails
import com.talsatro.perfectgym.util.LogLevel
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.filterNotNull
import com.talsatro.perfectgym.util.logAny
import com.talsatro.perfectgym.util.logOnNext
import com.talsatro.perfectgym.util.mapToLatestFrom
import com.talsatro.perfectgym.util.optional
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function5
import io.reactivex.rxkotlin.Observables

/**
 * Unpacks the auth, account and companies sub-streams so the implementation can be fed plain
 * streams and tested without the app model.
 */
fun membershipModel(
        appModelOutput: AppModelOutput,
        eventS: Observable<Membership.Event>
) = appModelOutput.run {
    membershipModelImpl(
            providedEmailS = auth.providedEmailS,
            providedPasswordS = auth.providedPasswordS,
            userAccountS = account.userAccountS,
            remoteAccountsS = account.allRemoteAccountsS,
            visibleCompaniesS = companies.visibleCompaniesS,
            isBusyS = isBusyS,
            authInProgressS = auth.authInProgressS,
            eventS = eventS
    )
}

fun membershipModelImpl(
        providedEmailS: Observable<String>,
        providedPasswordS: Observable<Optional<String>>,
        userAccountS: Observable<Optional<DbAccount>>,
        remoteAccountsS: Observable<List<RemoteAccountDetails>>,
        visibleCompaniesS: Observable<List<DbCompany>>,
        isBusyS: Observable<Boolean>,
        authInProgressS: Observable<Boolean>,
        eventS: Observable<Membership.Event>
): Pair<Observable<Membership.State>, Observable<AppEvent>> {
    // The set is rebuilt on each visible-company emission and makes the membership check below a
    // hash lookup.
    val companyIdsS = visibleCompaniesS.map { companies -> companies.map { it.id }.toHashSet() }

    // Only accounts of currently visible companies become membership items
    val itemsS = Observable.combineLatest(
            remoteAccountsS,
            companyIdsS,
            BiFunction { remoteAccounts: List<RemoteAccountDetails>,
                         companyIds: HashSet<String> ->
                remoteAccounts.filter { account -> account.companyId in companyIds }
            }
    ).map { accounts -> accounts.map { account -> Membership.Item(account) } }

    // An explicit selection passes its id straight through. StartNow takes the first current item
    // instead, so items [A, B] yield SelectRemoteAccount(A's id), and an empty list produces no
    // event.
    val selectMembershipAppEventS = eventS.ofType(Membership.Event.SelectMembership::class.java)
            .map { it.id }
            .mergeWith(
                    eventS.ofType(Membership.Event.StartNow::class.java)
                            .mapToLatestFrom(itemsS)
                            .map { items -> items.firstOrNull()?.id.optional }
                            .filterNotNull()
            )
            .map { id -> AppEvent.SelectRemoteAccount(id) }

    val discoverAsGuestAppEventS = eventS.ofType(Membership.Event.DiscoverAsAGuest::class.java)
            .map { AppEvent.DiscoverAsGuest }

    // One Refresh fans out into two app events in order, account settings first and then remote
    // accounts, and each one is logged.
    val refreshAppEventLoggedS = eventS.ofType(Membership.Event.Refresh::class.java)
            .flatMap {
                Observable.just<AppEvent>(
                        AppEvent.RefreshAccountSettings,
                        AppEvent.RefreshRemoteAccounts
                )
            }
            .logOnNext("ptsz MM refresh AccountSettings")

    val addNewEmailEventS = eventS.ofType(Membership.Event.FindMembership::class.java)
            .map { AppEvent.AddNewEmail }

    val checkWhyEventS = eventS.ofType(Membership.Event.CheckWhyNotFound::class.java)
            .map { AppEvent.CheckWhyMembershipNotFound }

    val backEventS = eventS.ofType(Membership.Event.Back::class.java)
            .map { AppEvent.Back }

    // The credential pair exists only after both the email and the password streams have emitted,
    // because combineLatest waits for every source.
    val alreadyConfirmedLoginS = eventS.ofType(Membership.Event.RefreshWL::class.java)
            .mapToLatestFrom(Observables.combineLatest(providedEmailS, providedPasswordS))
            .map { (email, password) -> AppEvent.Login(email, password) }

    // Uses the same latest credentials, but they become a Register event rather than a Login.
    val resendLinkRegisterS = eventS.ofType(Membership.Event.ResendActivationLinkWL::class.java)
            .mapToLatestFrom(Observables.combineLatest(providedEmailS, providedPasswordS))
            .map { (email, password) -> AppEvent.Register(email, password) }

    val openEmailAppEventS = eventS.ofType(Membership.Event.OpenEmailApp::class.java)
            .map { AppEvent.OpenEmailApp }

    val resendActivationLinkEventS = eventS.ofType(Membership.Event.ResendActivationLink::class.java)
            .map { AppEvent.ResendActivationLink }


    // The translated event streams are merged, so app events appear in the order their view events
    // arrive.
    val appEventS = Observable.mergeArray<AppEvent>(
            selectMembershipAppEventS,
            discoverAsGuestAppEventS,
            refreshAppEventLoggedS,
            addNewEmailEventS,
            backEventS,
            alreadyConfirmedLoginS,
            resendLinkRegisterS,
            openEmailAppEventS,
            resendActivationLinkEventS,
            checkWhyEventS
    )

    // Seeding with an empty string lets state be produced before any email has been provided.
    val emailS = providedEmailS.startWith("")

    val userAccountWithEmptyS = userAccountS.startWith(emptyList())

    // The busy flag is true while either general work or authentication is running.
    val isBusyOrAuthS = Observables.combineLatest(isBusyS, authInProgressS) { isBusy, isAuthorizing -> isBusy || isAuthorizing }

    // Remote accounts and items are not seeded, so no state is emitted until remote accounts and
    // visible companies have both emitted. After that, any change to an input recomputes the
    // state.
    val stateS = Observable.combineLatest(
            emailS,
            userAccountWithEmptyS,
            remoteAccountsS,
            itemsS,
            isBusyOrAuthS,
            Function5<String, Optional<DbAccount>, List<RemoteAccountDetails>, List<Membership.Item>, Boolean, Membership.State> { email, optionalAccount, accounts, items, isBusy ->
                val account = optionalAccount.value
                // The guest check sees all remote accounts, while items hold only those of visible
                // companies.
                val isGuest = isUserAGuest(account, accounts)
                val stage = getStage(account, items)
                Membership.State(isGuest, stage, items, isBusy, email)
            }
    )

    return (stateS.logAny("model.membershipStateS", level = LogLevel.VERBOSE) to appEventS)
}

/**
 * Email confirmation is checked first: a null or unconfirmed account gives EMAIL_NOT_CONFIRMED
 * whatever the items are. For a confirmed account, 0 items give NO_MEMBERSHIP_FOUND, 1 gives
 * ONE_MEMBERSHIP_FOUND, and 2 or more give MANY_MEMBERSHIPS_FOUND.
 */
private fun getStage(userAccount: DbAccount?, items: List<Membership.Item>): Membership.Stage? {
    return if (userAccount?.isEmailConfirmed == true) {
        when {
            items.isEmpty() -> Membership.Stage.NO_MEMBERSHIP_FOUND
            items.size == 1 -> Membership.Stage.ONE_MEMBERSHIP_FOUND
            items.size > 1 -> Membership.Stage.MANY_MEMBERSHIPS_FOUND
            else -> null
        }
    } else Membership.Stage.EMAIL_NOT_CONFIRMED
}
