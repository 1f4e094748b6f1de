/*
 * Tracks in-flight setup requests so that late results can be ignored. A begin call returns a
 * Stamp holding the current session epoch and the request kind. startRequest then launches the
 * block lazily, records the job as the latest of that kind, and starts it. Inside the block,
 * isCurrent checks both the epoch and the job's identity. Beginning a login raises the epoch and
 * cancels all three jobs, while tablet-list and preview requests cancel only the earlier job of
 * their own kind.
 */
package `fun`.willow.twofish.player

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class SetupRequestCoordinator(
    private val coroutineScope: CoroutineScope,
) {
    data class Stamp(val epoch: Long, val kind: RequestKind)
    enum class RequestKind { Login, TabletList, BootstrapPreview }

    private var setupEpoch = 0L
    private var loginJob: Job? = null
    private var tabletListJob: Job? = null
    private var bootstrapPreviewJob: Job? = null

    fun invalidateSetupSession() {
        // Example: a tablet-list request stamped at epoch 3 fails isCurrent once a login moves the
        // epoch to 4, even if its cancellation has not yet taken effect.
        setupEpoch += 1
        cancelAllJobs()
    }

    fun beginLoginRequest(): Stamp {
        invalidateSetupSession()
        return Stamp(setupEpoch, RequestKind.Login)
    }

    fun beginTabletListRequest(): Stamp {
        tabletListJob?.cancel()
        tabletListJob = null
        return Stamp(setupEpoch, RequestKind.TabletList)
    }

    fun beginBootstrapPreviewRequest(): Stamp {
        bootstrapPreviewJob?.cancel()
        bootstrapPreviewJob = null
        return Stamp(setupEpoch, RequestKind.BootstrapPreview)
    }

    fun cancelBootstrapPreviewRequest() {
        bootstrapPreviewJob?.cancel()
        bootstrapPreviewJob = null
    }

    fun startRequest(stamp: Stamp, block: suspend CoroutineScope.() -> Unit) {
        // The job is started lazily so that it is stored by attachJob before its block can run and
        // call isCurrent, which would otherwise compare against the previous job.
        val job = coroutineScope.launch(start = CoroutineStart.LAZY, block = block)
        attachJob(stamp.kind, job)
        job.start()
    }

    // A request is current only if its session epoch still matches and the calling job is the latest of its kind.
    suspend fun isCurrent(stamp: Stamp): Boolean {
        val job = coroutineContext[Job] ?: return false
        return setupEpoch == stamp.epoch && isCurrentJob(stamp.kind, job)
    }

    private fun attachJob(kind: RequestKind, job: Job) {
        when (kind) {
            RequestKind.Login -> loginJob = job
            RequestKind.TabletList -> tabletListJob = job
            RequestKind.BootstrapPreview -> bootstrapPreviewJob = job
        }
    }

    private fun isCurrentJob(kind: RequestKind, job: Job): Boolean {
        return when (kind) {
            RequestKind.Login -> loginJob === job
            RequestKind.TabletList -> tabletListJob === job
            RequestKind.BootstrapPreview -> bootstrapPreviewJob === job
        }
    }

    private fun cancelAllJobs() {
        loginJob?.cancel()
        tabletListJob?.cancel()
        bootstrapPreviewJob?.cancel()
        loginJob = null
        tabletListJob = null
        bootstrapPreviewJob = null
    }
}
