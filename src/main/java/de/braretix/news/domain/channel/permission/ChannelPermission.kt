/*
 * Grants profiles a role in a channel. AuthorizationContext asks
 * existsByChannelIdAndGranteeIdAndRole with MANAGER to decide who manages a channel.
 */
package de.braretix.news.domain.channel.permission

import de.braretix.news.id.ChannelId
import de.braretix.news.id.ProfileId

import java.util.UUID

import org.springframework.data.annotation.Id
import org.springframework.data.repository.CrudRepository

data class ChannelPermission(
    @Id
    val id: UUID,
    val channelId: ChannelId,
    val granteeId: ProfileId,
    val role: PermissionRole,
)

/**
 * MANAGER is the only role, so every stored permission is a manager grant.
 */
enum class PermissionRole { MANAGER }

interface ChannelPermissionRepo : CrudRepository<ChannelPermission, UUID> {
    fun findAllByChannelId(channelId: ChannelId): List<ChannelPermission>

    fun existsByChannelIdAndGranteeIdAndRole(channelId: ChannelId, granteeId: ProfileId, role: PermissionRole): Boolean
}
