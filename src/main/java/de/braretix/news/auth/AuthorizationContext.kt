package de.braretix.news.auth

import de.braretix.news.domain.channel.ChannelAction
import de.braretix.news.domain.channel.ChannelRepo
import de.braretix.news.domain.channel.permission.ChannelPermissionRepo
import de.braretix.news.domain.channel.permission.PermissionRole
import de.braretix.news.domain.post.Post
import de.braretix.news.domain.post.PostRepo
import de.braretix.news.domain.post.model.PostAction
import de.braretix.news.id.ChannelId
import de.braretix.news.id.PostId
import de.braretix.news.id.ProfileId
import de.braretix.news.id.TenantId

/**
 * The caller of one request and what the caller may read and do. A refused check throws a
 * SecurityException that says what was refused.
 */
class AuthorizationContext(
    val tenantId: TenantId,
    val user: ProfileId,
    val isSuperAdmin: Boolean,
    private val channelRepo: ChannelRepo,
    private val channelPermissionRepo: ChannelPermissionRepo,
    private val postRepo: PostRepo,
) {
    /**
     * Only super admins may create channels; no channel role is checked.
     */
    fun mayCreateChannel() = isSuperAdmin

    fun checkRead(tenantId: TenantId) = check(tenantId == this.tenantId, "read $tenantId")

    /**
     * A post is readable where its channel is; an unpublished one only by those who may edit it.
     */
    fun checkRead(postId: PostId) {
        // An unknown post is a NoSuchElementException, not a SecurityException.
        val post = postRepo.findById(postId).orElseThrow { NoSuchElementException("Post with id :'$postId' does not exist.") }
        check(mayRead(post.channelId) && (post.published || mayEdit(post)), "read $postId")
    }

    /**
     * Stops at the first unknown or unreadable post; an empty collection passes.
     */
    fun checkReadAll(postIds: Collection<PostId>) = postIds.forEach { checkRead(it) }

    /**
     * Both channel actions need the same right: the channel is live in the caller's tenant, and
     * the caller manages it or is a super admin.
     */
    fun checkChannelAction(channelId: ChannelId, action: ChannelAction) =
        check(mayRead(channelId) && isManager(channelId), "$action in $channelId")

    /**
     * An unknown post is refused with a SecurityException here, because mayDoPostAction answers
     * false for it.
     */
    fun checkPostAction(postId: PostId, action: PostAction) = check(mayDoPostAction(postId, action), "$action $postId")

    /**
     * EDIT and DELETE are allowed alike: to the post's author, its channel's managers and super admins.
     */
    fun mayDoPostAction(postId: PostId, action: PostAction) = postRepo.findById(postId).map { mayEdit(it) }.orElse(false)

    fun filterReadable(channelIds: Collection<ChannelId>) = channelIds.filter { mayRead(it) }

    /**
     * The author loses edit rights once the channel is deleted.
     */
    private fun mayEdit(post: Post) = mayRead(post.channelId) && (post.authorId == user || isManager(post.channelId))

    /**
     * A deleted channel, or one in another tenant, is unreadable to everyone, super admins
     * included.
     */
    private fun mayRead(channelId: ChannelId) = channelRepo.existsByIdAndTenantIdAndDeletedFalse(channelId, tenantId)

    /**
     * Super admins count as managers of every channel without any permission row.
     */
    private fun isManager(channelId: ChannelId) = isSuperAdmin ||
        channelPermissionRepo.existsByChannelIdAndGranteeIdAndRole(channelId, user, PermissionRole.MANAGER)

    private fun check(allowed: Boolean, what: String) {
        if (!allowed) throw SecurityException("$user may not $what.")
    }
}
