/*
 * Reads posts through the GraphQL queries: one post with its nested fields, paging of
 * channelPosts, the feed, upcoming events, and which users may read, edit or delete. Posts come
 * from seed and addPost, comments and reactions are inserted by SQL, and answers are read by JSON
 * path.
 */
package de.braretix.news

import com.netflix.graphql.dgs.exceptions.QueryException

import java.sql.Timestamp
import java.time.Instant
import java.util.UUID

import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpStatus
import org.springframework.web.server.ResponseStatusException

class PostQueryTest : NewsTest() {
    @Test
    fun `post answers the post with its nested fields`() {
        val world = seed()
        val document = upload("agenda.txt", "agenda")
        val id = world.addPost(
            """attachments: {attachmentIds: ["$document"]},
            poll: {question: "Lunch?", allowMultipleAnswers: false, privacy: "PUBLIC", answers: ["Yes", "No"]}"""
        )
        // A super admin edits as the reader, so the reader becomes the editor while the manager
        // stays the author.
        world.gql("""mutation { updatePost(input: {id: "$id", title: "Edited"}) { id } }""", world.reader, superAdmin = true)
        // The comments are backdated 60 and 30 seconds, so the DESC sort lists "newer" first.
        for ((text, age) in listOf("older" to 60L, "newer" to 30L)) {
            jdbc.update(
                "INSERT INTO comment (id, post_id, author_id, text, create_date) VALUES (?, ?, ?, ?, ?)",
                UUID.randomUUID(), id, "${world.reader}", text, Timestamp.from(Instant.now().minusSeconds(age))
            )
        }
        // Two LIKEs and one HEART from the same reader. likes counts only the LIKEs, which gives
        // 2.
        for (type in listOf("LIKE", "LIKE", "HEART")) {
            jdbc.update(
                "INSERT INTO reaction (id, item_id, profile_id, type) VALUES (?, ?, ?, ?)",
                UUID.randomUUID(), id, "${world.reader}", type
            )
        }

        val post = world.gql(
            """{ post(id: "$id") { title attachments { name size } author { name } editor { name } channel { name }
            comments(sort: DESC) { text } commentCount poll { question answers { text } } reactions { type }
            likes { count } allowedActions } }"""
        ).read<Map<String, Any>>("data.post")

        assertThat(post).isEqualTo(
            mapOf(
                "title" to "Edited",
                "attachments" to listOf(mapOf("name" to "agenda.txt", "size" to 6)),
                "author" to mapOf("name" to "Manager"),
                "editor" to mapOf("name" to "Reader"),
                "channel" to mapOf("name" to "News"),
                "comments" to listOf(mapOf("text" to "newer"), mapOf("text" to "older")),
                "commentCount" to 2,
                "poll" to mapOf("question" to "Lunch?", "answers" to listOf(mapOf("text" to "Yes"), mapOf("text" to "No"))),
                "reactions" to listOf(mapOf("type" to "LIKE"), mapOf("type" to "LIKE"), mapOf("type" to "HEART")),
                "likes" to mapOf("count" to 2),
                "allowedActions" to listOf("EDIT", "DELETE"),
            )
        )
        // The manager may EDIT and DELETE. The reader, who has no channel permission, gets an
        // empty list.
        assertThat(world.gql("""{ post(id: "$id") { allowedActions } }""", world.reader).read<List<String>>("data.post.allowedActions"))
            .isEmpty()
    }

    @Test
    fun `channelPosts answers the rows from offset to offset plus limit, newest first`() {
        val world = seed()
        // Reversed so that index 0 is the newest post.
        val ids = (1..4).map { world.addPost() }.reversed()
        // A scheduled post in the same channel, which the request leaves out through scheduled
        // false.
        world.addPost("publishDate: ${Instant.now().epochSecond + 3600}")

        val page = world.gql(
            """{ channelPosts(channelId: "${world.channelId}", offset: 1, limit: 2, scheduled: false, pinned: false) { id } }"""
        ).read<List<String>>("data.channelPosts[*].id")

        // ids.subList(1, 3) holds the second and third newest posts, which is the window for
        // offset 1 and limit 2.
        assertThat(page).isEqualTo(ids.subList(1, 3))
    }

    @Test
    fun `feed answers the posts of subscribed channels, pinned ones when asked`() {
        val world = seed()
        val other = seed()
        // Pinned for an hour. The full feed lists the newer plain post first, and the pinned-only
        // feed lists this post alone.
        val pinned = world.addPost("pinExpiration: ${Instant.now().epochSecond + 3600}")
        val plain = world.addPost()
        // A post in another tenant's channel that the reader is not subscribed to, so it must not
        // appear in the feed.
        other.addPost()

        fun feed(pinnedOnly: Boolean) = world.gql("{ feed(offset: 0, limit: 10, pinned: $pinnedOnly) { id } }", world.reader)
            .read<List<String>>("data.feed[*].id")

        assertThat(feed(false)).isEqualTo(listOf(plain, pinned))
        assertThat(feed(true)).isEqualTo(listOf(pinned))
    }

    @Test
    fun `events answers the upcoming events of subscribed channels by start date`() {
        val world = seed()
        val now = Instant.now().epochSecond
        // Two upcoming events created out of order, one past event and one post without an event.
        // Only the upcoming two are expected, sorted by start date.
        val later = world.addPost("event: {startDate: ${now + 7200}}")
        val sooner = world.addPost("event: {startDate: ${now + 3600}, endDate: ${now + 5400}}")
        world.addPost("event: {startDate: ${now - 3600}}")
        world.addPost()

        val events = world.gql("{ events { id event { startDate } } }", world.reader).read<List<Map<String, Any>>>("data.events")

        assertThat(events.map { it["id"] }).isEqualTo(listOf(sooner, later))
    }

    @Test
    fun `only users of the tenant read, only authors, managers and super admins edit or delete`() {
        val world = seed()
        val id = world.addPost()
        val scheduled = world.addPost("publishDate: ${Instant.now().epochSecond + 3600}")
        // Every refusal is expected as a QueryException whose message contains "may not".
        fun refusal(block: () -> Unit) = assertThat(assertThrows<QueryException>(block).message).contains("may not")

        val stranger = seed()
        // A user of another tenant may not read the post.
        refusal { stranger.gql("""{ post(id: "$id") { id } }""") }
        refusal { world.gql("""mutation { updatePost(input: {id: "$id", title: "Mine"}) { id } }""", world.reader) }
        refusal { world.gql("""mutation { deletePost(id: "$id") }""", world.reader) }
        // The reader may not list the channel's scheduled posts.
        refusal { world.gql("""{ channelPosts(channelId: "${world.channelId}", offset: 0, limit: 5, scheduled: true, pinned: false) { id } }""", world.reader) }
        // A super admin without any channel permission reads a scheduled post and edits a post by
        // another author.
        assertThat(world.gql("""{ post(id: "$scheduled") { id } }""", world.reader, superAdmin = true).read<String>("data.post.id"))
            .isEqualTo(scheduled)
        assertThat(world.gql("""mutation { updatePost(input: {id: "$id", title: "Admin"}) { title } }""", world.reader, superAdmin = true)
            .read<String>("data.updatePost.title")).isEqualTo("Admin")
        // Without the user headers, the request does not produce a GraphQL error. It fails with a
        // ResponseStatusException of status 401.
        val anonymous = assertThrows<ResponseStatusException> { dgs.executeAndGetDocumentContext("{ config { id } }", emptyMap(), HttpHeaders()) }
        assertThat(anonymous.statusCode).isEqualTo(HttpStatus.UNAUTHORIZED)
    }
}
