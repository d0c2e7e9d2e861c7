/*
 * Resolves the GraphQL config query. The root resolver builds the domain Config from the request's
 * authorization context through ConfigService and maps it to the generated type. The nested user
 * field is resolved separately through the profile data loader.
 */
package de.braretix.news.domain.config

import com.netflix.graphql.dgs.DgsComponent
import com.netflix.graphql.dgs.DgsData
import com.netflix.graphql.dgs.DgsDataFetchingEnvironment
import com.netflix.graphql.dgs.DgsQuery
import com.netflix.graphql.dgs.context.DgsContext

import de.braretix.news.auth.AuthorizationContext
import de.braretix.news.domain.user.ProfileDataLoader
import de.braretix.news.graphql.generated.types.Profile
import de.braretix.news.id.ProfileId

import java.util.concurrent.CompletableFuture

import de.braretix.news.graphql.generated.types.Config as GqlConfig

@DgsComponent
class ConfigDataFetcher(
    private val configService: ConfigService,
) {
    @DgsQuery
    fun config(dfe: DgsDataFetchingEnvironment): GqlConfig {
        // The custom context must be the request's AuthorizationContext, because getConfig takes
        // both the tenant id and the read check from it.
        val ctx = DgsContext.getCustomContext<AuthorizationContext>(dfe)
        return configService.getConfig(ctx).toGql()
    }

    @DgsData(parentType = "Config", field = "user")
    fun user(dfe: DgsDataFetchingEnvironment): CompletableFuture<Profile> {
        // The profile is keyed by the caller's user id, not by anything on the parent Config, and
        // loads go through the batching data loader.
        val loader = dfe.getDataLoader<ProfileId, Profile>(ProfileDataLoader::class.java)
        return loader.load(DgsContext.getCustomContext<AuthorizationContext>(dfe).user)
    }
}

private fun Config.toGql(): GqlConfig = GqlConfig.Builder()
    .withId(id)
    .withMayCreateChannel(mayCreateChannel)
    .withMayVisitNonActiveProfile(mayVisitNonActiveProfile)
    .withTranslationEnabled(translationEnabled)
    .withMigrationEnabled(migrationEnabled)
    .build()
