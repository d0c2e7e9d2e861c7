/*
 * GraphQL resolvers for posts, built on Netflix DGS. Root queries and mutations pass their
 * arguments to PostService, or to DeleteService for deletion, together with the
 * AuthorizationContext taken from the request's DGS custom context. Domain results are converted
 * with toGql before they are returned. The nested fields of Post are resolved separately: each one
 * reads the parent Post through getSource and asks a per-request DataLoader for its key, so
 * lookups for many posts in one response can be batched. Timestamps arrive as epoch seconds and
 * become Instant values here.
 */
package de.braretix.news.domain.post

import com.netflix.graphql.dgs.DgsComponent
import com.netflix.graphql.dgs.DgsData
import com.netflix.graphql.dgs.DgsDataFetchingEnvironment
import com.netflix.graphql.dgs.DgsMutation
import com.netflix.graphql.dgs.DgsQuery
import com.netflix.graphql.dgs.InputArgument
import com.netflix.graphql.dgs.context.DgsContext

import de.braretix.news.auth.AuthorizationContext
import de.braretix.news.domain.channel.ChannelDataLoader
import de.braretix.news.domain.delete.DeleteService
import de.braretix.news.domain.post.model.PostAction
import de.braretix.news.domain.post.model.PostTranslation
import de.braretix.news.domain.post.model.TranslationLanguage
import de.braretix.news.domain.reaction.ReactionDataLoader
import de.braretix.news.domain.user.ProfileDataLoader
import de.braretix.news.graphql.generated.types.AddPostInput
import de.braretix.news.graphql.generated.types.Attachment
import de.braretix.news.graphql.generated.types.Channel
import de.braretix.news.graphql.generated.types.Comment
import de.braretix.news.graphql.generated.types.Likes
import de.braretix.news.graphql.generated.types.Poll
import de.braretix.news.graphql.generated.types.Post
import de.braretix.news.graphql.generated.types.Profile
import de.braretix.news.graphql.generated.types.Reaction
import de.braretix.news.graphql.generated.types.UpdatePostInput
import de.braretix.news.id.ChannelId
import de.braretix.news.id.PostId
import de.braretix.news.id.ProfileId
import de.braretix.news.util.Sort

import graphql.execution.DataFetcherResult

import java.time.Instant
import java.util.concurrent.CompletableFuture

import org.dataloader.DataLoader

/**
 * Holds no state of its own beyond the two injected services, so every resolver depends only on
 * its arguments and the current request's environment.
 */
@DgsComponent
class PostDataFetcher(val postService: PostService, val deleteService: DeleteService) {

    /**
     * The paging values and the scheduled and pinned flags go to the service unchanged; any
     * filtering or permission check happens there, using the caller's authorization context.
     */
    @DgsQuery(field = "channelPosts")
    fun channelPosts(
        dfe: DgsDataFetchingEnvironment,
        @InputArgument channelId: ChannelId,
        @InputArgument offset: Int,
        @InputArgument limit: Int,
        @InputArgument scheduled: Boolean,
        @InputArgument pinned: Boolean
    ): List<Post> =
        postService.getChannelPosts(
            channelId,
            offset,
            limit,
            scheduled,
            pinned,
            DgsContext.getCustomContext<AuthorizationContext>(dfe)
        ).map { it.toGql() }

    @DgsQuery(field = "events")
    fun events(dfe: DgsDataFetchingEnvironment): List<Post> {
        // The context's type argument is inferred from the parameter type of getEvents, where the
        // other resolvers name AuthorizationContext explicitly.
        return postService.getEvents(DgsContext.getCustomContext(dfe))
            .map { it.toGql() }
    }

    @DgsQuery(field = "feed")
    fun feed(
        dfe: DgsDataFetchingEnvironment,
        @InputArgument offset: Int,
        @InputArgument limit: Int,
        @InputArgument pinned: Boolean
    ): List<Post> {
        return postService.getFeed(
            offset,
            limit,
            pinned,
            DgsContext.getCustomContext<AuthorizationContext>(dfe)
        ).map { it.toGql() }
    }

    @DgsQuery(field = "post")
    fun post(@InputArgument id: PostId, dfe: DgsDataFetchingEnvironment): Post? {
        // A null from the service becomes a null field result rather than an error, so the
        // schema's post field must be nullable.
        val post = postService.findById(id, DgsContext.getCustomContext<AuthorizationContext>(dfe))
        return post?.toGql()
    }

