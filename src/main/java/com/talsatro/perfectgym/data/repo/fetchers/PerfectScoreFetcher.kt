/*
 * Fetches the perfect scores with the current token, stores them, and also passes them in the
 * success result, so the receiver gets them without a db read.
 */
package com.talsatro.perfectgym.data.repo.fetchers

import com.talsatro.perfectgym.api.PerfectGymApi
import com.talsatro.perfectgym.appresult.*
import com.talsatro.perfectgym.data.PerfectScoresResponse
import com.talsatro.perfectgym.data.repo.CompanyDataI
import com.talsatro.perfectgym.db.*
import io.reactivex.Observable

fun perfectScoreFetcher(api: PerfectGymApi, db: PerfectGymDb): CompanyDataI.() -> Observable<FetchPerfectScoreResult> = {
    fetchWithToken { token ->
        api.getPerfectScores(token).map { scores ->
            db.replaceAll(scores) { it.id }
            FetchPerfectScoreSuccess(PerfectScoresResponse(scores))
        }
    }
}
