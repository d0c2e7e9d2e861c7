/*
 * Soft-deletes channels and posts and later purges them for good. Marking sets the deleted flag
 * with the deleting user and time, drops a channel's subscriptions and marks its live posts. Kafka
 * permission removals and application events are queued to run only after the transaction commits.
 * A separate purge pass removes marked channels, posts and post reactions once the deletion delay
 * has passed. System-triggered paths record a fixed system user instead of a caller.
 */
package de.braretix.news.domain.delete

import de.braretix.news.auth.AuthorizationContext
import de.braretix.news.connector.permission.PermissionItem
import de.braretix.news.connector.permission.PermissionKafkaProducer
import de.braretix.news.connector.superoperty.SuperopertyConnector
import de.braretix.news.domain.channel.ChannelAction
import de.braretix.news.domain.channel.ChannelRepo
import de.braretix.news.domain.channel.permission.ChannelPermissionRepo
import de.braretix.news.domain.channel.permission.PermissionRole
import de.braretix.news.domain.post.Post
import de.braretix.news.domain.post.PostRepo
import de.braretix.news.domain.post.model.PostAction
import de.braretix.news.domain.reaction.ReactionRepo
import de.braretix.news.domain.subscription.managed.ManagedSubscriptionRepo
import de.braretix.news.domain.subscription.personal.PersonalSubscriptionRepo
import de.braretix.news.events.ChannelDeletedEvent
import de.braretix.news.events.PostDeletedEvent
import de.braretix.news.id.ChannelId
import de.braretix.news.id.PostId
import de.braretix.news.id.ProfileId
import de.braretix.news.id.TenantId
import de.braretix.news.kafka.KafkaPublishOperation
import de.braretix.news.util.TransactionSupport
import de.braretix.news.util.Unauthorized

import java.time.Instant

