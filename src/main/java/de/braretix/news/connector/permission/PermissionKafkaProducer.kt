/*
 * Sends item and permission changes to four Kafka topics, keying each message by the string form
 * of the item's id so that all messages about one item share a key. Every method returns the
 * future of its send, and the bulk methods combine theirs so that a caller can wait for the whole
 * batch.
 */
package de.braretix.news.connector.permission

import de.braretix.news.domain.channel.permission.PermissionRole
import de.braretix.news.id.ChannelId
import de.braretix.news.id.PostId
import de.braretix.news.id.ProfileId
import de.braretix.news.id.TypedId

import java.util.concurrent.CompletableFuture

import org.springframework.kafka.core.KafkaTemplate
import org.springframework.stereotype.Component

data class PermissionItem(val id: Any, val granteeId: ProfileId, val role: PermissionRole)

/**
 * Tells the permission service about items and permissions, as JSON messages keyed by the item.
 */
@Component
class PermissionKafkaProducer(private val kafkaTemplate: KafkaTemplate<String, Any>) {
    fun publishPost(postId: PostId, channelId: ChannelId, published: Boolean) =
        send(ITEM_PUBLISHED, postId, mapOf("itemId" to postId, "parentId" to channelId, "published" to published))

    fun addPermission(itemId: PostId, granteeId: ProfileId, role: PermissionRole) =
        send(PERMISSION_ADDED, itemId, PermissionItem(itemId, granteeId, role))

    fun deleteItem(itemId: TypedId) = send(ITEM_DELETED, itemId, mapOf("itemId" to itemId))

    /**
     * CompletableFuture.allOf completes when every send has completed and fails if any send fails.
     * An empty collection gives a future that is already complete.
     */
    fun deleteItems(itemIds: Collection<TypedId>) = CompletableFuture.allOf(*itemIds.map { deleteItem(it) }.toTypedArray())

    /**
     * Each message is keyed by the id field of its own PermissionItem.
     */
    fun deletePermissions(permissions: Collection<PermissionItem>) =
        CompletableFuture.allOf(*permissions.map { send(PERMISSION_DELETED, it.id, it) }.toTypedArray())

    private fun send(topic: String, key: Any, message: Any) = kafkaTemplate.send(topic, key.toString(), message)

    companion object {
        const val ITEM_PUBLISHED = "news.item.published"
        const val PERMISSION_ADDED = "news.permission.added"
        const val ITEM_DELETED = "news.item.deleted"
        const val PERMISSION_DELETED = "news.permission.deleted"
    }
}
