package com.syvavex.base.chat

import java.util.LinkedList

/**
 * Flood control: at most `count` presses within `period` milliseconds. When refused presses count too (the
 * default), pressing on while refused keeps the player waiting.
 */
class PressingTracker {
    private var count = Int.MAX_VALUE
    private var period = 0L
    private var countRefused = true
    private val presses = LinkedList<Long>()

    @JvmOverloads
    fun setParams(count: Int, period: Int, countRefused: Boolean = true) {
        this.count = count
        this.period = period.toLong()
        this.countRefused = countRefused
    }

    fun pressedOk(): Boolean {
        val now = System.currentTimeMillis()
        while (presses.isNotEmpty() && now - presses.first >= period) presses.removeFirst()
        val ok = presses.size < count
        if (ok || countRefused) presses.add(now)
        return ok
    }
}
