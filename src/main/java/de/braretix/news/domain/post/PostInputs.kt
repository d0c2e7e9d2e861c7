/*
 * Turns GraphQL inputs into new domain rows, each under a fresh random UUID.
 */
package de.braretix.news.domain.post

import de.braretix.news.domain.event.Event
import de.braretix.news.domain.poll.Poll
import de.braretix.news.domain.poll.PollAnswer
import de.braretix.news.graphql.generated.types.AddPollInput
import de.braretix.news.graphql.generated.types.EventInput
import de.braretix.news.id.PostId

import java.time.Instant
import java.util.UUID

/**
 * Each call draws a new poll id, so the answers must be built with the id of the poll that this
 * call returns.
 */
fun AddPollInput.toPollDomain(postId: PostId) = Poll(UUID.randomUUID(), question, allowMultipleAnswers, postId, privacy)

/**
 * The answers of the poll with the given id, positioned in the order of the input.
 */
fun AddPollInput.toPollAnswerDomain(pollId: UUID?, input: AddPollInput) =
    input.answers.mapIndexed { position, text -> PollAnswer(UUID.randomUUID(), text, position, pollId!!) }

/**
 * Epoch seconds become Instants: a startDate of 90 is 90 seconds after the epoch, and a null
 * endDate stays null.
 */
fun EventInput.toDomain(postId: PostId) =
    Event(UUID.randomUUID(), postId, Instant.ofEpochSecond(startDate), endDate?.let { Instant.ofEpochSecond(it) })
