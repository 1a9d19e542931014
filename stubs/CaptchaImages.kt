/**
 * Part of the stand-in for the app's backend server, which cannot be had here: draws the slider
 * captcha, a 320x160 background with a hole at (x, y) and the matching 48x48 piece, as PNGs.
 */
package stubs

import java.awt.BasicStroke
import java.awt.Color
import java.awt.GradientPaint
import java.awt.RenderingHints
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

internal object CaptchaImages {
    const val WIDTH = 320
    const val HEIGHT = 160
    const val PIECE = 48

    init {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true")
    }

    fun draw(x: Int, y: Int): Pair<ByteArray, ByteArray> {
        val bg = BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB)
        val g = bg.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        val hue = random.nextFloat()
        g.paint = GradientPaint(0f, 0f, Color.getHSBColor(hue, 0.45f, 0.95f), WIDTH.toFloat(), HEIGHT.toFloat(), Color.getHSBColor((hue + 0.3f) % 1f, 0.6f, 0.7f))
        g.fillRect(0, 0, WIDTH, HEIGHT)
        repeat(16) {
            val c = Color.getHSBColor(random.nextFloat(), 0.5f + random.nextFloat() / 2, 0.6f + random.nextFloat() * 0.4f)
            g.color = Color(c.red, c.green, c.blue, 150)
            val d = 16 + random.nextInt(56)
            if (it % 2 == 0) g.fillOval(random.nextInt(WIDTH), random.nextInt(HEIGHT), d, d)
            else g.fillRect(random.nextInt(WIDTH), random.nextInt(HEIGHT), d, d / 2)
        }
        val shape = RoundRectangle2D.Float(1f, 1f, PIECE - 2f, PIECE - 2f, 14f, 14f)

        val piece = BufferedImage(PIECE, PIECE, BufferedImage.TYPE_INT_ARGB)
        val pg = piece.createGraphics()
        pg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        pg.clip = shape
        pg.drawImage(bg.getSubimage(x, y, PIECE, PIECE), 0, 0, null)
        pg.clip = null
        pg.stroke = BasicStroke(2f)
        pg.color = Color(255, 255, 255, 230)
        pg.draw(shape)
        pg.dispose()

        g.translate(x, y)
        g.color = Color(0, 0, 0, 120)
        g.fill(shape)
        g.stroke = BasicStroke(2f)
        g.color = Color(255, 255, 255, 180)
        g.draw(shape)
        g.dispose()
        return png(bg) to png(piece)
    }

    private fun png(img: BufferedImage): ByteArray = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}
