/*
 * Wires four background jobs to the post and delete services. Each job waits its configured delay
 * once after startup, and then again after each run finishes, so two runs of the same job never
 * overlap.
 */
package de.braretix.news

import de.braretix.news.domain.delete.DeleteService
import de.braretix.news.domain.post.PostService

import org.springframework.scheduling.annotation.Scheduled
import org.springframework.stereotype.Component

/**
 * Runs the periodic jobs at the intervals set under just.news.schedule.
 */
@Component
class NewsScheduler(private val postService: PostService, private val deleteService: DeleteService) {
    /**
     * The same property sets the first delay and the gap between the end of one run and the start
     * of the next.
     */
    @Scheduled(fixedDelayString = "\${just.news.schedule.publish}", initialDelayString = "\${just.news.schedule.publish}")
    fun publishScheduledPosts() {
        postService.publishScheduledPosts()
    }

    @Scheduled(fixedDelayString = "\${just.news.schedule.unpin}", initialDelayString = "\${just.news.schedule.unpin}")
    fun unpinPostsAfterPinExpiration() = postService.unpinPostsAfterPinExpiration()

    @Scheduled(fixedDelayString = "\${just.news.schedule.mark-for-deletion}", initialDelayString = "\${just.news.schedule.mark-for-deletion}")
    fun markPostsForDeletion() = deleteService.markPostsForDeletion()

    @Scheduled(fixedDelayString = "\${just.news.schedule.delete}", initialDelayString = "\${just.news.schedule.delete}")
    fun deleteChannelsAndPosts() = deleteService.deleteChannelsAndPosts()
}
