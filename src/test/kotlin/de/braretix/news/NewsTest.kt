/*
 * Base class for the integration tests. It injects the GraphQL executor, JDBC, the recorded
 * application events, the embedded broker and the authorization builder. A test calls seed first
 * and then works with the returned World through gql, addPost or auth, each of which sends the
 * world's tenant and a chosen user as headers. upload and messages reach the drive and the Kafka
 * topics directly.
 */
package de.braretix.news

import com.jayway.jsonpath.DocumentContext
import com.netflix.graphql.dgs.DgsQueryExecutor

import de.braretix.news.auth.AuthorizationContextBuilder
import de.braretix.news.id.ChannelId
import de.braretix.news.id.ProfileId
import de.braretix.news.id.TenantId

import java.util.UUID
import kotlin.random.Random

import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.serialization.StringDeserializer
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.http.HttpHeaders
import org.springframework.http.MediaType
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.kafka.test.EmbeddedKafkaBroker
import org.springframework.kafka.test.context.EmbeddedKafka
import org.springframework.kafka.test.utils.KafkaTestUtils
import org.springframework.test.context.event.ApplicationEvents
import org.springframework.test.context.event.RecordApplicationEvents
import org.springframework.web.client.RestClient
import org.springframework.web.client.body

/**
 * Runs against the local PostgreSQL, an embedded Kafka broker and the stand-ins under stubs/. Each
 * test seeds a tenant of its own: a channel with a manager, a reader, both subscribed.
 */
@SpringBootTest(
    properties = [
        "just.news.schedule.publish=PT24H", "just.news.schedule.unpin=PT24H",
        "just.news.schedule.mark-for-deletion=PT24H", "just.news.schedule.delete=PT24H",
    ]
)
/**
 * Writes the broker's address into spring.kafka.bootstrap-servers so that the application's Kafka
 * clients connect to it.
 */
@EmbeddedKafka(bootstrapServersProperty = "spring.kafka.bootstrap-servers")
@RecordApplicationEvents
abstract class NewsTest {
    @Autowired
    lateinit var dgs: DgsQueryExecutor

    @Autowired
    lateinit var jdbc: JdbcTemplate

    @Autowired
    lateinit var events: ApplicationEvents

    @Autowired
    lateinit var broker: EmbeddedKafkaBroker

    @Autowired
    lateinit var contextBuilder: AuthorizationContextBuilder

    @Value("\${just.news.drive.url}")
    lateinit var driveUrl: String

    /**
     * Holds the ids of one seeded tenant. All of them are random, so each call of seed yields new
     * rows alongside those of earlier tests.
     */
    data class World(val tenantId: TenantId, val channelId: ChannelId, val manager: ProfileId, val reader: ProfileId)

    /**
     * deeplKey defaults to a non-null key. Pass null to get a tenant without one.
     */
    fun seed(deeplKey: String? = "test-key"): World {
        val world = World(TenantId(Random.nextLong(1, Long.MAX_VALUE)), ChannelId(UUID.randomUUID()), profile("Manager"), profile("Reader"))
        /**
         * Ids are written as typed strings, for example "tenant:123", which is the same form the
         * JDBC converters store.
         */
        jdbc.update("INSERT INTO tenant (id, deepl_key) VALUES (?, ?)", "${world.tenantId}", deeplKey)
        jdbc.update("INSERT INTO channel (id, tenant_id, name) VALUES (?, ?, 'News')", "${world.channelId}", "${world.tenantId}")
        /**
         * Only the manager gets a channel permission. The reader has none, and the refusal and
         * allowedActions tests depend on that.
         */
        jdbc.update(
            "INSERT INTO channel_permission (id, channel_id, grantee_id, role) VALUES (?, ?, ?, 'MANAGER')",
            UUID.randomUUID(), "${world.channelId}", "${world.manager}"
        )
        /**
         * Both users are subscribed, so the reader's feed and events include this channel.
         */
        for (profile in listOf(world.manager, world.reader)) {
            jdbc.update(
                "INSERT INTO personal_subscription (id, channel_id, profile_id) VALUES (?, ?, ?)",
                UUID.randomUUID(), "${world.channelId}", "$profile"
            )
        }
        return world
    }

    fun profile(name: String) = ProfileId(Random.nextLong(1, Long.MAX_VALUE)).also {
        jdbc.update("INSERT INTO profile (id, name) VALUES (?, ?)", "$it", name)
    }

    /**
     * The headers carry the bare numbers, not the typed strings. For example, TenantId(123) is
     * sent as X-Tenant-Id "123".
     */
    fun World.headers(user: ProfileId, superAdmin: Boolean = false) = HttpHeaders().apply {
        add("X-Tenant-Id", "${tenantId.value}")
        add("X-User-Id", "${user.value}")
        add("X-Super-Admin", "$superAdmin")
    }

    /**
     * Builds the authorization context from the same headers gql sends, for calling services
     * directly. The user defaults to the manager.
     */
    fun World.auth(user: ProfileId = manager) = contextBuilder.build(null, headers(user), null)

    /**
     * Runs the GraphQL request as the user of the world's tenant; throws a QueryException on errors.
     */
    fun World.gql(query: String, user: ProfileId = manager, superAdmin: Boolean = false): DocumentContext =
        dgs.executeAndGetDocumentContext(query, emptyMap(), headers(user, superAdmin))

    /**
     * input is placed after jsonContent without a comma, which GraphQL allows, so a caller passes
     * text such as "publishDate: 123". The method answers the new post's typed id.
     */
    fun World.addPost(input: String = "", user: ProfileId = manager): String = gql(
        """mutation { addPost(input: {channelId: "$channelId", title: "Title", text: "Text", jsonContent: "{}" $input}) { id } }""",
        user
    ).read("data.addPost.id")

    /**
     * Uploads a document to the drive stand-in and answers its id.
     */
    fun upload(name: String, content: String): String = RestClient.create(driveUrl).post()
        .uri("/documents?name={name}", name).contentType(MediaType.TEXT_PLAIN).body(content)
        .retrieve().body<Map<String, Any>>()!!["documentId"] as String

    /**
     * The messages on the topic that are keyed by the item.
     */
    fun messages(topic: String, key: Any): List<String> = KafkaConsumer(
        KafkaTestUtils.consumerProps(broker.brokersAsString, "test-${UUID.randomUUID()}", "false"),
        StringDeserializer(),
        StringDeserializer()
    ).use { consumer ->
        consumer.subscribe(listOf(topic))
        // Each call uses a new consumer group. KafkaTestUtils starts such a group at the earliest
        // offset, so records from earlier tests are read too and then dropped by comparing keys as
        // strings.
        KafkaTestUtils.getRecords(consumer).filter { it.key() == "$key" }.map { it.value() }
    }
}
