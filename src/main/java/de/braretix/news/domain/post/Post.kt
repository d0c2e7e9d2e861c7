/*
 * Holds the stored post and maps it onto the generated GraphQL Post. Each Instant becomes whole
 * epoch seconds, and the optional dates and the event stay null where they are null.
 */
package de.braretix.news.domain.post

import de.braretix.news.domain.event.Event
import de.braretix.news.id.ChannelId
import de.braretix.news.id.DocumentId
import de.braretix.news.id.PostId
import de.braretix.news.id.ProfileId

import java.time.Instant

import org.springframework.data.annotation.Id
import org.springframework.data.relational.core.mapping.Column
import org.springframework.data.relational.core.mapping.MappedCollection

import de.braretix.news.graphql.generated.types.Event as GqlEvent
import de.braretix.news.graphql.generated.types.Post as GqlPost

/**
 * Spring Data JDBC loads the event from the event table through its post_id column, and reads the
 * field user from editor_id. Edit rights in AuthorizationContext go by authorId, not by this
 * editor. While published is false, only those who may edit the post can read it. An Instant 90.5
 * seconds after the epoch is sent as 90.
 */
data class Post(
    @Id
    val id: PostId,
    val authorId: ProfileId,
    val channelId: ChannelId,
    val createDate: Instant,
    val modifyDate: Instant,
    val title: String,
    val text: String,
    val jsonContent: String,
    val coverElementId: DocumentId?,
    val deleted: Boolean,
    val pinExpiration: Instant?,
    val pinnedAt: Instant?,
    val publishDate: Instant,
    val published: Boolean,
    val deleteDate: Instant?,
    @MappedCollection(idColumn = "post_id")
    val event: Event?,
    /**
     * The last editor.
     */
    @Column("editor_id")
    val user: ProfileId?,
)

/**
 * Maps the post onto the generated GraphQL type; dates become epoch seconds.
 */
fun Post.toGql(): GqlPost = GqlPost.Builder()
    .withId(id)
    .withAuthorId(authorId)
    .withEditorId(user)
    .withChannelId(channelId)
    .withCreateDate(createDate.epochSecond)
    .withModifyDate(modifyDate.epochSecond)
    .withTitle(title)
    .withText(text)
    .withJsonContent(jsonContent)
    .withCoverElementId(coverElementId)
    .withDeleted(deleted)
    .withPinExpiration(pinExpiration?.epochSecond)
    .withPinnedAt(pinnedAt?.epochSecond)
    .withPublishDate(publishDate.epochSecond)
    .withPublished(published)
    .withDeleteDate(deleteDate?.epochSecond)
    .withEvent(event?.let { GqlEvent.Builder().withStartDate(it.startDate.epochSecond).withEndDate(it.endDate?.epochSecond).build() })
    .build()
