/*
 * Reads account-related rows from the db and also writes the class reminder dialog settings. Each
 * read is wrapped so it runs on subscription, and a thrown error reaches the subscriber.
 */
package com.talsatro.perfectgym.db

import com.talsatro.perfectgym.data.*
import io.reactivex.*

fun PerfectGymDb.loadUserAccount(): Maybe<DbAccount> = Maybe.fromCallable { loadAll<DbAccount>().firstOrNull() }

fun PerfectGymDb.loadFeatureSettings() = Single.fromCallable { loadAll<DbFeatureSetting>() }

fun PerfectGymDb.loadRemoteAccountsDetails() =
    Single.fromCallable { loadAll<DbRemoteAccount>().filter { !it.isDeleted } }

/**
 * companyIds are strings, compared with each contract's companyId; deleted contracts are left out.
 */
fun PerfectGymDb.loadRemoteAccountContracts(companyIds: List<String>) =
    Single.fromCallable { loadAll<DbRemoteAccountContract>().filter { !it.isDeleted && it.companyId in companyIds } }

fun PerfectGymDb.loadCompanies() = Single.fromCallable { loadAll<DbCompany>() }

fun PerfectGymDb.loadContractCharges() = Single.fromCallable { loadAll<DbContractCharge>() }

fun PerfectGymDb.loadAccountNotificationsSettings() = Single.fromCallable { loadAll<DbAccountNotificationsSettings>() }

/**
 * When no row is stored, a default object is returned. The save below always writes under the
 * fixed key 0.
 */
fun PerfectGymDb.loadClassReminderDialogSettings() =
    Single.fromCallable { loadAll<DbClassReminderDialogSettings>().firstOrNull() ?: DbClassReminderDialogSettings() }

fun PerfectGymDb.saveClassReminderSettings(settings: DbClassReminderDialogSettings) =
    Completable.fromAction { saveAll(listOf(settings)) { 0 } }
