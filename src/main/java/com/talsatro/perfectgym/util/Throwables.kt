/*
 * Gives the status code of a Retrofit HttpException, and null for any other throwable.
 */
package com.talsatro.perfectgym.util

import retrofit2.HttpException

val Throwable.code: Int? get() = (this as? HttpException)?.code()
