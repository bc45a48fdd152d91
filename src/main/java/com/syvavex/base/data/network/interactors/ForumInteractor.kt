/*
 * Three forum calls all take a ForumListRequest and pass it on unchanged: the topic list, the
 * reply list and posting, whose answer reuses ChangeLoginResponse. Each reports the body or the
 * error.
 */
package com.syvavex.base.data.network.interactors

import com.syvavex.base.data.model.ForumListRequest
import com.syvavex.base.data.model.ReplyList
import com.syvavex.base.data.model.TopicList
import com.syvavex.base.data.model.changeLogin.ChangeLoginResponse
import com.syvavex.base.data.network.ApiService

class ForumInteractor(private val api: ApiService) {
    fun getTopics(request: ForumListRequest, callback: (TopicList?, Throwable?) -> Unit) =
        api.forumTopics(request).deliver(callback)

    fun getReplies(request: ForumListRequest, callback: (ReplyList?, Throwable?) -> Unit) =
        api.forumReplies(request).deliver(callback)

    fun post(request: ForumListRequest, callback: (ChangeLoginResponse?, Throwable?) -> Unit) =
        api.forumPost(request).deliver(callback)
}
