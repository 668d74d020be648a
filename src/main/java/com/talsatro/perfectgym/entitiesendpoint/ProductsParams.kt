package com.talsatro.perfectgym.entitiesendpoint

/** A payment link for either a product at a club or a charge of a contract. */
data class GeneratePaymentLinkParams(
    val remoteAccountId: Long,
    val productId: Long? = null,
    val clubId: Long? = null,
    val contractId: String? = null,
    val contractChargeId: Long? = null
)

data class DiscountedProductPriceParams(val clubId: Long, val productIds: List<Long>)
data class GenerateCreateContractLinkParams(val clubId: Long)
data class GenerateFacilityBookingLinkParams(val clubId: Long)
data class GenerateFamilyBookingLinkParams(val clubId: Long)
data class GeneratePersonalTrainingLinkParams(val clubId: Long, val trainerId: Long?)
