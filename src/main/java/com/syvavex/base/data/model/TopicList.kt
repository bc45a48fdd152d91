/*
 * Lists a forum's threads, possibly null, with its name and cantpost string.
 */
package com.syvavex.base.data.model

data class TopicList(val name: String, val cantpost: String, val threads: List<TopicListItem>?)
