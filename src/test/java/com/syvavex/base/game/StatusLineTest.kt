/*
 * Builds a StatusLine on a bare Robolectric activity and calls initView before its children are
 * looked up. It then feeds the line two string resources and reads the button and main line
 * directly after each one.
 */
package com.syvavex.base.game

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.lirina.ginrummy.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The status line shows the button its message names and hands the click on; a plain message has none. */
@RunWith(RobolectricTestRunner::class)
class StatusLineTest {
    @Test
    fun messageButtonShowsAndRoutesItsClick() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val line = StatusLine(activity, null)
        line.initView()
        var passed = 0
        // The default listener is extended so only onPassClicked is overridden; passed counts how
        // often a click reaches it.
        line.setOnStatusLineButtonClickListener(object : StatusLine.OnStatusLineClickDefaultListener() {
            override fun onPassClicked() {
                passed++
            }
        })
        val button = line.findViewById<Button>(com.syvavex.base.R.id.button)!!
        val main = line.findViewById<TextView>(com.syvavex.base.R.id.mainLine)!!

        line.displayMessage(R.string.PASS)
        assertEquals(View.VISIBLE, button.visibility)
        assertEquals("Pass", button.text.toString())
        assertEquals("Take the upcard or Pass.", main.text.toString())
        // One click must raise passed from 0 to exactly 1, so the click reaches onPassClicked
        // once.
        button.performClick()
        assertEquals(1, passed)

        // After TAKE_CARD the button must be GONE and the main line must change, even though the
        // listener is still set.
        line.displayMessage(R.string.TAKE_CARD)
        assertEquals(View.GONE, button.visibility)
        assertTrue(main.text.toString().startsWith("Take a card"))
    }
}
