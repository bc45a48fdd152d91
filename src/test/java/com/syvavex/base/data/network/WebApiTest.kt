/*
 * Checks registration and login against StandIns.api through the app's own LoginInteractor and
 * RegistrationTaskHelper, under Robolectric. Each helper starts an asynchronous call whose
 * callback writes into a local variable. It then waits on StandIns.awaitMain until that variable
 * shows the callback has run, so the assertions only read finished calls. setUp builds a plain
 * activity first because RegistrationTaskHelper is created with it.
 */
package com.syvavex.base.data.network

import android.app.Activity
import com.syvavex.base.data.model.login.LoginRequest
import com.syvavex.base.data.model.login.LoginResponse
import com.syvavex.base.data.network.interactors.LoginInteractor
import com.syvavex.base.domain.helpers.RegistrationTaskHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import standin.StandIns

@RunWith(RobolectricTestRunner::class)
class WebApiTest {
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        // The value read here is thrown away; the read only matters for its effect on StandIns,
        // and it comes before the activity is built.
        StandIns.api
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    private fun login(name: String, password: String?, session: String? = null): LoginResponse? {
        var done = false
        var answer: LoginResponse? = null
        val request = LoginRequest(usr = name, password = password, sid = session, `do` = "login",
            game_id = "3", app = "ginrummy", lang = "en", udid = "test")
        // The callback ignores its second argument and sets done even when response is null, so a
        // failed call returns null from this helper.
        LoginInteractor(NetworkClient.instance.api).login(request) { response, _ -> answer = response; done = true }
        StandIns.awaitMain { done }
        return answer
    }

    private fun register(name: String, password: String): Int {
        var code: Int? = null
        RegistrationTaskHelper(activity).launchRegistrationTask("$name@mail.example", name, password) { code = it }
        StandIns.awaitMain { code != null }
        // code is only filled by the callback the wait above polls for.
        return code!!
    }

    @Test
    fun registeredUserLogsInWithPasswordAndThenWithSession() {
        assertEquals(0, register("Alice", "secret1"))

        val first = login("Alice", "secret1")!!
        // A missing code is read as 0, so null and any value up to 0 count as success. For
        // example, null gives 0 and passes, while 1 fails.
        assertTrue((first.code ?: 0) <= 0)
        assertEquals("Alice", first.usr)
        assertEquals("127.0.0.1", first.host)
        assertEquals(StandIns.GAME_PORT.toString(), first.port)

        // This second login sends no password, only the session returned by the first login.
        val again = login("Alice", null, first.session)!!
        assertTrue((again.code ?: 0) <= 0)
        assertFalse(again.session.isNullOrEmpty())
    }

    @Test
    fun shortPasswordIsRefusedWithoutCallingBack() {
        var called = false
        // A three-letter password is refused before any callback runs. The wait ends on the alert
        // with the bad-password text, and the two checks then show the callback never fired and
        // StandIns.api has no such user.
        RegistrationTaskHelper(activity).launchRegistrationTask("d@mail.example", "Dave", "abc") { called = true }
        StandIns.awaitMain {
            (ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog?)?.findViewById<android.widget.TextView>(android.R.id.message)
                ?.text?.toString() == activity.getString(com.syvavex.base.R.string.signup_failed_bad_password)
        }
        assertFalse(called)
        assertEquals(null, StandIns.api.user("Dave"))
    }
}
