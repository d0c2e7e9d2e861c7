/*
 * Maps profile rows and batches profile lookups into one findAllById call. A profile id without a
 * row is left out of the map, so the loader resolves it to null.
 */
package de.braretix.news.domain.user

import com.netflix.graphql.dgs.DgsDataLoader

import de.braretix.news.id.ProfileId

import java.util.concurrent.CompletableFuture.completedFuture

import org.dataloader.MappedBatchLoader
import org.springframework.data.annotation.Id
import org.springframework.data.repository.CrudRepository

import de.braretix.news.graphql.generated.types.Profile as GqlProfile

data class Profile(
    @Id
    val id: ProfileId,
    val name: String,
)

interface ProfileRepo : CrudRepository<Profile, ProfileId>

@DgsDataLoader(name = "profiles")
class ProfileDataLoader(private val profileRepo: ProfileRepo) : MappedBatchLoader<ProfileId, GqlProfile> {
    override fun load(keys: Set<ProfileId>) = completedFuture(
        profileRepo.findAllById(keys).associate { it.id to GqlProfile.Builder().withId(it.id).withName(it.name).build() }
    )
}
