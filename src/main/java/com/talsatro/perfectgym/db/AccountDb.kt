package com.talsatro.perfectgym.db

import com.talsatro.perfectgym.data.*
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single

/** Empty when no one is logged in. */
fun PerfectGymDb.loadUserAccount(): Maybe<DbAccount> = Maybe.fromCallable { loadAll<DbAccount>().firstOrNull() }

fun PerfectGymDb.loadFeatureSettings(): Single<List<DbFeatureSetting>> = Single.fromCallable { loadAll<DbFeatureSetting>() }

/** The memberships not deleted, each with its company's name (empty when the company is unknown). */
fun PerfectGymDb.loadRemoteAccountsDetails(): Single<List<RemoteAccountDetails>> = Single.fromCallable {
    val names = loadAll<DbCompany>().associate { it.id to it.name }
    loadAll<DbRemoteAccount>().filter { !it.isDeleted }
        .map { RemoteAccountDetails(it.id, it.companyId, it.homeClubId, it.isActive, names[it.companyId].orEmpty()) }
}

/** The contracts (not deleted) of the memberships at the given companies, with their payment plans. */
fun PerfectGymDb.loadRemoteAccountContracts(companyIds: List<String>): Single<List<RemoteAccountContract>> = Single.fromCallable {
    val plans = loadAll<DbPaymentPlan>().associateBy { it.id }
    loadAll<DbRemoteAccountContract>().filter { !it.isDeleted && it.companyId in companyIds }
        .map { RemoteAccountContract(it, it.paymentPlanId?.let(plans::get)) }
}

fun PerfectGymDb.loadCompanies(): Single<List<DbCompany>> = Single.fromCallable { loadAll<DbCompany>() }

fun PerfectGymDb.loadContractCharges(): Single<List<DbContractCharge>> = Single.fromCallable { loadAll<DbContractCharge>() }

fun PerfectGymDb.loadAccountNotificationsSettings(): Single<List<DbAccountNotificationsSettings>> =
    Single.fromCallable { loadAll<DbAccountNotificationsSettings>() }

// The dialog settings are one local entity, kept under a fixed id.
private const val DIALOG_SETTINGS_ID = 0

fun PerfectGymDb.loadClassReminderDialogSettingsS(): Single<DbClassReminderDialogSettings> =
    Single.fromCallable { loadAll<DbClassReminderDialogSettings>().firstOrNull() ?: DbClassReminderDialogSettings() }

fun PerfectGymDb.saveClassReminderSettingsS(settings: DbClassReminderDialogSettings): Completable =
    Completable.fromAction { saveAll(listOf(settings)) { DIALOG_SETTINGS_ID } }
