package com.talsatro.perfectgym.onlinejoin

import com.talsatro.perfectgym.appresult.*
import com.talsatro.perfectgym.data.AppEvent
import com.talsatro.perfectgym.data.OnlineJoinAppOutput
import com.talsatro.perfectgym.util.*
import io.reactivex.Observable
import io.reactivex.Single

/** Loads the online join URL on each request; it stays absent until one load succeeds. */
fun onlineJoinAppModel(
    loadS: Observable<AppEvent.System.LoadOnlineJoinUrl>,
    apiOnlineJoinUrl: () -> Single<String>
): OnlineJoinAppOutput {
    val resultS = loadS
        .switchMapSingle { Single.defer(apiOnlineJoinUrl).toActionResult() }
        .shareEventsForever()
    val urlS = resultS
        .filter { it is ActionSuccess }
        .map { (it as ActionSuccess).value.optional }
        .startWith(Optional<String>(null))
        .shareStatesForever()
    return OnlineJoinAppOutput(urlS, resultS.ofType(Failure::class.java).shareEventsForever())
}
