package com.syvavex.base.pager

import java.io.Serializable

/** A message left for the player, shown once after log-in. */
data class PagerMessage(
    val from: String? = null,
    val text: String? = null,
    val time: String? = null
) : Serializable
