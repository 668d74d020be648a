package com.talsatro.perfectgym.db

import android.content.*
import android.database.sqlite.*
import com.google.gson.Gson
import io.reactivex.*
import java.util.concurrent.ConcurrentHashMap

/**
 * The app's database: one table of entities kept as JSON, keyed by their kind (class name) and
 * id. Each feature's loads, saves and clears are extension functions beside its models.
 */
class PerfectGymDb(context: Context, name: String? = "perfectgym.db") : SQLiteOpenHelper(context, name, null, 1) {

    val gson = Gson()

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE entity (kind TEXT NOT NULL, id TEXT NOT NULL, json TEXT NOT NULL, PRIMARY KEY (kind, id))")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun <T : Any> saveAll(type: Class<T>, items: List<T>, id: (T) -> Any) = inTransaction(type) {
        items.forEach { item ->
            insertWithOnConflict("entity", null, ContentValues().apply {
                put("kind", type.simpleName)
                put("id", id(item).toString())
                put("json", gson.toJson(item))
            }, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    fun <T : Any> loadAll(type: Class<T>): List<T> =
        readableDatabase.query("entity", arrayOf("json"), "kind = ?", arrayOf(type.simpleName), null, null, null).use { cursor ->
            generateSequence { if (cursor.moveToNext()) gson.fromJson(cursor.getString(0), type) else null }.toList()
        }

    fun delete(type: Class<*>, id: Any) = inTransaction(type) {
        delete("entity", "kind = ? AND id = ?", arrayOf(type.simpleName, id.toString()))
    }

    fun clear(vararg types: Class<*>) = inTransaction(*types) {
        if (types.isEmpty()) delete("entity", null, null)
        else types.forEach { delete("entity", "kind = ?", arrayOf(it.simpleName)) }
    }

    /** Clears the kinds (all when none is given): nothing of them that a call or fetch begun before brings is kept. */
    fun clearForGood(vararg types: Class<*>) = synchronized(this) {
        at(Clears.count) { clear(*types) }
        Clears.count++
        (if (types.isEmpty()) arrayOf(Any::class.java) else types).forEach { Clears.lastOf[it] = Clears.count }
    }

    /** Writes unless a call or fetch begun before a clear of these kinds brings it. */
    private fun inTransaction(vararg types: Class<*>, block: SQLiteDatabase.() -> Unit) = synchronized(this) {
        if (types.none(Clears::isStale)) with(writableDatabase) {
            beginTransaction()
            try {
                block()
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }
}

/**
 * Counts the clears for good and when each kind was cleared last (Any: every kind). start: the count
 * when the call or fetch that this thread makes, or whose result it handles, began (see startedAt).
 */
object Clears {
    @Volatile var count = 0
    val lastOf = ConcurrentHashMap<Class<*>, Int>()
    val start = ThreadLocal<Int?>()

    fun isStale(type: Class<*>) = start.get()?.let { it < maxOf(lastOf[Any::class.java] ?: 0, lastOf[type] ?: 0) } == true
}

fun <T> Single<T>.startedAt(start: Int): Single<T> = Single.create { e -> at(start) { e.setDisposable(subscribe(e::onSuccess, e::tryOnError)) } }

inline fun at(start: Int, block: () -> Unit) {
    val old = Clears.start.get()
    Clears.start.set(start)
    try { block() } finally { Clears.start.set(old) }
}

inline fun <reified T : Any> PerfectGymDb.saveAll(items: List<T>, noinline id: (T) -> Any) = saveAll(T::class.java, items, id)

inline fun <reified T : Any> PerfectGymDb.loadAll(): List<T> = loadAll(T::class.java)

inline fun <reified T : Any> PerfectGymDb.replaceAll(items: List<T>, noinline id: (T) -> Any) {
    clear(T::class.java)
    saveAll(items, id)
}

/** Loads at once and again on every db change; a failed load gives a failure value, not an error. */
fun <T, R> loadFromDbSingle(
    dbChangeS: Observable<Unit>,
    dbLoad: () -> Single<T>,
    mapToSuccess: (T) -> R,
    mapToFailure: (Throwable) -> R
): Observable<R> = dbChangeS
    .startWith(Unit)
    .switchMapSingle { dbLoad().map(mapToSuccess).onErrorReturn(mapToFailure) }
