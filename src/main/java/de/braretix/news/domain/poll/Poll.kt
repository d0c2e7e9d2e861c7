/*
 * A post's poll and its answers. The answers point to the poll by pollId and are ordered by
 * position.
 */
package de.braretix.news.domain.poll

import de.braretix.news.id.PostId

import java.util.UUID

import org.springframework.data.annotation.Id

data class Poll(
    @Id
    val id: UUID,
    val question: String,
    val allowMultipleAnswers: Boolean,
    val postId: PostId,
    val privacy: String,
)

data class PollAnswer(
    @Id
    val id: UUID,
    val text: String,
    val position: Int,
    val pollId: UUID,
)
