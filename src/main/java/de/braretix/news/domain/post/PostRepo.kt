/*
 * Spring Data JDBC repository for posts that mixes queries derived from method names, hand-written
 * SQL and default methods that split large ID sets into chunks of at most 1000 before querying.
 * Posts are soft-deleted: most reads keep only rows whose deleted flag is false, and the delete
 * flag, actor and time are set in bulk by updateDeletedByIds. Each deprecated query is paired with
 * a default wrapper that does the chunking. Upcoming events come from two SQL variants, one using
 * PostgreSQL functions and one using Oracle syntax.
 */
package de.braretix.news.domain.post

import de.braretix.news.id.ChannelId
import de.braretix.news.id.DocumentId
import de.braretix.news.id.PostId
import de.braretix.news.id.ProfileId

import java.time.Instant
import java.util.stream.Stream

import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.jdbc.repository.query.Modifying
import org.springframework.data.jdbc.repository.query.Query
import org.springframework.data.repository.CrudRepository
import org.springframework.data.repository.PagingAndSortingRepository
import org.springframework.data.repository.query.Param

/**
 * Repository with access to posts in database.
 */
interface PostRepo : CrudRepository<Post, PostId>, PagingAndSortingRepository<Post, PostId> {
    @Modifying
    @Query(
        """
       INSERT INTO post (id, author_id, channel_id, create_date, modify_date, title, text, json_content, cover_element_id, deleted, pin_expiration, pinned_at, publish_date, published, delete_date)
       VALUES(:postId, :authorId, :channelId, :createDate, :modifyDate, :title, :text, :jsonContent, :coverElementId, :deleted, :pinExpiration, :pinnedAt, :publishDate, :published, :deleteDate)
    """
    )
    /**
     * Writes every column from the arguments, including the id, so the caller supplies it. Because
     * deleted has a default but deleteDate after it does not, a caller relying on the default must
     * pass deleteDate by name.
     */
    fun insert(
        @Param("postId") postId: PostId,
        @Param("authorId") authorId: ProfileId,
        @Param("channelId") channelId: ChannelId,
        @Param("createDate") createDate: Instant,
        @Param("modifyDate") modifyDate: Instant,
        @Param("title") title: String,
        @Param("text") text: String,
        @Param("jsonContent") jsonContent: String,
        @Param("coverElementId") coverElementId: DocumentId?,
        @Param("pinExpiration") pinExpiration: Instant?,
        @Param("pinnedAt") pinnedAt: Instant?,
        @Param("publishDate") publishDate: Instant,
        @Param("published") published: Boolean,
        @Param("deleted") deleted: Boolean = false,
        @Param("deleteDate") deleteDate: Instant?,
    )

    /**
     * Non-nullable return, unlike findByIdAndDeleted, which yields null when no row matches.
     */
    fun getByIdAndDeletedFalse(postId: PostId): Post
    fun findByChannelIdAndDeletedFalse(channelId: ChannelId): Set<Post>
    fun findAllPostsById(postIds: Collection<PostId>): Set<Post> {
        // Calls CrudRepository.findAllById once per chunk and does not filter out deleted posts.
        // For example, 2500 ids become three calls of 1000, 1000 and 500, merged into one set.
        // Empty input issues no query and returns an empty set.
        return postIds.chunked(1000).flatMap { idChunk -> findAllById(idChunk.toSet()) }.toSet()
    }

    /**
     * Takes channel ids already turned into strings by findPostIdsByChannelIds and returns ids of
     * non-deleted posts only.
     */
    @Query("Select id FROM post WHERE deleted = '0' and channel_id IN (:channelIds)")
    @Deprecated("Do not use this function directly. Use findPostIdsByChannelIds instead.")
    fun queryPostIdsByChannelIds(@Param("channelIds") channelIds: List<String>): List<PostId>

    fun findPostIdsByChannelIds(channelIds: Set<ChannelId>): Set<PostId> {
        return channelIds
            .chunked(1000)
            .flatMap { chunk -> queryPostIdsByChannelIds(chunk.map { it.toTypedString() }) }
            .toSet()
    }

    fun findByChannelIdInAndDeletedFalse(channelIds: Set<ChannelId>): Set<Post>

    fun findByChannelIdAndPublishedFalseAndDeletedFalseOrderByPublishDateDesc(
        channelId: ChannelId,
        pageable: Pageable
    ): Page<Post>

    // pageable queries
    fun findByChannelIdAndPublishedFalseAndPinExpirationNotNullAndDeletedFalseOrderByPinnedAtDesc(
        channelId: ChannelId,
        pageable: Pageable
    ): Page<Post>

    fun findByChannelIdInAndPublishedTrueAndDeletedFalseOrderByPublishDateDesc(
        ids: Collection<ChannelId>,
        pageable: Pageable
    ): Page<Post>

