/*
 * A tenant row holding the optional DeepL key that TranslationConnector calls take.
 */
package de.braretix.news.domain.tenant

import de.braretix.news.id.TenantId

import org.springframework.data.annotation.Id
import org.springframework.data.repository.CrudRepository

data class Tenant(
    @Id
    val id: TenantId,
    val deeplKey: String?,
)

interface TenantRepo : CrudRepository<Tenant, TenantId> {
    fun getById(id: TenantId): Tenant
}
