/*
 * Loads the reactions of many posts in one query for the reactions field, and counts a post's
 * likes with one query per post for Likes.count.
 */
package de.braretix.news.domain.reaction

import com.netflix.graphql.dgs.DgsComponent
import com.netflix.graphql.dgs.DgsData
import com.netflix.graphql.dgs.DgsDataFetchingEnvironment
import com.netflix.graphql.dgs.DgsDataLoader

import de.braretix.news.id.PostId

import java.util.concurrent.CompletableFuture.completedFuture

import org.dataloader.MappedBatchLoader

import de.braretix.news.graphql.generated.types.Reaction as GqlReaction

@DgsDataLoader(name = "reactions")
class ReactionDataLoader(private val reactionRepo: ReactionRepo) : MappedBatchLoader<PostId, List<GqlReaction>> {
    /**
     * A post without reactions gets an empty list rather than null.
     */
    override fun load(keys: Set<PostId>) = completedFuture(
        reactionRepo.findAllByItemIdIn(keys)
            .groupBy({ it.itemId }, { GqlReaction.Builder().withId(it.id.toString()).withProfileId(it.profileId).withType(it.type).build() })
            .let { byPost -> keys.associateWith { byPost[it].orEmpty() } }
    )
}

/**
 * The count matches the type string "LIKE" exactly, so reactions stored under any other spelling
 * are not counted.
 */
@DgsComponent
class LikesDataFetcher(private val reactionRepo: ReactionRepo) {
    /**
     * Counts the LIKE reactions of the post whose id the `likes` field put into the local context.
     */
    @DgsData(parentType = "Likes", field = "count")
    fun count(dfe: DgsDataFetchingEnvironment): Int = reactionRepo.countByItemIdAndType(dfe.getLocalContext(), "LIKE")
}
