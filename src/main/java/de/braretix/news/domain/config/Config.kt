/*
 * Per-tenant feature and permission flags returned by the GraphQL config query, keyed by tenant
 * id.
 */
package de.braretix.news.domain.config

import de.braretix.news.id.TenantId

import org.springframework.data.annotation.Id

data class Config(
    @Id
    val id: TenantId,
    val mayCreateChannel: Boolean,
    val mayVisitNonActiveProfile: Boolean,
    val translationEnabled: Boolean,
    val migrationEnabled: Boolean,
)
