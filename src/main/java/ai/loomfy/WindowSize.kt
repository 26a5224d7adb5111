/*
 * Clamps a requested window size to the screen's usable bounds, each axis on its own.
 */
package ai.loomfy

import java.awt.Dimension
import java.awt.GraphicsEnvironment

fun initialWindowSize(width: Int, height: Int) =
    GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds.let { Dimension(minOf(width, it.width), minOf(height, it.height)) }
