/*
 * Holds the state of one publish job; running is true only while the phase is UPLOADING or
 * SUBMITTING.
 */
package com.pelvotra.app.data

// 一条发布任务的进度：上传中 / 提交中，uploaded / total 为已上传数与总数。
data class PublishTask(
    val phase: PublishPhase = PublishPhase.IDLE,
    val cardId: Long? = null,
    val message: String? = null,
    val uploaded: Int = 0,
    val total: Int = 0,
    val rejected: Boolean = false,
) {
    val running: Boolean get() = phase == PublishPhase.UPLOADING || phase == PublishPhase.SUBMITTING
}
