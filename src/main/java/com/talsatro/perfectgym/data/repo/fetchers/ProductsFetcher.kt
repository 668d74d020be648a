package com.talsatro.perfectgym.data.repo.fetchers

import com.talsatro.perfectgym.api.PerfectGymApi
import com.talsatro.perfectgym.appresult.FetchProductsResult
import com.talsatro.perfectgym.appresult.FetchProductsSuccess
import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.data.repo.CompanyDataI
import com.talsatro.perfectgym.db.PerfectGymDb
import com.talsatro.perfectgym.db.saveAll
import io.reactivex.Observable
import io.reactivex.rxkotlin.Singles

/** since = 0 gets each whole collection, so it replaces the stored one. */
fun productsFetcher(api: PerfectGymApi, db: PerfectGymDb): CompanyDataI.() -> Observable<FetchProductsResult> = {
    fetchWithToken<FetchProductsResult> { token ->
        Singles.zip(
            api.getAccountProducts(token, 0L),
            api.getProducts(token, 0L),
            api.getProductsCategories(token, 0L),
            api.getProductProductCategories(token, 0L),
            api.getProductsClubs(token, 0L)
        ) { accountProducts, products, categories, productCategories, productClubs ->
            db.clear(DbAccountProduct::class.java, DbProduct::class.java, DbProductCategory::class.java,
                DbProductProductCategory::class.java, DbProductClub::class.java)
            db.saveAll(accountProducts) { it.id }
            db.saveAll(products) { it.id }
            db.saveAll(categories) { it.id }
            db.saveAll(productCategories) { it.id }
            db.saveAll(productClubs) { it.id }
            FetchProductsSuccess
        }
    }
}
