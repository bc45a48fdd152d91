/*
 * Has one callback, telling the listener its progress dialog may close.
 */
package com.syvavex.base.listeners

interface TCPClientEventListener {
    fun canCloseProgressDialog()
}
