package com.talsatro.perfectgym.apptype

import com.talsatro.perfectgym.DI
import com.talsatro.perfectgym.data.AppTypeAppOutput
import com.talsatro.perfectgym.util.shareStatesForever
import io.reactivex.Observable

data class AppTypeAppModelOutput(val output: AppTypeAppOutput)

/** The universal app is the one built without a white label id. */
fun appTypeAppModel(): AppTypeAppModelOutput =
    AppTypeAppModelOutput(AppTypeAppOutput(Observable.just(DI.config.whiteLabelId == null).shareStatesForever()))
