package com.talsatro.perfectgym.util

import retrofit2.HttpException

/** The HTTP status code of a failed API call, or null for other errors. */
val Throwable.code: Int? get() = (this as? HttpException)?.code()
