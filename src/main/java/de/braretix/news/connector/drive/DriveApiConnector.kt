package de.braretix.news.connector.drive

import de.braretix.news.id.DocumentId
import de.braretix.news.id.PostId
import de.braretix.news.id.ProfileId

import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component
import org.springframework.web.client.RestClient
import org.springframework.web.client.body

/**
 * The field names must match the JSON the drive answers, because that JSON is bound onto this
 * class.
 */
data class DriveFile(val documentId: DocumentId, val name: String, val mimeType: String, val size: Long)

/**
 * Calls the document drive, which holds the files that are attached to posts.
 */
@Component
class DriveApiConnector(restClientBuilder: RestClient.Builder, @Value("\${just.news.drive.url}") url: String) {
    /**
     * All paths below are relative to just.news.drive.url.
     */
    private val restClient = restClientBuilder.baseUrl(url).build()

    /**
     * Attaches the documents to the post; answers name, MIME type and size of each, in the order
     * given. An unknown document is an error.
     */
    fun addFiles(documentIds: List<DocumentId>, postId: PostId, user: ProfileId): List<DriveFile> =
        restClient.post().uri("/attachments")
            .body(mapOf("documentIds" to documentIds, "itemId" to postId, "userId" to user))
            .retrieve().body<List<DriveFile>>()!!

    /**
     * A 4xx or 5xx answer throws from retrieve. Any response body is dropped.
     */
    fun deleteFile(documentId: DocumentId, user: ProfileId) {
        restClient.delete().uri("/documents/{id}?userId={user}", documentId, user).retrieve().toBodilessEntity()
    }
}
