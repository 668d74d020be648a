package com.talsatro.perfectgym.data

import com.talsatro.perfectgym.util.Optional
import io.reactivex.Observable

// Products entities, as the API sends them (see data getters in DataApi).
data class DbProduct(val id: Long, val name: String, val price: Double, val currency: String, val isDeleted: Boolean = false)
data class DbProductCategory(val id: Long, val name: String, val isDeleted: Boolean = false)
data class DbProductProductCategory(val id: Long, val productId: Long, val productCategoryId: Long, val isDeleted: Boolean = false)
data class DbProductClub(val id: Long, val productId: Long, val clubId: Long, val isDeleted: Boolean = false)
/** A product the member bought; validTo null means it does not expire. */
data class DbAccountProduct(val id: Long, val productId: Long, val validTo: String?, val isDeleted: Boolean = false)

/** A local record of a product payment started through a payment link and not yet paid or failed. */
data class DbPendingOrder(val reference: String, val productId: Long)

data class PendingOrder(val order: DbPendingOrder, val product: DbProduct?)
/** A product sold at a club, with the ids of its categories. */
data class AvailableProduct(val product: DbProduct, val categoryIds: List<Long>)
data class BoughtProduct(val accountProduct: DbAccountProduct, val product: DbProduct?)

data class DiscountedProductPrice(val productId: Long, val price: Double, val currency: String)

/** A payment as the gym's payment server reports it: unpaid unless it says paid. */
data class PaymentStatus(val reference: String, val status: String?) {
    val isPaid: Boolean get() = status.equals("paid", ignoreCase = true)
    val isFailed: Boolean get() = status?.toLowerCase() in listOf("failed", "cancelled", "expired")
}

/** A link to one of the gym's web pages, opened in the browser. */
interface LinkResponse {
    val url: String
}

data class GeneratePaymentLinkResponse(override val url: String, val reference: String) : LinkResponse
data class PersonalTrainingLinkResponse(override val url: String) : LinkResponse
data class FacilityBookingLinkResponse(override val url: String) : LinkResponse
data class FamilyBookingLinkResponse(override val url: String) : LinkResponse
data class ContractFreezeLinkResponse(override val url: String) : LinkResponse
data class CreateContractLinkResponse(override val url: String) : LinkResponse

data class ProductsAppOutput(
    val selectedClubS: Observable<Optional<Long>>,
    val clubsS: Observable<List<DbClub>>,
    val categoriesS: Observable<List<DbProductCategory>>,
    val catalogS: Observable<List<AvailableProduct>>,
    val boughtProductsS: Observable<List<BoughtProduct>>,
    val isLoadingS: Observable<Boolean>,
    val dbChangeS: Observable<Unit>
)

data class BuyProductsAppOutput(
    val pendingOrdersS: Observable<List<PendingOrder>>,
    val buyInProgressS: Observable<Boolean>,
    val dbChangeS: Observable<Unit>
)

data class DiscountedPricesAppOutput(
    val discountedPricesS: Observable<List<DiscountedProductPrice>>,
    val isLoadingS: Observable<Boolean>
)

/** paymentStatusS: the last known status of the charge payment started here, if any. */
data class ContractPaymentsAppOutput(
    val paymentStatusS: Observable<Optional<PaymentStatus>>,
    val paymentInProgressS: Observable<Boolean>
)

data class ContractFreezeAppOutput(val isBusyS: Observable<Boolean>)

data class BuyContractAppOutput(val isBusyS: Observable<Boolean>)
