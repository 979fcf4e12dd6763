/*
 * Checks DroneDirectory against the TEST backend with sessions that signIn issues. load returns an
 * ApiResult whose rows ids() reduces to their _id values, chosen by whether the user belongs to an
 * organisation. The serial lookup and serialMatches compare serials after trimming and ignoring
 * case.
 */
package io.welrilix.djicontroller.data

import io.welrilix.djicontroller.signIn
import io.welrilix.djicontroller.util.ApiEnvironment
import io.welrilix.djicontroller.util.ApiResult
import io.welrilix.djicontroller.util.objectId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Which drones a pilot may fly, against the backend stand-in (seed.json ids). */
@RunWith(RobolectricTestRunner::class)
class DroneDirectoryTest {

    @Before
    fun selectTestBackend() = ApiEnvironment.select(ApiEnvironment.Environment.TEST)

    /**
     * The cast fails the test if load returned Fail instead of Ok.
     */
    private fun ids(result: ApiResult) = DroneDirectory.rows((result as ApiResult.Ok).data).map { it.objectId("_id") }

    @Test
    fun loadReadsTheOrgListForAnOrgPilotAndOwnDronesOtherwise() = runBlocking<Unit> {
        val pilot = signIn()
        assertEquals(listOf("64b000000000000000000001", "64b000000000000000000002"), ids(DroneDirectory.load(pilot)))
        val solo = signIn("solo@example.com", "solo123") // no org record: detail answers code 103
        assertEquals(listOf("64c000000000000000000001", "64c000000000000000000002"), ids(DroneDirectory.load(solo)))

        // A token the backend rejects yields Fail with isSessionExpired set rather than an empty
        // list.
        val expired = DroneDirectory.load(pilot.copy(token = "expired-token"))
        assertTrue((expired as ApiResult.Fail).isSessionExpired)
    }

    @Test
    fun droneIdIsFoundBySerialTrimmedAndIgnoringCase() = runBlocking<Unit> {
        val pilot = signIn()
        assertEquals("64b000000000000000000001", DroneDirectory.findDroneIdBySerial(pilot, " sim0001 "))
        assertNull(DroneDirectory.findDroneIdBySerial(pilot, "SN-DEPT2-3")) // another department's drone
        assertNull(DroneDirectory.findDroneIdBySerial(pilot, "  "))

        assertTrue(DroneDirectory.serialMatches(" Sn-Other-2", "SN-OTHER-2 "))
        // Matching is whole-string equality after trimming and case folding, not a prefix test:
        // SIM0001 and SIM00011 differ.
        assertFalse(DroneDirectory.serialMatches("SIM0001", "SIM00011"))
        // Blank and null serials never match, not even each other.
        assertFalse(DroneDirectory.serialMatches(" ", ""))
        assertFalse(DroneDirectory.serialMatches(null, null))
    }
}
