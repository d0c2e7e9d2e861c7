package de.braretix.news.events

import de.braretix.news.domain.post.Post
import de.braretix.news.id.ChannelId
import de.braretix.news.id.PostId
import de.braretix.news.id.ProfileId
import de.braretix.news.id.TenantId

// Application events for the other parts of the program, published after the change has committed.

data class PostCreatedEvent(val post: Post, val tenantId: TenantId)

/**
 * createNotifications is true unless the publisher sets it to false.
 */
data class PostPublishedEvent(val post: Post, val tenantId: TenantId, val createNotifications: Boolean = true)

data class PostUpdatedEvent(val postId: PostId)

data class PostUpdatedMentions(val post: Post, val tenantId: TenantId, val mentions: Set<ProfileId>)

data class PostDeletedEvent(val postId: PostId)

data class ChannelDeletedEvent(val channelId: ChannelId, val postIds: Set<PostId>)
