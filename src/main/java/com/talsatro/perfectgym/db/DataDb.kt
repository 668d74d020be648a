package com.talsatro.perfectgym.db

import com.talsatro.perfectgym.data.*
import io.reactivex.Completable

/** Everything stored: the user's data, the local settings and the sync times. */
fun PerfectGymDb.clearUserData(): Completable = Completable.fromAction { clearForGood() }

/** The data of the selected membership and every sync time, so the next syncs ask for all. */
fun PerfectGymDb.clearMembershipData(): Completable = Completable.fromAction {
    clearForGood(
        DbAccountProduct::class.java, DbBooking::class.java, DbChallenge::class.java, DbChallengeAttendance::class.java,
        DbChallengeJoin::class.java, DbChallengeParticipant::class.java, DbChallengeProgress::class.java,
        DbChallengeTrackingService::class.java, DbClassesParticipant::class.java, DbClassesRating::class.java,
        DbClassesVisit::class.java, DbCompetition::class.java, DbCompetitionAttendance::class.java, DbCompetitionJoin::class.java,
        DbCompetitionParticipant::class.java, DbCompetitionProgress::class.java, DbCompetitionTrackingService::class.java,
        DbContractCharge::class.java, DbFavouriteClassType::class.java, DbFavouriteClub::class.java,
        DbFavouriteTrainer::class.java, DbFeatureSetting::class.java, DbPaymentPlan::class.java, DbPerfectScore::class.java,
        DbPerfectScoreLevel::class.java, DbProduct::class.java, DbProductCategory::class.java, DbProductProductCategory::class.java,
        DbProductClub::class.java, DbPushNotification::class.java, DbReferral::class.java, DbReferralPrize::class.java,
        DbReferralRule::class.java, DbRemoteAccountContract::class.java, DbSyncTime::class.java
    )
}

/** Entities the sync marked as deleted ("isDeleted":true in their JSON). */
fun PerfectGymDb.clearDeletedData(): Completable = Completable.fromAction { deleteMarkedDeleted() }

private fun PerfectGymDb.deleteMarkedDeleted() {
    writableDatabase.delete("entity", "json LIKE ?", arrayOf("%\"isDeleted\":true%"))
}

fun PerfectGymDb.loadSyncTime(id: String) = loadAll<DbSyncTime>().firstOrNull { it.id == id }?.time ?: 0L

fun PerfectGymDb.saveSyncTime(id: String, time: Long) = saveAll(listOf(DbSyncTime(id, time))) { it.id }

/** The account is kept alone: the last one saved. */
fun PerfectGymDb.saveLoginData(account: DbAccount, settings: List<DbAccountNotificationsSettings>) {
    clear(DbAccount::class.java)
    saveAll(listOf(account)) { it.id }
    saveAll(settings) { it.id }
}

fun PerfectGymDb.saveMembershipData(d: MembershipData) {
    val entities = d.lists.flatMap { it }
    clear(DbPerfectScore::class.java) // served whole, without since
    savePushNotifications(entities.filterIsInstance<DbPushNotification>()) // keeps their local isRead
    saveSynced(entities.filter { it !is DbPushNotification })
}

fun PerfectGymDb.saveNoMembershipData(d: NoMembershipData) = saveSynced(
    listOf(
        d.activitiesConfigurations, d.challengesTrackingServices, d.classesTags, d.classesTypesRatingSummaries,
        d.classesTypesTags, d.clubs, d.companies, d.goals, d.goalsProgresses, d.remoteAccounts, d.timelineActivities,
        d.timelineActivityStats, d.trackingServices, d.trackingServicesActivities, d.trackingServicesConnections
    ).flatten()
)

fun PerfectGymDb.saveCompanyData(d: CompanyData) = saveSynced(d.lists.flatMap { it })

/**
 * Saves each entity under its class and the id in its JSON (feature settings have none: their
 * name), then deletes at once what the sync marked deleted.
 */
private fun PerfectGymDb.saveSynced(entities: List<Any>) {
    entities.groupBy { it.javaClass }.forEach { (type, items) ->
        saveAll(type, items) { item -> gson.toJsonTree(item).asJsonObject.let { it["id"] ?: it["name"] }.asString }
    }
    deleteMarkedDeleted()
}
