package com.obnoria.launcher

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Font
import java.awt.GradientPaint
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GraphicsEnvironment
import java.awt.Point
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.RoundRectangle2D
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.JFrame
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.Timer
import kotlin.system.exitProcess

/**
 * The launcher's own window: an undecorated, rounded dark panel with the brand
 * name as a gold lockup, a progress bar and a close button, dragged by
 * grabbing the panel anywhere outside its controls.
 *
 * Progress ([status] / [detail] / [fraction]) updates the bar live. [choose]
 * swaps the panel for a dialog in place — the wrapped message and option buttons
 * are painted into the same window rather than shown as a separate system dialog.
 */
class ProgressWindow private constructor() : Progress {

    /**
     * This is set on the EDT by the click and read by the worker through skipRequested().
     */
    private val skip = AtomicBoolean(false)

    /**
     * These fields are written by the worker thread and read by paintComponent on the EDT.
     */
    @Volatile private var status = "Starting"
    @Volatile private var detail = ""

    /** 0..1 to show a filled bar; null for an indeterminate sweep. */
    @Volatile private var fraction: Double? = null

    /** Whether the "Play now" button may be offered. */
    @Volatile private var skipAllowed = false
    @Volatile private var skipAllowedAt = 0L

    @Volatile private var question: Question? = null

    /** The window's current height; it grows while a question is on screen. */
    @Volatile private var windowH = WINDOW_H

    /**
     * The Swing Timer fires on the EDT, so only that thread touches phase.
     */
    private var phase = 0f

    private val panel = Panel()
    private val frame = JFrame("New School 99")

    private val timer = Timer(33) {
        // At 0.018 per 33 ms tick, one sweep takes about 56 ticks, roughly 1.8 s, before wrapping
        // back to the start.
        phase = (phase + 0.018f).let { if (it > 1f) it - 1f else it }
        panel.repaint()
    }

    private fun build() {
        // This must be set before pack() makes the frame displayable, and an undecorated frame is
        // also needed before a shape can be applied.
        frame.isUndecorated = true
        // Closing is the panel's own button (it exits the process), not the WM's.
        frame.defaultCloseOperation = JFrame.DO_NOTHING_ON_CLOSE
        frame.contentPane = panel
        panel.preferredSize = Dimension(WINDOW_W, WINDOW_H)
        frame.pack()
        // Per-pixel shaping may be unsupported on some displays; the window then stays rectangular
        // instead of failing to open.
        runCatching { frame.shape = RoundRectangle2D.Double(0.0, 0.0, WINDOW_W.toDouble(), WINDOW_H.toDouble(), 14.0, 14.0) }
        frame.setLocationRelativeTo(null)
        frame.isVisible = true
        timer.start()
    }

    // -- Progress ----------------------------------------------------------------------------

    override fun status(text: String) { status = text; repaint() }
    override fun detail(text: String) { detail = text; repaint() }
    override fun fraction(value: Double?) { fraction = value?.coerceIn(0.0, 1.0); repaint() }
    override fun allowSkip(allowed: Boolean) {
        // The delay restarts only on a false-to-true change; repeated allowSkip(true) calls keep
        // the original start time.
        if (allowed && !skipAllowed) {
            // Clear any earlier request and start the delay before the button shows.
            skip.set(false)
            skipAllowedAt = System.nanoTime()
        }
        skipAllowed = allowed
        repaint()
    }
    /**
     * The button appears 1.5 s after skipping is allowed and disappears once it has been clicked.
     */
    private fun skipShown(): Boolean =
        skipAllowed && !skip.get() && System.nanoTime() - skipAllowedAt >= SKIP_DELAY_NANOS
    override fun skipRequested(): Boolean = skip.get()

    // -- Dialogs (painted into this same window) ----------------------------------------------

    /**
     * Shows [message] with the options drawn as buttons; blocks the calling
     * (worker) thread until one is clicked, returning its index, or -1 if there
     * are no options or it is called on the EDT. The question replaces the
     * progress area and the window grows to fit the message.
     */
    override fun choose(title: String, message: String, options: List<String>): Int {
        // Blocking here on the EDT would deadlock, because the answer is completed by the mouse
        // listener, which runs on that same thread.
        if (options.isEmpty() || SwingUtilities.isEventDispatchThread()) return -1
        // The same font and width (WINDOW_W - 64) are used when painting, so the wrapped lines fit
        // as measured.
        val metrics = panel.getFontMetrics(bodyFont.deriveFont(Font.PLAIN, MESSAGE_FONT_SIZE))
        val lines = wrap(message, WINDOW_W - 64, MAX_MESSAGE_LINES) { s -> metrics.stringWidth(s) }
        val q = Question(title, lines, options, CompletableFuture())
        // The window grows before the question is published, so the buttons (placed at windowH -
        // 54) are never painted into the short window.
        onEdt { resize(questionHeight(lines.size)) }
        question = q
        repaint()
        // If get() throws, such as on interruption, the finally block still clears the question
        // and shrinks the window back.
        try {
            return q.answer.get()
        } finally {
            // The question is cleared before the shrink, so the painted question never appears in
            // the short window.
            question = null
            onEdt { resize(WINDOW_H) }
            repaint()
        }
    }

