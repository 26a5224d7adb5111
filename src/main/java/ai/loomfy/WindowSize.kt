package ai.loomfy

import java.awt.Dimension
import java.awt.GraphicsEnvironment

/** The asked window size, shrunk to fit the screen's usable bounds. */
fun initialWindowSize(width: Int, height: Int): Dimension {
    val bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
    return Dimension(minOf(width, bounds.width), minOf(height, bounds.height))
}
