/*
 * Stores the optional event of a post, whose end may be null, and inserts new rows under their
 * preassigned id.
 */
package de.braretix.news.domain.event

import de.braretix.news.id.PostId

import java.time.Instant
import java.util.UUID

import org.springframework.data.annotation.Id
import org.springframework.data.jdbc.repository.query.Modifying
import org.springframework.data.jdbc.repository.query.Query
import org.springframework.data.repository.CrudRepository

data class Event(
    @Id
    val id: UUID,
    val postId: PostId,
    val startDate: Instant,
    val endDate: Instant?,
)

interface EventRepo : CrudRepository<Event, UUID> {
    /**
     * Uses an explicit INSERT for the same reason as AttachmentRepo.insert: save() would update a
     * row whose id is already set.
     */
    @Modifying
    @Query("INSERT INTO event (id, post_id, start_date, end_date) VALUES (:id, :postId, :startDate, :endDate)")
    fun insert(id: UUID, postId: PostId, startDate: Instant, endDate: Instant?)
}
