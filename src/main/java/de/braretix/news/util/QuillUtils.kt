package de.braretix.news.util

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

import de.braretix.news.id.ProfileId

/**
 * A missing "ops" gives an empty set. Operations without a textual mention id are skipped. A
 * mention id of another id type throws.
 */
object QuillUtils {
    private val objectMapper = jacksonObjectMapper()

    /**
     * The profiles mentioned in a Quill delta, i.e. the ids of its `{"insert": {"mention": {"id": …}}}`
     * operations.
     */
    fun extractMentions(jsonContent: String): Set<ProfileId> =
        objectMapper.readTree(jsonContent).path("ops")
            .mapNotNull { it.path("insert").path("mention").path("id").textValue() }
            .map { ProfileId.fromString(it) }
            .toSet()
}
