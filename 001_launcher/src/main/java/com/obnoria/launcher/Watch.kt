package com.obnoria.launcher

import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Aborts a transfer that stops making observable progress.
 *
 * [cancelled], the idle bound and the optional [deadline] are enforced off the request
 * thread: a watchdog task on a shared timer fires even while the worker is blocked, and it
 * invokes the abort callback installed with [onAbort] so the in-flight read can unblock.
 * Once fired, [check] turns the outcome into an exception on the request thread.
 */
internal class Watch(
    private val cancelled: () -> Boolean,
    private val idle: Duration,
    deadline: Duration?,
) : AutoCloseable {

    private val started = System.nanoTime()
    /**
     * Stored as an absolute nanoTime reading and compared by subtraction in tick, which stays
     * correct if the counter wraps.
     */
    private val deadlineAt = deadline?.let { started + it.toNanos() }
    private val deadlineText = deadline?.let { seconds(it) }

    /**
     * The idle window counts from construction until the first progress.
     */
    @Volatile private var lastProgress = started
    @Volatile private var abort: (() -> Unit)? = null
    @Volatile private var fired = false
    @Volatile private var byPlayer = false
    @Volatile private var reason = ""

    /**
     * Declared after every field tick reads, so the first tick sees them initialized.
     */
    private val task = TIMER.scheduleWithFixedDelay(::tick, TICK_MILLIS, TICK_MILLIS, TimeUnit.MILLISECONDS)

    /** Clock the download: the stream produced more bytes. */
    fun progressed() {
        lastProgress = System.nanoTime()
    }

    /** Install the request's cancel callback; fires immediately if the watchdog beat us to it. */
    fun onAbort(action: () -> Unit) {
        // Install before reading fired. Then either tick sees the callback or this call sees
        // fired, so the abort is never lost. Both can happen, so the action may run twice.
        abort = action
        if (fired) runCatching(action)
    }

    /**
     * Let the request thread react before it starts anything new.
     *
     * @throws CancelledException if the player pressed CANCEL.
     * @throws StalledException if the stream stopped or the deadline passed.
     */
    fun check() {
        if (!fired) return
        if (byPlayer) throw CancelledException()
        throw StalledException(reason)
    }

    private fun tick() {
        // Firing is one-shot: the first outcome sticks and later ticks do nothing.
        if (fired) return
        val now = System.nanoTime()
        when {
            // Player cancel is polled on every tick, so CANCEL lands within a tick of the click.
            runCatching(cancelled).getOrDefault(false) -> byPlayer = true
            // A present deadline that has passed means "no complete answer in time".
            // Checked before the idle window so it supersedes it when both lapse.
            deadlineAt != null && now - deadlineAt >= 0 ->
                reason = "no complete answer within $deadlineText"
            // The idle window is the last resort; a trickling stream keeps stamping
            // lastProgress, which keeps this quiet.
            now - lastProgress >= idle.toNanos() ->
                reason = "no data for ${seconds(idle)}"
            else -> return
        }
        // Written after reason or byPlayer, so a check() that sees fired also sees why.
        fired = true
        abort?.let { runCatching(it) }
    }

    override fun close() {
        // Only this watch's task stops; a tick already running finishes, and the shared timer
        // keeps running.
        task.cancel(false)
    }

    companion object {
        private const val TICK_MILLIS = 100L

        /** One daemon timer shared by every watch. */
        private val TIMER: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "ns99-http-watch").apply { isDaemon = true }
        }

        /** "180 s", or for a bound that is not whole seconds "1500 ms", without rounding. */
        private fun seconds(d: Duration) =
            if (d.toMillis() % 1000 == 0L) "${d.seconds} s" else "${d.toMillis()} ms"
    }
}
