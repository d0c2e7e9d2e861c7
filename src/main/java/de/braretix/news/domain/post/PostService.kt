/*
 * Creates, edits, lists, publishes, unpins and translates news posts within channels, checking
 * each caller action through the AuthorizationContext. Write methods change rows through the
 * repositories inside a Spring transaction. They hand Kafka permission messages and application
 * events to transactionSupport.afterCommit, so those side effects are registered separately from
 * the database writes. Read methods pick a PostRepo query method reference from the scheduled and
 * pinned flags and run it through convertPaging. Shared private helpers store polls, check that
 * the cover is among the attachments, collect subscribed channels, and derive pin expiry and
 * pinnedAt during edits.
 */
package de.braretix.news.domain.post

import de.braretix.news.auth.AuthorizationContext
import de.braretix.news.connector.drive.DriveApiConnector
import de.braretix.news.connector.permission.PermissionKafkaProducer
import de.braretix.news.connector.translation.TranslationConnector
import de.braretix.news.domain.attachment.AttachmentRepo
import de.braretix.news.domain.channel.ChannelAction
import de.braretix.news.domain.channel.ChannelRepo
import de.braretix.news.domain.channel.permission.PermissionRole
import de.braretix.news.domain.event.Event
import de.braretix.news.domain.event.EventRepo
import de.braretix.news.domain.poll.Poll
import de.braretix.news.domain.poll.PollAnswer
import de.braretix.news.domain.poll.PollAnswerRepo
import de.braretix.news.domain.poll.PollRepo
import de.braretix.news.domain.post.error.PostAlreadyUpdatedException
import de.braretix.news.domain.post.model.PostAction
import de.braretix.news.domain.post.model.PostTranslation
import de.braretix.news.domain.post.model.TranslationLanguage
import de.braretix.news.domain.subscription.SubscriptionRepoWrapper
import de.braretix.news.domain.tenant.TenantRepo
import de.braretix.news.events.PostCreatedEvent
import de.braretix.news.events.PostPublishedEvent
import de.braretix.news.events.PostUpdatedEvent
import de.braretix.news.events.PostUpdatedMentions
import de.braretix.news.id.ChannelId
import de.braretix.news.id.DocumentId
import de.braretix.news.id.PostId
import de.braretix.news.kafka.KafkaPublishOperation
import de.braretix.news.util.QuillUtils
import de.braretix.news.util.TransactionSupport
import de.braretix.news.util.Unauthorized
import de.braretix.news.util.convertPaging

import java.time.Instant
import java.time.temporal.ChronoUnit

import org.springframework.data.domain.PageRequest
import org.springframework.data.relational.core.dialect.Dialect
import org.springframework.data.relational.core.dialect.OracleDialect
import org.springframework.context.ApplicationEventPublisher
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * Spring service built by constructor injection; dbDialect is consulted only to pick the Oracle
 * variant of the events query.
 */
