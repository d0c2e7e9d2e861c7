/*
 * Carries an optional update of the news cover: whether it opens on start, its cycle delay and its
 * sections. Each field is nullable and gets its default from a default call keyed by its own name,
 * with null as the fallback.
 */
package de.braretix.news.graphql.generated.types

import com.netflix.graphql.dgs.codegen.GraphQLInput

/**
 * Parameters to update the news cover settings.
 */
class UpdateNewsCoverInput(
    val openOnStart: Boolean? = default<UpdateNewsCoverInput, Boolean?>("openOnStart", null),
    val cycleDelay: Int? = default<UpdateNewsCoverInput, Int?>("cycleDelay", null),
    val sections: List<NewsCoverSectionInput>? = default<UpdateNewsCoverInput, List<NewsCoverSectionInput>?>("sections", null)) : GraphQLInput() {
    /**
     * Lists every property as a name/value pair in declaration order, nulls included. A new
     * property needs a pair here under the same name used in its default call.
     */
    override fun fields(): List<Pair<String, Any?>> = listOf(
        Pair("openOnStart", openOnStart),
        Pair("cycleDelay", cycleDelay),
        Pair("sections", sections)
    )
}
