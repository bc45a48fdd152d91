package com.syvavex.base.data.network

/** Commands of the PLAY packet. */
enum class PlayCommand(val value: Int) {
    GET_DICE(0),
    START(1),
    RESTART(2),
    SKIP(3),
    RESIGN(4),
    ABORT(5),
    CONTINUE(6)
}
