/*
 * Stores the reactions of profiles to posts, each with a type string, and reads, counts or deletes
 * them by post.
 */
package de.braretix.news.domain.reaction

import de.braretix.news.id.PostId
import de.braretix.news.id.ProfileId

import java.util.UUID

import org.springframework.data.annotation.Id
import org.springframework.data.jdbc.repository.query.Modifying
import org.springframework.data.jdbc.repository.query.Query
import org.springframework.data.repository.CrudRepository

data class Reaction(
    @Id
    val id: UUID,
    val itemId: PostId,
    val profileId: ProfileId,
    val type: String,
)

interface ReactionRepo : CrudRepository<Reaction, UUID> {
    fun findAllByItemIdIn(itemIds: Collection<PostId>): List<Reaction>

    /**
     * The type is compared with the stored string exactly as given.
     */
    fun countByItemIdAndType(itemId: PostId, type: String): Int

    /**
     * Removes the reactions of all the given posts in one statement.
     */
    @Modifying
    @Query("DELETE FROM reaction WHERE item_id IN (:itemIds)")
    fun deleteByItemIdsIn(itemIds: Collection<PostId>)
}
