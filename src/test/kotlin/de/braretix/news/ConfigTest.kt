/*
 * Checks the config query for a freshly seeded tenant, asked as the manager.
 */
package de.braretix.news

import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test

class ConfigTest : NewsTest() {
    @Test
    fun `config answers the caller's tenant config and profile`() {
        val world = seed()

        val config = world.gql("{ config { id mayCreateChannel translationEnabled migrationEnabled user { id name } } }")

        // The test expects the tenant id as its typed string, and the user to be the manager,
        // which is the default caller of gql.
        assertThat(config.read<Map<String, Any>>("data.config")).isEqualTo(
            mapOf(
                "id" to "${world.tenantId}",
                "mayCreateChannel" to false,
                "translationEnabled" to true,
                "migrationEnabled" to false,
                "user" to mapOf("id" to "${world.manager}", "name" to "Manager"),
            )
        )
    }
}
