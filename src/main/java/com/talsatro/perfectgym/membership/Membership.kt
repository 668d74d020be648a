/*
 * Declares the membership screen's events, its state, the list item wrapping a remote account, and
 * the stages of finding a membership.
 */
package com.talsatro.perfectgym.membership

import com.talsatro.perfectgym.data.RemoteAccountDetails

object Membership {
    sealed class Event {
        data class SelectMembership(val id: Long) : Event()
        object StartNow : Event()
        object DiscoverAsAGuest : Event()
        object Refresh : Event()
        object FindMembership : Event()
        object CheckWhyNotFound : Event()
        object Back : Event()
        object RefreshWL : Event()
        object ResendActivationLinkWL : Event()
        object OpenEmailApp : Event()
        object ResendActivationLink : Event()
    }

    data class State(val isGuest: Boolean, val stage: Stage?, val items: List<Item>, val isBusy: Boolean, val email: String)

    /**
     * id is read from the wrapped account each time; the item stores no copy of it.
     */
    data class Item(val account: RemoteAccountDetails) {
        val id: Long get() = account.id
    }

    enum class Stage { EMAIL_NOT_CONFIRMED, NO_MEMBERSHIP_FOUND, ONE_MEMBERSHIP_FOUND, MANY_MEMBERSHIPS_FOUND }
}