    @DgsMutation(field = "addPost")
    fun addPost(@InputArgument input: AddPostInput, dfe: DgsDataFetchingEnvironment): Post {
        // The id is generated before the service call because the poll and the event domain
        // objects are built from it before the post exists; the poll's own id is then passed on so
        // the answers point at that poll.
        val newId = PostId.random()
        val poll = input.poll?.toPollDomain(newId)

        // Each epoch-seconds input is read as seconds, not milliseconds: a value of 90 becomes an
        // Instant 90 seconds after the Unix epoch. A missing value stays null.
        return postService.create(
            channelId = input.channelId,
            title = input.title,
            text = input.text,
            jsonContent = input.jsonContent,
            postId = newId,
            attachments = input.attachments?.attachmentIds ?: listOf(),
            coverElementId = input.attachments?.coverElementId,
            event = input.event?.toDomain(newId),
            pinExpiration = input.pinExpiration?.let { Instant.ofEpochSecond(it) },
            poll = poll,
            pollAnswers = input.poll?.toPollAnswerDomain(poll?.id, input.poll),
            publishDate = input.publishDate?.let { Instant.ofEpochSecond(it) },
            deleteDate = input.deleteDate?.let { Instant.ofEpochSecond(it) },
            authContext = DgsContext.getCustomContext(dfe)
        ).toGql()
    }

    @DgsMutation(field = "updatePost")
    fun updatePost(@InputArgument input: UpdatePostInput, dfe: DgsDataFetchingEnvironment):
            Post {
        // Unlike creation, the poll is tied to the id of the existing post taken from the input.
        val poll = input.poll?.toPollDomain(input.id)

        return postService.update(
            postId = input.id,
            title = input.title,
            text = input.text,
            jsonContent = input.jsonContent,
            attachments = input.attachments?.attachmentIds,
            coverElementId = input.attachments?.coverElementId,
            event = input.event?.toDomain(input.id),
            pin = input.unpin?.not(),
            pinExpiration = input.pinExpiration?.let { Instant.ofEpochSecond(it) },
            poll = poll,
            pollAnswers = input.poll?.toPollAnswerDomain(poll?.id, input.poll),
            deletePoll = input.deletePoll,
            publishDate = input.publishDate?.let { Instant.ofEpochSecond(it) },
            published = input.published,
            lastKnownModifyDate = input.lastKnownModifyDate?.let { Instant.ofEpochSecond(it) },
            deleteDate = input.deleteDate?.let { Instant.ofEpochSecond(it) },
            removeDeleteDate = input.removeDeleteDate,
            authContext = DgsContext.getCustomContext(dfe)
        ).toGql()
    }

    @DgsMutation(field = "setPostPinned")
    fun setPostPinned(
        @InputArgument id: PostId,
        @InputArgument pinned: Boolean,
        dfe: DgsDataFetchingEnvironment
    ): Post {
        // Only the id, the pin flag and the context are supplied, so this relies on update's
        // default values for every other parameter.
        return postService.update(
            postId = id,
            pin = pinned,
            authContext = DgsContext.getCustomContext(dfe)
        ).toGql()
    }

    @DgsMutation(field = "deletePost")
    fun deletePost(@InputArgument id: PostId, dfe: DgsDataFetchingEnvironment): PostId {
        // Returns whatever id the delete service reports, not a Post, so no toGql conversion
        // happens here.
        return deleteService.markPostForDeletion(id, DgsContext.getCustomContext(dfe))
    }

    @DgsData(parentType = "Post", field = "attachments")
    fun attachments(dfe: DgsDataFetchingEnvironment): CompletableFuture<Attachment> {
        // Keyed by the parent post's id; the DataLoader registered for AttachmentDataLoader
        // completes the future once its batch runs.
        val dl: DataLoader<PostId, Attachment> = dfe.getDataLoader(AttachmentDataLoader::class.java)
        val post = dfe.getSource<Post>()
        return dl.load(post.id)
    }

    @DgsData(parentType = "Post", field = "author")
    fun author(dfe: DgsDataFetchingEnvironment): CompletableFuture<Profile?> {
        val dl: DataLoader<ProfileId, Profile?> = dfe.getDataLoader(ProfileDataLoader::class.java)
        val post = dfe.getSource<Post>()
        return dl.load(post.authorId)
    }

