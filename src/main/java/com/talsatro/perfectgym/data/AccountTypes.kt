/*
 * Defines data types for accounts, remote accounts, contracts, charges, companies and settings as
 * the db holds them, plus the output bundles of the account, company, settings and related models
 * as observable streams. Several Db types carry an isDeleted flag that defaults to false.
 * RemoteAccountDetails and RemoteAccountContract are aliases, so they are the Db types themselves.
 */
package com.talsatro.perfectgym.data

import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.util.Optional
import io.reactivex.Observable

data class DbAccount(val id: Long, val email: String, val firstName: String, val lastName: String, val isEmailConfirmed: Boolean)

/**
 * homeClubId may be null. The clubs model then has no home club for that account and selects no
 * club when it is chosen.
 */
data class DbRemoteAccount(val id: Long, val companyId: String, val homeClubId: Long?, val isActive: Boolean, val isDeleted: Boolean = false)

data class DbRemoteAccountContract(val id: Long, val companyId: String, val isDeleted: Boolean = false)

data class DbContractCharge(val id: Long, val contractId: String, val amount: Double, val currency: String, val dueDate: String, val isPaid: Boolean)

data class DbPaymentPlan(val id: Long)

/**
 * id is text. The clubs model matches clubs to companies by turning the club's numeric companyId
 * to text.
 */
data class DbCompany(val id: String, val name: String, val isActive: Boolean, val isVisibleInUniversal: Boolean)

/** Has no id: stored under its name. */
data class DbFeatureSetting(val name: String, val isEnabled: Boolean)

enum class DynamicFeature { PERFECT_SCORE }

/**
 * UpdateNotificationsSettings carries the same two values, without the id.
 */
data class DbAccountNotificationsSettings(val id: Long, val classRemindersEnabled: Boolean, val classReminderMinutesBefore: Int)

/**
 * A default instance has showDialog true.
 */
data class DbClassReminderDialogSettings(val showDialog: Boolean = true)

typealias RemoteAccountDetails = DbRemoteAccount

typealias RemoteAccountContract = DbRemoteAccountContract

data class AccountPrivacySettings(val id: Long, val isEnabled: Boolean)

/**
 * Has no fields, so a caller learns only whether the call succeeded.
 */
class UpdateAccountResponse

data class RegisterDeviceResponse(val registrationId: String)

/**
 * Each InProgressS flag belongs to one action: updating the account, refreshing remote accounts,
 * or selecting one.
 */
data class AccountAppOutput(
    val userAccountS: Observable<Optional<DbAccount>>,
    val activeRemoteAccountsS: Observable<List<RemoteAccountDetails>>,
    val allRemoteAccountsS: Observable<List<RemoteAccountDetails>>,
    val contractsS: Observable<List<RemoteAccountContract>>,
    val selectedContractIdS: Observable<Optional<String>>,
    val contractChargeS: Observable<List<DbContractCharge>>,
    val dbChangeS: Observable<Unit>,
    val selectedRemoteAccountChangedS: Observable<Unit>,
    val updateAccountInProgressS: Observable<Boolean>,
    val refreshRemoteAccountsInProgressS: Observable<Boolean>,
    val selectRemoteAccountInProgressS: Observable<Boolean>
)

data class CompaniesAppOutput(
    val allCompaniesS: Observable<List<DbCompany>>,
    val visibleCompaniesS: Observable<List<DbCompany>>,
    val chosenCompanyS: Observable<Optional<DbCompany>>
)

data class AppTypeAppOutput(val isUniversalS: Observable<Boolean>)

/**
 * dbChangeS gives one shared signal for changes to any of these settings.
 */
data class SettingsAppOutput(
    val featureSettingsS: Observable<List<DbFeatureSetting>>,
    val notificationsSettingsS: Observable<List<DbAccountNotificationsSettings>>,
    val privacySettingsS: Observable<List<AccountPrivacySettings>>,
    val classReminderDialogSettingsS: Observable<DbClassReminderDialogSettings>,
    val dbChangeS: Observable<Unit>
)

data class CompanyAvailableAppOutput(
    val isSelectedCompanyActive: Observable<Boolean>,
    val isSelectedCompanyVisibleInUniversal: Observable<Boolean>
)

/**
 * The failures here are a plain stream rather than commands.
 */
data class OnlineJoinAppOutput(val onlineJoinUrlS: Observable<Optional<String>>, val failureS: Observable<Failure>)
