package com.talsatro.perfectgym

/** The app's main sections, as chosen in its bottom navigation. */
enum class Module { UNKNOWN, HOME, CLUBS, CLASSES, GAMES, REWARDS, PROFILE }

/** The screens that report their lifecycle to the app model. */
enum class Screen { HOME, CLUBS, CLASSES, CHECK_IN_QR_CODE, PROFILE }
