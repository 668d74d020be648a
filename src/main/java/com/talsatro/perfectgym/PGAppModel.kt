/*
 * Builds the app's whole reactive state graph in one function: it takes the AppEvent stream plus
 * injected database, API and utility functions, builds each feature model in turn, and returns
 * their outputs bundled as AppModelOutput. Events flow from eventS into the feature models, and
 * their outputs, such as tokenS, logoutS, activeRemoteAccountsS and selectedCompanyIdS, become
 * inputs to models built later. Cycles between models are broken by relays that are created first,
 * handed to early models, and fed from later outputs. Every model's database-change stream is
 * routed into reloadDataRequestS, every command stream is merged into appCommandS, and the two
 * helper functions at the end turn token streams into API calls whose errors become Failure
 * results.
 */
package com.talsatro.perfectgym

import com.talsatro.perfectgym.account.accountsAppModel
import com.talsatro.perfectgym.account.mapToSelectedCompanyId
import com.talsatro.perfectgym.appresult.Failure
import com.talsatro.perfectgym.appresult.RefreshUserDataFailure
import com.talsatro.perfectgym.appresult.RefreshUserDataResult
import com.talsatro.perfectgym.appresult.RefreshUserDataSuccess
import com.talsatro.perfectgym.appresult.StartApplicationFailure
import com.talsatro.perfectgym.appresult.StartApplicationResult
import com.talsatro.perfectgym.appresult.StartApplicationSuccess
import com.talsatro.perfectgym.apptype.appTypeAppModel
import com.talsatro.perfectgym.auth.authAppModel
import com.talsatro.perfectgym.available.companyAvailableAppModel
import com.talsatro.perfectgym.checkin.checkInAppModel
import com.talsatro.perfectgym.classes.classesAppModel
import com.talsatro.perfectgym.classes.favouriteClassesAppModel
import com.talsatro.perfectgym.classes.filter.favouritesSettingsAppModel
import com.talsatro.perfectgym.classes.rating.rateAppAppModel
import com.talsatro.perfectgym.clubgames.clubGamesAppModel
import com.talsatro.perfectgym.clubs.clubsAppModel
import com.talsatro.perfectgym.clubs.composeSelectedClubIdListS
import com.talsatro.perfectgym.data.AccountPrivacySettings
import com.talsatro.perfectgym.data.ActiveChallenge
import com.talsatro.perfectgym.data.AppCommand
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.AppModelOutput
import com.talsatro.perfectgym.data.AuthorizeResponse
import com.talsatro.perfectgym.data.AvailableChallenge
import com.talsatro.perfectgym.data.AvailableProduct
import com.talsatro.perfectgym.data.BoughtProduct
import com.talsatro.perfectgym.data.ChallengeDetails
import com.talsatro.perfectgym.data.ClassesDetails
import com.talsatro.perfectgym.data.ClassesFilter
import com.talsatro.perfectgym.data.ClubDetails
import com.talsatro.perfectgym.data.ClubsFilterType
import com.talsatro.perfectgym.data.CompetitionDetails
import com.talsatro.perfectgym.data.ConnectIntegrationResponse
import com.talsatro.perfectgym.data.ContractFreezeLinkResponse
import com.talsatro.perfectgym.data.CreateContractLinkResponse
import com.talsatro.perfectgym.data.CreateGoalParam
import com.talsatro.perfectgym.data.CreateGoalResponse
import com.talsatro.perfectgym.data.DataType
import com.talsatro.perfectgym.data.DbAccount
import com.talsatro.perfectgym.data.DbAccountNotificationsSettings
import com.talsatro.perfectgym.data.DbBooking
import com.talsatro.perfectgym.data.DbClassReminderDialogSettings
import com.talsatro.perfectgym.data.DbClassesParticipant
import com.talsatro.perfectgym.data.DbClassesVisit
import com.talsatro.perfectgym.data.DbClub
import com.talsatro.perfectgym.data.DbCompany
import com.talsatro.perfectgym.data.DbCompetition
import com.talsatro.perfectgym.data.DbContractCharge
import com.talsatro.perfectgym.data.DbFavouriteClassType
import com.talsatro.perfectgym.data.DbFavouriteClub
import com.talsatro.perfectgym.data.DbFavouriteTrainer
import com.talsatro.perfectgym.data.DbFavouritesSettings
import com.talsatro.perfectgym.data.DbFeatureSetting
import com.talsatro.perfectgym.data.DbPendingOrder
import com.talsatro.perfectgym.data.DbPerfectScore
import com.talsatro.perfectgym.data.DbPerfectScoreLevel
import com.talsatro.perfectgym.data.DbPerfectScoreSettings
import com.talsatro.perfectgym.data.DbProductCategory
import com.talsatro.perfectgym.data.DbPushNotification
import com.talsatro.perfectgym.data.DbRateAppDialogSettings
import com.talsatro.perfectgym.data.DbTrainer
import com.talsatro.perfectgym.data.DiscountedProductPrice
import com.talsatro.perfectgym.data.EmptyResponse
import com.talsatro.perfectgym.data.EndGoalResponse
import com.talsatro.perfectgym.data.FacilityBookingLinkResponse
import com.talsatro.perfectgym.data.FamilyBookingLinkResponse
import com.talsatro.perfectgym.data.GeneratePaymentLinkResponse
import com.talsatro.perfectgym.data.GenerateQrCodeResponse
import com.talsatro.perfectgym.data.GenerateReferralResponse
import com.talsatro.perfectgym.data.GoalWithProgresses
import com.talsatro.perfectgym.data.JoinChallengeResponse
import com.talsatro.perfectgym.data.JoinCompetitionResponse
import com.talsatro.perfectgym.data.PastChallenge
import com.talsatro.perfectgym.data.PaymentStatus
import com.talsatro.perfectgym.data.PendingOrder
import com.talsatro.perfectgym.data.PersonalTrainingLinkResponse
import com.talsatro.perfectgym.data.ReferralsDetails
import com.talsatro.perfectgym.data.RegisterDeviceResponse
import com.talsatro.perfectgym.data.RemoteAccountContract
import com.talsatro.perfectgym.data.RemoteAccountDetails
import com.talsatro.perfectgym.data.RequestTokenResponse
import com.talsatro.perfectgym.data.StreamingLinkResponse
import com.talsatro.perfectgym.data.TimelineActivityWithStats
import com.talsatro.perfectgym.data.TrackingService
import com.talsatro.perfectgym.data.TrackingServiceWithConfigurations
import com.talsatro.perfectgym.data.Units
import com.talsatro.perfectgym.data.UpdateAccountResponse
import com.talsatro.perfectgym.data.composeAppCommandS
import com.talsatro.perfectgym.data.dataAppModel
import com.talsatro.perfectgym.data.fetchClassesAppModel
import com.talsatro.perfectgym.data.fetchClassesParticipantsAppModel
import com.talsatro.perfectgym.data.ofLifecycle
import com.talsatro.perfectgym.data.repo.DataRepo
import com.talsatro.perfectgym.data.selectedCompanyIdsS
import com.talsatro.perfectgym.deviceregistration.deviceRegistrationAppModel
import com.talsatro.perfectgym.entitiesendpoint.DiscountedProductPriceParams
import com.talsatro.perfectgym.entitiesendpoint.GenerateCreateContractLinkParams
import com.talsatro.perfectgym.entitiesendpoint.GenerateFacilityBookingLinkParams
import com.talsatro.perfectgym.entitiesendpoint.GenerateFamilyBookingLinkParams
import com.talsatro.perfectgym.entitiesendpoint.GeneratePaymentLinkParams
import com.talsatro.perfectgym.entitiesendpoint.GeneratePersonalTrainingLinkParams
import com.talsatro.perfectgym.entitiesendpoint.RateClassParams
import com.talsatro.perfectgym.entitiesendpoint.UpdateAccountNotificationsSettingsParams
import com.talsatro.perfectgym.entitiesendpoint.UpdateAccountParams
import com.talsatro.perfectgym.entitiesendpoint.VerifyEmailGoApiResult
import com.talsatro.perfectgym.home.facilityBookingAppModel
import com.talsatro.perfectgym.home.familyBookingAppModel
import com.talsatro.perfectgym.home.homeClubAppModel
import com.talsatro.perfectgym.home.notifications.pushNotificationsHistoryAppModel
import com.talsatro.perfectgym.home.personalTrainingsAppModel
import com.talsatro.perfectgym.membership.find.companiesAppModel
import com.talsatro.perfectgym.navigation.navigationAppModel
import com.talsatro.perfectgym.onlinejoin.onlineJoinAppModel
import com.talsatro.perfectgym.profile.activities.activitiesAppModel
import com.talsatro.perfectgym.profile.contracts.buyContractAppModel
import com.talsatro.perfectgym.profile.contracts.details.contractFreezeAppModel
import com.talsatro.perfectgym.profile.contracts.details.contractPaymentsAppModel
import com.talsatro.perfectgym.profile.goal.goalAppModel
import com.talsatro.perfectgym.profile.integrations.integrationsAppModel
import com.talsatro.perfectgym.profile.perfectscore.perfectScoreAppModel
import com.talsatro.perfectgym.profile.products.buyProductsAppModel
import com.talsatro.perfectgym.profile.products.discountedPricesAppModel
import com.talsatro.perfectgym.profile.products.productsAppModel
import com.talsatro.perfectgym.profile.referrals.referralsAppModel
import com.talsatro.perfectgym.profile.settings.reminders.classRemindersAppModel
import com.talsatro.perfectgym.profile.settings.settingsAppModel
import com.talsatro.perfectgym.trainers.trainersAppModel
import com.talsatro.perfectgym.util.DebugAction
import com.talsatro.perfectgym.util.LifecycleCallbackType
import com.talsatro.perfectgym.util.Optional
import com.talsatro.perfectgym.util.code
import com.talsatro.perfectgym.util.filterNotNull
import com.talsatro.perfectgym.util.logAny
import com.talsatro.perfectgym.util.logOnNext
import com.talsatro.perfectgym.util.mapToLatestFrom
import com.talsatro.perfectgym.util.optional
import com.talsatro.perfectgym.util.shareEventsForever
import com.talsatro.perfectgym.util.shareStatesForever
import com.talsatro.perfectgym.util.startWithNull
import com.talsatro.perfectgym.util.subscribeForever
import com.talsatro.perfectgym.util.toDebugActionS
import com.talsatro.perfectgym.util.toFakeUserLocationS
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.TimeUnit
import org.threeten.bp.Clock
import org.threeten.bp.Instant

