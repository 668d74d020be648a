/*
 * Builds product views from the stored products, club links, category links, bought products and
 * pending orders, skipping entities flagged isDeleted where it filters on them. Products are
 * indexed by id once per call and joined to the other rows. Pending orders are saved, deleted and
 * cleared through Completables that run on subscription.
 */
package com.talsatro.perfectgym.db

import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.util.toInstant
import io.reactivex.*
import org.threeten.bp.Instant

/**
 * A link to a product that is deleted or missing finds null in this map.
 */
private fun PerfectGymDb.productsById() = loadAll<DbProduct>().filter { !it.isDeleted }.associateBy { it.id }

/** The products sold at the club, each with its categories. */
fun PerfectGymDb.loadAvailableProducts(clubId: Long): Single<List<AvailableProduct>> = Single.fromCallable {
    val products = productsById()
    // Maps each product id to its category ids, taken only from links not marked deleted.
    val categoryIds = loadAll<DbProductProductCategory>().filter { !it.isDeleted }.groupBy({ it.productId }, { it.productCategoryId })
    // mapNotNull drops links whose product is deleted or absent. distinct removes repeats when one
    // product has more than one link to the same club.
    loadAll<DbProductClub>().filter { !it.isDeleted && it.clubId == clubId }
        .mapNotNull { products[it.productId] }.distinct()
        .map { AvailableProduct(it, categoryIds[it.id].orEmpty()) }
}

/** The categories holding a product sold at the club. */
fun PerfectGymDb.loadProductCategories(clubId: Long): Single<List<DbProductCategory>> =
    loadAvailableProducts(clubId).map { available ->
        val ids = available.flatMap { it.categoryIds }.toSet()
        // Keeps only categories that hold at least one product sold at this club.
        loadAll<DbProductCategory>().filter { !it.isDeleted && it.id in ids }
    }

fun PerfectGymDb.loadBoughtProducts(currentTime: Instant): Single<List<BoughtProduct>> = Single.fromCallable {
    val products = productsById()
    // A null validTo means no end. A validTo equal to currentTime counts as expired, because the
    // comparison is strict.
    loadAll<DbAccountProduct>().filter { !it.isDeleted && (it.validTo == null || it.validTo.toInstant() > currentTime) }
        .map { BoughtProduct(it, products[it.productId]) }
}

fun PerfectGymDb.loadDbPendingOrders(): Single<List<DbPendingOrder>> = Single.fromCallable { loadAll<DbPendingOrder>() }

fun PerfectGymDb.loadPendingOrders(): Single<List<PendingOrder>> = Single.fromCallable {
    val products = productsById()
    loadAll<DbPendingOrder>().map { PendingOrder(it, products[it.productId]) }
}

/**
 * Orders are keyed by reference, so saving an order with a reference that is already stored
 * replaces it.
 */
fun PerfectGymDb.savePendingOrders(pendingOrders: List<DbPendingOrder>) = Completable.fromAction { saveAll(pendingOrders) { it.reference } }

fun PerfectGymDb.deletePendingOrder(reference: String) = Completable.fromAction { delete(DbPendingOrder::class.java, reference) }

fun PerfectGymDb.clearPendingOrders() = Completable.fromAction { clear(DbPendingOrder::class.java) }
