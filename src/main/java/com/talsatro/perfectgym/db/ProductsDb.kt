package com.talsatro.perfectgym.db

import com.talsatro.perfectgym.data.AvailableProduct
import com.talsatro.perfectgym.data.BoughtProduct
import com.talsatro.perfectgym.data.DbAccountProduct
import com.talsatro.perfectgym.data.DbPendingOrder
import com.talsatro.perfectgym.data.DbProduct
import com.talsatro.perfectgym.data.DbProductCategory
import com.talsatro.perfectgym.data.DbProductClub
import com.talsatro.perfectgym.data.DbProductProductCategory
import com.talsatro.perfectgym.data.PendingOrder
import com.talsatro.perfectgym.util.toInstant
import io.reactivex.Completable
import io.reactivex.Single
import org.threeten.bp.Instant

private fun PerfectGymDb.productsById(): Map<Long, DbProduct> = loadAll<DbProduct>().filter { !it.isDeleted }.associateBy { it.id }

/** The products sold at the club, each with its categories. */
fun PerfectGymDb.loadAvailableProducts(clubId: Long): Single<List<AvailableProduct>> = Single.fromCallable {
    val products = productsById()
    val categoryIds = loadAll<DbProductCategory>().filter { !it.isDeleted }.map { it.id }.toSet()
    val links = loadAll<DbProductProductCategory>().filter { !it.isDeleted && it.productCategoryId in categoryIds }
        .groupBy({ it.productId }, { it.productCategoryId })
    loadAll<DbProductClub>().filter { !it.isDeleted && it.clubId == clubId }
        .mapNotNull { products[it.productId] }.distinct()
        .map { AvailableProduct(it, links[it.id].orEmpty()) }
}

/** The categories holding at least one product sold at the club. */
fun PerfectGymDb.loadProductCategories(clubId: Long): Single<List<DbProductCategory>> =
    loadAvailableProducts(clubId).map { available ->
        val ids = available.flatMap { it.categoryIds }.toSet()
        loadAll<DbProductCategory>().filter { !it.isDeleted && it.id in ids }.sortedBy { it.name }
    }

/** The member's products still valid at currentTime. */
fun PerfectGymDb.loadBoughtProducts(currentTime: Instant): Single<List<BoughtProduct>> = Single.fromCallable {
    val products = productsById()
    loadAll<DbAccountProduct>().filter { !it.isDeleted && (it.validTo == null || it.validTo.toInstant() > currentTime) }
        .map { BoughtProduct(it, products[it.productId]) }
}

fun PerfectGymDb.loadDbPendingOrders(): Single<List<DbPendingOrder>> = Single.fromCallable { loadAll<DbPendingOrder>() }

fun PerfectGymDb.loadPendingOrders(): Single<List<PendingOrder>> = Single.fromCallable {
    val products = productsById()
    loadAll<DbPendingOrder>().map { PendingOrder(it, products[it.productId]) }
}

fun PerfectGymDb.savePendingOrders(pendingOrders: List<DbPendingOrder>): Completable =
    Completable.fromAction { saveAll(pendingOrders) { it.reference } }

fun PerfectGymDb.deletePendingOrder(reference: String): Completable =
    Completable.fromAction { delete(DbPendingOrder::class.java, reference) }

fun PerfectGymDb.clearPendingOrders(): Completable = Completable.fromAction { clear(DbPendingOrder::class.java) }
