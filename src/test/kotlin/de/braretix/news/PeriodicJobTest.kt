/*
 * Calls the scheduled jobs and the service methods directly instead of through GraphQL. Each test
 * creates posts with future dates through addPost and then moves only some of them into the past
 * by SQL, so that exactly those become due while the rest serve as controls. Outcomes are read
 * from the post table and from the application events recorded during the test.
 */
package de.braretix.news

import de.braretix.news.domain.delete.DeleteService
import de.braretix.news.domain.post.PostService
import de.braretix.news.events.ChannelDeletedEvent
import de.braretix.news.events.PostDeletedEvent
import de.braretix.news.events.PostPublishedEvent
import de.braretix.news.id.ChannelId
import de.braretix.news.id.PostId
import de.braretix.news.id.TypedId

import java.time.Instant
import java.util.UUID

import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.beans.factory.annotation.Autowired

/**
 * The periodic jobs and the public calls of PostService and DeleteService.
 */
class PeriodicJobTest : NewsTest() {
    @Autowired
    lateinit var postService: PostService

    @Autowired
    lateinit var deleteService: DeleteService

    /**
     * One day ahead in epoch seconds. addPost refuses past publish and pin dates, so posts are
     * created with this value and backdated afterwards.
     */
    private val tomorrow = Instant.now().epochSecond + 86400

    /**
     * value is inlined as SQL, for example now() or an interval expression, while each id is
     * bound. One UPDATE runs per id.
     */
    private fun set(column: String, value: String, vararg ids: String) =
        ids.forEach { jdbc.update("UPDATE post SET $column = $value WHERE id = ?", it) }

    private fun postId(id: String) = TypedId.parse(id) as PostId

    /**
     * Answers the column as whatever JDBC maps it to, for example a Boolean for published.
     */
    private fun column(column: String, id: String) = jdbc.queryForObject("SELECT $column FROM post WHERE id = ?", Any::class.java, id)

    @Test
    fun `publishScheduledPosts publishes the posts that are due`() {
        val world = seed()
        // Two due posts against one control show that the job selects by date and does not touch
        // every post.
        val due = listOf(world.addPost("publishDate: $tomorrow"), world.addPost("publishDate: $tomorrow"))
        val notDue = world.addPost("publishDate: $tomorrow")
        set("publish_date", "now()", *due.toTypedArray())

        assertThat(postService.publishScheduledPosts().map { "${it.id}" }).containsAll(due).doesNotContain(notDue)

        // containsExactly also checks order: the two due posts first, then the control.
        assertThat(due.map { column("published", it) } + column("published", notDue)).containsExactly(true, true, false)
        assertThat(events.stream(PostPublishedEvent::class.java).map { "${it.post.id}" }).containsAll(due)
    }

    @Test
    fun `unpinPostsAfterPinExpiration unpins the posts whose pin expired`() {
        val world = seed()
        val expired = listOf(world.addPost("pinExpiration: $tomorrow"), world.addPost("pinExpiration: $tomorrow"))
        val pinned = world.addPost("pinExpiration: $tomorrow")
        set("pin_expiration", "now()", *expired.toTypedArray())

        postService.unpinPostsAfterPinExpiration()

        // An expired pin clears both pin_expiration and pinned_at, while a pin that has not
        // expired keeps pinned_at.
        assertThat(expired.flatMap { listOf(column("pin_expiration", it), column("pinned_at", it)) }).containsOnlyNulls()
        assertThat(column("pinned_at", pinned)).isNotNull()
    }

    @Test
    fun `markPostsForDeletion marks the posts whose delete date passed`() {
        val world = seed()
        val due = listOf(world.addPost("deleteDate: $tomorrow"), world.addPost("deleteDate: $tomorrow"))
        val notDue = world.addPost("deleteDate: $tomorrow")
        set("delete_date", "now()", *due.toTypedArray())

        deleteService.markPostsForDeletion()

        // A deletion made by the job records "profile:-1" as the deleter, whereas deletePost
        // records the calling user.
        assertThat(due.map { column("deleted_by", it) }).containsOnly("profile:-1")
        assertThat(column("deleted", notDue)).isEqualTo(false)
        assertThat(events.stream(PostDeletedEvent::class.java).map { "${it.postId}" }).containsAll(due)
    }

