/*
 * Batches the nested fields of many posts into one query per loader; the poll loader also reads
 * answers once for each poll it finds. Each loader answers with a map keyed like its request, and
 * java-dataloader resolves a key missing from that map to null. Loaders that fill every key with a
 * list therefore give an empty list instead of null. The allowed-actions loader reads the
 * AuthorizationContext that AuthorizationContextBuilder put into the DGS context.
 */
package de.braretix.news.domain.post

import com.netflix.graphql.dgs.DgsDataLoader
import com.netflix.graphql.dgs.context.DgsContext

import de.braretix.news.auth.AuthorizationContext
import de.braretix.news.domain.attachment.AttachmentRepo
import de.braretix.news.domain.comment.CommentRepo
import de.braretix.news.domain.poll.PollAnswerRepo
import de.braretix.news.domain.poll.PollRepo
import de.braretix.news.domain.post.model.PostAction
import de.braretix.news.graphql.generated.types.Attachment
import de.braretix.news.graphql.generated.types.Comment
import de.braretix.news.graphql.generated.types.Poll
import de.braretix.news.graphql.generated.types.PollAnswer
import de.braretix.news.id.PostId
import de.braretix.news.util.Sort

import java.util.concurrent.CompletableFuture.completedFuture

import org.dataloader.BatchLoaderEnvironment
import org.dataloader.MappedBatchLoader
import org.dataloader.MappedBatchLoaderWithContext

// The loaders of the nested Post fields, each keyed by the post.

data class PostIdWithSortOrder(val postId: PostId, val sort: Sort)

@DgsDataLoader(name = "attachments")
class AttachmentDataLoader(private val attachmentRepo: AttachmentRepo) : MappedBatchLoader<PostId, List<Attachment>> {
    /**
     * Rows arrive sorted by index across all posts, and groupBy keeps that order within each post.
     * A post without attachments gets an empty list.
     */
    override fun load(keys: Set<PostId>) = completedFuture(
        attachmentRepo.findAllByPostIdInOrderByIndex(keys)
            .groupBy({ it.postId }, {
                Attachment.Builder().withId(it.id).withName(it.name).withMimeType(it.mimeType).withSize(it.size).build()
            })
            .let { byPost -> keys.associateWith { byPost[it].orEmpty() } }
    )
}

@DgsDataLoader(name = "comments")
class CommentDataLoader(private val commentRepo: CommentRepo) : MappedBatchLoader<PostIdWithSortOrder, List<Comment>> {
    /**
     * Each post is queried only once, even when it is asked for in both sort orders. For keys (p1,
     * ASC) and (p1, DESC), both lists come from one read, and the second is reversed to newest
     * first. Any sort other than DESC keeps oldest first.
     */
    override fun load(keys: Set<PostIdWithSortOrder>) = completedFuture(
        commentRepo.findAllByPostIdInOrderByCreateDate(keys.map { it.postId }.toSet())
            .groupBy { it.postId }
            .let { byPost ->
                keys.associateWith { key ->
                    val comments = byPost[key.postId].orEmpty()
                    (if (key.sort == Sort.DESC) comments.reversed() else comments).map {
                        Comment.Builder().withId(it.id.toString()).withAuthorId(it.authorId).withText(it.text)
                            .withCreateDate(it.createDate.epochSecond).build()
                    }
                }
            }
    )
}

/**
 * The number of comments of each post; a post without comments has no count.
 */
@DgsDataLoader(name = "commentCounts")
class CommentCountByPostIds(private val commentRepo: CommentRepo) : MappedBatchLoader<PostId, Int> {
    /**
     * Rows are counted per post. A post with no comments has no entry in the map, so its count
     * resolves to null rather than 0.
     */
    override fun load(keys: Set<PostId>) =
        completedFuture(commentRepo.findAllByPostIdInOrderByCreateDate(keys).groupingBy { it.postId }.eachCount())
}

@DgsDataLoader(name = "polls")
class PollDataLoader(private val pollRepo: PollRepo, private val pollAnswerRepo: PollAnswerRepo) :
    MappedBatchLoader<PostId, Poll> {
    /**
     * A post without a poll has no entry and resolves to null. Each poll's answers are read in
     * position order.
     */
    override fun load(keys: Set<PostId>) = completedFuture(
        pollRepo.findAllByPostIdIn(keys).associate { poll ->
            val answers = pollAnswerRepo.findAllByPollIdOrderByPosition(poll.id).map {
                PollAnswer.Builder().withId(it.id.toString()).withText(it.text).withPosition(it.position).build()
            }
            poll.postId to Poll.Builder().withId(poll.id.toString()).withQuestion(poll.question)
                .withAllowMultipleAnswers(poll.allowMultipleAnswers).withPrivacy(poll.privacy).withAnswers(answers).build()
        }
    )
}

/**
 * The actions that the caller of the request may do on each post.
 */
@DgsDataLoader(name = "allowedPostActions")
class AllowedPostActionsDataLoader : MappedBatchLoaderWithContext<PostId, Set<PostAction>> {
    /**
     * mayDoPostAction ignores the action, so each post gets both EDIT and DELETE or neither. A
     * post id with no row gets an empty set.
     */
    override fun load(keys: Set<PostId>, environment: BatchLoaderEnvironment) = completedFuture(
        DgsContext.getCustomContext<AuthorizationContext>(environment).let { authContext ->
            keys.associateWith { postId -> PostAction.entries.filter { authContext.mayDoPostAction(postId, it) }.toSet() }
        }
    )
}
