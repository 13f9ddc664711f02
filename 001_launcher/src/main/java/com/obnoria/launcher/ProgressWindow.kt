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
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.JFrame
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.Timer
import kotlin.system.exitProcess

/**
 * The launcher's only surface, in the New School 99 identity: dusk background with a gold
 * frame, title in gold, a gold progress bar, gold "Play now" skip button. Whatever the launcher
 * is doing shows through [Progress]; the skip button appears only once [allowSkip] hands it over.
 */
class ProgressWindow private constructor() : Progress {

    private val skip = AtomicBoolean(false)
    @Volatile private var status: String = "Starting"
    @Volatile private var detail: String = ""
    // null = indeterminate.
    @Volatile private var fraction: Double? = null
    @Volatile private var skipAllowed = false
    @Volatile private var skipAllowedAt = 0L
    // Drives the indeterminate sweep.
    private var phase = 0f

    private val panel = Panel()
    private val frame = JFrame("New School 99")
    /**
     * At 33 ms per tick this is about 30 repaints a second. The timer fires on the EDT, so `phase`
     * is only touched there. At 0.018 per tick, a full sweep takes about 56 ticks, roughly 1.8 s.
     */
    private val timer = Timer(33) {
        phase += 0.018f
        if (phase > 1f) phase -= 1f
        panel.repaint()
    }

    private fun build() {
        frame.isUndecorated = true
        // The window has no system chrome, so the painted close box is the only way to quit.
        frame.defaultCloseOperation = JFrame.DO_NOTHING_ON_CLOSE
        frame.contentPane = panel
        panel.preferredSize = Dimension(WINDOW_W, WINDOW_H)
        frame.pack()
        // The 14-pixel corner radius matches the gold frame drawn in paintComponent, so the window
        // edge and the hairline line up.
        frame.shape = RoundRectangle2D.Double(
            0.0, 0.0, WINDOW_W.toDouble(), WINDOW_H.toDouble(), 14.0, 14.0,
        )
        frame.setLocationRelativeTo(null)
        frame.isVisible = true
        timer.start()
    }

    // The launcher's job threads call these; everything lands on the EDT through the paint.
    override fun status(text: String) {
        status = text
        repaint()
    }

    override fun detail(text: String) {
        detail = text
        repaint()
    }

    override fun fraction(value: Double?) {
        // Out-of-range progress is clamped, so the bar never draws past its track. Null stays
        // null, meaning indeterminate.
        fraction = value?.coerceIn(0.0, 1.0)
        repaint()
    }

    override fun allowSkip(allowed: Boolean) {
        // The delay clock starts only on a false-to-true change, so repeated allowSkip(true) calls
        // never push the button back.
        if (allowed && !skipAllowed) {
            // A skip click that beat the delay is a late click, not a decision.
            skip.set(false)
            skipAllowedAt = System.nanoTime()
        }
        skipAllowed = allowed
        repaint()
    }

    /** True only while the button is still on screen. The delay swallows panic clicks: a loop
     *  that completes before anyone reads the screen must not be skippable in error. */
    private fun skipShown() = skipAllowed && !skip.get() &&
        System.nanoTime() - skipAllowedAt >= SKIP_DELAY_NANOS

    override fun skipRequested() = skip.get()

    /**
     * If called off the EDT, this blocks the caller until the user dismisses the modal dialog. On
     * the EDT it runs directly, because invokeAndWait cannot be called from there.
     */
    override fun error(title: String, message: String) = onEdt {
        JOptionPane.showMessageDialog(frame, message, title, JOptionPane.ERROR_MESSAGE)
    }

    override fun close() {
        // This is queued rather than waited on, so closing never blocks the calling job thread.
        SwingUtilities.invokeLater {
            timer.stop()
            frame.dispose()
        }
    }

    private fun repaint() = panel.repaint()

    private fun onEdt(block: () -> Unit) =
        if (SwingUtilities.isEventDispatchThread()) block()
        else SwingUtilities.invokeAndWait(block)

