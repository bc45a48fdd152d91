/*
 * Receives connection events: a network error, a titled client message, connection lost and
 * connection established.
 */
package com.syvavex.base.listeners

import com.syvavex.base.domain.managers.ConnectManager

interface OnServerIssuesListener {
    fun onErrorOccurred(error: ConnectManager.NetworkError?)
    fun showClientMessage(title: String?, error: String?)
    fun onConnectionLost()
    fun onConnectionEstablished()
}