/**
 * Every db*, api* and utils* parameter is a plain function, so this function only composes streams
 * and never touches storage or the network directly. The old* parameters seed restored state into
 * the models (token, registration id, club filter and ids, product club, activity types, units).
 * The scheduler drives all timers and is passed to many models, and delayAfter is used only by
 * navigationAppModel.
 */
fun appModel(
    eventS: Observable<AppEvent>,
    dataRepo: DataRepo,
    dbLoadUserAccount: () -> Maybe<DbAccount>,
    dbLoadFeatureSettings: () -> Single<List<DbFeatureSetting>>,
    dbLoadRemoteAccountsDetails: () -> Single<List<RemoteAccountDetails>>,
    dbLoadRemoteAccountContracts: (List<String>) -> Single<List<RemoteAccountContract>>,
    dbLoadClubs: () -> Single<List<DbClub>>,
    dbLoadClub: (Long) -> Single<DbClub>,
    dbLoadVisibleClubs: () -> Single<List<DbClub>>,
    dbLoadTrackingServices: () -> Single<List<TrackingService>>,
    dbLoadClubDetails: (clubId: Long, from: Instant, to: Instant) -> Maybe<ClubDetails>,
    dbLoadActiveChallenges: (currentTime: Instant) -> Single<List<ActiveChallenge>>,
    dbLoadAvailableChallenges: (currentTime: Instant) -> Single<List<AvailableChallenge>>,
    dbLoadPastChallenges: (currentTime: Instant) -> Single<List<PastChallenge>>,
    dbLoadActiveCompetitions: (currentTime: Instant) -> Single<List<DbCompetition>>,
    dbLoadClassesDetails: (ClassesFilter) -> Single<List<ClassesDetails>>,
    dbLoadClassDetails: (Long) -> Single<ClassesDetails>,
    dbLoadUpcomingClassesDetails: (Instant, Long) -> Single<List<ClassesDetails>>,
    dbLoadParticipantsOfClasses: (classesVisitId: Long) -> Single<List<DbClassesParticipant>>,
    dbLoadTrackingServiceWithConfigurations: (id: Long) -> Maybe<TrackingServiceWithConfigurations>,
    dbLoadTrackingServicesWithConfigurations: () -> Single<List<TrackingServiceWithConfigurations>>,
    dbLoadActivities: (List<String>) -> Single<List<TimelineActivityWithStats>>,
    dbLoadActivityDetails: (Long) -> Maybe<TimelineActivityWithStats>,
    dbLoadChallengeDetails: (challengeId: Long, currentTime: Instant) -> Single<ChallengeDetails>,
    dbLoadNewestCompetitionDetails: (currentTime: Instant) -> Single<CompetitionDetails>,
    dbLoadGoal: () -> Maybe<GoalWithProgresses>,
    dbLoadReferralsDetails: () -> Single<ReferralsDetails>,
    dbLoadAvailableProducts: (clubId: Long) -> Single<List<AvailableProduct>>,
    dbLoadBoughtProducts: (currentTime: Instant) -> Single<List<BoughtProduct>>,
    dbLoadCompanies: () -> Single<List<DbCompany>>,
    dbLoadUnratedClasses: () -> Single<List<DbClassesVisit>>,
    dbLoadContractCharges: () -> Single<List<DbContractCharge>>,
    dbLoadPendingOrders: () -> Single<List<PendingOrder>>,
    dbLoadDbPendingOrders: () -> Single<List<DbPendingOrder>>,
    dbLoadAccountNotificationsSettings: () -> Single<List<DbAccountNotificationsSettings>>,
    dbLoadBookings: () -> Single<List<DbBooking>>,
    dbLoadClassReminderDialogSettings: () -> Single<DbClassReminderDialogSettings>,
    dbLoadNotifications: () -> Single<List<DbPushNotification>>,
    dbLoadNotification: (notificationId: Long) -> Single<DbPushNotification>,
    dbLoadRateAppDialogSettings: () -> Single<DbRateAppDialogSettings>,
    dbLoadPerfectScores: () -> Single<List<DbPerfectScore>>,
    dbLoadPerfectScoreLevels: () -> Single<List<DbPerfectScoreLevel>>,
    dbLoadFavouriteClubs: () -> Single<List<DbFavouriteClub>>,
    dbLoadFavouriteTrainers: () -> Single<List<DbFavouriteTrainer>>,
    dbLoadFavouriteSettings: () -> Single<DbFavouritesSettings>,
    dbLoadTrainer: (trainerId: Long) -> Single<DbTrainer>,
    dbLoadFavouriteClasses: () -> Single<List<DbFavouriteClassType>>,
    dbLoadPerfectScoreSettings: () -> Single<DbPerfectScoreSettings>,
    dbLoadProductCategories: (clubId: Long) -> Single<List<DbProductCategory>>,
    dbClearUserData: () -> Completable,
    dbClearMembershipData: () -> Completable,
    dbClearDeletedData: () -> Completable,
    dbClearOutdatedClasses: (outdatedDatesBeforeDate: Instant) -> Completable,
    dbClearPendingOrders: () -> Completable,
    dbDeletePendingOrder: (reference: String) -> Completable,
    dbSavePendingOrders: (pendingOrders: List<DbPendingOrder>) -> Completable,
    dbSaveClassReminderSettings: (DbClassReminderDialogSettings) -> Completable,
    dbSaveRateAppDialogSettings: (DbRateAppDialogSettings) -> Completable,
    dbSaveFavouriteSettings: (DbFavouritesSettings) -> Completable,
    dbSavePerfectScoreSettings: (DbPerfectScoreSettings) -> Completable,
    dbMarkNotificationAsRead: (notificationId: Long) -> Completable,
    dbMarkAllNotificationsAsRead: () -> Completable,
    apiSendNewUserStarted: (token: String) -> Single<EmptyResponse>,
    apiRefreshUserData: (token: String) -> Single<EmptyResponse>,
    apiUpdateAccountNotificationsSettings: (token: String, UpdateAccountNotificationsSettingsParams) -> Single<EmptyResponse>,
    apiGetAccountPrivacySettings: (token: String) -> Single<List<AccountPrivacySettings>>,
    apiUpdateAccountPrivacySettings: (token: String, AccountPrivacySettings) -> Single<EmptyResponse>,
    apiUpdateAccount: (token: String, UpdateAccountParams) -> Single<UpdateAccountResponse>,
    apiSelectRemoteAccount: (token: String, Long) -> Single<EmptyResponse>,
    apiUpdateAccountPhoto: (token: String, File) -> Single<UpdateAccountResponse>,
    apiRegisterDevice: (token: String, String) -> Single<RegisterDeviceResponse>,
    apiUpdateDeviceRegistration: (token: String, String, String) -> Single<EmptyResponse>,
    apiUnregisterDevice: (token: String, String) -> Single<EmptyResponse>,
    apiResetPassword: (email: String) -> Single<EmptyResponse>,
    apiResendEmailConfirmationLink: (token: String) -> Single<EmptyResponse>,
    apiRegister: (String, String, String, String) -> Single<AuthorizeResponse>,
    apiLogin: (String, String) -> Single<AuthorizeResponse>,
    apiLoginWithFb: (accessToken: String) -> Single<AuthorizeResponse>,
    apiOnlineJoinUrl: () -> Single<String>,
    apiVerifyEmail: (String) -> Single<VerifyEmailGoApiResult.Action>,
    apiJoinChallenge: (token: String, Long, Long) -> Single<JoinChallengeResponse>,
    apiDropChallenge: (token: String, Long) -> Single<EmptyResponse>,
    apiJoinCompetition: (token: String, Long, Long) -> Single<JoinCompetitionResponse>,
    apiLeaveCompetition: (token: String, Long) -> Single<EmptyResponse>,
    apiDeleteActivity: (token: String, Long) -> Single<EmptyResponse>,
    apiRequestToken: (token: String, Long) -> Single<RequestTokenResponse>,
    apiConnectOauth1Integration: (token: String, Long, String, String) -> Single<ConnectIntegrationResponse>,
    apiConnectOauth2Integration: (token: String, Long, String) -> Single<ConnectIntegrationResponse>,
    apiDisconnectTrackingService: (token: String, Long) -> Single<EmptyResponse>,
    apiUpdateActivityConfiguration: (token: String, Long, Boolean) -> Single<EmptyResponse>,
    apiCreateGoal: (token: String, CreateGoalParam) -> Single<CreateGoalResponse>,
    apiEndGoal: (token: String, Long) -> Single<EndGoalResponse>,
    apiGenerateQrCode: (token: String, Long) -> Single<GenerateQrCodeResponse>,
    apiGenerateReferral: (token: String) -> Single<GenerateReferralResponse>,
    apiRateClasses: (token: String, RateClassParams) -> Single<EmptyResponse>,
    apiDismissRating: (token: String, Long) -> Single<EmptyResponse>,
    apiGetFBToken: () -> Maybe<String>,
    apiDiscoverRemoteAccount: (token: String, Long, String) -> Single<EmptyResponse>,
    apiGeneratePaymentLink: (token: String, param: GeneratePaymentLinkParams) -> Single<GeneratePaymentLinkResponse>,
    apiGetPaymentStatus: (token: String, String) -> Single<PaymentStatus>,
    apiGenerateStreamingLink: (token: String, Long) -> Single<StreamingLinkResponse>,
    apiGeneratePersonalTrainingLink: (token: String, param: GeneratePersonalTrainingLinkParams) -> Single<PersonalTrainingLinkResponse>,
    apiGenerateFacilityBookingLink: (token: String, param: GenerateFacilityBookingLinkParams) -> Single<FacilityBookingLinkResponse>,
    apiContractFreezeLink: (token: String, Long, String) -> Single<ContractFreezeLinkResponse>,
    apiAddClubToFavourites: (token: String, clubId: Long) -> Single<EmptyResponse>,
    apiRemoveClubFromFavourites: (token: String, clubId: Long) -> Single<EmptyResponse>,
    apiAddTrainerToFavourites: (token: String, trainerId: Long) -> Single<EmptyResponse>,
    apiRemoveTrainerFromFavourites: (token: String, trainerId: Long) -> Single<EmptyResponse>,
    apiAddClassTypeToFavourites: (token: String, classTypeId: Long) -> Single<EmptyResponse>,
    apiRemoveClassTypeFromFavourites: (token: String, classTypeId: Long) -> Single<EmptyResponse>,
    apiGenerateFamilyBookingLink: (token: String, param: GenerateFamilyBookingLinkParams) -> Single<FamilyBookingLinkResponse>,
    apiGenerateCreateContractLink: (token: String, param: GenerateCreateContractLinkParams) -> Single<CreateContractLinkResponse>,
    apiGetDiscountedProductPrice: (token: String, param: DiscountedProductPriceParams) -> Single<List<DiscountedProductPrice>>,
    utilsGenerateEmergencyQrCode: (clubId: Long, now: Instant) -> Single<GenerateQrCodeResponse>,
    clock: Clock,
    oldToken: String? = null,
    oldRegistrationId: String? = null,
    oldSelectedClubsFilter: ClubsFilterType? = null,
    oldSelectedClubsIds: List<Long>? = null,
    oldSelectedClubIdForProducts: Long? = null,
    oldSelectedActivityTypes: List<String>? = null,
    oldUnits: Units? = null,
    scheduler: Scheduler = Schedulers.computation(),
    delayAfter: Long = 100
): AppModelOutput {

    // keeps the event stream subscribed for the whole app lifetime
    eventS.subscribeForever { }

    // Fastest clock, ticking every 300 ms on the injected scheduler; in this function only
    // checkInAppModel consumes it. startWith(0L) makes the first instant arrive on subscription
    // instead of after the first period, and the tick count itself is discarded in favour of
    // clock.instant(), so a fixed Clock gives repeatable times.
    val currentTimeS = Observable.interval(300, TimeUnit.MILLISECONDS, scheduler)
        .startWith(0L)
        .map { clock.instant() }
        .shareStatesForever()

    // One-minute clock used only by homeClubAppModel; like the others it emits an instant
    // immediately on subscription, then once per minute.
    val currentTimeOneMinutesS = Observable.interval(1, TimeUnit.MINUTES, scheduler)
        .startWith(0L)
        .map { clock.instant() }
        .logAny("currentTimeOneMinutesS")
        .shareStatesForever()

    // Ten-minute clock, the most widely shared timer here: games, perfect score, clubs, products,
    // buy products, data, classes and contract payments all receive it, so each of them
    // re-evaluates time-based data on the same ticks.
    val currentTimeTenMinutesS = Observable.interval(10, TimeUnit.MINUTES, scheduler)
        .startWith(0L)
        .map { clock.instant() }
        .logAny("currentTimeTenMinutesS")
        .shareStatesForever()

    // Fifteen-minute clock that drives autoRefreshS for clubs and the rate-app model.
    val currentTimeFifteenMinuteS = Observable.interval(15, TimeUnit.MINUTES, scheduler)
        .startWith(0L)
        .map { clock.instant() }
        .logAny("currentTimeFifteenMinutesS")
        .shareStatesForever()

    // Daily clock, returned in AppModelOutput but not consumed inside this function. Without
    // startWith(0L) a subscriber would wait a full day for its first value.
    val currentTimeOneDayS = Observable.interval(1, TimeUnit.DAYS, scheduler)
        .startWith(0L)
        .map { clock.instant() }
        .logAny("currentTimeOneDayS")
        .shareStatesForever()

    // relays below are created up front and fed later from the model outputs
    val reloadDataRequestS = PublishRelay.create<Unit>()
    // Debug actions derived from the event stream; they feed the forced full refresh below and the
    // fake user location merged into locationS.
    val debugActionS = eventS.toDebugActionS()
    // BehaviorRelay so late subscribers still get the latest classes filter; it must exist before
    // fetchClassesAppModel and favouriteClassesAppModel are built, and it is only filled once
    // classesAppModel exists, from its currentFilterS.
    val classesFilterS = BehaviorRelay.create<ClassesFilter>()
    // Breaks the cycle between auth and accounts: authAppModel needs the user account, but
    // accountsAppModel needs tokenS and logoutS from auth, so auth receives this relay, and the
    // account model's userAccountS is forwarded into it afterwards.
    val userAccountS = PublishRelay.create<Optional<DbAccount>>()
    // Single input of data-refresh types for dataAppModel, fed from two places: explicit
    // User.Refresh events carrying their own type, and the merged triggers further down that
    // always push DataType.All.
    val refreshDataTypeRelay = PublishRelay.create<DataType>()
    // An empty consumer keeps debugActionS subscribed regardless of whether other subscribers
    // exist.
    debugActionS.subscribeForever { }
    // Each User.Refresh event is unwrapped to its DataType and forwarded into the relay with
    // subscribeForever.
    eventS
        .ofType(AppEvent.User.Refresh::class.java)
        .map { it.type }
        .subscribeForever(refreshDataTypeRelay)

    // Current module from two sources: explicit ChooseModule events, and RESUME lifecycle events
    // whose screen name matches a Module name exactly. PROFILE is dropped from the resume path
    // only, so choosing PROFILE still counts. startWith gives UNKNOWN before any event, and
    // distinctUntilChanged suppresses repeats, e.g. choosing CLASSES and then resuming the CLASSES
    // screen emits CLASSES once.
    val moduleS = Observable.merge(
        eventS.ofType(AppEvent.User.ChooseModule::class.java)
            .map { it.module },
        eventS.ofLifecycle(LifecycleCallbackType.RESUME)
            .flatMapIterable { resumed -> Module.values().filter { it.name == resumed.screen.name } }
            .filter { it !== Module.PROFILE }
    ).startWith(Module.UNKNOWN)
        .distinctUntilChanged()
        .logAny("moduleS")
        .shareStatesForever()

    // App-type output whose isUniversalS is shared by companies, accounts, perfect score, company
    // availability and navigation.
    val appTypeAppOutput = appTypeAppModel().output

    // Destructuring is positional through componentN functions, so the seven names must stay in
    // the order of authAppModel's result; swapping two entries of the same type would compile and
    // silently misroute. tokenS and logoutS from here are inputs to most models below.
    val (tokenS, logoutS, verifyEmailActionS, authAccNotFoundS, isEmailConfirmedS, authAppOutput, authAppCommandS) = authAppModel(
        eventS.ofType(AppEvent.User.Auth::class.java),
        userAccountS,
        apiResetPassword,
        apiResendEmailConfirmationLink,
        apiVerifyEmail,
        apiRegister,
        apiLogin,
        apiLoginWithFb,
        apiGetFBToken,
        oldToken
    )

    // Receives reloadDataRequestS and isUniversalS; its allCompaniesS output is required by
    // accountsAppModel and companyAvailableAppModel, so it must be built before both.
    val (companiesAppOutput, companiesAppCommandS) = companiesAppModel(
        eventS.ofType(AppEvent.User.Account.ChooseMembershipCompany::class.java),
        appTypeAppOutput.isUniversalS,
        reloadDataRequestS,
        dbLoadCompanies
    )

    // Besides its output and commands, this model returns three trigger streams:
    // accountRefreshRequestS is merged into the DataType.All refresh, while userDataRefreshS and
    // membershipDataRefreshS go straight into dataAppModel.
    val (accountAppOutput, accountAppCommandS, accountRefreshRequestS, userDataRefreshS, membershipDataRefreshS) = accountsAppModel(
        dataRepo,
        eventS,
        tokenS,
        logoutS,
        companiesAppOutput.allCompaniesS,
        appTypeAppOutput.isUniversalS,
        apiUpdateAccount,
        apiUpdateAccountPhoto,
        apiSelectRemoteAccount,
        apiDiscoverRemoteAccount,
        dbLoadUserAccount,
        dbLoadRemoteAccountsDetails,
        dbLoadRemoteAccountContracts,
        dbLoadContractCharges,
        reloadDataRequestS,
        scheduler
    )

    // Closes the auth/accounts loop by forwarding every account value into the relay auth was
    // given.
    accountAppOutput.userAccountS.subscribeForever(userAccountS)

    // Its featureSettingsS feeds perfect score and clubs, and notificationsSettingsS feeds the
    // class reminders model, so it is built ahead of those.
    val (settingsAppOutput, settingsAppCommandS) = settingsAppModel(
        dataRepo,
        eventS,
        tokenS,
        logoutS,
        apiUpdateAccountNotificationsSettings,
        apiGetAccountPrivacySettings,
        apiUpdateAccountPrivacySettings,
        dbLoadFeatureSettings,
        dbLoadAccountNotificationsSettings,
        dbLoadClassReminderDialogSettings,
        dbSaveClassReminderSettings,
        reloadDataRequestS,
        scheduler
    )

    // Company id derived from the active remote accounts; distinctUntilChanged means a refresh
    // that leaves the same company selected does not re-trigger the perfect score, clubs,
    // trainers, products, notifications history or classes models that consume it.
    val selectedCompanyIdS = accountAppOutput.activeRemoteAccountsS
        .mapToSelectedCompanyId()
        .distinctUntilChanged()
        .shareStatesForever()

    // Receives its own toDebugActionS() conversion of eventS rather than the debugActionS value
    // above; its failure stream is merged into failureS and its in-progress flags go to
    // navigation.
    val (gamesAppOutput, gamesFailureS) = clubGamesAppModel(
        eventS.ofType(AppEvent.User.Games::class.java),
        eventS.ofType(AppEvent.User.ChooseModule::class.java),
        eventS.toDebugActionS(),
        moduleS,
        reloadDataRequestS,
        currentTimeTenMinutesS,
        tokenS,
        scheduler,
        dbLoadActiveChallenges,
        dbLoadAvailableChallenges,
        dbLoadPastChallenges,
        dbLoadActiveCompetitions,
        dbLoadChallengeDetails,
        dbLoadNewestCompetitionDetails,
        apiJoinChallenge,
        apiDropChallenge,
        apiJoinCompetition,
        apiLeaveCompetition
    )

    // New push-messaging device tokens; together with oldRegistrationId and tokenS they feed
    // device registration.
    val pushNotificationToken = eventS
        .ofType(AppEvent.System.NewDeviceToken::class.java)

    // Only the command stream is taken from the result (single-element destructuring) and merged
    // into appCommandS.
    val (deviceRegistrationAppCommandS) = deviceRegistrationAppModel(
        tokenS,
        logoutS,
        oldRegistrationId,
        pushNotificationToken,
        apiRegisterDevice,
        apiUpdateDeviceRegistration,
        apiUnregisterDevice
    )

    // The restored activity-type selection is passed in, and logoutS is passed as well; its
    // deleteActivityFailureS joins failureS and deleteActivityInProgressS joins the navigation
    // busy flags.
    val (activitiesOutput, activitiesAppCommandS) = activitiesAppModel(
        dataRepo,
        eventS,
        apiDeleteActivity,
        dbLoadActivities,
        dbLoadActivityDetails,
        reloadDataRequestS,
        logoutS,
        oldSelectedActivityTypes,
        tokenS
    )

    // Its three in-progress flags (connect, disconnect, switch configuration) are passed to
    // navigationAppModel.
    val (integrationsAppOutput, integrationsAppCommandS) = integrationsAppModel(
        dataRepo,
        eventS,
        tokenS,
        dbLoadTrackingServices,
        dbLoadTrackingServiceWithConfigurations,
        apiRequestToken,
        apiConnectOauth1Integration,
        apiConnectOauth2Integration,
        apiDisconnectTrackingService,
        apiUpdateActivityConfiguration,
        reloadDataRequestS,
        scheduler
    )

    // Takes the tracking services with configurations loader in addition to the goal loader;
    // goalInProgressS is one of the navigation busy flags.
    val (goalAppOutput, goalAppCommandS) = goalAppModel(
        dataRepo,
        eventS,
        tokenS,
        dbLoadGoal,
        dbLoadTrackingServicesWithConfigurations,
        reloadDataRequestS,
        apiCreateGoal,
        apiEndGoal,
        scheduler
    )

    // All CheckIn user events go to the check-in model as its club-choice input.
    val checkInChooseClubS = eventS
        .ofType(AppEvent.User.CheckIn::class.java)

    // Destroying the CHECK_IN_QR_CODE screen is reduced to a Unit signal that closes check-in.
    val closeCheckInS = eventS
        .ofLifecycle(Screen.CHECK_IN_QR_CODE, LifecycleCallbackType.DESTROY)
        .map { }

    // Receives both the API QR-code generator and the local emergency generator, which takes a
    // club id and the current instant, plus the 300 ms clock.
    val (checkInOutput, checkInAppCommandS) = checkInAppModel(
        checkInChooseClubS,
        closeCheckInS,
        tokenS,
        currentTimeS,
        accountAppOutput.activeRemoteAccountsS,
        apiGenerateQrCode,
        utilsGenerateEmergencyQrCode
    )

    // Referral model fed with reloadDataRequestS like most models; its dbChangeS goes back into
    // that same relay.
    val (referralsOutput, referralAppCommandS) = referralsAppModel(
        dataRepo,
        eventS,
        tokenS,
        reloadDataRequestS,
        dbLoadReferralsDetails,
        apiGenerateReferral,
        scheduler
    )

    // Perfect-score user events, passed as the chooser input of the perfect score model.
    val perfectScoreChooserS = eventS.ofType(AppEvent.User.PerfectScore::class.java)

    // Depends on selectedCompanyIdS, feature settings from the settings model and isUniversalS, so
    // it must come after all three are built.
    val (perfectScoreOutput, perfectScoreCommands) = perfectScoreAppModel(
        perfectScoreChooserS,
        selectedCompanyIdS,
        currentTimeTenMinutesS,
        reloadDataRequestS,
        tokenS,
        dataRepo,
        appTypeAppOutput.isUniversalS,
        settingsAppOutput.featureSettingsS,
        dbLoadPerfectScores,
        dbLoadPerfectScoreLevels,
        dbLoadPerfectScoreSettings,
        dbSavePerfectScoreSettings
    )

    // Fifteen-minute ticks reduced to Unit; because the clock starts with an immediate value, the
    // first auto-refresh signal fires on subscription, not fifteen minutes later.
    val autoRefreshS = currentTimeFifteenMinuteS.map { }

    // Its currentFullListS feeds products and the selected-club-id composition,
    // selectedClubDetailsS feeds dataAppModel, and homeClubDetailsS plus peopleInClubsS feed the
    // home-club model, so many later models depend on it.
    val (clubsAppCoreOutput, clubsAppCommandS) = clubsAppModel(
        eventS,
        dataRepo,
        tokenS,
        selectedCompanyIdS,
        accountAppOutput.activeRemoteAccountsS,
        currentTimeTenMinutesS,
        autoRefreshS,
        settingsAppOutput.featureSettingsS,
        logoutS,
        reloadDataRequestS,
        companiesAppOutput.visibleCompaniesS,
        dbLoadClubs,
        dbLoadVisibleClubs,
        dbLoadClubDetails,
        dbLoadFavouriteClubs,
        apiAddClubToFavourites,
        apiRemoveClubFromFavourites,
        oldSelectedClubsFilter,
        scheduler
    )

    // Trainer model, receiving only Trainers user events plus the selected company.
    val (trainersAppCoreOutput, trainersAppCommandS) = trainersAppModel(
        dataRepo,
        eventS.ofType(AppEvent.User.Trainers::class.java),
        tokenS,
        reloadDataRequestS,
        selectedCompanyIdS,
        dbLoadTrainer,
        dbLoadFavouriteTrainers,
        apiAddTrainerToFavourites,
        apiRemoveTrainerFromFavourites,
        scheduler
    )

    // Only the database-change stream is kept; it joins the reload fan-in. The company ids come
    // from the classes filter relay, which is still empty at this point and is filled later from
    // classesAppModel.
    val (_, fetchClassesDbChangeS) = fetchClassesAppModel(
        dataRepo,
        tokenS,
        classesFilterS.selectedCompanyIdsS(dbLoadClub)
    )

    // The restored product club id seeds the selection; selectedClubS and catalogS from this
    // output feed the buy-products and discounted-prices models.
    val (productsAppOutputCoreOutput, productsAppCommandS) = productsAppModel(
        dataRepo,
        eventS,
        tokenS,
        currentTimeTenMinutesS,
        clubsAppCoreOutput.currentFullListS,
        accountAppOutput.activeRemoteAccountsS,
        selectedCompanyIdS,
        oldSelectedClubIdForProducts,
        reloadDataRequestS,
        dbLoadBoughtProducts,
        dbLoadAvailableProducts,
        dbLoadProductCategories
    )

    // Owns pending payment orders through the save, load, clear and delete-by-reference functions,
    // and checks payment status through the API; selectedClubS comes from the products model built
    // above.
    val (buyProductsAppOutputCoreOutput, buyProductsAppCommandS) = buyProductsAppModel(
        eventS,
        tokenS,
        currentTimeTenMinutesS,
        reloadDataRequestS,
        accountAppOutput.activeRemoteAccountsS,
        productsAppOutputCoreOutput.selectedClubS,
        apiGeneratePaymentLink,
        apiGetPaymentStatus,
        dbLoadPendingOrders,
        dbLoadDbPendingOrders,
        dbSavePendingOrders,
        dbClearPendingOrders,
        dbDeletePendingOrder
    )

    // Uses the products model's selected club and catalog to request discounted prices.
    val (discountedProductsPricesAppOutput, discountedPricesAppCommandS) = discountedPricesAppModel(
        eventS,
        tokenS,
        productsAppOutputCoreOutput.selectedClubS,
        productsAppOutputCoreOutput.catalogS,
        apiGetDiscountedProductPrice,
        scheduler
    )

    // Push notifications history per selected company, with single and mark-all read operations.
    val (notificationsHistoryAppOutput, notificationsHistoryAppCommandS) = pushNotificationsHistoryAppModel(
        dataRepo,
        eventS,
        tokenS,
        selectedCompanyIdS,
        dbLoadNotifications,
        dbLoadNotification,
        dbMarkNotificationAsRead,
        dbMarkAllNotificationsAsRead,
        reloadDataRequestS
    )

    // Each FirebasePush message is wrapped in an Optional, empty ones are dropped by
    // filterNotNull, and the rest become ShowPushNotification commands.
    val firebaseNotificationS = eventS
        .ofType(AppEvent.System.FirebasePush::class.java)
        .map { it.message.optional }
        .filterNotNull()
        .map<AppCommand> { AppCommand.ShowPushNotification(it) }

    // Shared so the one-time start call runs once even though its results are only read through
    // failureS.
    val sendNewUserStartedS = sendNewUserStarted(tokenS, apiSendNewUserStarted)
        .shareEventsForever()
    // Only its dbChangeS is used, in the reload fan-in.
    val fetchClassesParticipantsAppOutput = fetchClassesParticipantsAppModel(
        dataRepo,
        tokenS,
        eventS
    )
    // Central data refresh: it combines refresh types from refreshDataTypeRelay with the account
    // model's user and membership triggers, and owns the clear-data operations; its
    // refreshDataResultS feeds both failureS and navigation.
    val (dataAppOutput, dataAppCommandS) = dataAppModel(
        dataRepo,
        refreshDataTypeRelay,
        userDataRefreshS,
        membershipDataRefreshS,
        tokenS,
        dbClearUserData,
        dbClearMembershipData,
        dbClearDeletedData,
        dbClearOutdatedClasses,
        accountAppOutput.activeRemoteAccountsS,
        currentTimeTenMinutesS,
        clubsAppCoreOutput.selectedClubDetailsS
    )

    // Choosing the PROFILE module, and only that choice, becomes a user-data refresh request.
    val sendRefreshUserDataRequestS = eventS
        .ofType(AppEvent.User.ChooseModule::class.java)
        .filter { it.module === Module.PROFILE }
        .map { }
    // Shared so a single API call per request serves every subscriber; failures surface through
    // failureS.
    val sendRefreshUserDataS = sendRefreshUserData(sendRefreshUserDataRequestS, tokenS, apiRefreshUserData)
        .shareEventsForever()
    // Explicit club-id list selections by the user.
    val userSelectClubIdsS = eventS
        .ofType(AppEvent.User.SelectClubIdList::class.java)
    // Opening club details is also passed to the club-id composition as a selection input.
    val userFakeSelectClubIdsS = eventS
        .ofType(AppEvent.User.Clubs.ChooseClubDetails::class.java)

    // Remote-account switches, passed to the club-id composition as a further input.
    val userSelectRemoteAccountS = eventS
        .ofType(AppEvent.User.Account.SelectRemoteAccount::class.java)

    // Combines active accounts, user and club-detail selections, the full club list, restored ids,
    // logout and account switches into one list; distinctUntilChanged keeps an identical list from
    // reaching classesAppModel or the command composition twice.
    val selectClubIdListS = composeSelectedClubIdListS(
        accountAppOutput.activeRemoteAccountsS,
        userSelectClubIdsS,
        userFakeSelectClubIdsS,
        clubsAppCoreOutput.currentFullListS,
        oldSelectedClubsIds,
        logoutS,
        userSelectRemoteAccountS
    ).distinctUntilChanged()

    // Built after the club-id list and moduleS exist; returns the current filter, bookings,
    // booking-in-progress flag and a failure stream that later code depends on.
    val (classesAppCoreOutput, classesAppCommandS) = classesAppModel(
        eventS,
        dataRepo,
        moduleS,
        tokenS,
        selectClubIdListS,
        currentTimeTenMinutesS,
        selectedCompanyIdS,
        reloadDataRequestS,
        dbLoadClassesDetails,
        dbLoadClassDetails,
        dbLoadUpcomingClassesDetails,
        dbLoadParticipantsOfClasses,
        dbLoadUnratedClasses,
        dbLoadBookings,
        apiRateClasses,
        apiDismissRating,
        apiGenerateStreamingLink,
        scheduler
    )

    // Payment flow for contract charges, driven by the selected contract id and charges from the
    // account model.
    val (contractPaymentsAppOutputCoreOutput, contractPaymentsAppCommandS) = contractPaymentsAppModel(
        eventS,
        tokenS,
        accountAppOutput.activeRemoteAccountsS,
        accountAppOutput.selectedContractIdS,
        accountAppOutput.contractChargeS,
        currentTimeTenMinutesS,
        apiGeneratePaymentLink,
        apiGetPaymentStatus
    )

    // Fills the classes filter relay handed out earlier; until the first filter arrives, the
    // models given classesFilterS.selectedCompanyIdsS receive nothing from it.
    classesAppCoreOutput.currentFilterS.subscribeForever(classesFilterS)

    // Loads the online join URL on LoadOnlineJoinUrl events; it has no command stream, only an
    // output.
    val onlineJoinAppModelOutput = onlineJoinAppModel(
        eventS.ofType(AppEvent.System.LoadOnlineJoinUrl::class.java),
        apiOnlineJoinUrl
    )

    // Compares all companies with all remote accounts; its two flags about the selected company
    // tell navigation whether that company is active and visible in the universal app.
    val (companyAvailableAppCoreOutput, companyAvailableAppCommandS) = companyAvailableAppModel(
        companiesAppOutput.allCompaniesS,
        accountAppOutput.allRemoteAccountsS,
        appTypeAppOutput.isUniversalS,
        dbLoadClubDetails
    )

    // Derives home-club data from the clubs model and refreshes it on the one-minute clock.
    val homeClubAppCoreOutput = homeClubAppModel(
        clubsAppCoreOutput.homeClubDetailsS,
        clubsAppCoreOutput.peopleInClubsS,
        currentTimeOneMinutesS
    )

    // Needs bookings from classesAppModel and notification settings from settings, so it comes
    // after both; its failureS is merged into the app-wide failures.
    val (classRemindersAppCoreOutput, classRemindersAppCommandS) = classRemindersAppModel(
        classesAppCoreOutput.bookingsS,
        settingsAppOutput.notificationsSettingsS,
        dbLoadClassesDetails,
        reloadDataRequestS
    )

    // Link-generating models like this one return an output with a busy flag for navigation and a
    // command stream for appCommandS.
    val personalTrainingsAppOutput = personalTrainingsAppModel(
        eventS,
        tokenS,
        apiGeneratePersonalTrainingLink
    )

    // Same shape as personal trainings, for facility booking links.
    val facilityBookingAppOutput = facilityBookingAppModel(
        eventS,
        tokenS,
        apiGenerateFacilityBookingLink
    )

    // Same shape again, for family booking links.
    val familyBookingAppOutput = familyBookingAppModel(
        eventS,
        tokenS,
        apiGenerateFamilyBookingLink
    )

    // Rate-app dialog state, re-checked on the fifteen-minute clock and persisted through the
    // dialog-settings save function.
    val (rateAppAppOutputCoreOutput, rateAppAppCommandS) = rateAppAppModel(
        eventS,
        reloadDataRequestS,
        currentTimeFifteenMinuteS,
        dbLoadRateAppDialogSettings,
        dbSaveRateAppDialogSettings
    )

    // Contract events for the freeze model.
    val contractFreezeChooserS = eventS
        .ofType(AppEvent.User.Account.Contract::class.java)

    // Requests a contract freeze link for the contract currently selected in the account model.
    val (contractFreezeAppModelOutputCoreOutput, contractFreezeAppCommandS) = contractFreezeAppModel(
        contractFreezeChooserS,
        tokenS,
        accountAppOutput.selectedContractIdS,
        apiContractFreezeLink
    )

    // Same Contract event type as the freeze chooser, so both models receive every contract event.
    val buyContractChooserS = eventS
        .ofType(AppEvent.User.Account.Contract::class.java)

    // Generates create-contract links; its busy flag is part of navigation's loading inputs.
    val (buyContractAppCoreOutput, buyContractAppCommandS) = buyContractAppModel(
        buyContractChooserS,
        tokenS,
        apiGenerateCreateContractLink
    )

    // Persisted favourites filter settings, reloaded on reloadDataRequestS.
    val (favouritesSettingsAppCoreOutput, favouritesSettingsAppCommandS) = favouritesSettingsAppModel(
        eventS,
        reloadDataRequestS,
        dbLoadFavouriteSettings,
        dbSaveFavouriteSettings
    )

    // Classes user events, given to the favourite classes model.
    val classesEventS = eventS.ofType(AppEvent.User.Classes::class.java)
    // Favourite class types keyed by the company ids from the classes filter relay, the second
    // user of selectedCompanyIdsS(dbLoadClub).
    val (favouriteClassesAppOutputCoreOutput, favouriteClassesAppCommandS) = favouriteClassesAppModel(
        dataRepo,
        classesEventS,
        tokenS,
        reloadDataRequestS,
        classesFilterS.selectedCompanyIdsS(dbLoadClub),
        dbLoadFavouriteClasses,
        apiAddClassTypeToFavourites,
        apiRemoveClassTypeFromFavourites
    )

    // Every source here forces a full refresh: Firebase pushes flagged shouldSyncData, three debug
    // actions, and account refresh requests. mergeArray<Any> lets these unrelated types merge
    // before each item is replaced by DataType.All and pushed into refreshDataTypeRelay.
    Observable.mergeArray<Any>(
        eventS
            .ofType(AppEvent.System.FirebasePush::class.java)
            .filter { it.shouldSyncData }
            .logOnNext("dbg PGAM FIREBASE"),
        debugActionS
            .filter {
                // Only these three debug actions trigger a refresh; any other debug action is
                // ignored here.
                it is DebugAction.UpdateAuth ||
                    it is DebugAction.UpdateRemoteAccountDetails ||
                    it is DebugAction.UpdateRemoteAccountPhoto
            },
        accountRefreshRequestS
            .logOnNext("dbg PGAM accountRefreshRequestS")
    )
        .map<DataType> { DataType.All }
        .logOnNext("dbg PGAM refreshDatatype All")
        .subscribeForever(refreshDataTypeRelay)

    // Unit preference: starts with the restored units or a default Units(), follows UpdateUnits
    // events, and resets to Units() on logout. distinctUntilChanged drops repeats, e.g. a logout
    // while already on defaults emits nothing, and composeAppCommandS receives it with skip(1) so
    // the starting value alone issues no command.
    val unitsS = eventS
        .ofType(AppEvent.User.Settings.UpdateUnits::class.java)
        .map { it.units }
        .startWith(oldUnits ?: Units())
        .mergeWith(logoutS.map { Units() })
        .distinctUntilChanged()
        .logAny("unitsS")
        .shareStatesForever()

    // App-wide failures: the two helper results and the data refresh results are narrowed to
    // Failure with ofType, while the games, classes, activity deletion and class reminder streams
    // are merged as given. It is passed to composeAppCommandS and also returned.
    val failureS = Observable.mergeArray(
        sendNewUserStartedS.ofType(Failure::class.java),
        sendRefreshUserDataS.ofType(Failure::class.java),
        dataAppOutput.refreshDataResultS.ofType(Failure::class.java),
        gamesFailureS,
        classesAppCoreOutput.failureS,
        activitiesOutput.deleteActivityFailureS,
        classRemindersAppCoreOutput.failureS
    )

    // Location is enabled only when the CLUBS screen resumes.
    val enableLocationS = eventS
        .ofLifecycle(LifecycleCallbackType.RESUME)
        .filter { it.screen == Screen.CLUBS }
        .map { }

    // Any paused screen disables location, so leaving the clubs screen turns it off while resuming
    // other screens never turns it on.
    val disableLocationS = eventS
        .ofLifecycle(LifecycleCallbackType.PAUSE)
        .map { }

    // Permission changes, unwrapped to the permission and passed to composeAppCommandS.
    val permissionChangeS = eventS
        .ofType(AppEvent.System.PermissionUpdate::class.java)
        .map { it.permission }

    // Share requests become ShareText commands directly, with no other processing.
    val shareS = eventS
        .ofType(AppEvent.User.ShareText::class.java)
        .map<AppCommand> { AppCommand.ShareText(it.text) }

    // Authorised means the Optional token holds a value, so logging out turns this false once
    // tokenS emits an empty value.
    val isUserAuthorizedS = tokenS
        .map { it.value != null }

    // A remote account counts as selected whenever the active list is non-empty.
    val isRemoteAccountSelectedS = accountAppOutput.activeRemoteAccountsS
        .map { it.isNotEmpty() }

    // Fan-in placed after every model exists: each model's database-change stream is subscribed
    // into reloadDataRequestS, so a change written by any one model signals reload to every model
    // that took that relay.
    listOf(

        accountAppOutput.dbChangeS,
        activitiesOutput.dbChangedS,
        classesAppCoreOutput.dbChangeS,
        clubsAppCoreOutput.dbChangeS,
        dataAppOutput.dbChangesS,
        favouriteClassesAppOutputCoreOutput.dbChangedS,
        favouritesSettingsAppCoreOutput.dbChangeS,
        fetchClassesDbChangeS,
        fetchClassesParticipantsAppOutput.dbChangeS,
        goalAppOutput.dbChangeS,
        integrationsAppOutput.dbChangeS,
        notificationsHistoryAppOutput.dbChangeS,
        buyProductsAppOutputCoreOutput.dbChangeS,
        perfectScoreOutput.dbChangeS,
        productsAppOutputCoreOutput.dbChangeS,
        rateAppAppOutputCoreOutput.dbChangeS,
        referralsOutput.dbChangeS,
        settingsAppOutput.dbChangeS,
        trainersAppCoreOutput.dbChangeS

    )
        .forEach { it.subscribeForever(reloadDataRequestS) }

    // Navigation gets authorisation, email confirmation, account selection and company
    // availability, plus every in-progress and busy flag; its navigateS goes to composeAppCommandS
    // and isLoadingS is returned.
    val (navigateS, isLoadingS) = navigationAppModel(
        eventS,
        verifyEmailActionS,
        isUserAuthorizedS,
        isRemoteAccountSelectedS,
        accountAppOutput.selectedRemoteAccountChangedS,
        isEmailConfirmedS,
        dataAppOutput.loginInProgressS,
        authAppOutput.authInProgressS,
        accountAppOutput.updateAccountInProgressS,
        accountAppOutput.refreshRemoteAccountsInProgressS,
        accountAppOutput.selectRemoteAccountInProgressS,
        classesAppCoreOutput.bookingInProgressS,
        gamesAppOutput.joinGameInProgressS,
        gamesAppOutput.dropChallengeInProgressS,
        gamesAppOutput.leaveCompetitionInProgressS,
        activitiesOutput.deleteActivityInProgressS,
        integrationsAppOutput.connectIntegrationInProgressS,
        integrationsAppOutput.disconnectIntegrationInProgressS,
        integrationsAppOutput.switchConfigurationInProgressS,
        goalAppOutput.goalInProgressS,
        dataAppOutput.refreshDataResultS,
        logoutS,
        companyAvailableAppCoreOutput.isSelectedCompanyActive,
        companyAvailableAppCoreOutput.isSelectedCompanyVisibleInUniversal,
        appTypeAppOutput.isUniversalS,
        personalTrainingsAppOutput.output.isBusyS,
        facilityBookingAppOutput.output.isBusyS,
        favouriteClassesAppOutputCoreOutput.isBusyS,
        familyBookingAppOutput.output.isBusyS,
        buyContractAppCoreOutput.isBusyS,
        scheduler,
        delayAfter
    )

    // Single command stream for the platform layer, merging every model's commands with the
    // composed commands from failures, club ids, units, location toggles, permissions and
    // navigation; shared so all subscribers see the same commands.
    val appCommandS = Observable.mergeArray<AppCommand>(
        accountAppCommandS,
        activitiesAppCommandS,
        authAppCommandS,
        buyContractAppCommandS,
        checkInAppCommandS,
        classesAppCommandS,
        classRemindersAppCommandS,
        clubsAppCommandS,
        companyAvailableAppCommandS,
        companiesAppCommandS,
        contractFreezeAppCommandS,
        contractPaymentsAppCommandS,
        dataAppCommandS,
        deviceRegistrationAppCommandS,
        discountedPricesAppCommandS,
        favouriteClassesAppCommandS,
        favouritesSettingsAppCommandS,
        facilityBookingAppOutput.commandS,
        familyBookingAppOutput.commandS,
        firebaseNotificationS,
        goalAppCommandS,
        integrationsAppCommandS,
        notificationsHistoryAppCommandS,
        buyProductsAppCommandS,
        personalTrainingsAppOutput.commandS,
        perfectScoreCommands,
        productsAppCommandS,
        rateAppAppCommandS,
        referralAppCommandS,
        settingsAppCommandS,
        shareS,
        trainersAppCommandS,
        composeAppCommandS(
            failureS,
            selectClubIdListS.skip(1),
            unitsS.skip(1),
            enableLocationS,
            disableLocationS,
            permissionChangeS,
            navigateS,
            scheduler
        )
    )
        .logAny("commandS")
        .shareEventsForever()

    // Real location updates merged with fake ones from debug actions; startWithNull gives
    // subscribers a null before the first fix.
    val locationS = eventS
        .ofType(AppEvent.System.LocationUpdate::class.java)
        .map { it.location }
        .mergeWith(debugActionS.toFakeUserLocationS())
        .startWithNull()
        .logAny("locationS")
        .shareStatesForever()

    // Network is assumed available until the first NetworkStatusUpdate says otherwise.
    val isNetworkAvailableS = eventS
        .ofType(AppEvent.System.NetworkStatusUpdate::class.java)
        .map { it.isNetworkAvailable }
        .startWith(true)
        .logAny("isNetworkAvailableS")
        .shareStatesForever()

    // Shows the online-join popup when an email verification action is not utilized, or when auth
    // reports the account was not found.
    val showOnlineJoinPopupS = verifyEmailActionS
        .map { it.isUtilized }
        .filter { !it }
        .map { }
        .mergeWith(authAccNotFoundS)
        .shareEventsForever()

    // Arguments are positional, so their order must match the AppModelOutput constructor; streams
    // of the same type swapped here would compile and be misread.
    return AppModelOutput(
        accountAppOutput,
        activitiesOutput,
        authAppOutput,
        appTypeAppOutput,
        buyContractAppCoreOutput,
        buyProductsAppOutputCoreOutput,
        checkInOutput,
        classesAppCoreOutput,
        gamesAppOutput,
        clubsAppCoreOutput,
        companiesAppOutput,
        companyAvailableAppCoreOutput,
        contractFreezeAppModelOutputCoreOutput,
        contractPaymentsAppOutputCoreOutput,
        discountedProductsPricesAppOutput,
        favouriteClassesAppOutputCoreOutput,
        favouritesSettingsAppCoreOutput,
        goalAppOutput,
        homeClubAppCoreOutput,
        integrationsAppOutput,
        notificationsHistoryAppOutput,
        onlineJoinAppModelOutput,
        perfectScoreOutput,
        productsAppOutputCoreOutput,
        rateAppAppOutputCoreOutput,
        referralsOutput,
        settingsAppOutput,
        trainersAppCoreOutput,
        appCommandS,
        currentTimeOneMinutesS,
        currentTimeTenMinutesS,
        currentTimeFifteenMinuteS,
        currentTimeOneDayS,
        failureS,
        isLoadingS,
        isNetworkAvailableS,
        locationS,
        moduleS,
        showOnlineJoinPopupS,
        unitsS
    )
}

