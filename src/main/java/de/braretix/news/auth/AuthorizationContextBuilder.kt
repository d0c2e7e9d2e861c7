/*
 * Turns the caller's request headers into an AuthorizationContext that DGS hands to data fetchers
 * and data loaders. It passes the three repositories along, so the context's checks query the
 * database at the moment they run. The tenant and user ids must parse as Long, or the request
 * fails with 401.
 */
package de.braretix.news.auth

import com.netflix.graphql.dgs.context.DgsCustomContextBuilderWithRequest

import de.braretix.news.domain.channel.ChannelRepo
import de.braretix.news.domain.channel.permission.ChannelPermissionRepo
import de.braretix.news.domain.post.PostRepo
import de.braretix.news.id.ProfileId
import de.braretix.news.id.TenantId

import org.springframework.http.HttpHeaders
import org.springframework.http.HttpStatus
import org.springframework.stereotype.Component
import org.springframework.web.context.request.WebRequest
import org.springframework.web.server.ResponseStatusException

/**
 * Builds the AuthorizationContext of each GraphQL request from the headers that the sign-in gateway
 * sets. A request without tenant or user is refused.
 */
@Component
class AuthorizationContextBuilder(
    private val channelRepo: ChannelRepo,
    private val channelPermissionRepo: ChannelPermissionRepo,
    private val postRepo: PostRepo,
) : DgsCustomContextBuilderWithRequest<AuthorizationContext> {
    override fun build(
        extensions: Map<String, Any>?,
        headers: HttpHeaders?,
        webRequest: WebRequest?
    ): AuthorizationContext {
        fun header(name: String) = headers?.getFirst(name)
        // A header that is absent or not a number, such as "abc", fails the same way. The tenant
        // is checked first, so a request that lacks both headers names X-Tenant-Id.
        val tenantId = header("X-Tenant-Id")?.toLongOrNull() ?: throw missing("X-Tenant-Id")
        val user = header("X-User-Id")?.toLongOrNull() ?: throw missing("X-User-Id")
        // X-Super-Admin counts only when it reads "true" in any letter case; an absent header or
        // "yes" gives false.
        return AuthorizationContext(
            TenantId(tenantId),
            ProfileId.fromValue(user),
            header("X-Super-Admin").toBoolean(),
            channelRepo,
            channelPermissionRepo,
            postRepo,
        )
    }

    private fun missing(header: String) = ResponseStatusException(HttpStatus.UNAUTHORIZED, "$header is missing.")
}
