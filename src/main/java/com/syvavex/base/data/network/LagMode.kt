package com.syvavex.base.data.network

/** A lag probe and its answer. */
enum class LagMode(val value: Int) {
    LAG_REQ(1),
    LAG_RES(2)
}
