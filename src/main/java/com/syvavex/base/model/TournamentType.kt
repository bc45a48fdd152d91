package com.syvavex.base.model

/** Kinds of tournament the list can be narrowed to (cribbage has a regular and an accelerated room). */
enum class TournamentType {
    CRIBBAGE_REGULAR,
    CRIBBAGE_ACC
}
