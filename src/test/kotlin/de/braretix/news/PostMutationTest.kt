/*
 * Sends the post mutations through GraphQL, mostly as the seeded manager: creating with every
 * optional part, editing, adding attachments, refusals, scheduling, pinning, deleting and
 * translating. Each test checks the GraphQL answer and, where it matters, the database rows, the
 * permission messages keyed by the post id, and the recorded application events. Dates are epoch
 * seconds offset from now by whole days, so the expected values follow directly from the input.
 */
package de.braretix.news

import com.netflix.graphql.dgs.exceptions.QueryException

import de.braretix.news.connector.permission.PermissionKafkaProducer
import de.braretix.news.events.PostCreatedEvent
import de.braretix.news.events.PostDeletedEvent
import de.braretix.news.events.PostPublishedEvent
import de.braretix.news.events.PostUpdatedEvent
import de.braretix.news.events.PostUpdatedMentions
import de.braretix.news.id.PostId

import java.time.Instant

import org.assertj.core.api.Assertions.assertThat
import org.assertj.core.api.Assertions.within
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class PostMutationTest : NewsTest() {
    /**
     * Epoch seconds as an Int, because the date fields read back from the GraphQL answers are
     * compared as Int.
     */
    private val now = Instant.now().epochSecond.toInt()
    private val day = 86400

    /**
     * Reads the given fields of one post as the manager. It answers null when the query answers
     * null, as it does for a deleted post.
     */
    private fun NewsTest.World.post(id: String, fields: String) =
        gql("""{ post(id: "$id") { $fields } }""").read<Map<String, Any?>>("data.post")

    @Test
    fun `addPost stores the post with attachments, event, poll, pin, schedule and delete date`() {
        val world = seed()
        // The contents have 5 and 2 characters, which are the attachment sizes expected below.
        val first = upload("first.txt", "first")
        val second = upload("second.txt", "22")

        val post = world.gql(
            """mutation { addPost(input: {channelId: "${world.channelId}", title: "Title", text: "Text", jsonContent: "{}",
            attachments: {attachmentIds: ["$first", "$second"], coverElementId: "$second"}, event: {startDate: ${now + 7 * day}},
            poll: {question: "Q?", allowMultipleAnswers: true, privacy: "PUBLIC", answers: ["yes", "no"]},
            pinExpiration: ${now + 2 * day}, publishDate: ${now + day}, deleteDate: ${now + 9 * day}}) {
            id published publishDate pinExpiration deleteDate coverElementId event { startDate }
            attachments { name size } poll { answers { text } } } }"""
        ).read<Map<String, Any>>("data.addPost")

        // The id is random and is left out. The attachments keep the order of attachmentIds, the
        // cover is the second upload, and published is false because publishDate is a day ahead.
        assertThat(post - "id").isEqualTo(
            mapOf(
                "published" to false, "publishDate" to now + day, "pinExpiration" to now + 2 * day,
                "deleteDate" to now + 9 * day, "coverElementId" to second, "event" to mapOf("startDate" to now + 7 * day),
                "attachments" to listOf(mapOf("name" to "first.txt", "size" to 5), mapOf("name" to "second.txt", "size" to 2)),
                "poll" to mapOf("answers" to listOf(mapOf("text" to "yes"), mapOf("text" to "no"))),
            )
        )
        val id = post["id"] as String
        // Creating a post sends one item-published message with published false, and one
        // permission-added message that grants the manager MANAGER on the post.
        assertThat(messages(PermissionKafkaProducer.ITEM_PUBLISHED, id).single()).contains("\"published\":false")
        assertThat(messages(PermissionKafkaProducer.PERMISSION_ADDED, id).single()).contains("${world.manager}", "MANAGER")
        assertThat(events.stream(PostCreatedEvent::class.java).map { "${it.post.id}" }).containsExactly(id)
        // There is no PostPublishedEvent because the post is only scheduled.
        assertThat(events.stream(PostPublishedEvent::class.java)).isEmpty()
    }

    @Test
    fun `updatePost edits a published post and tells of new mentions`() {
        val world = seed()
        val id = world.addPost()
        // The current modifyDate is sent back as lastKnownModifyDate. An outdated value is
        // refused, as the refusal test shows.
        val modifyDate = world.post(id, "modifyDate")["modifyDate"]
        // A Quill delta that mentions the reader. Its quotes are escaped because it sits inside a
        // GraphQL string literal.
        val mention = """{\"ops\": [{\"insert\": {\"mention\": {\"id\": \"${world.reader}\"}}}]}"""

        val post = world.gql(
            """mutation { updatePost(input: {id: "$id", title: "New", text: "Hi @Reader", jsonContent: "$mention",
            deleteDate: ${now + day}, lastKnownModifyDate: $modifyDate, event: {startDate: ${now + day}},
            poll: {question: "Q?", allowMultipleAnswers: false, privacy: "PUBLIC", answers: ["a"]}}) {
            title text deleteDate editorId event { startDate } poll { question } } }"""
        ).read<Map<String, Any>>("data.updatePost")

        assertThat(post).isEqualTo(
            mapOf(
                "title" to "New", "text" to "Hi @Reader", "deleteDate" to now + day, "editorId" to "${world.manager}",
                "event" to mapOf("startDate" to now + day), "poll" to mapOf("question" to "Q?"),
            )
        )
        assertThat(events.stream(PostUpdatedEvent::class.java).map { "${it.postId}" }).containsExactly(id)
        // The mentions event carries the reader's ProfileId, taken from the mention in
        // jsonContent.
        assertThat(events.stream(PostUpdatedMentions::class.java).map { it.mentions }).containsExactly(setOf(world.reader))
    }

    @Test
    fun `updatePost adds attachments at their positions in the request`() {
        val world = seed()
        // Each document's content equals its name, so the three uploads are distinct.
        val (a, b, c) = listOf("a", "b", "c").map { upload("$it.txt", it) }
        val id = world.addPost("""attachments: {attachmentIds: ["$a", "$b"]}""")

        val names = world.gql(
            """mutation { updatePost(input: {id: "$id", attachments: {attachmentIds: ["$a", "$b", "$c"]}}) { attachments { name } } }"""
        ).read<List<String>>("data.updatePost.attachments[*].name")

        // The update lists the two existing ids plus c, and the answer keeps the order of the
        // request.
        assertThat(names).containsExactly("a.txt", "b.txt", "c.txt")
    }

    @Test
    fun `addPost and updatePost refuse dates in the past, a foreign cover, stale edits and unpublishing`() {
        val world = seed()
        val id = world.addPost()
        // Each helper answers the error message of the refused request.
        fun refusal(input: String) = assertThrows<QueryException> { world.addPost(input) }.message
        fun updateRefusal(input: String) =
            assertThrows<QueryException> { world.gql("""mutation { updatePost(input: {id: "$id", $input}) { id } }""") }.message

        assertThat(refusal("publishDate: ${now - day}")).contains("'publishDate' must be a date in the future")
        assertThat(refusal("pinExpiration: ${now - day}")).contains("'pinExpiration' must be a date in the future")
        // A pin that expires before the publish date is refused, even though both dates lie in the
        // future.
        assertThat(refusal("publishDate: ${now + 2 * day}, pinExpiration: ${now + day}")).contains("must be set after publication date")
        // The cover must be among the attachment ids, so an empty list with a cover is refused.
        assertThat(refusal("""attachments: {attachmentIds: [], coverElementId: "${upload("x.txt", "x")}"}"""))
            .contains("was not included in the attachment array")
        // A lastKnownModifyDate from a day ago does not match the post's modify date and is read
        // as an edit by someone else.
        assertThat(updateRefusal("lastKnownModifyDate: ${now - day}")).contains("already been edited by someone else")
        // The post is already published, so setting published to false is refused.
        assertThat(updateRefusal("published: false")).contains("may not be planned again")
    }

    @Test
    fun `a scheduled post is moved to a later date, published on request, and a delete date can be removed`() {
        val world = seed()
        val id = world.addPost("publishDate: ${now + day}, deleteDate: ${now + 2 * day}")
        assertThat(world.post(id, "published")["published"]).isEqualTo(false)
        // This value exceeds Int.MAX_VALUE (2147483647), so it is read as a Number and compared as
        // a Long.
        val later = 2_200_000_000L
        assertThat(world.gql("""mutation { updatePost(input: {id: "$id", publishDate: $later}) { publishDate } }""")
            .read<Number>("data.updatePost.publishDate").toLong()).isEqualTo(later)

        // removeDeleteDate overrides the deleteDate sent in the same request, so the answer has no
        // delete date.
        val post = world.gql(
            """mutation { updatePost(input: {id: "$id", published: true, removeDeleteDate: true, deleteDate: ${now + 3 * day}}) {
            published publishDate deleteDate } }"""
        ).read<Map<String, Any?>>("data.updatePost")

        assertThat(post["published"]).isEqualTo(true)
        // Publishing on request moves publishDate to the moment of the update, within 5 seconds of
        // the test's now.
        assertThat(post["publishDate"] as Int).isCloseTo(now, within(5))
        assertThat(post["deleteDate"]).isNull()
        assertThat(events.stream(PostPublishedEvent::class.java).map { "${it.post.id}" }).containsExactly(id)
    }

    @Test
    fun `setPostPinned pins a post for fourteen days and unpins it`() {
        val world = seed()
        val id = world.addPost()

        val pinned = world.gql("""mutation { setPostPinned(id: "$id", pinned: true) { pinExpiration pinnedAt } }""")
            .read<Map<String, Int>>("data.setPostPinned")
        val unpinned = world.gql("""mutation { setPostPinned(id: "$id", pinned: false) { pinExpiration pinnedAt } }""")
            .read<Map<String, Int?>>("data.setPostPinned")

        // Pinning without a date sets the expiration 14 days ahead and pinnedAt to now. Unpinning
        // clears both.
        assertThat(pinned["pinExpiration"]!!).isCloseTo(now + 14 * day, within(5))
        assertThat(pinned["pinnedAt"]!!).isCloseTo(now, within(5))
        assertThat(unpinned.values).containsOnlyNulls()
    }

    @Test
    fun `a scheduled post is pinned from its publish date, a given pin expiration wins, no pin flag keeps the pin`() {
        val world = seed()
        val id = world.addPost("publishDate: ${now + day}")
        // input is placed right after the id, so each caller begins it with a comma.
        fun update(input: String) = world.gql("""mutation { updatePost(input: {id: "$id" $input}) { pinExpiration } }""")
            .read<Int>("data.updatePost.pinExpiration")

        // unpin false on a post scheduled a day ahead pins it for 14 days from its publish date:
        // now + 1 day + 14 days = now + 15 days.
        assertThat(update(", unpin: false")).isEqualTo(now + 15 * day)
        // A given pinExpiration replaces the computed one.
        assertThat(update(", unpin: false, pinExpiration: ${now + 3 * day}")).isEqualTo(now + 3 * day)
        // An update without pin fields keeps the previous expiration of now + 3 days.
        assertThat(update(""", title: "Still pinned"""")).isEqualTo(now + 3 * day)
    }

    @Test
    fun `deletePost marks the post for deletion and tells the permission service`() {
        val world = seed()
        val id = world.addPost()

        assertThat(world.gql("""mutation { deletePost(id: "$id") }""").read<String>("data.deletePost")).isEqualTo(id)

        // After deletion, the post query answers null.
        assertThat(world.post(id, "id")).isNull()
        // deleted_by holds the typed id of the user who deleted the post.
        assertThat(jdbc.queryForObject("SELECT deleted_by FROM post WHERE id = ?", String::class.java, id)).isEqualTo("${world.manager}")
        // One item-deleted message and one permission-deleted message naming the manager, both
        // keyed by the post id.
        assertThat(messages(PermissionKafkaProducer.ITEM_DELETED, id)).hasSize(1)
        assertThat(messages(PermissionKafkaProducer.PERMISSION_DELETED, id).single()).contains("${world.manager}")
        assertThat(events.stream(PostDeletedEvent::class.java).map { "${it.postId}" }).containsExactly(id)
        // Deleting an unknown id is not an error: deletePost answers the id back.
        val unknown = PostId.random()
        assertThat(world.gql("""mutation { deletePost(id: "$unknown") }""").read<String>("data.deletePost")).isEqualTo("$unknown")
    }

    @Test
    fun `translatePost translates through the tenant's DeepL key`() {
        val world = seed()
        val id = world.addPost()
        val translate = """mutation { translatePost(postId: "$id", title: "Title", text: "<p>Text</p>", pollQuestion: "Q?",
            pollAnswers: ["yes", "no"], targetLanguage: DE) { translatedTitle translatedText translatedPollQuestion translatedPollAnswers } }"""

        // Each text comes back prefixed with the target language in brackets, and the poll answers
        // are translated one by one.
        assertThat(world.gql(translate).read<Map<String, Any>>("data.translatePost")).isEqualTo(
            mapOf(
                "translatedTitle" to "[DE] Title", "translatedText" to "[DE] <p>Text</p>",
                "translatedPollQuestion" to "[DE] Q?", "translatedPollAnswers" to listOf("[DE] yes", "[DE] no"),
            )
        )
        // A tenant seeded with a null key refuses translation with a message about the missing
        // deeplKey.
        val keyless = seed(deeplKey = null)
        val keylessPost = keyless.addPost()
        // The same request, with the keyless tenant's post id put in place of the first post's id.
        assertThat(assertThrows<QueryException> { keyless.gql(translate.replace(id, keylessPost)) }.message)
            .contains("This Tenant has no deeplKey.")
    }

    @Test
    fun `translatePost translates every poll answer when there is no poll question`() {
        val world = seed()
        val id = world.addPost()

        val translation = world.gql(
            """mutation { translatePost(postId: "$id", title: "Title", text: "Text", pollAnswers: ["yes", "no"], targetLanguage: FR) {
            translatedPollQuestion translatedPollAnswers } }"""
        ).read<Map<String, Any?>>("data.translatePost")

        // Without pollQuestion the translated question is null, while the answers are still
        // translated.
        assertThat(translation).isEqualTo(mapOf("translatedPollQuestion" to null, "translatedPollAnswers" to listOf("[FR] yes", "[FR] no")))
    }
}
