/*
 * Checks what data refreshes write to the database and what a refused token does. The first three
 * tests log in and then poll the database, since its writes are not exposed as a stream. The last
 * test builds a data model by hand, with streams that never emit and completables that finish at
 * once, so only the token drives it.
 */
package com.talsatro.perfectgym

import com.talsatro.perfectgym.appresult.FetchDataFailure
import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.db.loadAll
import com.talsatro.perfectgym.util.Optional
import io.reactivex.*
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.junit.Test

class DataRefreshTest : AppTest() {

    /**
     * Reads the database every 20 ms for at most 500 ticks, about 10 seconds, and passes on a
     * reading only when it differs from the one before.
     */
    private fun <T> poll(load: () -> T) = Observable.interval(20, MILLISECONDS).take(500).map { load() }.distinctUntilChanged()

    @Test
    fun `a login fetches the user, membership and company data`() {
        login()
        output.companies.allCompaniesS.awaitValue { it.size == 2 }
        poll { db.loadAll<DbContractCharge>() }.awaitValue { it.isNotEmpty() }
        // The first characters of all sync-time ids must form exactly this set of three letters,
        // no more and no fewer.
        poll { db.loadAll<DbSyncTime>().map { it.id[0] } }.awaitValue { it.toSet() == "umc".toSet() }
    }

    @Test
    fun `a classes refresh fetches classes and clears those already over`() {
        login()
        send(AppEvent.User.Refresh(DataType.Classes))
        poll { db.loadAll<DbClasses>().map { it.id } }.awaitValue { 1L in it && 4L !in it }
    }

    @Test
    fun `a logout clears the database`() {
        login()
        poll { db.loadAll<DbSyncTime>().map { it.id[0] } }.awaitValue { 'm' in it }
        send(AppEvent.User.Auth.Logout)
        poll { db.loadAll<DbAccount>() + db.loadAll<DbCompany>() + db.loadAll<DbContractCharge>() }.awaitValue { it.isEmpty() }
    }

    @Test
    fun `a refused token gives a failure result and a notify, not a crash`() {
        val token = PublishSubject.create<Optional<String>>()
        val (out, cmds) = dataAppModel(
            createDataRepo(), Observable.never(), Observable.never(), Observable.never(), token,
            Completable::complete, Completable::complete, Completable::complete, { Completable.complete() },
            Observable.never(), Observable.never(), Observable.never()
        )
        val commands = cmds.test()
        val results = out.refreshDataResultS.test()
        token.onNext(Optional("refused"))
        results.awaitValue { (it as? FetchDataFailure)?.code == 401 }
        commands.awaitValue { it is AppCommand.Notify }
    }
}
