/*
 * Wraps a search result as a non-null list of SearchPlayer entries.
 */
package com.syvavex.base.data.model.search

data class SearchPlayerResult(
    val Players: List<SearchPlayer>
)
