/*
 * The actions on a post that the allowed-actions loader checks one by one.
 */
package de.braretix.news.domain.post.model

enum class PostAction { EDIT, DELETE }
