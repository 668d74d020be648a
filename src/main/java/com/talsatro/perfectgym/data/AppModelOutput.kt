/*
 * Bundles everything the app model exposes to the UI into one immutable value: one per-feature
 * output object for each area (account, classes, clubs, games, products and more), each holding
 * that feature's own streams, plus app-wide RxJava streams. The app-wide streams carry commands
 * for the platform layer, clock ticks every one, ten and fifteen minutes and every day, failures,
 * a busy flag, network availability, the optional device location, the current module, a signal to
 * show the online-join popup and the chosen units.
 */
package com.talsatro.perfectgym.data

import android.location.Location
import com.talsatro.perfectgym.Module
import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.util.Optional
import io.reactivex.Observable
import org.threeten.bp.Instant

/**
 * Being a data class, equals and copy compare and replace whole stream references, never the
 * values those streams emit.
 */
data class AppModelOutput(
    val account: AccountAppOutput,
    val activities: ActivitiesAppOutput,
    val auth: AuthAppOutput,
    val appType: AppTypeAppOutput,
    val buyContract: BuyContractAppOutput,
    val buyProducts: BuyProductsAppOutput,
    val checkIn: CheckInAppOutput,
    val classes: ClassesAppOutput,
    val games: ClubGamesAppOutput,
    val clubs: ClubsAppOutput,
    val companies: CompaniesAppOutput,
    val companyAvailable: CompanyAvailableAppOutput,
    val contractFreeze: ContractFreezeAppOutput,
    val contractPayments: ContractPaymentsAppOutput,
    val discountedPrices: DiscountedPricesAppOutput,
    val favouriteClasses: FavouriteClassesAppOutput,
    val favouritesSettings: FavouritesSettingsAppOutput,
    val goal: GoalAppOutput,
    val homeClub: HomeClubAppOutput,
    val integrations: IntegrationsAppOutput,
    val notificationsHistory: PushNotificationsHistoryAppOutput,
    val onlineJoin: OnlineJoinAppOutput,
    val perfectScore: PerfectScoreAppOutput,
    val products: ProductsAppOutput,
    val rateApp: RateAppAppOutput,
    val referrals: ReferralsAppOutput,
    val settings: SettingsAppOutput,
    val trainers: TrainersAppOutput,
    val commandS: Observable<AppCommand>,
    val currentTimeOneMinutesS: Observable<Instant>,
    val currentTimeTenMinutesS: Observable<Instant>,
    val currentTimeFifteenMinutesS: Observable<Instant>,
    val currentTimeOneDayS: Observable<Instant>,
    val failureS: Observable<Failure>,
    val isBusyS: Observable<Boolean>,
    val isNetworkAvailableS: Observable<Boolean>,
    val locationS: Observable<Optional<Location>>,
    val moduleS: Observable<Module>,
    val showOnlineJoinPopupS: Observable<Unit>,
    val unitsS: Observable<Units>
)