    /** Grows/shrinks the window about its centre, keeping it on-screen. */
    private fun resize(h: Int) {
        val old = windowH
        if (old == h) return
        windowH = h
        panel.preferredSize = Dimension(WINDOW_W, h)
        frame.setSize(WINDOW_W, h)
        runCatching {
            frame.shape = RoundRectangle2D.Double(0.0, 0.0, WINDOW_W.toDouble(), h.toDouble(), 14.0, 14.0)
        }
        // Growth is split above and below to keep the centre fixed. For example, 230 to 356 grows
        // by 126 and moves the top up 63, clamped at 0 so the title bar area stays on screen.
        val newY = (frame.y - (h - old) / 2).coerceAtLeast(0)
        frame.setLocation(frame.x, newY)
        panel.revalidate()
    }

    override fun error(title: String, message: String) {
        // Block until acknowledged, on the EDT.
        onEdt { JOptionPane.showMessageDialog(frame, message, title, JOptionPane.ERROR_MESSAGE) }
    }

    /**
     * invokeLater lets any thread close the window without waiting for the EDT.
     */
    override fun close() = SwingUtilities.invokeLater { timer.stop(); frame.dispose() }

    private fun repaint() = panel.repaint()
    private fun onEdt(block: () -> Unit) {
        if (SwingUtilities.isEventDispatchThread()) block() else SwingUtilities.invokeAndWait(block)
    }

    /** A multi-option question awaiting a click. */
    private class Question(
        val title: String,
        val lines: List<String>,
        val options: List<String>,
        val answer: CompletableFuture<Int>,
    )

    /** The painted answer buttons, laid out right-aligned, in option order. */
    private fun answerBoxes(options: List<String>): List<Rectangle> {
        /**
         * A 24 px margin from the right edge. Boxes go right to left, so the first option sits
         * rightmost.
         */
        var right = WINDOW_W - 24
        return options.map { label ->
            val w = (label.length * 8 + 40).coerceIn(104, 220)
            // The y position follows the current windowH, so hit tests and painting agree after a
            // resize.
            Rectangle(right - w, windowH - 54, w, 32).also { right -= w + 10 }
        }
    }

    private inner class Panel : JPanel() {
        private var dragFrom: Point? = null

        init {
            isOpaque = true
            val mouse = object : MouseAdapter() {
                override fun mousePressed(e: MouseEvent) { dragFrom = e.point }
                override fun mouseReleased(e: MouseEvent) {
                    dragFrom = null
                    // Read the question once for both the hit test and the answer.
                    val q = question
                    // The worker thread may null the question at any time, so one snapshot serves
                    // both the hit test and the completion.
                    val answer = if (q != null) answerBoxes(q.options).indexOfFirst { it.contains(e.point) } else -1
                    when {
                        // The close button exits the process immediately.
                        closeBox.contains(e.point) -> exitProcess(0)
                        // complete() is a no-op once an answer is set, so a repeated click cannot
                        // change the result.
                        q != null && answer >= 0 -> q.answer.complete(answer)
                        skipShown() && skipBox.contains(e.point) -> {
                            this@ProgressWindow.skip.set(true)
                            status = "Starting the installed version"
                            repaint()
                        }
                    }
                }
                override fun mouseDragged(e: MouseEvent) {
                    val from = dragFrom ?: return
                    // Only pull the window around when the press wasn't on a control.
                    if (!closeBox.contains(from) && !skipBox.contains(from)) {
                        frame.setLocation(frame.x + e.x - from.x, frame.y + e.y - from.y)
                    }
                }
                override fun mouseMoved(e: MouseEvent) {
                    val q = question
                    val onAnswer = q != null && answerBoxes(q.options).any { it.contains(e.point) }
                    cursor = if (closeBox.contains(e.point) || onAnswer || (skipShown() && skipBox.contains(e.point)))
                        Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) else Cursor.getDefaultCursor()
                }
            }
            addMouseListener(mouse)
            addMouseMotionListener(mouse)
        }

        private val closeBox = Rectangle(WINDOW_W - 34, 10, 24, 24)
        private val skipBox = Rectangle(WINDOW_W - 140, WINDOW_H - 50, 116, 30)

