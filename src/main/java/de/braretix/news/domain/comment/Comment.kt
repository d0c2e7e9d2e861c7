/*
 * Stores comments on posts and reads the comments of several posts at once, oldest first by
 * createDate, for the comment loader and the count loader.
 */
package de.braretix.news.domain.comment

import de.braretix.news.id.PostId
import de.braretix.news.id.ProfileId

import java.time.Instant
import java.util.UUID

import org.springframework.data.annotation.Id
import org.springframework.data.repository.CrudRepository

data class Comment(
    @Id
    val id: UUID,
    val postId: PostId,
    val authorId: ProfileId,
    val text: String,
    val createDate: Instant,
)

interface CommentRepo : CrudRepository<Comment, UUID> {
    fun findAllByPostIdInOrderByCreateDate(postIds: Collection<PostId>): List<Comment>
}
