package de.braretix.news.kafka

import java.util.concurrent.CompletableFuture

/**
 * Kafka sends that belong together.
 */
class KafkaPublishOperation(private vararg val operations: CompletableFuture<*>) {
    /**
     * Blocks until every send is acknowledged; throws when one failed.
     */
    fun waitForCompletion() {
        // With no sends it returns at once; a failed send surfaces as a CompletionException.
        CompletableFuture.allOf(*operations).join()
    }
}
