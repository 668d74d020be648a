package com.talsatro.perfectgym.data

/** The answer of an API call that returns nothing the app reads. */
class EmptyResponse
