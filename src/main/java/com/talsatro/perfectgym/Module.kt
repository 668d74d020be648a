/*
 * Two enums: one lists the app's modules, with an UNKNOWN fallback, and one lists the screens the
 * app can show.
 */
package com.talsatro.perfectgym

enum class Module { UNKNOWN, HOME, CLUBS, CLASSES, GAMES, REWARDS, PROFILE }

enum class Screen { HOME, CLUBS, CLASSES, CHECK_IN_QR_CODE, PROFILE }
