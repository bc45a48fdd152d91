/*
 * Bundles a thread, its reply posts (possibly null), name and cantpost string.
 */
package com.syvavex.base.data.model

data class ReplyList(val thread: TopicListItem, val name: String, val cantpost: String, val posts: List<ReplyListItem>?)
