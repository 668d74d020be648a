/*
 * Fetches the online-join URL on each load event, and publishes the latest URL (empty until the
 * first success) and the failed calls as separate streams.
 */
package com.talsatro.perfectgym.onlinejoin

import com.talsatro.perfectgym.appresult.*
import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.util.*
import io.reactivex.*

fun onlineJoinAppModel(
    loadS: Observable<AppEvent.System.LoadOnlineJoinUrl>,
    apiOnlineJoinUrl: () -> Single<String>
): OnlineJoinAppOutput {
    // switchMapSingle drops a call that is still running when a new load event arrives.
    val resultS = loadS.switchMapSingle { Single.defer(apiOnlineJoinUrl).toActionResult() }.shareEventsForever()
    return OnlineJoinAppOutput(
        resultS.ofType(ActionSuccess::class.java).map { (it.value as String).optional }
            .startWith(Optional<String>(null))
            .shareStatesForever(),
        resultS.ofType(Failure::class.java)
    )
}
