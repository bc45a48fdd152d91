/*
 * Shows a forum as a list of topics and, after a tap, the replies of one topic, both in the same
 * list view. openTopic records which of the two the list holds, with null meaning the topics.
 * Every server call goes through the interactor with a request built by request(). On failure each
 * callback shows an error box. A successful post reloads the view it was made from, so the new
 * post appears there.
 */
package com.syvavex.base.forum.ui.topicList

import android.os.Bundle
import android.widget.ArrayAdapter
import com.sebbia.utils.MessageBox
import com.syvavex.base.BaseActivity
import com.syvavex.base.Game
import com.syvavex.base.R
import com.syvavex.base.data.model.ForumListRequest
import com.syvavex.base.data.model.TopicListItem
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.ForumInteractor
import com.syvavex.base.databinding.TopicListActivityBinding
import com.syvavex.base.httpserver.HTTPClient

/**
 * The game's forum: its topics, and a topic's replies once it is opened. A new post starts a topic, or answers
 * the open one.
 */
class TopicListActivity : BaseActivity() {
    private lateinit var binding: TopicListActivityBinding
    private val interactor = ForumInteractor(NetworkClient.instance.api)
    private var topics: List<TopicListItem> = emptyList()
    private var openTopic: TopicListItem? = null

    override fun isAuthorizationRequires(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = TopicListActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Taps are ignored while replies are shown. position indexes topics, which matches the
        // adapter only while the topic list is on screen.
        binding.list.setOnItemClickListener { _, _, position, _ -> if (openTopic == null) openTopic(topics[position]) }
        binding.postButton.setOnClickListener { post() }
        loadTopics()
    }

    @Deprecated("Back goes from a topic to the topics")
    override fun onBackPressed() {
        // From a topic's replies, back reloads the topic list from the server instead of closing
        // the screen.
        if (openTopic != null) loadTopics() else super.onBackPressed()
    }

    /**
     * Every request carries the signed-in user, the session and this game's id as the forum.
     * action becomes the "do" parameter, and thread, message and subject stay null unless given.
     */
    private fun request(action: String, thread: String? = null, message: String? = null, subject: String? = null) =
        ForumListRequest(usr = HTTPClient.instance.user, sid = HTTPClient.instance.session, do_ = action,
            forum = Game.instance.gameId.toString(), thread = thread, message = message, Subject = subject)

    private fun loadTopics() {
        // Cleared before the request is sent, so from here on the screen counts as the topic list,
        // even if the load then fails.
        openTopic = null
        interactor.getTopics(request("topics")) { response, error ->
            if (error != null || response == null) return@getTopics showError()
            binding.title.text = response.name
            // A missing threads list counts as no topics.
            topics = response.threads ?: emptyList()
            // Each row is the forum_topic string filled with subject, poster and reply count; a
            // missing count shows as "0".
            binding.list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
                topics.map { getString(R.string.forum_topic, it.Subject, it.Poster, it.Replies ?: "0") })
            // Any cantpost value other than "1", including null, leaves the subject field enabled.
            binding.subject.isEnabled = response.cantpost != "1"
        }
    }

    private fun openTopic(topic: TopicListItem) {
        interactor.getReplies(request("replies", thread = topic.ThreadID)) { response, error ->
            if (error != null || response == null) return@getReplies showError()
            // Set only once the replies have arrived, so a failed load leaves the topic list in
            // place.
            openTopic = topic
            binding.title.text = topic.Subject
            binding.list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
                (response.posts ?: emptyList()).map { getString(R.string.forum_post, it.Poster, it.Message) })
        }
    }

    /** An empty message is not posted; a new topic needs a subject too. */
    private fun post() {
        val message = binding.message.text.toString().trim()
        val subject = binding.subject.text.toString().trim()
        // For example, the message "hi" with an empty subject is refused on the topic list but is
        // posted as a reply inside a topic.
        if (message.isEmpty() || (openTopic == null && subject.isEmpty())) {
            binding.message.error = getString(R.string.forum_empty_post)
            return
        }
        // Captured now, so the reload after the response goes to the topic the post was made in.
        val topic = openTopic
        // A blank subject is sent as null, and thread is null for a new topic.
        interactor.post(request("post", thread = topic?.ThreadID, message = message, subject = subject.ifEmpty { null })) { response, error ->
            if (error != null || response == null || (response.code ?: 0) > 0) return@post showError()
            binding.message.setText("")
            binding.subject.setText("")
            if (topic != null) openTopic(topic) else loadTopics()
        }
    }

    private fun showError() = MessageBox.show(this, R.string.error, R.string.try_again)
}
