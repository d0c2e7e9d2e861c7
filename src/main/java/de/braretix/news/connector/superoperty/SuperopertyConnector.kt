package de.braretix.news.connector.superoperty

import java.time.Duration

import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component
import org.springframework.web.client.RestClient
import org.springframework.web.client.body

/**
 * Reads the news settings from the settings service superoperty.
 */
@Component
class SuperopertyConnector(restClientBuilder: RestClient.Builder, @Value("\${just.news.superoperty.url}") url: String) {
    /**
     * Each call of getDeletionDelay asks the service again. "PT720H" parses to 30 days, and text
     * that is not a duration throws DateTimeParseException.
     */
    private val restClient = restClientBuilder.baseUrl(url).build()

    /**
     * How long a channel or post that is marked for deletion is kept, an ISO-8601 duration.
     */
    fun getDeletionDelay(): Duration = Duration.parse(restClient.get().uri("/settings/news.deletionDelay").retrieve().body<String>())
}
