/*
 * Joins personal and managed subscriptions into one set of channel ids.
 */
package de.braretix.news.domain.subscription

import de.braretix.news.domain.subscription.managed.ManagedSubscriptionRepo
import de.braretix.news.domain.subscription.personal.PersonalSubscriptionRepo
import de.braretix.news.id.ChannelId
import de.braretix.news.id.ProfileId

import org.springframework.stereotype.Component

/**
 * The set union drops duplicates: personal {c1, c2} and managed {c2, c3} give {c1, c2, c3}. All
 * managed subscriptions are read with findAll.
 */
@Component
class SubscriptionRepoWrapper(
    private val personalSubscriptionRepo: PersonalSubscriptionRepo,
    private val managedSubscriptionRepo: ManagedSubscriptionRepo,
) {
    /**
     * The channels that the user subscribed to, and those that everybody is subscribed to.
     */
    fun getSubscribedChannelIds(user: ProfileId): Set<ChannelId> =
        personalSubscriptionRepo.findAllByProfileId(user).map { it.channelId }.toSet() +
            managedSubscriptionRepo.findAll().map { it.channelId }
}
