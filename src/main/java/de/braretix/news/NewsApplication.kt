/*
 * Boots the Spring application and turns on scheduling, which the @Scheduled jobs in NewsScheduler
 * need in order to run.
 */
package de.braretix.news

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication
import org.springframework.scheduling.annotation.EnableScheduling

@SpringBootApplication
@EnableScheduling
class NewsApplication

fun main(args: Array<String>) {
    runApplication<NewsApplication>(*args)
}
