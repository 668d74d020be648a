/*
 * Request body rating one class visit, with an optional comment.
 */
package com.talsatro.perfectgym.entitiesendpoint

data class RateClassParams(val classesVisitId: Long, val rating: Int, val comment: String? = null)
