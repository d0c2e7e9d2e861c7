/*
 * Stores the channels that everybody is subscribed to, and removes the rows of one channel.
 */
package de.braretix.news.domain.subscription.managed

import de.braretix.news.id.ChannelId

import java.util.UUID

import org.springframework.data.annotation.Id
import org.springframework.data.jdbc.repository.query.Modifying
import org.springframework.data.jdbc.repository.query.Query
import org.springframework.data.repository.CrudRepository

/**
 * A channel that everybody is subscribed to.
 */
data class ManagedSubscription(
    @Id
    val id: UUID,
    val channelId: ChannelId,
)

interface ManagedSubscriptionRepo : CrudRepository<ManagedSubscription, UUID> {
    /**
     * Removes every managed subscription row of the channel; when there are none, it has no
     * effect.
     */
    @Modifying
    @Query("DELETE FROM managed_subscription WHERE channel_id = :channelId")
    fun deleteByChannelId(channelId: ChannelId)
}