    /**
     * Keeps only pinned posts, meaning pinExpiration is set, across several channels, with the
     * newest pinnedAt first.
     */
    fun findByChannelIdInAndPinExpirationNotNullAndPublishedTrueAndDeletedFalseOrderByPinnedAtDesc(
        ids: Collection<ChannelId>,
        pageable: Pageable
    ): Page<Post>

    fun findByChannelIdAndPublishedTrueAndDeletedFalseOrderByPublishDateDesc(
        channelId: ChannelId,
        pageable: Pageable
    ): Page<Post>

    fun findByChannelIdAndPublishedTrueAndPinExpirationNotNullAndDeletedFalseOrderByPinnedAtDesc(
        channelId: ChannelId,
        pageable: Pageable
    ): Page<Post>

    fun findByChannelIdInAndPublishedTrueAndPinExpirationNotNullAndDeletedFalseOrderByPinnedAtDesc(
        ids: Collection<ChannelId>,
        pageable: Pageable
    ): Page<Post>

    /**
     * The Instant.now() default is evaluated on each call; the result is non-deleted posts whose
     * deleteDate is at or before that moment.
     */
    fun getByDeletedFalseAndDeleteDateLessThanEqual(deleteDate: Instant = Instant.now()): Set<Post>
    /**
     * Returns non-deleted posts whose pin has expired at or before the given time.
     */
    fun getByDeletedFalseAndPinExpirationLessThanEqual(pinExpiration: Instant = Instant.now()): Set<Post>
    /**
     * Returns unpublished, non-deleted posts whose publishDate has been reached.
     */
    fun getByDeletedFalseAndPublishedFalseAndPublishDateLessThanEqual(publishDate: Instant = Instant.now()): Set<Post>

    /**
     * Returns only soft-deleted rows whose deleted_at is strictly earlier than the given time.
     */
    @Query("SELECT id FROM post WHERE deleted = '1' AND deleted_at < :timeToDelete")
    fun findPostIdsToDelete(@Param("timeToDelete") timeToDelete: Instant): Set<PostId>

    /**
     * Joins each post to its events, so a post with several upcoming events can appear once per
     * event. Event columns are aliased with an event_ prefix, and rows are limited to 1000 ordered
     * by start date. clock_timestamp() is PostgreSQL's current time.
     */
    @Query(
        """
        SELECT 
            post.*,
            event.id AS event_id,
            event.post_id AS event_post_id,
            event.end_date AS event_end_date,
            event.start_date AS event_start_date
        FROM post INNER JOIN event ON post.id = event.post_id
        WHERE
            post.channel_id IN (:channelIds) 
            AND post.deleted ='0'
            AND post.published = '1'
            AND event.start_date >= clock_timestamp()
        ORDER BY event.start_date
        LIMIT 1000
        """
    )
    fun getEvents(channelIds: Set<ChannelId>): List<Post>

    /**
     * Same query as getEvents, written with Oracle's SYSDATE and FETCH FIRST instead of
     * clock_timestamp and LIMIT.
     */
    @Query(
        """
        SELECT 
            post.*,
            event.id AS event_id,
            event.post_id AS event_post_id,
            event.end_date AS event_end_date,
            event.start_date AS event_start_date
        FROM post INNER JOIN event ON post.id = event.post_id
        WHERE
            post.channel_id IN (:channelIds) 
            AND post.deleted ='0'
            AND post.published = '1'
            AND event.start_date >= SYSDATE
        ORDER BY event.start_date
        FETCH FIRST 1000 ROWS ONLY
        """
    )
    fun getEventsOracle(channelIds: Set<ChannelId>): List<Post>

    @Modifying
    @Query(
        """
        UPDATE post
        SET deleted = :deleted, deleted_by = :deletedBy, deleted_at = :deletedAt 
        WHERE id in (:ids)
    """
    )
    /**
     * Sets the flag, actor and timestamp on every listed post in one statement, with the whole set
     * placed in a single IN list.
     */
    fun updateDeletedByIds(
        @Param("ids") ids: Set<PostId>,
        @Param("deleted") deleted: Boolean,
        @Param("deletedBy") deletedBy: ProfileId,
        @Param("deletedAt") deletedAt: Instant
    )

    fun findByIdAndDeleted(id: PostId, deleted: Boolean = false): Post?

    @Deprecated("Do not use this function directly. Use findByIdInAndDeletedFalse instead.")
    fun queryByIdInAndDeletedFalse(ids: Set<PostId>): Set<Post>
    /**
     * Same chunking as findPostIdsByChannelIds; an empty set issues no query and returns an empty
     * set.
     */
    fun findByIdInAndDeletedFalse(postIds: Set<PostId>): Set<Post> {
        return postIds
            .chunked(1000)
            .flatMap { chunk -> queryByIdInAndDeletedFalse(chunk.toSet()) }
            .toSet()
    }

    /**
     * Returns a Stream of every non-deleted post.
     */
    fun getAllByDeletedFalse(): Stream<Post>
}