import org.springframework.context.ApplicationEventPublisher
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class DeleteService(
    private val channelRepo: ChannelRepo,
    private val personalSubscriptionRepo: PersonalSubscriptionRepo,
    private val managedSubscriptionRepo: ManagedSubscriptionRepo,
    private val channelPermissionRepo: ChannelPermissionRepo,
    private val postRepo: PostRepo,
    private val reactionRepo: ReactionRepo,
    private val transactionSupport: TransactionSupport,
    private val permissionKafkaProducer: PermissionKafkaProducer,
    private val eventPublisher: ApplicationEventPublisher,
    private val superopertyConnector: SuperopertyConnector,
) {

    // Recorded as the deleting user for deletions not triggered by a user
    private val systemUser = ProfileId.fromValue(-1L)

    /**
     * Finally deletes channels and posts that were marked for deletion longer ago than the deletion delay.
     */
    @Transactional
    fun deleteChannelsAndPosts() {
        // Example: with a 30-day delay run at noon, anything marked before noon thirty days
        // earlier is purged, and later marks wait for a later run.
        val now = Instant.now()
        val deleteOlderThan = now.minus(superopertyConnector.getDeletionDelay())
        channelRepo.deleteMarked(deleteOlderThan)
        val postIds = postRepo.findPostIdsToDelete(deleteOlderThan)
        // Skipped when nothing is due, so no delete runs with an empty id list. Reactions go first
        // so none are left keyed to removed posts.
        if (postIds.isNotEmpty()) {
            reactionRepo.deleteByItemIdsIn(postIds)
            postRepo.deleteAllById(postIds)
        }
    }

    /**
     * Marks all Channels of a tenant for deletion.
     */
    @Unauthorized
    @Transactional
    fun markAllChannelsAndPostsForDeletion(tenantId: TenantId) {
        // Uses the private overload, so no channel permission check runs and every channel is
        // recorded as deleted by the system user.
        channelRepo.getIdsByTenant(tenantId).forEach { markChannelForDeletion(systemUser, it) }
    }

    /**
     * Marks the Channel with the given id and all its Posts for deletion.
     */
    @Transactional
    fun markChannelForDeletion(channelId: ChannelId, authContext: AuthorizationContext): ChannelId {
        // Throws before anything changes if the caller may not delete this channel. The work is
        // then recorded under the caller's own profile id.
        authContext.checkChannelAction(channelId, ChannelAction.DELETE)
        return markChannelForDeletion(authContext.user, channelId)
    }

    /**
     * Order of steps: flag the channel, remove personal and managed subscriptions, then mark the
     * channel's not-yet-deleted posts with the same user.
     */
    private fun markChannelForDeletion(user: ProfileId, channelId: ChannelId): ChannelId {
        channelRepo.updateDeleted(channelId, true, user, Instant.now())
        personalSubscriptionRepo.deleteByChannelId(channelId)
        managedSubscriptionRepo.deleteByChannelId(channelId)
        markPostsForDeletionByChannel(channelId, user)

        // Permissions are read here, inside the transaction, because the after-commit callback
        // only publishes what was collected.
        val channelPermissions = channelPermissionRepo.findAllByChannelId(channelId)
            .map { PermissionItem(it.id, it.granteeId, it.role) }
        // Runs only after commit, so Kafka and listeners never see a deletion that was rolled
        // back. It blocks until both sends finish before publishing the ChannelDeletedEvent, which
        // carries an empty set.
        transactionSupport.afterCommit {
            KafkaPublishOperation(
                permissionKafkaProducer.deleteItem(channelId),
                permissionKafkaProducer.deletePermissions(channelPermissions),
            ).waitForCompletion()
            eventPublisher.publishEvent(ChannelDeletedEvent(channelId, emptySet()))
        }
        return channelId
    }

    /**
     * Marks a Post for deletion.
     */
    @Transactional
    fun markPostForDeletion(postId: PostId, authContext: AuthorizationContext): PostId {
        val post = postRepo.findById(postId)
        // An unknown post id is ignored without error and still returned. The permission check
        // runs only for an existing post.
        post.ifPresent {
            authContext.checkPostAction(it.id, PostAction.DELETE)
            markPostsForDeletion(setOf(it), authContext.user)
        }
        return postId
    }

    private fun markPostsForDeletionByChannel(channelId: ChannelId, user: ProfileId) {
        val posts = postRepo.findByChannelIdAndDeletedFalse(channelId)
        markPostsForDeletion(posts, user)
    }

    /**
     * Marks all posts for deletion that have a delete date in the past.
     */
    @Unauthorized
    fun markPostsForDeletion() {
        // Picks up posts whose scheduled delete date has been reached and marks them as the system
        // user, with no caller check.
        val posts = postRepo.getByDeletedFalseAndDeleteDateLessThanEqual()
        markPostsForDeletion(posts, systemUser)
    }

    fun markPostsForDeletion(posts: Collection<Post>, user: ProfileId) {
        // Empty input returns early, so no update runs and no after-commit callback is registered.
        if (posts.isEmpty()) {
            return
        }
        // Duplicates collapse by Post equality, so passing the same post twice yields one update,
        // one permission entry and one event.
        val uniquePosts = posts.toSet()
        val postIds = uniquePosts.map { it.id }.toSet()
        postRepo.updateDeletedByIds(postIds, true, user, Instant.now())

        // For each post, one MANAGER permission granted to its author is sent for removal.
        val postPermissions =
            uniquePosts.map { PermissionItem(it.id, it.authorId, PermissionRole.MANAGER) }
        transactionSupport.afterCommit {
            KafkaPublishOperation(
                permissionKafkaProducer.deleteItems(postIds),
                permissionKafkaProducer.deletePermissions(postPermissions),
            ).waitForCompletion()
            // One PostDeletedEvent per unique id, published only after both Kafka sends complete.
            postIds.forEach { eventPublisher.publishEvent(PostDeletedEvent(it)) }
        }
    }
}
