/*
 * Checks four pieces of pure logic without Android. The first is how ApiResult.parse turns an HTTP
 * status and a body into Ok or Fail. The second is how AccessCheck.evaluate rules on a user-detail
 * result. The third is how awaitCallback settles on the first SDK report or on a timeout. The
 * fourth is how ApiEnvironment.resolveBaseUrl maps a stored base URL.
 */
package io.welrilix.djicontroller.util

import io.welrilix.djicontroller.auth.AccessCheck
import io.welrilix.djicontroller.auth.AccessCheck.Result.ALLOW
import io.welrilix.djicontroller.auth.AccessCheck.Result.NOT_PILOT
import io.welrilix.djicontroller.auth.AccessCheck.Result.NO_DEPARTMENT
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under the backend calls, the access check and the SDK call waits (no Android needed). */
class PureRulesTest {

    @Test
    fun parseLetsTheBodyCodeWinAndFallsBackOnOddBodies() {
        // HTTP 200 with a body code of 401 gives Fail(401): the body code decides, not the status,
        // and 401 counts as an expired session.
        val expired = ApiResult.parse(200, """{"code":401,"data":null,"message":"Session expired"}""")
        assertEquals(ApiResult.Fail(401, "Session expired"), expired)
        assertTrue((expired as ApiResult.Fail).isSessionExpired)
        // A body without a code falls back to the HTTP status, here 405, which isSessionExpired
        // also accepts; a body code of 103 under HTTP 401 is not expired, so the flag follows the
        // resulting code, not the HTTP one.
        assertTrue((ApiResult.parse(405, """{"message":"Not allowed"}""") as ApiResult.Fail).isSessionExpired)
        assertFalse((ApiResult.parse(401, """{"code":103,"message":"User does not exist"}""") as ApiResult.Fail).isSessionExpired)
        // A body code of 200 wins over HTTP 500 and yields the data; a missing data field gives
        // Ok(null).
        assertEquals(ApiResult.Ok(JsonPrimitive(7)), ApiResult.parse(500, """{"code":200,"data":7}"""))
        assertEquals(ApiResult.Ok(null), ApiResult.parse(200, """{"code":200,"message":"OK"}"""))
        // A failing code without a message gets "Request failed (<code>)"; a body that is not a
        // JSON object, whether HTML or an array, gives "Unexpected server response (HTTP
        // <status>)".
        assertEquals(ApiResult.Fail(500, "Request failed (500)"), ApiResult.parse(500, """{"code":500}"""))
        assertEquals(ApiResult.Fail(502, "Unexpected server response (HTTP 502)"), ApiResult.parse(502, "<html>Bad gateway</html>"))
        assertEquals(ApiResult.Fail(200, "Unexpected server response (HTTP 200)"), ApiResult.parse(200, """[{"code":200}]"""))
    }

    @Test
    fun accessNeedsADepartmentAndAPilotAccountButLetsFailuresThrough() {
        fun detail(json: String) = AccessCheck.evaluate(ApiResult.Ok(Json.parseToJsonElement(json)))
        // A failed or offline lookup allows access; only an Ok result is inspected.
        assertEquals(ALLOW, AccessCheck.evaluate(ApiResult.Fail(401, "Session expired")))
        assertEquals(ALLOW, AccessCheck.evaluate(ApiResult.Offline))
        assertEquals(NO_DEPARTMENT, AccessCheck.evaluate(ApiResult.Ok(null)))
        // The department check comes first: pilot true with missing or empty node_ids is still
        // NO_DEPARTMENT, and a missing pilot flag counts as false.
        assertEquals(NO_DEPARTMENT, detail("""{"pilot":true}"""))
        assertEquals(NO_DEPARTMENT, detail("""{"node_ids":[],"pilot":true}"""))
        assertEquals(NOT_PILOT, detail("""{"node_ids":["dept1"]}"""))
        assertEquals(NOT_PILOT, detail("""{"node_ids":["dept1"],"pilot":false}"""))
        assertEquals(ALLOW, detail("""{"node_ids":["dept1"],"pilot":true}"""))
    }

    @Test
    fun awaitCallbackTakesTheFirstReportAndFlagsALateSuccess() = runBlocking<Unit> {
        // Only the first report counts: ok followed by fail gives Ok, and a second fail after the
        // first is ignored.
        assertEquals(CallbackOutcome.Ok, awaitCallback(1_000) { ok, fail -> ok(); fail("ignored") })
        assertEquals(CallbackOutcome.Failed("busy"), awaitCallback(1_000) { _, fail -> fail("busy"); fail("ignored") })

        var late = 0
        lateinit var success: () -> Unit
        lateinit var failure: (String) -> Unit
        // With a 50 ms timeout and neither callback called in time, the outcome is TimedOut; the
        // captured callbacks are fired afterwards.
        val outcome = awaitCallback(50, onLateSuccess = { late++ }) { ok, fail -> success = ok; failure = fail }
        assertEquals(CallbackOutcome.TimedOut, outcome)
        // A late failure is dropped without effect, while a late success runs onLateSuccess
        // exactly once.
        failure("too late")
        assertEquals(0, late)
        success()
        assertEquals(1, late)
    }

    @Test
    fun storedBaseUrlResolvesToDefaultTestOrItself() {
        val default = "https://fleetbase.example"
        // A null stored URL falls back to the default, a stored URL naming the test host resolves
        // to the TEST environment's base URL, and any other URL is kept as it is.
        assertEquals(default, ApiEnvironment.resolveBaseUrl(null, default))
        assertEquals(ApiEnvironment.Environment.TEST.baseUrl, ApiEnvironment.resolveBaseUrl("https://test.fleetbase.example", default))
        assertEquals("http://127.0.0.1:8080", ApiEnvironment.resolveBaseUrl("http://127.0.0.1:8080", default))
    }
}