    /** Hand-painted card. */
    @Suppress("TooManyFunctions")
    private inner class Panel : JPanel() {

        private var dragFrom: Point? = null

        // Exit is selectable any time; the skip button only once the screen has invited it.
        private val closeBox = Rectangle(WINDOW_W - 34, 10, 24, 24)
        private val skipBox = Rectangle(WINDOW_W - 140, WINDOW_H - 50, 116, 30)

        init {
            isOpaque = true
            val mouse = object : MouseAdapter() {
                override fun mousePressed(e: MouseEvent) {
                    dragFrom = e.point
                }

                override fun mouseReleased(e: MouseEvent) {
                    dragFrom = null
                    if (closeBox.contains(e.point)) {
                        // Quitting means quit: the launcher's non-daemon threads must not
                        // keep an exited user's machine busy.
                        exitProcess(0)
                    }
                    // Clicks are ignored while the button is hidden, including during the delay
                    // and after a skip was already taken.
                    if (!skipShown() || !skipBox.contains(e.point)) return
                    skip.set(true)
                    status = "Starting the installed version"
                    repaint()
                }

                override fun mouseDragged(e: MouseEvent) {
                    val from = dragFrom ?: return
                    // A press that starts on a button is a click, not a drag, so it never moves
                    // the window.
                    if (closeBox.contains(from) || skipBox.contains(from)) return
                    // The press point is panel-relative and the panel moves with the frame, so the
                    // grabbed spot stays under the cursor.
                    frame.setLocation(frame.x + e.x - from.x, frame.y + e.y - from.y)
                }

                override fun mouseMoved(e: MouseEvent) {
                    cursor = if (closeBox.contains(e.point) || (skipShown() && skipBox.contains(e.point))
                    ) Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) else Cursor.getDefaultCursor()
                }
            }
            addMouseListener(mouse)
            addMouseMotionListener(mouse)
        }

        override fun paintComponent(g0: Graphics) {
            // This works on a copy, so the hints, clip, stroke and paint set below never reach the
            // caller's Graphics.
            val g = g0.create() as Graphics2D
            // Everything inside `try`: an exception in one paint must not leak the graphics
            // context or kill the painting thread and freeze the whole window.
            try {

            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.setRenderingHint(
                RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON,
            )

            // Dusk wash, top to bottom.
            g.paint = GradientPaint(
                0f, 0f, NIGHT_2, 0f, WINDOW_H.toFloat(), INK,
            )
            g.fillRect(0, 0, WINDOW_W, WINDOW_H)

            // Gold hairline frame.
            g.color = GOLD_LO
            g.stroke = BasicStroke(1.5f)
            g.draw(RoundRectangle2D.Double(1.0, 1.0, WINDOW_W - 2.0, WINDOW_H - 2.0, 14.0, 14.0))

            val title = "NEW SCHOOL 99"
            g.font = brandFont.deriveFont(Font.BOLD, 30f)
            val titleWidth = g.fontMetrics.stringWidth(title)
            // Gold gradient over the wordmark, then a thin rule under it.
            g.paint = GradientPaint(0f, 38f, GOLD_HI, 0f, 70f, GOLD_MID)
            g.drawString(title, (WINDOW_W - titleWidth) / 2, 66)
            g.color = GOLD_DEEP
            g.fillRect(WINDOW_W / 2 - 90, 80, 180, 1)

            // Status line and the progress bar.
            g.font = bodyFont.deriveFont(Font.PLAIN, 15f)
            g.color = IVORY
            g.drawString(clip(g, status, WINDOW_W - 64), 32, 118)

            val bar = Rectangle(32, 134, WINDOW_W - 64, 8)
            g.color = STONE
            g.fillRoundRect(bar.x, bar.y, bar.width, bar.height, 8, 8)
            g.paint = GradientPaint(0f, bar.y.toFloat(), GOLD_HI, 0f, (bar.y + bar.height).toFloat(), GOLD_MID)
            val fill = fraction
            if (fill != null) {
                g.fillRoundRect(
                    bar.x, bar.y, (bar.width * fill).toInt().coerceAtLeast(bar.height),
                    bar.height, 8, 8,
                )
            } else {
                // Indeterminate: a quarter-width gold segment sweeps the track.
                val sweep = bar.width / 4
                // `x` runs from fully left of the track to fully right of it. With a 124-pixel
                // sweep, phase 0 gives -92 and phase 1 gives 528, which is bar.x plus bar.width.
                val x = bar.x - sweep + ((bar.width + sweep) * phase).toInt()
                // The previous clip is saved and restored, so only the sweep is clipped to the
                // rounded track.
                val sweepClip = g.clip
                g.clip(
                    RoundRectangle2D.Double(
                        bar.x.toDouble(), bar.y.toDouble(), bar.width.toDouble(), bar.height.toDouble(), 8.0, 8.0,
                    ),
                )
                g.fillRect(x, bar.y, sweep, bar.height)
                g.clip = sweepClip
            }

            g.font = bodyFont.deriveFont(Font.PLAIN, 12f)
            g.color = MUTED
            val showSkip = skipShown()
            // While the button shows, detail stops at 360 px, which ends at x 392, short of the
            // button at x 420.
            g.drawString(clip(g, detail, if (showSkip) WINDOW_W - 200 else WINDOW_W - 64), 32, WINDOW_H - 64)

            g.font = bodyFont.deriveFont(Font.PLAIN, 16f)
            g.color = DIM
            g.drawString("×", closeBox.x + 7, closeBox.y + 17)

            if (showSkip) {
                g.color = GOLD_MID
                g.stroke = BasicStroke(1.2f)
                g.drawRoundRect(skipBox.x, skipBox.y, skipBox.width, skipBox.height, 8, 8)
                g.font = bodyFont.deriveFont(Font.BOLD, 13f)
                g.color = GOLD
                val label = "Play now"
                g.drawString(label, skipBox.x + (skipBox.width - g.fontMetrics.stringWidth(label)) / 2, skipBox.y + 20)
            }

            } finally {
                g.dispose()
            }
        }