/**
 * Calls the start API once, with the first token that filterNotNull lets through; take(1) makes
 * later logins in the same graph skip the call. onErrorReturn turns an API error into
 * StartApplicationFailure with its message, throwable and code, so the stream emits a result
 * instead of terminating.
 */
fun sendNewUserStarted(
    tokenS: Observable<Optional<String>>,
    apiStartApplication: (String) -> Single<EmptyResponse>
): Observable<StartApplicationResult> = tokenS
    .filterNotNull()
    .take(1)
    .switchMapSingle { token ->
        apiStartApplication(token)
            .map<StartApplicationResult> { StartApplicationSuccess }
            .onErrorReturn { StartApplicationFailure(it.message, it, it.code) }
    }

/**
 * Each request is paired with the latest token through mapToLatestFrom, and requests without a
 * token are dropped by filterNotNull. switchMapSingle disposes an unfinished call when a new
 * request arrives, e.g. choosing PROFILE twice quickly yields only the second result, and errors
 * become RefreshUserDataFailure values rather than terminating the stream.
 */
fun sendRefreshUserData(
    refreshRequestS: Observable<Unit>,
    tokenS: Observable<Optional<String>>,
    apiRefreshUserData: (String) -> Single<EmptyResponse>
): Observable<RefreshUserDataResult> = refreshRequestS
    .mapToLatestFrom(tokenS)
    .filterNotNull()
    .switchMapSingle { token ->
        apiRefreshUserData(token)
            .map<RefreshUserDataResult> { RefreshUserDataSuccess }
            .onErrorReturn { RefreshUserDataFailure(it.message, it, it.code) }
    }
