package com.talsatro.perfectgym.util

import org.threeten.bp.*

/** Dates come from the API as ISO-8601 text, with an offset or in UTC. */
fun String.toInstant(): Instant =
    if (endsWith("Z")) Instant.parse(this) else OffsetDateTime.parse(this).toInstant()
