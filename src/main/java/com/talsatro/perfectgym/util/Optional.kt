package com.talsatro.perfectgym.util

/**
 * A value that may be absent, so absence can travel through Rx streams, which refuse nulls.
 */
data class Optional<out T>(val value: T?)

val <T> T?.optional: Optional<T> get() = Optional(this)

fun <T> Optional<T>.isNotNull() = value != null
