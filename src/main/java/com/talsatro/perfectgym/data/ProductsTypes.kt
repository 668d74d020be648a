/*
 * Models the shop: product, category and club rows with their link rows, products the member
 * bought, local pending orders, joined views of these, discounted prices, payment status and the
 * link replies of the payment and booking flows. It also holds the output streams of the products,
 * purchase, pricing, contract-payment, freeze and contract-buying features.
 */
package com.talsatro.perfectgym.data

import com.talsatro.perfectgym.util.Optional
import io.reactivex.Observable

/**
 * price is a Double, with its currency code held in a separate field.
 */
data class DbProduct(val id: Long, val name: String, val price: Double, val currency: String, val isDeleted: Boolean = false)
data class DbProductCategory(val id: Long, val name: String, val isDeleted: Boolean = false)
/**
 * Link rows, one per pair, so a product can belong to any number of categories and clubs.
 */
data class DbProductProductCategory(val id: Long, val productId: Long, val productCategoryId: Long, val isDeleted: Boolean = false)
data class DbProductClub(val id: Long, val productId: Long, val clubId: Long, val isDeleted: Boolean = false)
/** A product the member bought; validTo null means it does not expire. */
data class DbAccountProduct(val id: Long, val productId: Long, val validTo: String?, val isDeleted: Boolean = false)

/** A product payment started through a payment link and not yet paid or failed (kept locally). */
data class DbPendingOrder(val reference: String, val productId: Long)

/**
 * product is nullable, so a pending order is kept even when its product row is absent.
 */
data class PendingOrder(val order: DbPendingOrder, val product: DbProduct?)
data class AvailableProduct(val product: DbProduct, val categoryIds: List<Long>)
data class BoughtProduct(val accountProduct: DbAccountProduct, val product: DbProduct?)

/**
 * A price that replaces the product's own price for one product id.
 */
data class DiscountedProductPrice(val productId: Long, val price: Double, val currency: String)

/** A payment as the server reports it: unpaid unless it says paid. */
data class PaymentStatus(val reference: String, val status: String?) {
    /**
     * Null-safe, case-insensitive compare: null or any other status reads as not paid, while
     * "PAID" reads as paid.
     */
    val isPaid get() = status.equals("paid", ignoreCase = true)
    /**
     * A null status gives null, which is not in the list, so a missing status is neither paid nor
     * failed; "Cancelled" counts as failed and "pending" as neither.
     */
    val isFailed get() = status?.toLowerCase() in listOf("failed", "cancelled", "expired")
}

/**
 * Open so GeneratePaymentLinkResponse can add the payment reference; the other flows use the bare
 * link through the aliases below.
 */
open class LinkResponse(val url: String)
class GeneratePaymentLinkResponse(url: String, val reference: String) : LinkResponse(url)
typealias PersonalTrainingLinkResponse = LinkResponse
typealias FacilityBookingLinkResponse = LinkResponse
typealias FamilyBookingLinkResponse = LinkResponse
typealias ContractFreezeLinkResponse = LinkResponse
typealias CreateContractLinkResponse = LinkResponse

/**
 * selectedClubS may be empty; catalogS lists what can be bought and boughtProductsS what the
 * member owns.
 */
data class ProductsAppOutput(
    val selectedClubS: Observable<Optional<Long>>,
    val categoriesS: Observable<List<DbProductCategory>>,
    val catalogS: Observable<List<AvailableProduct>>,
    val boughtProductsS: Observable<List<BoughtProduct>>,
    val dbChangeS: Observable<Unit>
)

/**
 * Pending orders joined with their products, plus a Unit signal for each db change.
 */
data class BuyProductsAppOutput(val pendingOrdersS: Observable<List<PendingOrder>>, val dbChangeS: Observable<Unit>)

data class DiscountedPricesAppOutput(val discountedPricesS: Observable<List<DiscountedProductPrice>>)

/**
 * The status of one payment, empty when there is none to show.
 */
data class ContractPaymentsAppOutput(val paymentStatusS: Observable<Optional<PaymentStatus>>)

data class ContractFreezeAppOutput(val isBusyS: Observable<Boolean>)

data class BuyContractAppOutput(val isBusyS: Observable<Boolean>)
