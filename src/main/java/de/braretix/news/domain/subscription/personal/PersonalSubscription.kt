/*
 * Stores which profile subscribed to which channel, reads a profile's subscriptions, and removes
 * all subscriptions to one channel.
 */
package de.braretix.news.domain.subscription.personal

import de.braretix.news.id.ChannelId
import de.braretix.news.id.ProfileId

import java.util.UUID

import org.springframework.data.annotation.Id
import org.springframework.data.jdbc.repository.query.Modifying
import org.springframework.data.jdbc.repository.query.Query
import org.springframework.data.repository.CrudRepository

data class PersonalSubscription(
    @Id
    val id: UUID,
    val channelId: ChannelId,
    val profileId: ProfileId,
)

interface PersonalSubscriptionRepo : CrudRepository<PersonalSubscription, UUID> {
    fun findAllByProfileId(profileId: ProfileId): List<PersonalSubscription>

    /**
     * Removes every profile's subscription to the channel in one statement.
     */
    @Modifying
    @Query("DELETE FROM personal_subscription WHERE channel_id = :channelId")
    fun deleteByChannelId(channelId: ChannelId)
}
