package standin

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** The stand-in servers on the ports the app's settings point at, started once for all tests. */
object StandIns {
    const val API_PORT = 18080
    const val GAME_PORT = 18081

    val api: ApiServer by lazy { ApiServer(API_PORT, "127.0.0.1", GAME_PORT).also { it.start() } }

    /** Runs the main looper until the condition holds, as the app's callbacks arrive there. */
    fun awaitMain(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
