/*
 * Queries channels by tenant and deletion state, and marks or removes deleted ones.
 */
package de.braretix.news.domain.channel

import de.braretix.news.id.ChannelId
import de.braretix.news.id.ProfileId
import de.braretix.news.id.TenantId

import java.time.Instant

import org.springframework.data.jdbc.repository.query.Modifying
import org.springframework.data.jdbc.repository.query.Query
import org.springframework.data.repository.CrudRepository

interface ChannelRepo : CrudRepository<Channel, ChannelId> {
    @Query("SELECT id FROM channel WHERE tenant_id = :tenantId AND deleted = false")
    fun getIdsByTenant(tenantId: TenantId): List<ChannelId>

    fun getByIdAndDeletedFalse(id: ChannelId): Channel

    /**
     * AuthorizationContext reads through this query, so a channel of another tenant, or a deleted
     * one, counts as unreadable.
     */
    fun existsByIdAndTenantIdAndDeletedFalse(id: ChannelId, tenantId: TenantId): Boolean

    /**
     * Marking at time T lets a later deleteMarked call remove the row once deletedBefore is after
     * T. The comparison is strict, so deletedBefore equal to T keeps the row.
     */
    @Modifying
    @Query("UPDATE channel SET deleted = :deleted, deleted_by = :deletedBy, deleted_at = :deletedAt WHERE id = :id")
    fun updateDeleted(id: ChannelId, deleted: Boolean, deletedBy: ProfileId, deletedAt: Instant)

    /**
     * Removes the channels that were marked for deletion before the given time.
     */
    @Modifying
    @Query("DELETE FROM channel WHERE deleted = true AND deleted_at < :deletedBefore")
    fun deleteMarked(deletedBefore: Instant)
}
