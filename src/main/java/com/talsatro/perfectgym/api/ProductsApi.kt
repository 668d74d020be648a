/*
 * Retrofit declarations for payment links and payment status, discounted prices, and links for
 * personal training, facility and family booking, contract freezing and contract creation. Every
 * call sends the token in the Authorization header.
 */
package com.talsatro.perfectgym.api

import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.entitiesendpoint.*
import io.reactivex.Single
import retrofit2.http.*

/** Payments, prices and the links to the gym's own web pages (payment, booking, contracts). */
interface ProductsApi {
    @POST("products/paymentlink")
    fun generatePaymentLink(@Header("Authorization") token: String, @Body param: GeneratePaymentLinkParams): Single<GeneratePaymentLinkResponse>

    // Looks up a payment by the reference string placed in the path.
    @GET("products/payments/{reference}")
    fun getPaymentStatus(@Header("Authorization") token: String, @Path("reference") reference: String): Single<PaymentStatus>

    // Uses POST for a read because the request parameters travel in a JSON body. It returns one
    // price entry per item in the list.
    @POST("products/discountedprices")
    fun getDiscountedProductPrice(@Header("Authorization") token: String, @Body param: DiscountedProductPriceParams): Single<List<DiscountedProductPrice>>

    // The three booking-link calls share one shape: a parameter body in and a LinkResponse out.
    @POST("home/personaltraininglink")
    fun generatePersonalTrainingLink(@Header("Authorization") token: String, @Body param: GeneratePersonalTrainingLinkParams): Single<LinkResponse>

    @POST("home/facilitybookinglink")
    fun generateFacilityBookingLink(@Header("Authorization") token: String, @Body param: GenerateFacilityBookingLinkParams): Single<LinkResponse>

    @POST("home/familybookinglink")
    fun generateFamilyBookingLink(@Header("Authorization") token: String, @Body param: GenerateFamilyBookingLinkParams): Single<LinkResponse>

    // Unlike the other link calls, this is a GET with both ids as query values. The contract id is
    // a String, not a Long.
    @GET("contracts/freezelink")
    fun contractFreezeLink(
        @Header("Authorization") token: String,
        @Query("remoteAccountId") remoteAccountId: Long,
        @Query("contractId") contractId: String
    ): Single<LinkResponse>

    @POST("contracts/createlink")
    fun generateCreateContractLink(@Header("Authorization") token: String, @Body param: GenerateCreateContractLinkParams): Single<LinkResponse>
}
