/*
 * Inserts polls and answers under preassigned ids, and reads the poll of one post or the polls of
 * several posts.
 */
package de.braretix.news.domain.poll

import de.braretix.news.id.PostId

import java.util.UUID

import org.springframework.data.jdbc.repository.query.Modifying
import org.springframework.data.jdbc.repository.query.Query
import org.springframework.data.repository.CrudRepository

interface PollRepo : CrudRepository<Poll, UUID> {
    @Modifying
    @Query(
        """
        INSERT INTO poll (id, question, allow_multiple_answers, post_id, privacy)
        VALUES (:id, :question, :allowMultipleAnswers, :postId, :privacy)
        """
    )
    fun insert(id: UUID, question: String, allowMultipleAnswers: Boolean, postId: PostId, privacy: String)

    /**
     * Returns null when the post has no poll.
     */
    fun findByPostId(postId: PostId): Poll?

    fun findAllByPostIdIn(postIds: Collection<PostId>): List<Poll>
}

interface PollAnswerRepo : CrudRepository<PollAnswer, UUID> {
    @Modifying
    @Query("INSERT INTO poll_answer (id, text, position, poll_id) VALUES (:id, :text, :position, :pollId)")
    fun insert(id: UUID, text: String, position: Int, pollId: UUID)

    /**
     * Answers come back in position order, the same order in which toPollAnswerDomain numbered
     * them from 0.
     */
    fun findAllByPollIdOrderByPosition(pollId: UUID): List<PollAnswer>
}
