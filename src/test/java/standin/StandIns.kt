package standin

import android.app.AlertDialog
import android.os.Looper
import android.widget.TextView
import com.syvavex.base.BaseApplication
import com.syvavex.base.httpserver.HTTPClient
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/** The stand-in servers on the ports the app's settings point at, started once for all tests. */
object StandIns {
    const val API_PORT = 18080
    const val GAME_PORT = 18081

    val api: ApiServer by lazy { ApiServer(API_PORT, "127.0.0.1", GAME_PORT).also { it.start() } }
    val game: GameServer by lazy { GameServer(api, GAME_PORT).also { it.start() } }
    const val TOURNAMENT_PORT = 18082
    val tournamentRoom: GameServer by lazy {
        GameServer(api, TOURNAMENT_PORT).also { it.start(); api.openTournaments(TOURNAMENT_PORT) }
    }

    /** Runs the main looper, its clock moving on, until the condition holds, as the app's events arrive there. */
    fun awaitMain(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (!condition()) {
            check(System.nanoTime() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    /** The text of the alert dialog shown last. */
    fun latestMessage(): String? =
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /** A registered user with a web session, as a log-in leaves the app; returns the user. */
    fun signIn(name: String): ApiServer.User {
        val user = api.user(name) ?: api.register(name, "secret")
        val http = HTTPClient.instance
        http.session = api.openSession(user)
        http.user = user.name
        return user
    }

    /** Connects the app's own client to the stand-in game room, as LoginTask does after a log-in. */
    fun connectApp(name: String) {
        game
        signIn(name)
        val client = BaseApplication.instance.connectManager.tcpClient!!
        client.setHost("127.0.0.1", GAME_PORT)
        client.connectionModule.connect()
        awaitMain { client.dataProvider.currentPlayer?.name == name }
    }

    /** Closes the app's connection without a word to the server, so that tests start alike. */
    fun resetApp() {
        val client = BaseApplication.instance.connectManager.tcpClient!!
        client.connectionModule.shutdownConnection()
        client.dataProvider.resetState()
        for (i in 0..2) client.shutdowns[i] = 0
        // Messenger lives as long as the process: no dialog of a test may hold back the next test's
        val messenger = com.syvavex.base.Messenger.getInstance()
        com.syvavex.base.Messenger::class.java.getDeclaredField("previousAlertActive").apply { isAccessible = true }.setBoolean(messenger, false)
        (com.syvavex.base.Messenger::class.java.getDeclaredField("delayedMessages").apply { isAccessible = true }.get(messenger) as MutableCollection<*>).clear()
    }
}
