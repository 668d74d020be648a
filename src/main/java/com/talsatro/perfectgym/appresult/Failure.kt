/*
 * Result types for app-level operations. Each operation has a marker interface with a success type
 * and a Failure subclass, so streams can emit either outcome as a plain value instead of raising
 * an error.
 */
package com.talsatro.perfectgym.appresult

import com.talsatro.perfectgym.util.code

/**
 * Open base class for every failure value. toString shows the subclass name, message and code but
 * not the throwable. For example, a load that failed with message "timeout" prints as
 * "LoadFailure(timeout, null)".
 */
open class Failure(val message: String?, val throwable: Throwable?, val code: Int? = null) {
    override fun toString() = "${javaClass.simpleName}($message, $code)"
}

interface StartApplicationResult
object StartApplicationSuccess : StartApplicationResult
class StartApplicationFailure(message: String?, throwable: Throwable?, code: Int?) : Failure(message, throwable, code), StartApplicationResult

interface RefreshUserDataResult
object RefreshUserDataSuccess : RefreshUserDataResult
class RefreshUserDataFailure(message: String?, throwable: Throwable?, code: Int?) : Failure(message, throwable, code), RefreshUserDataResult

interface DeleteFromDbResult
object DeleteFromDbSuccess : DeleteFromDbResult
/**
 * These failures take their message from the throwable and leave code null.
 */
class DeleteFromDbFailure(throwable: Throwable) : Failure(throwable.message, throwable), DeleteFromDbResult

interface LoadResult<out T>
/**
 * Covariant in T, so a LoadFailure, which is a LoadResult<Nothing>, fits any LoadResult<T>.
 */
data class LoadSuccess<out T>(val value: T) : LoadResult<T>
class LoadFailure(throwable: Throwable) : Failure(throwable.message, throwable), LoadResult<Nothing>

interface ActionResult<out T>
data class ActionSuccess<out T>(val value: T) : ActionResult<T>
class ActionFailure(message: String?, throwable: Throwable?, code: Int? = null) : Failure(message, throwable, code), ActionResult<Nothing>

/**
 * Successes are wrapped in ActionSuccess. Any error becomes an ActionFailure carrying its message,
 * the throwable and the code from the imported util extension. The resulting Single therefore
 * never signals an error to its subscriber.
 */
fun <T> io.reactivex.Single<T>.toActionResult(): io.reactivex.Single<ActionResult<T>> =
    map<ActionResult<T>> { ActionSuccess(it) }.onErrorReturn { ActionFailure(it.message, it, it.code) }
