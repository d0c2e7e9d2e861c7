package de.braretix.news.util

/**
 * Marks a function that checks no authorization itself: its caller has done so, or no user is
 * involved.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.SOURCE)
annotation class Unauthorized
