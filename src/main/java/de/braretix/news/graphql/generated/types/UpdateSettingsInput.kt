/*
 * Holds a partial update of two boolean settings. Each is nullable and gets its default from a
 * default call keyed by its own name, with null as the fallback.
 */
package de.braretix.news.graphql.generated.types

import com.netflix.graphql.dgs.codegen.GraphQLInput

/**
 * The parameters to update the settings by.
 */
class UpdateSettingsInput(
    val allMayReadSubscriptionProfiles: Boolean? = default<UpdateSettingsInput, Boolean?>("allMayReadSubscriptionProfiles", null),
    val allowAdditionalInfoInMailNotification: Boolean? = default<UpdateSettingsInput, Boolean?>("allowAdditionalInfoInMailNotification", null)) : GraphQLInput() {
    /**
     * Returns both settings as name/value pairs in declaration order, nulls kept, under the same
     * names used as default keys.
     */
    override fun fields(): List<Pair<String, Any?>> = listOf(
        Pair("allMayReadSubscriptionProfiles", allMayReadSubscriptionProfiles),
        Pair("allowAdditionalInfoInMailNotification", allowAdditionalInfoInMailNotification)
    )
}
