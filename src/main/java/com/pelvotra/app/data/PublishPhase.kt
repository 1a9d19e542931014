/*
 * Six states of a publish, covering upload, submission and the outcomes.
 */
package com.pelvotra.app.data

enum class PublishPhase { IDLE, UPLOADING, SUBMITTING, PUBLISHED, PENDING_REVIEW, FAILED }
