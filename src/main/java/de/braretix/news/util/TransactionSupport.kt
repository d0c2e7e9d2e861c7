package de.braretix.news.util

import org.springframework.stereotype.Component
import org.springframework.transaction.support.TransactionSynchronization
import org.springframework.transaction.support.TransactionSynchronizationManager

@Component
class TransactionSupport {
    /**
     * Runs the block once the current transaction has committed, or at once when none is active.
     */
    fun afterCommit(block: () -> Unit) {
        // With no synchronization active, no callback can be registered, so the block runs on the
        // caller's thread right away.
        if (!TransactionSynchronizationManager.isSynchronizationActive()) {
            return block()
        }
        // Runs only on commit, never after a rollback. An exception from the block no longer
        // undoes the transaction.
        TransactionSynchronizationManager.registerSynchronization(object : TransactionSynchronization {
            override fun afterCommit() = block()
        })
    }
}
