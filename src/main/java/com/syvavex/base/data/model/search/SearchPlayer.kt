/*
 * Describes one player found by a search, as three mutable non-null strings.
 */
package com.syvavex.base.data.model.search

data class SearchPlayer(
    var GameID: String,
    var UserID: String,
    var Usr: String
)
