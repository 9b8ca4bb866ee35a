package de.be10.carbcam.data.repository

/**
 * Thrown when the feedback with [serverId] no longer exists on the server.
 */
class FeedbackNotFoundException(val serverId: Long) :
    RuntimeException("Feedback $serverId not found on server (deleted)")
