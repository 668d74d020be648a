/*
 * Fetches the account's products and the product catalogue with its categories and clubs, and
 * writes all five lists once every one of them has arrived.
 */
package com.talsatro.perfectgym.data.repo.fetchers

import com.talsatro.perfectgym.api.PerfectGymApi
import com.talsatro.perfectgym.appresult.*
import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.data.repo.CompanyDataI
import com.talsatro.perfectgym.db.*
import io.reactivex.Observable
import io.reactivex.rxkotlin.Singles

/** since = 0 gets each whole collection, so it replaces the stored one. */
fun productsFetcher(api: PerfectGymApi, db: PerfectGymDb): CompanyDataI.() -> Observable<FetchProductsResult> = {
    fetchWithToken { token ->
        Singles.zip(
            api.getAccountProducts(token, 0L),
            api.getProducts(token, 0L),
            api.getProductsCategories(token, 0L),
            api.getProductProductCategories(token, 0L),
            api.getProductsClubs(token, 0L)
        ) { accountProducts, products, categories, productCategories, productClubs ->
            db.replaceAll(accountProducts) { it.id }
            // Singles.zip calls this function only when all five requests succeed. If one fails,
            // nothing here is written and the fetch ends in a FetchDataFailure.
            db.replaceAll(products) { it.id }
            db.replaceAll(categories) { it.id }
            db.replaceAll(productCategories) { it.id }
            db.replaceAll(productClubs) { it.id }
            FetchProductsSuccess
        }
    }
}
