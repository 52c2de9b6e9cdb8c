/*
 * Fits a map camera around points using web-mercator coordinates normalised to 0..1, where mx/my
 * project and lonOf/latOf invert. fresh() picks which points to fit, camera() derives centre and
 * zoom from their bounding box, viewport size and insets, and project() maps a point back to
 * viewport pixels under that camera.
 */
package app.welvevel.logic

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Zoom-to-fit for the map — web-mercator math. The camera is plain numbers; the platform adapts
 * the [Camera] to its own map.
 */
object Fit {
  /** Points older than a day are not fresh. */
  const val STALE_MS = 86_400_000L

  /** Zoom used when all points coincide. */
  const val SINGLE_ZOOM = 15.0

  /** The floor under the fitted zoom. */
  const val MIN_ZOOM = 1.0

  /** Default upper bound of the fitted zoom. */
  const val MAX_ZOOM = 16.0

  /** World size in pixels at zoom 0. */
  const val TILE = 512.0

  fun mx(lon: Double) = (lon + 180) / 360

  fun my(lat: Double): Double {
    // Clamps to the web-mercator latitude limit, where y reaches 0 at the north and 1 at the
    // south.
    val s = lat.coerceIn(-85.05112878, 85.05112878)
    val r = s * PI / 180
    return (1 - ln(tan(r) + 1 / cos(r)) / PI) / 2
  }

  fun lonOf(x: Double) = x * 360 - 180

  fun latOf(y: Double) = (atan(sinh(PI * (1 - 2 * y))) * 180) / PI

  /**
   * The freshness filter: the points that arrived within [STALE_MS] of [now]; if nothing is
   * fresh, all of them rather than nothing.
   * [points] pairs each point with its arrival time (Unix ms, or null if unknown).
   */
  fun fresh(points: List<Pair<Loc, Long?>>, now: Long): List<Loc> {
    // Points with an unknown arrival time never count as fresh.
    val f = points.filter { it.second != null && now - it.second!! <= STALE_MS }.map { it.first }
    return f.ifEmpty { points.map { it.first } }
  }

  /**
   * Centre and zoom that contain [points], for a [w]×[h] viewport with insets [pad].
   * null when there are no points or the viewport is empty.
   */
  fun camera(
    points: List<Loc>, w: Double, h: Double,
    pad: Pad, maxZoom: Double = MAX_ZOOM, singleZoom: Double = SINGLE_ZOOM,
  ): Camera? {
    if (points.isEmpty() || w <= 0.0 || h <= 0.0) return null
    val xs = points.map { mx(it.lon) }
    val ys = points.map { my(it.lat) }
    val minX = xs.min(); val maxX = xs.max(); val minY = ys.min(); val maxY = ys.max()
    // At least one pixel keeps log2 finite when insets exceed the viewport.
    val aw = max(1.0, w - pad.left - pad.right)
    val ah = max(1.0, h - pad.top - pad.bottom)
    val dx = maxX - minX; val dy = maxY - minY
    val zoom = when {
      dx < 1e-12 && dy < 1e-12 -> min(singleZoom, maxZoom)
      else -> {
        // Zero span on one axis sets no limit there. Example: aw 512 and dx 0.25 give log2(512 /
        // 128) = 2.
        val zx = if (dx < 1e-12) Double.MAX_VALUE else log2(aw / (TILE * dx))
        val zy = if (dy < 1e-12) Double.MAX_VALUE else log2(ah / (TILE * dy))
        min(min(zx, zy), maxZoom).coerceAtLeast(MIN_ZOOM)
      }
    }
    val scale = TILE * 2.0.pow(zoom)
    // Shifts the centre by half the inset difference so the points sit in the middle of the padded
    // area.
    val cx = (minX + maxX) / 2 - ((pad.left - pad.right) / 2) / scale
    val cy = ((minY + maxY) / 2 - ((pad.top - pad.bottom) / 2) / scale).coerceIn(0.0, 1.0)
    // Wraps x into [0, 1) even when negative before turning it back into a longitude.
    return Camera(latOf(cy), lonOf(((cx % 1) + 1) % 1), zoom)
  }

  /** Where [p] lands on the [w]×[h] viewport under [cam]. */
  fun project(p: Loc, cam: Camera, w: Double, h: Double): Pair<Double, Double> {
    val scale = TILE * 2.0.pow(cam.zoom)
    val x = w / 2 + (mx(p.lon) - mx(cam.lon)) * scale
    // Screen y grows southward, matching my.
    val y = h / 2 + (my(p.lat) - my(cam.lat)) * scale
    return x to y
  }

  /**
   * Insets in viewport pixels, subtracted before fitting.
   */
  data class Pad(val left: Double, val top: Double, val right: Double, val bottom: Double)
  data class Camera(val lat: Double, val lon: Double, val zoom: Double)
}
