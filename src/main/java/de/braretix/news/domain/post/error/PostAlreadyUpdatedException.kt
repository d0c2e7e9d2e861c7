/*
 * An unchecked exception that carries only its message.
 */
package de.braretix.news.domain.post.error

class PostAlreadyUpdatedException(message: String) : RuntimeException(message)