        override fun paintComponent(g0: Graphics) {
            // The copy keeps the hints, paint, stroke and clip set here from leaking into the
            // caller's Graphics. The finally block disposes it even on the early return for
            // question mode.
            val g = g0.create() as Graphics2D
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
                val w = WINDOW_W
                val h = windowH

                // Dark night panel fading to ink at the bottom.
                g.paint = GradientPaint(0f, 0f, NIGHT_2, 0f, h.toFloat(), INK)
                g.fillRect(0, 0, w, h)
                // A hairline gold border.
                g.color = GOLD_LO
                g.stroke = BasicStroke(1.5f)
                g.draw(RoundRectangle2D.Double(1.0, 1.0, w - 2.0, h - 2.0, 14.0, 14.0))

                // --- The brand lockup: gold serif wordmark + a rule beneath (always shown).
                g.font = brandFont.deriveFont(Font.BOLD, 30f)
                val name = "NEW SCHOOL 99"
                val nameW = g.fontMetrics.stringWidth(name)
                g.paint = GradientPaint(0f, 38f, GOLD_HI, 0f, 70f, GOLD_MID)
                g.drawString(name, (w - nameW) / 2, 66)
                g.color = GOLD_DEEP
                g.fillRect(190, 80, 180, 1)

                // Close affordance.
                g.font = bodyFont.deriveFont(Font.PLAIN, 16f)
                g.color = DIM
                g.drawString("×", closeBox.x + 7, closeBox.y + 17)

                // --- Question mode: the prompt and its answer buttons replace the bar.
                val q = question
                if (q != null) { paintQuestion(g, q); return }

                // --- Status line and bar.
                g.font = bodyFont.deriveFont(Font.PLAIN, 15f)
                g.color = IVORY
                g.drawString(clip(g, status, w - 64), 32, 118)

                val bx = 32
                val by = 134
                val bw = w - 64
                val bh = 8
                g.color = STONE
                g.fillRoundRect(bx, by, bw, bh, 8, 8)
                g.paint = GradientPaint(0f, by.toFloat(), GOLD_HI, 0f, (by + bh).toFloat(), GOLD_MID)
                val f = fraction
                if (f != null) {
                    // A minimum width of bh keeps a rounded cap visible even at 0, so 0.0 still
                    // draws 8 px.
                    g.fillRoundRect(bx, by, (bw * f).toInt().coerceAtLeast(bh), bh, 8, 8)
                } else {
                    // With bw = 496 the segment is 124 px. x runs from bx - 124, fully off the
                    // left, to bx + 496, fully off the right, and the rounded clip trims its ends.
                    val seg = bw / 4
                    val x = bx - seg + ((bw + seg) * phase).toInt()
                    val orig = g.clip
                    g.clip(RoundRectangle2D.Double(bx.toDouble(), by.toDouble(), bw.toDouble(), bh.toDouble(), 8.0, 8.0))
                    g.fillRect(x, by, seg, bh)
                    g.clip = orig
                }

                g.font = bodyFont.deriveFont(Font.PLAIN, 12f)
                g.color = MUTED
                val showSkip = skipShown()
                // When the button shows, the detail line stops 200 px short of the right edge to
                // leave room for it.
                g.drawString(clip(g, detail, if (showSkip) w - 200 else w - 64), 32, 166)

                if (showSkip) {
                    g.color = GOLD_MID
                    g.stroke = BasicStroke(1.2f)
                    g.drawRoundRect(skipBox.x, skipBox.y, skipBox.width, skipBox.height, 8, 8)
                    g.font = bodyFont.deriveFont(Font.BOLD, 13f)
                    g.color = GOLD
                    val skipLabel = "Play now"
                    g.drawString(
                        skipLabel,
                        skipBox.x + (skipBox.width - g.fontMetrics.stringWidth(skipLabel)) / 2,
                        skipBox.y + 20,
                    )
                }
            } finally {
                g.dispose()
            }
        }

        /** Draw a question and its answer buttons (first option filled = default). */
        private fun paintQuestion(g: Graphics2D, q: Question) {
            g.font = bodyFont.deriveFont(Font.BOLD, 16f)
            g.color = GOLD_HI
            g.drawString(clip(g, q.title, WINDOW_W - 64), 32, 114)

            g.font = bodyFont.deriveFont(Font.PLAIN, MESSAGE_FONT_SIZE)
            g.color = IVORY
            q.lines.forEachIndexed { i, line ->
                g.drawString(clip(g, line, WINDOW_W - 64), 32, MESSAGE_TOP + i * LINE_H)
            }

            answerBoxes(q.options).forEachIndexed { i, box ->
                val primary = i == 0
                if (primary) {
                    g.paint = GradientPaint(0f, box.y.toFloat(), GOLD_HI, 0f, (box.y + box.height).toFloat(), GOLD_MID)
                    g.fillRoundRect(box.x, box.y, box.width, box.height, 8, 8)
                    g.color = GOLD_DEEP
                } else {
                    g.color = GOLD_MID
                    g.stroke = BasicStroke(1.2f)
                    g.drawRoundRect(box.x, box.y, box.width, box.height, 8, 8)
                    g.color = GOLD
                }
                g.font = bodyFont.deriveFont(Font.BOLD, 13f)
                val label = q.options[i]
                g.drawString(label, box.x + (box.width - g.fontMetrics.stringWidth(label)) / 2, box.y + 21)
            }
        }

        /**
         * Characters are dropped until the text plus the ellipsis fits. If nothing fits, only "…"
         * is returned.
         */
        private fun clip(g: Graphics2D, text: String, width: Int): String {
            if (g.fontMetrics.stringWidth(text) <= width) return text
            var t = text
            while (t.isNotEmpty() && g.fontMetrics.stringWidth("$t…") > width) {
                t = t.dropLast(1)
            }
            return "$t…"
        }
    }

    companion object {
        private const val WINDOW_W = 560
        private const val WINDOW_H = 230

        /** Font size of the question message. */
        private const val MESSAGE_FONT_SIZE = 13f
        private const val MESSAGE_TOP = 138
        private const val LINE_H = 18
        const val MAX_MESSAGE_LINES = 9

        private const val SKIP_DELAY_NANOS = 1_500_000_000L

        // Palette: night tones with a gold accent.
        private val INK = Color(4, 10, 16)
        private val NIGHT_2 = Color(15, 32, 44)
        private val STONE = Color(30, 47, 59)
        private val GOLD_HI = Color(248, 228, 170)
        private val GOLD = Color(221, 183, 112)
        private val GOLD_MID = Color(186, 142, 74)
        private val GOLD_LO = Color(122, 85, 38)
        private val GOLD_DEEP = Color(58, 38, 15)
        private val IVORY = Color(244, 237, 219)
        private val MUTED = Color(164, 180, 187)
        private val DIM = Color(112, 130, 138)

        /** A serif display face for the brand lockup. */
        private val brandFont: Font by lazy {
            available("Palatino Linotype", "URW Bookman", "Liberation Serif", "DejaVu Serif")
                ?: Font(Font.SERIF, Font.PLAIN, 12)
        }

        private val bodyFont: Font by lazy {
            available("Segoe UI", "Ubuntu", "Cantarell", "Noto Sans", "DejaVu Sans", "Liberation Sans")
                ?: Font(Font.SANS_SERIF, Font.PLAIN, 12)
        }

        /** The window height a question of [lines] message lines needs. */
        internal fun questionHeight(lines: Int): Int =
            maxOf(WINDOW_H, MESSAGE_TOP + (lines - 1) * LINE_H + 20 + 54)

        /** Greedy word wrap to [width] px (given [measure]); honours explicit
         * newlines and folds any overflow past [maxLines] into the last line. */
        internal fun wrap(text: String, width: Int, maxLines: Int, measure: (String) -> Int): List<String> {
            val out = mutableListOf<String>()
            for (paragraph in text.split('\n')) {
                var line = ""
                // Runs of spaces collapse. A word wider than the width still gets its own line,
                // because it is always accepted onto an empty line.
                for (word in paragraph.split(' ').filter { it.isNotEmpty() }) {
                    val candidate = if (line.isEmpty()) word else "$line $word"
                    if (line.isEmpty() || measure(candidate) <= width) line = candidate
                    else { out += line; line = word }
                }
                // An empty paragraph still adds an empty line, so blank lines in the message are
                // kept.
                out += line
            }
            if (out.size <= maxLines) return out
            // Everything past the kept lines folds into the last one, ellipsised
            // later by [clip].
            val kept = out.take(maxLines - 1)
            return kept + out.drop(maxLines - 1).joinToString(" ")
        }

        private fun available(vararg names: String): Font? {
            val families = GraphicsEnvironment.getLocalGraphicsEnvironment().availableFontFamilyNames
            // The first preferred family installed wins, matched case-insensitively.
            return names.firstOrNull { name -> families.any { it.equals(name, ignoreCase = true) } }
                ?.let { Font(it, Font.PLAIN, 12) }
        }

        /** Build the window on the EDT and return it for progress updates. */
        fun open(): ProgressWindow {
            var window: ProgressWindow? = null
            // The window is built and shown on the EDT, and this call returns only once that has
            // finished.
            SwingUtilities.invokeAndWait {
                val w = ProgressWindow()
                w.build()
                window = w
            }
            return checkNotNull(window) { "the launcher window did not open" }
        }
    }
}
