/*
 * Declares a reply type with no fields, for server calls whose result carries no data.
 */
package com.talsatro.perfectgym.data

class EmptyResponse
