/*
 * Drives the login, signup, confirmation and rename screens under Robolectric against StandIns,
 * checking where each flow ends. A flow ends either in the main hall with the right current player
 * or at a shown refusal message. Robolectric records started activities without launching them, so
 * a test builds the next screen itself from the intent that awaitStarted returns. tearDown calls
 * StandIns.resetApp after each test.
 */
package com.syvavex.base.authorization

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import com.google.android.gms.auth.api.signin.StandInSignInActivity
import com.sebbia.utils.Serializer
import com.sebbia.utils.Updatable
import com.syvavex.base.BaseApplication
import com.syvavex.base.GameConfig
import com.syvavex.base.R
import com.syvavex.base.authorization.activities.ChangeLoginActivity
import com.syvavex.base.authorization.activities.ConfirmSignupActivity
import com.syvavex.base.authorization.activities.FullSignupActivity
import com.syvavex.base.authorization.activities.LoginActivity
import com.syvavex.base.data.preferences.LoginPreference
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.mainhall.MainHallActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import standin.StandIns
import standin.StandIns.awaitMain
import standin.StandIns.latestMessage

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * Read through the connect manager on each use, so every read sees the current TCP client. The
     * !! fails the test if there is none.
     */
    private val dataProvider get() = BaseApplication.instance.connectManager.tcpClient!!.dataProvider

    @Before
    fun setUp() {
        StandIns.game
    }

    @After
    fun tearDown() = StandIns.resetApp()

    /**
     * setup runs the activity through create, start and resume. When an intent is given, it
     * becomes the launch intent.
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup()

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id)!!.setText(text)

    private fun Activity.click(id: Int) = findViewById<android.view.View>(id)!!.performClick()

    private fun Activity.nextStarted(): Intent? = shadowOf(this).nextStartedActivity

    /** Waits for the activity to start one of the given type, and returns its intent. */
    private fun Activity.awaitStarted(type: Class<*>): Intent {
        var found: Intent? = null
        // Robolectric's nextStartedActivity removes each intent it returns, so the sequence drains
        // the queue until one of the wanted type appears. Intents of other types met before it are
        // dropped.
        awaitMain { found = generateSequence { nextStarted() }.firstOrNull { it.component?.className == type.name }; found != null }
        return found!!
    }

    private fun logIn(name: String, password: String): LoginActivity {
        val login = start(LoginActivity::class.java).get()
        login.type(R.id.userName, name)
        login.type(R.id.password, password)
        login.click(R.id.loginButton)
        return login
    }

    @Test
    fun signedUpUserConfirmsByCodeThenLogsInToTheMainHall() {
        val signup = start(FullSignupActivity::class.java).get()
        signup.type(R.id.userName, "Fay")
        signup.type(R.id.password, "secret7")
        signup.type(R.id.contact, "fay@mail.example")
        signup.click(R.id.signupButton)
        // The signup screen finishing shows that the signup went through.
        awaitMain { signup.isFinishing }

        val login = logIn("Fay", "secret7")
        // A login before confirmation is answered with the confirmation-required message, and the
        // positive button of its dialog leads to the confirmation screen.
        awaitMain { latestMessage() == login.getString(R.string.confirm_requared_message) }
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val confirm = start(ConfirmSignupActivity::class.java, login.awaitStarted(ConfirmSignupActivity::class.java)).get()
        confirm.click(R.id.sendCodeButton)
        // The code appears on the api's user record only after the send-code click, so the test
        // waits for it before typing it.
        awaitMain { StandIns.api.user("Fay").code != null }
        confirm.type(R.id.code, StandIns.api.user("Fay").code)
        confirm.click(R.id.confirmButton)
        awaitMain { confirm.isFinishing }

        val again = logIn("Fay", "secret7")
        again.awaitStarted(MainHallActivity::class.java)
        awaitMain { dataProvider.currentPlayer?.name == "Fay" }
        // The session saved in LoginPreference must equal the one the HTTP client holds, and the
        // reset step below depends on it.
        assertEquals(HTTPClient.instance.session, LoginPreference.instance.savedSession)

        // After a reset, a new login screen reaches the main hall with nothing typed, using what
        // the earlier login saved.
        StandIns.resetApp()
        start(LoginActivity::class.java).get().awaitStarted(MainHallActivity::class.java)
        awaitMain { dataProvider.currentPlayer?.name == "Fay" }
    }

    @Test
    fun signUpShowsTheNameCheckAndRefusesATakenName() {
        // The name is registered first and then typed in lower case, and the name check still
        // reports it as taken.
        StandIns.api.register("Gus", "secret")
        val signup = start(FullSignupActivity::class.java).get()
        signup.type(R.id.userName, "gus")
        awaitMain { signup.findViewById<TextView>(R.id.nameStatus)!!.text.contains("taken") }

        signup.type(R.id.password, "secret7")
        signup.type(R.id.contact, "gus@mail.example")
        signup.click(R.id.signupButton)
        awaitMain { latestMessage() == signup.getString(R.string.signup_failed_user_name, "gus") }
        assertFalse(signup.isFinishing)
    }

    @Test
    fun signUpDuringAWebApiOutageClosesTheWaitAndSaysItFailed() {
        val signup = start(FullSignupActivity::class.java).get()
        signup.type(R.id.userName, "Ian")
        signup.type(R.id.password, "secret7")
        // The same flow runs twice, once with a mail contact and once with a phone contact. A
        // leading + makes the test switch to phone entry first.
        for (contact in listOf("ian@mail.example", "+100200301")) {
            if (contact.startsWith("+")) signup.click(R.id.byPhone)
            signup.type(R.id.contact, contact)
            // The outage starts just before the click, so the signup request falls inside it.
            StandIns.api.outage(1500)
            signup.click(R.id.signupButton)
            awaitMain { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true && latestMessage() == signup.getString(R.string.signup_failed) }
            assertFalse(ShadowDialog.getShownDialogs().any { it is ProgressDialog && it.isShowing })
            ShadowAlertDialog.getLatestAlertDialog().dismiss()
            // Waits the same 1500 that the outage was given before starting the next round.
            Thread.sleep(1500)
        }
    }

    @Test
    fun phoneSignUpLogsInWithoutACode() {
        val signup = start(FullSignupActivity::class.java).get()
        signup.type(R.id.userName, "Hal")
        signup.type(R.id.password, "secret7")
        signup.click(R.id.byPhone)
        signup.type(R.id.contact, "+100200300")
        signup.click(R.id.signupButton)
        awaitMain { signup.isFinishing }

        logIn("Hal", "secret7").awaitStarted(MainHallActivity::class.java)
        // The typed phone number is stored on the api's user, and login needs no code step in
        // between.
        assertEquals("+100200300", StandIns.api.user("Hal").phone)
    }

    @Test
    fun logInAppliesAndSavesTheGameConfig() {
        StandIns.api.setShouldSendLogs(true)
        // The config is refreshed at most every 8 hours: the last refresh is made long past
        Updatable::class.java.getDeclaredField("lastUpdate").apply { isAccessible = true }.setLong(GameConfig.currentConfig, 0L)
        StandIns.api.register("Kit", "secret")
        // The saved config is deleted first, so the file check below can pass only through a save
        // made by this login.
        BaseApplication.instance.deleteFile("game_config")
        logIn("Kit", "secret").awaitStarted(MainHallActivity::class.java)
        awaitMain { BaseApplication.instance.getFileStreamPath("game_config").exists() }
        assertTrue(GameConfig.currentConfig.shouldSendLogs())
        val saved = Serializer.restoreFromFile(BaseApplication.instance, "game_config") as GameConfig
        assertTrue(saved.shouldSendLogs())
        StandIns.api.setShouldSendLogs(false)
    }

    @Test
    fun guestButtonLogsInAsGuest() {
        val login = start(LoginActivity::class.java).get()
        login.click(R.id.guestButton)
        login.awaitStarted(MainHallActivity::class.java)
        // The client marks the player as a guest, and the room's name for the player starts with
        // Guest.
        assertTrue(HTTPClient.instance.isGuestPlayer)
        awaitMain { dataProvider.currentPlayer?.name?.startsWith("Guest") == true }
    }

    @Test
    fun googleAccountPicksItsOwnNameBeforeTheMainHall() {
        val login = start(LoginActivity::class.java).get()
        login.click(R.id.googleButton)
        val chooser = start(StandInSignInActivity::class.java, login.awaitStarted(StandInSignInActivity::class.java)).get()
        // The chooser's content holds a group whose first child is the account field and whose
        // second child is the confirm button.
        val layout = chooser.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as android.view.ViewGroup
        (layout.getChildAt(0) as EditText).setText("ivy@mail.example")
        layout.getChildAt(1).performClick()
        // Robolectric does not pass a finished activity's result back, so the chooser's result
        // code and intent are handed to the login screen by hand.
        shadowOf(login).receiveResult(Intent(login, StandInSignInActivity::class.java), shadowOf(chooser).resultCode, shadowOf(chooser).resultIntent)

        val change = start(ChangeLoginActivity::class.java, login.awaitStarted(ChangeLoginActivity::class.java)).get()
        // This is checked before the rename is typed, so the main-hall name checked below can come
        // only from the change screen.
        assertEquals("*ivy", HTTPClient.instance.user)
        change.type(R.id.newLogin, "Ivy")
        change.click(R.id.changeButton)
        change.awaitStarted(MainHallActivity::class.java)
        awaitMain { dataProvider.currentPlayer?.name == "Ivy" }
    }

    @Test
    fun refusalsShowWhatLoginTaskShowsForThem() {
        StandIns.api.register("Jon", "secret")
        logIn("Jon", "wrong")
        awaitMain { latestMessage() == BaseApplication.instance.getString(R.string.login_error_auth) }

        // A saved user and session, with social login off, make a fresh login screen try the saved
        // session by itself. The session is refused as expired and then cleared.
        LoginPreference.instance.savedUser = "Jon"
        LoginPreference.instance.savedSession = "expired"
        LoginPreference.instance.setIsLoginWithSocial(false)
        start(LoginActivity::class.java)
        awaitMain { latestMessage() == BaseApplication.instance.getString(R.string.login_session_expired) }
        assertEquals(null, LoginPreference.instance.savedSession)

        // Putting the app's name on refusedApps brings the old-version message. finally empties
        // the list so the later steps can log in.
        StandIns.api.refusedApps.add("ginrummy")
        try {
            logIn("Jon", "secret")
            awaitMain { latestMessage() == BaseApplication.instance.getString(R.string.login_old_version_message) }
        } finally {
            StandIns.api.refusedApps.clear()
        }

        StandIns.api.user("Jon").banned = true
        val banned = logIn("Jon", "secret")
        awaitMain { latestMessage() == BaseApplication.instance.getString(R.string.LOGIN_BANNED) }
        // The sequence drains every remaining started intent, and none may be the main hall.
        assertTrue(generateSequence { banned.nextStarted() }.none { it.component?.className == MainHallActivity::class.java.name })
    }
}
