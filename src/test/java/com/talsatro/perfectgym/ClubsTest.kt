/*
 * Drives the app through AppTest: each test logs in, sends user events and waits on output streams
 * or on the app command stream until the expected values appear. The first test covers clubs,
 * people counts, home-club opening hours, selection and check-in codes; the second covers the
 * favourites filter and trainers. Command streams are subscribed before any event is sent, so
 * commands emitted at once are still seen.
 */
package com.talsatro.perfectgym

import com.talsatro.perfectgym.checkin.generateEmergencyQrCode
import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.data.AppEvent.User.*
import com.talsatro.perfectgym.data.ClubsFilterType.FAVOURITES
import com.talsatro.perfectgym.home.homeClubAppModel
import io.reactivex.Observable.just
import org.junit.Assert.*
import org.junit.Test
import org.threeten.bp.*

class ClubsTest : AppTest() {
    @Test
    fun `clubs, people, home hours, chosen club and check-in codes load, a selection is saved`() {
        login()
        val commands = output.commandS.test()
        val clubs = output.clubs
        clubs.currentFullListS.awaitValue { it.map { it.id } == listOf(1L, 2L) }
        clubs.peopleInClubsS.awaitValue { it == mapOf(1L to 2, 2L to 1) }
        val homeClub = clubs.homeClubDetailsS.awaitValue { it.value?.openingHours?.size == 1 }
        // Builds a fresh home-club model for each hour from the loaded details, an empty map and
        // an instant today at that hour. With the club's single opening-hours entry, 12:00 counts
        // as open while 05:00 and 23:00 do not.
        assertEquals(listOf(false, true, false), listOf(5, 12, 23).map { hour ->
            homeClubAppModel(just(homeClub), just(mapOf()), just(ZonedDateTime.now().withHour(hour).toInstant())).isOpenS.blockingFirst()
        })
        send(Clubs.ChooseClubDetails(2), SelectClubIdList(listOf(1)), CheckIn.ChooseClub(1))
        clubs.selectedClubDetailsS.awaitValue { it.value?.club?.id == 2L }
        commands.awaitValue { it == AppCommand.SaveSelectedClubIds(listOf(1)) }
        output.checkIn.qrCodeS.awaitValue { "${it.value?.code}".startsWith("1-") }
        // Pins the emergency code: for id 5 at epoch second 125, the code is expected to end in 2
        // and to expire at 00:03, which is second 180.
        assertEquals(GenerateQrCodeResponse("EMERGENCY:5:2", "1970-01-01T00:03:00Z"), generateEmergencyQrCode(5, Instant.ofEpochSecond(125)).blockingGet())
    }

    @Test
    fun `favourites filter is saved and shows a new one, a trainer loads and is favoured`() {
        login()
        val commands = output.commandS.test()
        send(Trainers.ChooseTrainer(1), Clubs.ChangeClubsFilter(FAVOURITES))
        output.settings.featureSettingsS.awaitValue { it.isNotEmpty() }
        send(Clubs.AddClubToFavourites(2), Trainers.AddTrainerToFavourites(2))
        output.clubs.currentFullListS.awaitValue { it.map { it.id } == listOf(2L) }
        val trainers = output.trainers
        trainers.selectedTrainerS.awaitValue { it.value?.name == "Tom Berg" }
        trainers.favouriteTrainerIdsS.awaitValue { 2L in it }
        assertEquals(listOf(AppCommand.SaveClubsFilter(FAVOURITES)),
            commands.values().filter { it is AppCommand.Notify || it is AppCommand.SaveClubsFilter })
    }
}