    @Test
    fun `deleteChannelsAndPosts removes what was marked longer ago than the deletion delay, reactions first`() {
        val world = seed()
        val old = listOf(world.addPost(), world.addPost())
        val young = world.addPost()
        (old + young).forEach { deleteService.markPostForDeletion(postId(it), world.auth()) }
        set("deleted_at", "now() - interval '31 days'", *old.toTypedArray())
        old.forEach {
            // These reactions point at the old posts through item_id, and the test expects them to
            // be gone after the job.
            jdbc.update("INSERT INTO reaction (id, item_id, profile_id, type) VALUES (?, ?, ?, 'LIKE')", UUID.randomUUID(), it, "${world.reader}")
        }
        // The channel row is also backdated and removed, yet the young post in it still remains.
        jdbc.update("UPDATE channel SET deleted = true, deleted_at = now() - interval '31 days' WHERE id = ?", "${world.channelId}")

        deleteService.deleteChannelsAndPosts()

        // Sums the count over every id, so zero means no id has any row left.
        fun count(table: String, column: String, ids: List<String>) = ids.sumOf {
            jdbc.queryForObject("SELECT count(*) FROM $table WHERE $column = ?", Int::class.java, it)
        }
        assertThat(count("post", "id", old) + count("reaction", "item_id", old)).isZero()
        assertThat(count("post", "id", listOf(young))).isOne()
        assertThat(count("channel", "id", listOf("${world.channelId}"))).isZero()
    }

    @Test
    fun `markChannelForDeletion marks a channel, its posts and subscriptions for its managers only`() {
        val world = seed()
        val posts = listOf(world.addPost(), world.addPost())

        // The reader is refused with SecurityException. The manager's call answers the channel id.
        assertThrows<SecurityException> { deleteService.markChannelForDeletion(world.channelId, world.auth(world.reader)) }
        assertThat(deleteService.markChannelForDeletion(world.channelId, world.auth())).isEqualTo(world.channelId)

        assertThat(posts.map { column("deleted", it) }).containsOnly(true)
        // Subscriptions are removed outright rather than marked.
        val subscriptions = jdbc.queryForObject("SELECT count(*) FROM personal_subscription WHERE channel_id = ?", Int::class.java, "${world.channelId}")
        assertThat(subscriptions).isZero()
        assertThat(events.stream(ChannelDeletedEvent::class.java).map { it.channelId }).containsExactly(world.channelId)
    }

    @Test
    fun `markAllChannelsAndPostsForDeletion marks every channel of the tenant`() {
        val world = seed()
        val post = world.addPost()
        // A second channel of the same tenant, inserted directly with no posts or permissions. It
        // shows that every channel of the tenant is marked, not only the seeded one.
        val second = ChannelId(UUID.randomUUID())
        jdbc.update("INSERT INTO channel (id, tenant_id, name) VALUES (?, ?, 'Second')", "$second", "${world.tenantId}")

        deleteService.markAllChannelsAndPostsForDeletion(world.tenantId)

        val deleted = listOf(world.channelId, second).map {
            jdbc.queryForObject("SELECT deleted_by FROM channel WHERE id = ?", String::class.java, "$it")
        }
        assertThat(deleted).containsOnly("profile:-1")
        assertThat(column("deleted", post)).isEqualTo(true)
    }

    @Test
    fun `the public calls answer the readable posts`() {
        val world = seed()
        // Three posts: a plain one, a pinned one, and one that is marked for deletion right away.
        val (first, pinned, deleted) = listOf("", "pinExpiration: $tomorrow", "").map { postId(world.addPost(it)) }
        deleteService.markPostForDeletion(deleted, world.auth())
        val auth = world.auth(world.reader)

        // The pinned post comes before the plain one, and the deleted post is left out.
        assertThat(postService.latest(auth).map { it.id }).containsExactly(pinned, first)
        assertThat(postService.latest(auth, pinnedOnly = true).map { it.id }).containsExactly(pinned)
        // The second channel belongs to another freshly seeded tenant and has no posts. With limit
        // 1, only the pinned post is answered.
        assertThat(postService.byChannelIds(listOf(world.channelId, seed().channelId), auth, limit = 1).map { it.id })
            .containsExactly(pinned)
        assertThat(postService.findAllByIds(listOf(pinned, first)).map { it.id }).containsExactly(pinned, first)
        assertThat(postService.getById(first, auth).id).isEqualTo(first)
        // getById hides a deleted post with NoSuchElementException, while findByIdDeleted still
        // finds it.
        assertThrows<NoSuchElementException> { postService.getById(deleted, auth) }
        assertThat(postService.findByIdDeleted(deleted)?.id).isEqualTo(deleted)
    }
}