@Service
class PostService(
    private val attachmentRepo: AttachmentRepo,
    private val channelRepo: ChannelRepo,
    private val eventRepo: EventRepo,
    private val pollRepo: PollRepo,
    private val pollAnswerRepo: PollAnswerRepo,
    private val driveApiConnector: DriveApiConnector,
    private val postRepo: PostRepo,
    private val permissionKafkaProducer: PermissionKafkaProducer,
    private val subscriptionRepoWrapper: SubscriptionRepoWrapper,
    private val tenantRepo: TenantRepo,
    private val transactionSupport: TransactionSupport,
    private val translationConnector: TranslationConnector,
    private val eventPublisher: ApplicationEventPublisher,
    private val dbDialect: Dialect
) {
    @Transactional
    fun create(
        channelId: ChannelId,
        title: String,
        text: String,
        jsonContent: String,
        postId: PostId = PostId.random(),
        attachments: List<DocumentId> = emptyList(),
        coverElementId: DocumentId? = null,
        event: Event? = null,
        pinExpiration: Instant?,
        poll: Poll? = null,
        pollAnswers: List<PollAnswer>? = null,
        publishDate: Instant? = null,
        deleteDate: Instant?,
        commentsDisabled: Boolean? = false,
        createNotifications: Boolean = true,
        createDate: Instant = Instant.now(),
        authContext: AuthorizationContext,
    ): Post {
        // The channel permission is checked before any validation or write, so an unauthorized
        // caller gets no date or attachment errors.
        authContext.checkChannelAction(channelId, ChannelAction.CREATE_POST)
        // A cover id with an empty attachment list is rejected, so the cover must also be sent as
        // an attachment.
        checkCoverInAttachments(attachments, coverElementId)

        val now = Instant.now()
        // isAfter is strict, so a publishDate equal to now is rejected just like a past one.
        if (publishDate != null && publishDate.isAfter(now).not()) {
            throw IllegalArgumentException("If provided, 'publishDate' must be a date in the future.")
        }
        if (pinExpiration != null && pinExpiration.isAfter(now).not()) {
            throw IllegalArgumentException("If provided, 'pinExpiration' must be a date in the future.")
        }
        // Only a pin expiry strictly before the publish date is rejected here; equal instants
        // pass.
        if (pinExpiration != null && publishDate != null && pinExpiration < publishDate) {
            throw IllegalArgumentException("If provided, 'pinExpiration' must be set after publication date.")
        }

        // After the checks above, any non-null publishDate lies in the future, so isScheduled is
        // true exactly when publishDate is given. Example: publishDate = now + 1h stores that date
        // with published false; null stores createDate with published true.
        val isScheduled = publishDate != null && publishDate.isAfter(now)
        // createDate fills two positions. The value after pinExpiration is now only when a pin
        // expiry was given, matching how update sets pinnedAt.
        postRepo.insert(
            postId,
            authContext.user,
            channelId,
            createDate,
            createDate,
            title,
            text,
            jsonContent,
            coverElementId,
            pinExpiration,
            if (pinExpiration != null) now else null,
            if (publishDate != null && isScheduled) publishDate else createDate,
            isScheduled.not(),
            deleteDate = deleteDate
        )

        if (event != null) {
            // The event row uses event.postId as carried by the event, not the postId parameter.
            eventRepo.insert(event.id, event.postId, event.startDate, event.endDate)
        }

        if (attachments.isNotEmpty()) {
            // Each stored attachment gets its position in the list returned by addFiles as its
            // index.
            driveApiConnector.addFiles(attachments, postId, authContext.user).forEachIndexed { index, attachment ->
                attachmentRepo.insert(
                    attachment.documentId,
                    postId,
                    attachment.mimeType,
                    attachment.name,
                    attachment.size,
                    index
                )
            }
        }

        // A poll sent without answers is not stored at all.
        if (poll != null && !pollAnswers.isNullOrEmpty()) {
            insertPoll(poll, pollAnswers, postId)
        }

        // The post is read back after all inserts, so the returned value and the after-commit
        // messages reflect the stored row.
        val post = postRepo.getByIdAndDeletedFalse(postId)
        transactionSupport.afterCommit {
            // The publish message and the MANAGER grant for the creator are sent together, and
            // waitForCompletion blocks before any application event is published.
            KafkaPublishOperation(
                permissionKafkaProducer.publishPost(post.id, post.channelId, post.published),
                permissionKafkaProducer.addPermission(
                    post.id, authContext.user, PermissionRole.MANAGER
                ),
            ).waitForCompletion()
            eventPublisher.publishEvent(PostCreatedEvent(post, authContext.tenantId))

            // A scheduled post gets only the created event here; its published event comes later
            // from publishScheduledPosts.
            if (post.published) {
                eventPublisher.publishEvent(PostPublishedEvent(post, authContext.tenantId, createNotifications))
            }
        }
        return post
    }

    /**
     * Partial edit: each null parameter keeps the stored value, and the changed copy is saved at
     * the end. lastKnownModifyDate gives optimistic concurrency at one-second precision.
     */
    @Transactional
    fun update(
        postId: PostId,
        title: String? = null,
        text: String? = null,
        jsonContent: String? = null,
        attachments: List<DocumentId>? = null,
        coverElementId: DocumentId? = null,
        event: Event? = null,
        pin: Boolean? = null,
        pinExpiration: Instant? = null,
        poll: Poll? = null,
        pollAnswers: List<PollAnswer>? = null,
        deletePoll: Boolean? = null,
        publishDate: Instant? = null,
        published: Boolean? = null,
        lastKnownModifyDate: Instant? = null,
        deleteDate: Instant? = null,
        removeDeleteDate: Boolean? = null,
        authContext: AuthorizationContext,
    ): Post {
        val origin = postRepo.getByIdAndDeletedFalse(postId)
        authContext.checkPostAction(origin.id, PostAction.EDIT)
        // A cover change with attachments null is rejected, so setting a cover means sending the
        // full attachment list.
        checkCoverInAttachments(attachments, coverElementId)

        val updateCoverElement = coverElementId != null
        // True only for a transition from unpublished to published; repeating published = true on
        // a published post does nothing.
        val publishNow = !origin.published && published == true
        val now = Instant.now()

        // The stored modify date is truncated to seconds before comparing. Example: stored
        // 10:00:05.734 matches a client value of 10:00:05, but 10:00:05.734 sent as is fails.
        if (lastKnownModifyDate != null && lastKnownModifyDate != origin.modifyDate.truncatedTo(ChronoUnit.SECONDS)) {
            throw PostAlreadyUpdatedException("Post has already been edited by someone else.")
        }
        // Any published = false is rejected, so a post can never be unpublished, and a published
        // post cannot get a future publish date.
        if ((origin.published && publishDate != null && publishDate > now) || published == false) {
            throw IllegalArgumentException("Already published posts may not be planned again.")
        }
        // The expiry must be strictly after now and strictly after the new publishDate if one is
        // sent, otherwise after the stored one.
        if (pinExpiration != null) {
            if (pinExpiration.isAfter(now).not()) {
                throw IllegalArgumentException("Pin expiration must be a date in the future.")
            }
            if (publishDate != null) {
                if (pinExpiration.isAfter(publishDate).not()) {
                    throw IllegalArgumentException("'pinExpiration' must be set after publication date.")
                }
            } else if (pinExpiration.isAfter(origin.publishDate).not()) {
                throw IllegalArgumentException("'pinExpiration' must be set after publication date.")
            }
        }


        val newTitle = title ?: origin.title
        val newText = text ?: origin.text
        val newEvent = event ?: origin.event
        val newCoverElementId = if (updateCoverElement) coverElementId else origin.coverElementId
        val newJsonContent = jsonContent ?: origin.jsonContent
        // pin true derives a 14-day expiry, pin false clears it, and an explicit pinExpiration
        // wins over both.
        val newPinExpiration = getPinExpiration(pinExpiration, pin, origin, now, publishDate)
        // With pin null and no stored pinnedAt, a new expiry sets pinnedAt to now. Example:
        // pinExpiration sent on an unpinned post gives pinnedAt = now.
        val pinnedAt = getPinnedAt(pin, origin) ?: newPinExpiration?.let { now }
        // Publishing now overrides any publishDate sent in the same call.
        val newPublishDate = if (publishNow) now else publishDate ?: origin.publishDate
        val newPublished = published ?: origin.published
        // removeDeleteDate = true clears the date even when a deleteDate is also sent.
        val newDeleteDate = if (removeDeleteDate == true) null else deleteDate ?: origin.deleteDate

        // user is replaced by the editor, so the stored user becomes the last editor.
        val updatedPost = origin.copy(
            modifyDate = now,
            title = newTitle,
            text = newText,
            jsonContent = newJsonContent,
            coverElementId = newCoverElementId,
            deleteDate = newDeleteDate,
            pinExpiration = newPinExpiration,
            pinnedAt = pinnedAt,
            publishDate = newPublishDate,
            published = newPublished,
            user = authContext.user,
            event = newEvent,
        )

        // attachments null leaves them untouched, and an empty list removes every attachment. The
        // diff is by document id, and files are removed from the drive before their rows are
        // deleted.
        if (attachments != null) {
            val originAttachmentIds = this.attachmentRepo.findAllByPostId(postId).map { it.id }
            val toDelete = originAttachmentIds - attachments
            toDelete.forEach {
                this.driveApiConnector.deleteFile(it, authContext.user)
            }
            this.attachmentRepo.deleteAllById(toDelete)
            // Attachments that are kept retain their stored index, so reordering existing ones is
            // not persisted.
            val toAdd = attachments.filter { it !in originAttachmentIds }
            // Each added file is stored with its position in the request's list as its index.
            this.driveApiConnector.addFiles(toAdd, postId, authContext.user).forEach { attachment ->
                this.attachmentRepo.insert(
                    attachment.documentId,
                    postId,
                    attachment.mimeType,
                    attachment.name,
                    attachment.size,
                    attachments.indexOf(attachment.documentId)
                )
            }
        }

        // The existing poll is read before any insert, so deletePoll together with a new poll
        // removes the old poll and keeps the new one.
        val originPoll = this.pollRepo.findByPostId(origin.id)
        if (poll != null && !pollAnswers.isNullOrEmpty()) {
            insertPoll(poll, pollAnswers, postId)
        }

        if (deletePoll == true && originPoll != null) {
            this.pollRepo.deleteById(originPoll.id)
        }

        transactionSupport.afterCommit {
            // Change detection uses the request parameters, so sending an unchanged title still
            // counts as a change.
            val titleOrTextChanged = title != null || text != null
            if (origin.published && titleOrTextChanged || publishNow) {
                eventPublisher.publishEvent(PostUpdatedEvent(postId))
            }
            // Publishing takes precedence, so mention notifications are not sent in the same call
            // as publishing.
            if (publishNow) {
                permissionKafkaProducer.publishPost(updatedPost.id, updatedPost.channelId, true)
                eventPublisher.publishEvent(PostPublishedEvent(updatedPost, authContext.tenantId))
            } else if (text != null && origin.published) {
                // Mentions are compared on jsonContent but only when text was sent. Example: old
                // mentions {a, b} and new {b, c} notify only c.
                val originMentions = QuillUtils.extractMentions(origin.jsonContent)
                val updateMentions = QuillUtils.extractMentions(updatedPost.jsonContent)
                val newMentions = updateMentions - originMentions
                if (newMentions.isNotEmpty()) {
                    eventPublisher.publishEvent(PostUpdatedMentions(updatedPost, authContext.tenantId, newMentions))
                }
            }
        }

        // The save runs after the after-commit block is registered but inside the same
        // transaction, and the saved entity is returned.
        return postRepo.save(updatedPost)
    }

    /**
     * Lists one channel's posts. scheduled selects unpublished posts, and pinned selects posts
     * with a pin expiry ordered by pinnedAt.
     */
    fun getChannelPosts(
        channelId: ChannelId,
        offset: Int,
        limit: Int,
        scheduled: Boolean,
        pinned: Boolean,
        authContext: AuthorizationContext
    ): List<Post> {
        // convertPaging supplies page index and size derived from offset and limit and collects
        // the page contents.
        val posts = convertPaging(offset, limit) { pageIndex, pageSize ->
            val pageable = PageRequest.of(pageIndex, pageSize)
            val postsQuery = getMatchingChannelQuery(scheduled, pinned)
            postsQuery(postRepo, channelId, pageable).content
        }
        // Read access is checked on the fetched post ids after the query rather than used to
        // filter the results.
        authContext.checkReadAll(posts.map { it.id })
        return posts
    }

    /**
     * No per-post check follows the query, because getSubscribedChannels already limits the
     * channels to readable ones.
     */
    fun getFeed(offset: Int, limit: Int, pinned: Boolean, authContext: AuthorizationContext): List<Post> {
        val subscribedChannelIds = getSubscribedChannels(authContext)
        // The query is chosen once, outside the paging lambda.
        val feedQuery = getMatchingFeedQuery(pinned)
        return convertPaging(offset, limit) { pageIndex, pageSize ->
            val pageable = PageRequest.of(pageIndex, pageSize)
            feedQuery(postRepo, subscribedChannelIds, pageable).content
        }
    }

    fun getEvents(authContext: AuthorizationContext): List<Post> {
        val channelIds = getSubscribedChannels(authContext)
        // Returning early avoids running an IN query with an empty id set.
        if (channelIds.isEmpty()) return emptyList()
        if(dbDialect is OracleDialect) {
            return postRepo.getEventsOracle(channelIds)
        }
        return postRepo.getEvents(channelIds)
    }

    /**
     * No permission check is made here. Results follow the order of postIds, and ids without a row
     * are omitted; indexOf makes the sort quadratic in the list size.
     */
    @Unauthorized
    fun findAllByIds(postIds: List<PostId>): List<Post> {
        return postRepo.findAllPostsById(postIds).sortedBy { postIds.indexOf(it.id) }
    }

    fun getById(id: PostId, authContext: AuthorizationContext): Post {
        return findById(id, authContext) ?: throw NoSuchElementException("Post with id :'$id' does not exist.")
    }

    fun findById(id: PostId, authContext: AuthorizationContext): Post? {
        // A missing post returns null before any permission check, so getById turns that into
        // NoSuchElementException.
        val post = postRepo.findByIdAndDeleted(id) ?: return null
        authContext.checkRead(post.id)
        return post
    }

    @Unauthorized
    fun findByIdDeleted(id: PostId): Post? = postRepo.findByIdAndDeleted(id, true)

    /**
     * Considers every channel of the tenant that the caller may read and returns the first page of
     * size limit.
     */
    fun latest(
        authContext: AuthorizationContext,
        pinnedOnly: Boolean = false,
        limit: Int = 8,
    ): List<Post> {
        val channelIds = channelRepo.getIdsByTenant(authContext.tenantId)
        val channelIdsReadable = authContext.filterReadable(channelIds)
        return getByChannelIds(channelIdsReadable, pinnedOnly, limit)
    }

    /**
     * Same as latest, but only for the given channels that the caller may read.
     */
    fun byChannelIds(
        channelIds: Collection<ChannelId>,
        authContext: AuthorizationContext,
        pinnedOnly: Boolean = false,
        limit: Int = 8,
    ): List<Post> {
        val channelIdsReadable = authContext.filterReadable(channelIds)
        return getByChannelIds(channelIdsReadable, pinnedOnly, limit)
    }

    /**
     * Both branches read only page zero. Pinned posts are ordered by pinnedAt and others by
     * publishDate, newest first.
     */
    private fun getByChannelIds(
        channelIds: Collection<ChannelId>,
        pinnedOnly: Boolean = false,
        limit: Int = 8,
    ): List<Post> = if (pinnedOnly) {
        val request = PageRequest.of(0, limit)
        postRepo
            .findByChannelIdInAndPinExpirationNotNullAndPublishedTrueAndDeletedFalseOrderByPinnedAtDesc(
                channelIds,
                request
            )
            .content
    } else {
        val request = PageRequest.of(0, limit)
        postRepo
            .findByChannelIdInAndPublishedTrueAndDeletedFalseOrderByPublishDateDesc(channelIds, request)
            .content
    }


    /**
     * Marks every due unpublished post as published in one save. After commit, each one gets a
     * Kafka publish message plus updated and published events, using the tenant of its channel.
     */
    @Transactional
    @Unauthorized
    fun publishScheduledPosts(): List<Post> {
        val posts = postRepo.getByDeletedFalseAndPublishedFalseAndPublishDateLessThanEqual()
            .map { it.copy(published = true) }
        val publishedPosts: List<Post> = postRepo.saveAll(posts).toList()
        transactionSupport.afterCommit {
            for (post in publishedPosts) {
                // One channel lookup per post supplies the tenant id, which is not stored on the
                // post.
                val channel = channelRepo.getByIdAndDeletedFalse(post.channelId)
                permissionKafkaProducer.publishPost(post.id, post.channelId, true)
                eventPublisher.publishEvent(PostUpdatedEvent(post.id))
                eventPublisher.publishEvent(PostPublishedEvent(post, channel.tenantId))
            }
        }
        return publishedPosts
    }

    /**
     * Clears both pin fields of every post whose expiry has passed, so such posts leave the pinned
     * queries.
     */
    @Unauthorized
    fun unpinPostsAfterPinExpiration() {
        postRepo.getByDeletedFalseAndPinExpirationLessThanEqual()
            .map { it.copy(pinExpiration = null, pinnedAt = null) }
            .let { postRepo.saveAll(it) }
    }

    /**
     * Translates the title, poll question and answers in one batch and the HTML text in a separate
     * call. The result keeps the originals next to the translations.
     */
    fun translatePost(
        postId: PostId,
        title: String,
        text: String,
        pollQuestion: String?,
        pollAnswers: List<String>?,
        targetLanguage: TranslationLanguage,
        authContext: AuthorizationContext
    ): PostTranslation {
        authContext.checkRead(postId)
        // A tenant without a deeplKey fails before any translation request is made.
        val deeplKey = tenantRepo.getById(authContext.tenantId).deeplKey
            ?: throw IllegalArgumentException("This Tenant has no deeplKey.")
        // Example: title T, question Q and answers [A1, A2] give [T, Q, A1, A2]. Without Q they
        // give [T, A1, A2], with answers from index 1.
        val translationInput = (listOfNotNull(title, pollQuestion) + (pollAnswers ?: emptyList()))
        val translationOutput =
            translationConnector.translateTexts(translationInput, targetLanguage, deeplKey)

        val titleTranslated = translationOutput.first()
        // Without a poll question, the answers start right after the title.
        val answersStart = if (pollQuestion != null) 2 else 1
        val pollQuestionTranslated = pollQuestion?.let { translationOutput[1] }
        // Answers are returned only when outputs exist after the title and question. With a
        // question and no answers, the size is two and the result is null.
        val pollAnswersTranslated =
            translationOutput.takeIf { it.size > answersStart }?.subList(answersStart, translationOutput.size)

        return PostTranslation(
            postId = postId,
            targetLanguage = targetLanguage,
            text = text,
            translatedText = translationConnector.translateHtml(text, targetLanguage, deeplKey),
            title = title,
            translatedTitle = titleTranslated,
            pollQuestion = pollQuestion,
            translatedPollQuestion = pollQuestionTranslated,
            pollAnswers = pollAnswers,
            translatedPollAnswers = pollAnswersTranslated,
        )
    }

    /**
     * Stores the poll and then each answer. Answers are linked through their own pollId, not
     * poll.id.
     */
    private fun insertPoll(
        poll: Poll,
        pollAnswers: List<PollAnswer>,
        postId: PostId
    ) {
        this.pollRepo.insert(poll.id, poll.question, poll.allowMultipleAnswers, postId, poll.privacy)
        pollAnswers.forEach {
            this.pollAnswerRepo.insert(it.id, it.text, it.position, it.pollId)
        }
    }

    /**
     * Returns an unbound PostRepo method reference. scheduled means published false, and pinned
     * means a non-null pin expiry ordered by pinnedAt; otherwise posts are ordered by publishDate.
     */
    private fun getMatchingChannelQuery(scheduled: Boolean, pinned: Boolean) =
        if (scheduled && pinned) {
            PostRepo::findByChannelIdAndPublishedFalseAndPinExpirationNotNullAndDeletedFalseOrderByPinnedAtDesc
        } else if (scheduled && !pinned) {
            PostRepo::findByChannelIdAndPublishedFalseAndDeletedFalseOrderByPublishDateDesc
        } else if (!scheduled && pinned) {
            PostRepo::findByChannelIdAndPublishedTrueAndPinExpirationNotNullAndDeletedFalseOrderByPinnedAtDesc
        } else {
            PostRepo::findByChannelIdAndPublishedTrueAndDeletedFalseOrderByPublishDateDesc
        }

    /**
     * Feed variant over a set of channels, which always returns published posts only.
     */
    private fun getMatchingFeedQuery(pinned: Boolean) =
        if (pinned) {
            PostRepo::findByChannelIdInAndPublishedTrueAndPinExpirationNotNullAndDeletedFalseOrderByPinnedAtDesc
        } else {
            PostRepo::findByChannelIdInAndPublishedTrueAndDeletedFalseOrderByPublishDateDesc
        }

    // checks if the coverElement attachment is also added as an attachment to the Post
    private fun checkCoverInAttachments(attachmentIds: List<DocumentId>?, coverElementId: DocumentId?) {
        if (coverElementId == null) {
            return
        }
        if (attachmentIds == null || !attachmentIds.contains(coverElementId)) {
            throw IllegalArgumentException("""
                |You tried to set attachment with id $coverElementId as cover element,
                |but this attachment was not included in the attachment array.
                |Submitted attachment ids: $attachmentIds. 
            """.trimMargin())
        }
    }

    /**
     * Keeps subscribed channels that belong to the caller's tenant and are readable. The set
     * removes duplicates.
     */
    private fun getSubscribedChannels(authContext: AuthorizationContext): Set<ChannelId> {
        val channelIdsOfTenant = channelRepo.getIdsByTenant(authContext.tenantId)
        // find all subscribed channels for this user
        val subscribed = subscriptionRepoWrapper.getSubscribedChannelIds(authContext.user)
            .filter { channelIdsOfTenant.contains(it) }
        return authContext
            .filterReadable(subscribed)
            .toSet()
    }

    /**
     * Precedence: explicit expiry, then the stored one when pin is null, then 14 days from the
     * effective publish time when pin is true, else null. Example: a post published yesterday and
     * pinned gets now + 14 days.
     */
    private fun getPinExpiration(
        pinExpiration: Instant?,
        pin: Boolean?,
        origin: Post,
        now: Instant,
        publishDate: Instant?
    ): Instant? {
        return if (pinExpiration != null) {
            pinExpiration
        } else if (pin == null) {
            origin.pinExpiration
        } else if (pin) {
            // Only a stored publish date strictly before now counts as already published here;
            // otherwise the new or stored publish date is the base.
            if (origin.publishDate.isBefore(now)) {
                now.plus(14, ChronoUnit.DAYS)
            } else if (publishDate == null) {
                origin.publishDate.plus(14, ChronoUnit.DAYS)
            } else {
                publishDate.plus(14, ChronoUnit.DAYS)
            }
        } else {
            null
        }
    }

    /**
     * pin true uses a fresh Instant.now(), slightly later than update's now that is used for
     * modifyDate.
     */
    private fun getPinnedAt(pin: Boolean?, origin: Post) =
        if (pin == null) origin.pinnedAt
        else if (pin) Instant.now()
        else null
}