    @DgsData(parentType = "Post", field = "editor")
    fun editor(dfe: DgsDataFetchingEnvironment): CompletableFuture<Profile?> {
        val post = dfe.getSource<Post>()
        if (post.editorId == null) {
            // Without an editor the loader is never asked; the future completes with null on the
            // common fork-join pool instead.
            return CompletableFuture.supplyAsync { null }
        }
        val dl: DataLoader<ProfileId, Profile?> = dfe.getDataLoader(ProfileDataLoader::class.java)
        return dl.load(post.editorId)
    }

    @DgsData(parentType = "Post", field = "channel")
    fun channel(dfe: DgsDataFetchingEnvironment): CompletableFuture<Channel> {
        val dl: DataLoader<ChannelId, Channel> = dfe.getDataLoader(ChannelDataLoader::class.java)
        val post = dfe.getSource<Post>()
        return dl.load(post.channelId)
    }

    /**
     * The sort argument arrives as a plain parameter, not through InputArgument, and is bound by
     * DGS from the field's arguments.
     */
    @DgsData(parentType = "Post", field = "comments")
    fun comments(sort: Sort, dfe: DgsDataFetchingEnvironment): CompletableFuture<Comment?> {
        val postId = dfe.getSource<Post>().id
        val dl: DataLoader<PostIdWithSortOrder, Comment?> =
            dfe.getDataLoader(CommentDataLoader::class.java)
        // The key pairs the post id with the sort order, so the same post requested with two
        // different sorts counts as two separate loader keys.
        return dl.load(PostIdWithSortOrder(postId, sort))
    }

    @DgsData(parentType = "Post", field = "poll")
    fun poll(dfe: DgsDataFetchingEnvironment): CompletableFuture<Poll?> {
        val dl: DataLoader<PostId, Poll?> = dfe.getDataLoader(PollDataLoader::class.java)
        val post = dfe.getSource<Post>()
        return dl.load(post.id)
    }

    @DgsData(parentType = "Post", field = "reactions")
    fun reactions(dfe: DgsDataFetchingEnvironment): CompletableFuture<Reaction?> {
        val dl: DataLoader<PostId, Reaction?> = dfe.getDataLoader(ReactionDataLoader::class.java)
        val post = dfe.getSource<Post>()
        return dl.load(post.id)
    }

    @DgsMutation(field = "translatePost")
    fun translatePost(
        @InputArgument postId: PostId,
        @InputArgument title: String,
        @InputArgument text: String,
        @InputArgument pollQuestion: String?,
        @InputArgument pollAnswers: List<String>?,
        @InputArgument targetLanguage: TranslationLanguage,
        dfe: DgsDataFetchingEnvironment
    ): PostTranslation {

        // The translation is returned as the service produces it, with no toGql step; the title,
        // text and poll strings come from the caller, not from the stored post.
        return postService.translatePost(
            postId,
            title,
            text,
            pollQuestion,
            pollAnswers,
            targetLanguage,
            DgsContext.getCustomContext(dfe)
        )
    }

    @DgsData(parentType = "Post", field = "commentCount")
    fun commentCount(dfe: DgsDataFetchingEnvironment): CompletableFuture<Int?> {
        val post = dfe.getSource<Post>()
        // Declared with a non-null Int value although the field is typed Int?, so a post absent
        // from the loader's result resolves to null.
        val dl: DataLoader<PostId, Int> = dfe.getDataLoader(CommentCountByPostIds::class.java)
        return dl.load(post.id)
    }

    @DgsData(parentType = "Post", field = "allowedActions")
    fun allowedActions(dfe: DgsDataFetchingEnvironment): CompletableFuture<Set<PostAction>?> {
        val post = dfe.getSource<Post>()
        // Allowed actions are computed per post by the loader, which lets the client read
        // permissions in the same query that lists the posts.
        val dl: DataLoader<PostId, Set<PostAction>?> =
            dfe.getDataLoader(AllowedPostActionsDataLoader::class.java)
        return dl.load(post.id)
    }

    @DgsData(parentType = "Post", field = "likes")
    fun likes(dfe: DgsDataFetchingEnvironment): DataFetcherResult<Likes> {
        val post = dfe.getSource<Post>()

        // No data is loaded here. An empty Likes object is returned, and the post id is attached
        // as local context, which graphql-java hands to the resolvers of the Likes fields so they
        // know which post they belong to.
        return DataFetcherResult.newResult<Likes>()
            .data(Likes())
            .localContext(post.id)
            .build()
    }
}
