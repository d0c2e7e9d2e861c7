/*
 * Describes a partial update of one post. Only the id is required. Every other field is nullable
 * and gets its default from a default call keyed by its own name, with null as the fallback. The
 * Long fields are plain numbers, and this class fixes no unit for them.
 */
package de.braretix.news.graphql.generated.types

import com.netflix.graphql.dgs.codegen.GraphQLInput
import de.braretix.news.id.PostId

/**
 * Because id has no default, every construction must pass it. Any other argument may be left out
 * and then takes whatever default returns for that field's name.
 */
class UpdatePostInput(
    val id: PostId,
    val deleteDate: Long? = default<UpdatePostInput, Long?>("deleteDate", null),
    val removeDeleteDate: Boolean? = default<UpdatePostInput, Boolean?>("removeDeleteDate", null),
    val event: EventInput? = default<UpdatePostInput, EventInput?>("event", null),
    val title: String? = default<UpdatePostInput, String?>("title", null),
    val text: String? = default<UpdatePostInput, String?>("text", null),
    /**
     * The content as JSON.
     */
    val jsonContent: String? = default<UpdatePostInput, String?>("jsonContent", null),
    val attachments: AttachmentInput? = default<UpdatePostInput, AttachmentInput?>("attachments", null),
    val pinExpiration: Long? = default<UpdatePostInput, Long?>("pinExpiration", null),
    val unpin: Boolean? = default<UpdatePostInput, Boolean?>("unpin", null),
    val poll: AddPollInput? = default<UpdatePostInput, AddPollInput?>("poll", null),
    val deletePoll: Boolean? = default<UpdatePostInput, Boolean?>("deletePoll", null),
    val publishDate: Long? = default<UpdatePostInput, Long?>("publishDate", null),
    val published: Boolean? = default<UpdatePostInput, Boolean?>("published", null),
    val lastKnownModifyDate: Long? = default<UpdatePostInput, Long?>("lastKnownModifyDate", null)) : GraphQLInput() {
    /**
     * Returns all fifteen properties as name/value pairs in declaration order, id first. Nulls are
     * kept, so an omitted field still appears with a null value. The names here must stay in step
     * with the keys passed to default, or a field's pair and its default will refer to different
     * names.
     */
    override fun fields(): List<Pair<String, Any?>> = listOf(
        Pair("id", id),
        Pair("deleteDate", deleteDate),
        Pair("removeDeleteDate", removeDeleteDate),
        Pair("event", event),
        Pair("title", title),
        Pair("text", text),
        Pair("jsonContent", jsonContent),
        Pair("attachments", attachments),
        Pair("pinExpiration", pinExpiration),
        Pair("unpin", unpin),
        Pair("poll", poll),
        Pair("deletePoll", deletePoll),
        Pair("publishDate", publishDate),
        Pair("published", published),
        Pair("lastKnownModifyDate", lastKnownModifyDate)
    )
}
