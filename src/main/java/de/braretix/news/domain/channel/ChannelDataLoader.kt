/*
 * Batches channel lookups into one findAllById call, which also returns deleted channels. An id
 * without a row is left out of the map, so the loader resolves it to null.
 */
package de.braretix.news.domain.channel

import com.netflix.graphql.dgs.DgsDataLoader

import de.braretix.news.id.ChannelId

import java.util.concurrent.CompletableFuture.completedFuture

import org.dataloader.MappedBatchLoader

import de.braretix.news.graphql.generated.types.Channel as GqlChannel

@DgsDataLoader(name = "channels")
class ChannelDataLoader(private val channelRepo: ChannelRepo) : MappedBatchLoader<ChannelId, GqlChannel> {
    override fun load(keys: Set<ChannelId>) = completedFuture(
        channelRepo.findAllById(keys).associate { it.id to GqlChannel.Builder().withId(it.id).withName(it.name).build() }
    )
}
