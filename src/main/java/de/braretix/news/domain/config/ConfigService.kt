/*
 * Builds a tenant's Config from the caller's rights, the tenant's stored translation key and a
 * migration switch read from application properties.
 */
package de.braretix.news.domain.config

import de.braretix.news.auth.AuthorizationContext
import de.braretix.news.domain.tenant.TenantRepo

import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service

@Service
class ConfigService(
    private val tenantRepo: TenantRepo,
    @Value("\${just.news.externalMigration.enabled:false}")
    private val migrationEnabled: Boolean,
) {
    /**
     * Reads only the caller's own tenant, after a read check. mayVisitNonActiveProfile is just the
     * super-admin flag. Translation is on when deeplKey is neither null nor blank. Migration needs
     * both the property, which defaults to false, and super-admin.
     */
    fun getConfig(authContext: AuthorizationContext): Config {
        val tenantId = authContext.tenantId
        authContext.checkRead(tenantId)
        val isSuperAdmin = authContext.isSuperAdmin
        val mayCreateChannel = authContext.mayCreateChannel()
        val tenant = tenantRepo.getById(tenantId)
        return Config(
            tenantId,
            mayCreateChannel,
            isSuperAdmin,
            !tenant.deeplKey.isNullOrBlank(),
            migrationEnabled && isSuperAdmin,
        )
    }
}
