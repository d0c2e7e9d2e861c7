/*
 * Stores the attachment rows of posts and reads them either for one post or, ordered by index, for
 * a batch of posts.
 */
package de.braretix.news.domain.attachment

import de.braretix.news.id.DocumentId
import de.braretix.news.id.PostId

import org.springframework.data.annotation.Id
import org.springframework.data.jdbc.repository.query.Modifying
import org.springframework.data.jdbc.repository.query.Query
import org.springframework.data.repository.CrudRepository

/**
 * A drive document attached to a post, at its index in the post's attachment list.
 */
data class Attachment(
    @Id
    val id: DocumentId,
    val postId: PostId,
    val mimeType: String,
    val name: String,
    val size: Long,
    val index: Int,
)

interface AttachmentRepo : CrudRepository<Attachment, DocumentId> {
    /**
     * Spring Data JDBC treats an entity whose id is set as already stored, so save() would update.
     * This query instead inserts the row under the drive's document id.
     */
    @Modifying
    @Query(
        """
        INSERT INTO attachment (id, post_id, mime_type, name, size, index)
        VALUES (:id, :postId, :mimeType, :name, :size, :index)
        """
    )
    fun insert(id: DocumentId, postId: PostId, mimeType: String, name: String, size: Long, index: Int)

    fun findAllByPostId(postId: PostId): List<Attachment>

    fun findAllByPostIdInOrderByIndex(postIds: Collection<PostId>): List<Attachment>
}