        /** Truncates with a real ellipsis; a silently clipped status sentence lies. */
        private fun clip(g: Graphics2D, text: String, width: Int): String {
            if (g.fontMetrics.stringWidth(text) <= width) return text
            var t = text
            // This drops one character at a time until text plus ellipsis fits. If nothing fits,
            // the result is just "…".
            while (t.isNotEmpty() && g.fontMetrics.stringWidth("$t…") > width) t = t.dropLast(1)
            return "$t…"
        }
    }

    companion object {
        private const val WINDOW_W = 560
        private const val WINDOW_H = 230

        // Palette: dusk ink and soft gold.
        private val INK = Color(0x04, 0x0A, 0x10)
        private val NIGHT_2 = Color(0x0F, 0x20, 0x2C)
        private val STONE = Color(0x1E, 0x2F, 0x3B)
        private val GOLD_HI = Color(0xF8, 0xE4, 0xAA)
        private val GOLD = Color(0xDD, 0xB7, 0x70)
        private val GOLD_MID = Color(0xBA, 0x8E, 0x4A)
        private val GOLD_LO = Color(0x7A, 0x55, 0x26)
        private val GOLD_DEEP = Color(0x3A, 0x26, 0x0F)
        private val IVORY = Color(0xF4, 0xED, 0xDB)
        private val MUTED = Color(0xA4, 0xB4, 0xBB)
        private val DIM = Color(0x70, 0x82, 0x8A)

        // Long enough that no finished bootstrap/update/launch can hide under it.
        private const val SKIP_DELAY_NANOS = 1_500_000_000L

        // Preferred fonts when installed, otherwise the logical fallbacks.
        private val brandFont: Font by lazy { available("Palatino Linotype") ?: Font(Font.SERIF, Font.PLAIN, 12) }
        private val bodyFont: Font by lazy { available("Segoe UI") ?: Font(Font.SANS_SERIF, Font.PLAIN, 12) }

        private fun available(name: String): Font? {
            val has = GraphicsEnvironment.getLocalGraphicsEnvironment()
                .availableFontFamilyNames.any { it.equals(name, ignoreCase = true) }
            return if (has) Font(name, Font.PLAIN, 12) else null
        }

        /** Built on the EDT (Swing requirement), returned to the caller's thread. */
        fun open(): ProgressWindow {
            var window: ProgressWindow? = null
            // Because invokeAndWait cannot be called from the EDT, open must be called from
            // another thread.
            SwingUtilities.invokeAndWait { window = ProgressWindow().also { it.build() } }
            return window ?: error("the launcher window did not open")
        }
    }
}
