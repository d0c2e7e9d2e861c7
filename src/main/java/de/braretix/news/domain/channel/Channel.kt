/*
 * A tenant's channel. The deleted flag marks it for later removal and hides it from reads.
 */
package de.braretix.news.domain.channel

import de.braretix.news.id.ChannelId
import de.braretix.news.id.TenantId

import org.springframework.data.annotation.Id

data class Channel(
    @Id
    val id: ChannelId,
    val tenantId: TenantId,
    val name: String,
    val deleted: Boolean,
)

enum class ChannelAction { CREATE_POST, DELETE }
