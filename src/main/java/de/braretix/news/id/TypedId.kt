/*
 * Defines a sealed family of ids whose string form is a type prefix, a colon and the value, where
 * each subclass constructor fixes the prefix. toString and Jackson serialization both produce that
 * string, and parse is the single way back from it. The companion helpers cast the result of parse
 * to one subclass.
 */
package de.braretix.news.id

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

import java.util.UUID

/**
 * An id that knows its type. The database, GraphQL and the messages carry it as "type:value",
 * e.g. "post:3f2b…" or "profile:42".
 */
sealed class TypedId(private val type: String) {
    abstract val value: Any

    @JsonValue
    fun toTypedString() = "$type:$value"

    final override fun toString() = toTypedString()

    companion object {
        // The string is split at its first colon. For example, "profile:42" gives ProfileId(42). A
        // bad number or UUID throws from toLong or UUID.fromString, and an unknown prefix throws
        // IllegalArgumentException.
        fun parse(typedString: String): TypedId {
            val value = typedString.substringAfter(':')
            return when (typedString.substringBefore(':')) {
                "tenant" -> TenantId(value.toLong())
                "profile" -> ProfileId(value.toLong())
                "post" -> PostId(UUID.fromString(value))
                "channel" -> ChannelId(UUID.fromString(value))
                "document" -> DocumentId(UUID.fromString(value))
                else -> throw IllegalArgumentException("'$typedString' is no typed id.")
            }
        }
    }
}

data class TenantId(override val value: Long) : TypedId("tenant")

data class ProfileId(override val value: Long) : TypedId("profile") {
    companion object {
        fun fromValue(value: Long) = ProfileId(value)

        /**
         * A valid id of another type fails here with ClassCastException.
         */
        fun fromString(typedString: String) = parse(typedString) as ProfileId
    }
}

data class PostId(override val value: UUID) : TypedId("post") {
    companion object {
        fun random() = PostId(UUID.randomUUID())
    }
}

data class ChannelId(override val value: UUID) : TypedId("channel") {
    companion object {
        fun fromString(typedString: String) = parse(typedString) as ChannelId
    }
}

data class DocumentId(override val value: UUID) : TypedId("document") {
    companion object {
        @JvmStatic
        @JsonCreator
        fun fromString(typedString: String) = parse(typedString) as DocumentId
    }
}
