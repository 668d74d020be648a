/*
 * Covers the product catalog, payments and links that open in the browser. Most steps send a user
 * event and wait for an OpenBrowserAppCommand whose text holds an expected path. The payment test
 * also calls the stub server directly to mark an order paid.
 */
package com.talsatro.perfectgym

import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.data.AppEvent.User.*
import java.net.*
import org.junit.Assert.assertEquals
import org.junit.Test

class ProductsTest : AppTest() {
    /**
     * Subscribes to commands before sending the event, so a command emitted at once is not missed,
     * then takes the first command whose text holds the path. The cast fails the test if that
     * command is of another type.
     */
    private fun opens(path: String, event: AppEvent) = output.commandS.test().also { send(event) }
        .awaitValue { "$it".contains(path) } as OpenBrowserAppCommand

    @Test
    fun `a refresh loads the home club's catalog and a choice is saved`() {
        login()
        val saved = output.commandS.test()
        send(Refresh(DataType.Products))
        output.products.catalogS.awaitValue { it.map { it.product.id } == listOf(1L) }
        send(Products.ChooseClub(1))
        saved.awaitValue { it == AppCommand.SaveSelectedClubIdForProducts(1) }
    }

    @Test
    fun `a bought product's order is kept until paid`() {
        val token = login()
        val orders = output.buyProducts.pendingOrdersS
        output.products.selectedClubS.awaitValue { it.value == 1L }
        // The payment reference is the last path segment of the opened payment URL.
        val reference = opens("/pay/", Products.Buy(1)).url.substringAfterLast('/')
        orders.awaitValue { it.map { it.order } == listOf(DbPendingOrder(reference, 1)) }
        send(Products.CheckPaymentStatus)
        // Gives the status check time to run, then shows that an unpaid order is kept.
        Thread.sleep(500)
        assertEquals(1, orders.blockingFirst().size)
        (URL("${StubServer.url}test/payments/$reference/paid").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"; setRequestProperty("Authorization", token); assertEquals(200, responseCode)
        }
        send(Products.CheckPaymentStatus)
        orders.awaitValue { it.isEmpty() }
    }

    @Test
    fun `the catalog gets discounted prices`() {
        login()
        output.discountedPrices.discountedPricesS.awaitValue { it.map { it.price } == listOf(72.0) }
    }

    @Test
    fun `a contract charge is paid through a link`() {
        login()
        send(Account.Contract.ChooseContract("1"))
        output.account.contractChargeS.awaitValue { it.isNotEmpty() }
        opens("/pay/", Products.PayContractCharge(1))
    }

    @Test
    fun `freeze and booking links open, a freeze of another remote account's contract is refused`() {
        login()
        opens("1/freeze", Account.Contract.Freeze("1", 1))
        output.commandS.test().also { send(Account.Contract.Freeze("1", 2)) }.awaitValue { it is AppCommand.Notify }
        opens("1/personaltraining", Home.BookPersonalTraining(1, 1))
        opens("1/facilities", Home.BookFacility(1))
        opens("1/family", Home.BookFamily(1))
    }

    @Test
    fun `a contract buy opens its page, then is not busy`() {
        login()
        // Skips the first busy value, so the wait below passes only on a false that comes after
        // the buy.
        val busy = output.buyContract.isBusyS.skip(1).test()
        opens("1/contracts/new", Account.Contract.Buy(1))
        busy.awaitValue { !it }
    }
}
