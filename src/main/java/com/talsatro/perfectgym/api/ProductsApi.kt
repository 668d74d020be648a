package com.talsatro.perfectgym.api

import com.talsatro.perfectgym.data.ContractFreezeLinkResponse
import com.talsatro.perfectgym.data.CreateContractLinkResponse
import com.talsatro.perfectgym.data.DiscountedProductPrice
import com.talsatro.perfectgym.data.FacilityBookingLinkResponse
import com.talsatro.perfectgym.data.FamilyBookingLinkResponse
import com.talsatro.perfectgym.data.GeneratePaymentLinkResponse
import com.talsatro.perfectgym.data.PaymentStatus
import com.talsatro.perfectgym.data.PersonalTrainingLinkResponse
import com.talsatro.perfectgym.entitiesendpoint.DiscountedProductPriceParams
import com.talsatro.perfectgym.entitiesendpoint.GenerateCreateContractLinkParams
import com.talsatro.perfectgym.entitiesendpoint.GenerateFacilityBookingLinkParams
import com.talsatro.perfectgym.entitiesendpoint.GenerateFamilyBookingLinkParams
import com.talsatro.perfectgym.entitiesendpoint.GeneratePaymentLinkParams
import com.talsatro.perfectgym.entitiesendpoint.GeneratePersonalTrainingLinkParams
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** Payments, prices and the links to the gym's own web pages (payment, booking, contracts). */
interface ProductsApi {
    @POST("products/paymentlink")
    fun generatePaymentLink(@Header("Authorization") token: String, @Body param: GeneratePaymentLinkParams): Single<GeneratePaymentLinkResponse>

    @GET("products/payments/{reference}")
    fun getPaymentStatus(@Header("Authorization") token: String, @Path("reference") reference: String): Single<PaymentStatus>

    @POST("products/discountedprices")
    fun getDiscountedProductPrice(@Header("Authorization") token: String, @Body param: DiscountedProductPriceParams): Single<List<DiscountedProductPrice>>

    @POST("home/personaltraininglink")
    fun generatePersonalTrainingLink(@Header("Authorization") token: String, @Body param: GeneratePersonalTrainingLinkParams): Single<PersonalTrainingLinkResponse>

    @POST("home/facilitybookinglink")
    fun generateFacilityBookingLink(@Header("Authorization") token: String, @Body param: GenerateFacilityBookingLinkParams): Single<FacilityBookingLinkResponse>

    @POST("home/familybookinglink")
    fun generateFamilyBookingLink(@Header("Authorization") token: String, @Body param: GenerateFamilyBookingLinkParams): Single<FamilyBookingLinkResponse>

    @GET("contracts/{contractId}/freezelink")
    fun contractFreezeLink(
        @Header("Authorization") token: String,
        @Query("remoteAccountId") remoteAccountId: Long,
        @Path("contractId") contractId: String
    ): Single<ContractFreezeLinkResponse>

    @POST("contracts/createlink")
    fun generateCreateContractLink(@Header("Authorization") token: String, @Body param: GenerateCreateContractLinkParams): Single<CreateContractLinkResponse>
}
