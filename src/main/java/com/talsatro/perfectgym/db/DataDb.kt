package com.talsatro.perfectgym.db

import com.talsatro.perfectgym.data.*
import io.reactivex.Completable

/** Everything stored: the user's data, the local settings and the sync timestamps. */
fun PerfectGymDb.clearUserData(): Completable = Completable.fromAction { clear() }

/** The data of the selected membership and the sync timestamps, so the next sync asks for all. */
fun PerfectGymDb.clearMembershipData(): Completable = Completable.fromAction {
    clear(
        DbAccountProduct::class.java, DbBooking::class.java, DbChallenge::class.java, DbChallengeAttendance::class.java,
        DbChallengeJoin::class.java, DbChallengeParticipant::class.java, DbChallengeProgress::class.java,
        DbChallengeTrackingService::class.java, DbClassesParticipant::class.java, DbClassesRating::class.java,
        DbClassesVisit::class.java, DbCompetition::class.java, DbCompetitionAttendance::class.java, DbCompetitionJoin::class.java,
        DbCompetitionParticipant::class.java, DbCompetitionProgress::class.java, DbCompetitionTrackingService::class.java,
        DbContractCharge::class.java, DbFavouriteClassType::class.java, DbFavouriteClub::class.java,
        DbFavouriteTrainer::class.java, DbFeatureSetting::class.java, DbPaymentPlan::class.java, DbPerfectScore::class.java,
        DbPerfectScoreLevel::class.java, DbProduct::class.java, DbProductCategory::class.java, DbProductProductCategory::class.java,
        DbProductClub::class.java, DbPushNotification::class.java, DbReferral::class.java, DbReferralPrize::class.java,
        DbReferralRule::class.java, DbRemoteAccountContract::class.java, Timestamps::class.java
    )
}

/** Entities the sync marked as deleted ("isDeleted":true in their JSON). */
fun PerfectGymDb.clearDeletedData(): Completable = Completable.fromAction { deleteMarkedDeleted() }

private fun PerfectGymDb.deleteMarkedDeleted() {
    writableDatabase.delete("entity", "json LIKE ?", arrayOf("%\"isDeleted\":true%"))
}

/** The one stored entity of type T under id, or null. */
private fun <T : Any> PerfectGymDb.loadOne(type: Class<T>, id: Any): T? =
    readableDatabase.query("entity", arrayOf("json"), "kind = ? AND id = ?", arrayOf(type.simpleName, id.toString()), null, null, null)
        .use { if (it.moveToNext()) gson.fromJson(it.getString(0), type) else null }

// Sync timestamps: one Timestamps for the user's own data (companyId null) and one for each
// company's membership data; one CompanyTimestamps per company.
fun PerfectGymDb.loadTimestamps(companyId: Long?): Timestamps = loadOne(Timestamps::class.java, companyId ?: "user") ?: Timestamps()

fun PerfectGymDb.saveTimestamps(companyId: Long?, timestamps: Timestamps) =
    saveAll(Timestamps::class.java, listOf(timestamps)) { companyId ?: "user" }

fun PerfectGymDb.loadCompanyTimestamps(companyId: Long): CompanyTimestamps =
    loadOne(CompanyTimestamps::class.java, companyId) ?: CompanyTimestamps()

fun PerfectGymDb.saveCompanyTimestamps(companyId: Long, timestamps: CompanyTimestamps) =
    saveAll(CompanyTimestamps::class.java, listOf(timestamps)) { companyId }

/** The account is kept alone: the last one saved. */
fun PerfectGymDb.saveLoginData(account: DbAccount, settings: List<DbAccountNotificationsSettings>) = inTransaction {
    clear(DbAccount::class.java)
    saveAll(listOf(account)) { it.id }
    saveAll(settings) { it.id }
}

fun PerfectGymDb.saveMembershipData(d: MembershipData) = inTransaction {
    saveAll(d.accountProducts) { it.id }
    saveAll(d.bookings) { it.id }
    saveAll(d.challenges) { it.id }
    saveAll(d.challengesAttendances) { it.id }
    saveAll(d.challengesJoins) { it.id }
    saveAll(d.challengesParticipants) { it.id }
    saveAll(d.challengesProgresses) { it.id }
    saveAll(d.challengesTrackingServices) { it.id }
    saveAll(d.classesParticipants) { it.id }
    saveAll(d.classesRatings) { it.id }
    saveAll(d.classesVisits) { it.id }
    saveAll(d.competitions) { it.id }
    saveAll(d.competitionsAttendances) { it.id }
    saveAll(d.competitionsJoins) { it.id }
    saveAll(d.competitionsParticipants) { it.id }
    saveAll(d.competitionsProgresses) { it.id }
    saveAll(d.competitionsTrackingServices) { it.id }
    saveAll(d.contractCharges) { it.id }
    saveAll(d.favouriteClassesTypes) { it.id }
    saveAll(d.favouriteClubs) { it.id }
    saveAll(d.favouriteTrainers) { it.id }
    saveAll(d.featureSettings) { it.name }
    saveAll(d.paymentPlans) { it.id }
    clear(DbPerfectScore::class.java) // served whole, without since
    saveAll(d.perfectScores) { it.id }
    saveAll(d.perfectScoreLevels) { it.id }
    saveAll(d.products) { it.id }
    saveAll(d.productsCategories) { it.id }
    saveAll(d.productProductCategories) { it.id }
    saveAll(d.productsClubs) { it.id }
    saveAll(d.pushNotifications) { it.id }
    saveAll(d.referrals) { it.id }
    saveAll(d.referralsPrizes) { it.id }
    saveAll(d.referralsRules) { it.id }
    saveAll(d.remoteAccountContracts) { it.id }
    deleteMarkedDeleted() // what the sync marked deleted goes at once
}

fun PerfectGymDb.saveNoMembershipData(d: NoMembershipData) = inTransaction {
    saveAll(d.activitiesConfigurations) { it.id }
    saveAll(d.challengesTrackingServices) { it.id }
    saveAll(d.classesTags) { it.id }
    saveAll(d.classesTypesRatingSummaries) { it.id }
    saveAll(d.classesTypesTags) { it.id }
    saveAll(d.clubs) { it.id }
    saveAll(d.companies) { it.id }
    saveAll(d.goals) { it.id }
    saveAll(d.goalsProgresses) { it.id }
    saveAll(d.remoteAccounts) { it.id }
    saveAll(d.timelineActivities) { it.id }
    saveAll(d.timelineActivityStats) { it.id }
    saveAll(d.trackingServices) { it.id }
    saveAll(d.trackingServicesActivities) { it.id }
    saveAll(d.trackingServicesConnections) { it.id }
    deleteMarkedDeleted() // what the sync marked deleted goes at once
}

fun PerfectGymDb.saveCompanyData(d: CompanyData) = inTransaction {
    saveAll(d.classesTypes) { it.id }
    saveAll(d.clubsLimits) { it.id }
    saveAll(d.clubsPhotos) { it.id }
    saveAll(d.contacts) { it.id }
    saveAll(d.equipment) { it.id }
    saveAll(d.openingHours) { it.id }
    saveAll(d.openingHoursExceptions) { it.id }
    saveAll(d.trainers) { it.id }
    saveAll(d.trainersClubs) { it.id }
    saveAll(d.urls) { it.id }
    deleteMarkedDeleted() // what the sync marked deleted goes at once
}

private fun PerfectGymDb.inTransaction(block: PerfectGymDb.() -> Unit) {
    val db = writableDatabase
    db.beginTransaction()
    try {
        block()
        db.setTransactionSuccessful()
    } finally {
        db.endTransaction()
    }
}
