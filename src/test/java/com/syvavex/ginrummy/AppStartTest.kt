/*
 * Resolves the app's launcher activity through the package manager, builds it with Robolectric,
 * prints the visible text of its view tree, and checks that it is LoginActivity showing the login
 * button.
 */
package com.syvavex.ginrummy

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.syvavex.base.authorization.activities.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandIns

/** Starts the program as a user does: the stand-in servers, then the app from its launcher, printing its screen. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    /**
     * Walks the view tree depth first, skipping any view that is not VISIBLE together with its
     * children; EditText is matched before TextView because it is a TextView, so fields print as
     * [hint: text].
     */
    private fun describe(view: View, lines: MutableList<String>) {
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is EditText -> lines.add("[${view.hint}: ${view.text}]")
            is TextView -> if (view.text.isNotEmpty()) lines.add(view.text.toString())
            is ViewGroup -> for (i in 0 until view.childCount) describe(view.getChildAt(i), lines)
        }
    }

    @Test
    fun launcherOpensTheLoginScreen() {
        // Evaluated only for its side effect, before the app's screen is built.
        StandIns.game
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is GinrummyApplication)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        val lines = ArrayList<String>()
        describe(activity.window.decorView, lines)
        println("${app.getString(com.lirina.ginrummy.R.string.app_name)}: ${type.simpleName}\n" + lines.joinToString("\n"))

        assertEquals(LoginActivity::class.java, type)
        assertTrue(lines.contains(app.getString(com.syvavex.base.R.string.login_button)))
    }
}
