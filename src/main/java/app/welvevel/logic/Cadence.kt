/*
 * Decides when to send a location: moving() classifies a fix by reported speed or by distanceM
 * displacement since the previous fix, and shouldSend() combines that flag with the last send
 * time. Callers carry the previous fix, its time, the last send instant and the previous moving
 * flag between calls.
 */
package app.welvevel.logic

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.ranges.coerceIn

/**
 * The send cadence: how often a location is sent, depending on whether the device is moving.
 * Pure functions.
 */
object Cadence {
  /** Interval between sends in milliseconds, by movement. */
  fun interval(moving: Boolean): Long = if (moving) MOVING_MS else STILL_MS
  const val MOVING_MS = 10_000L
  const val STILL_MS = 120_000L

  /** Movement thresholds: speed, or displacement outrunning the noise. */
  const val MOVING_MPS = 1.5
  const val MOVED_M = 40.0

  /** Great-circle distance in metres between [a] and [b] (haversine). */
  fun distanceM(a: Loc, b: Loc): Double {
    val lat1 = Math.toRadians(a.lat)
    val lat2 = Math.toRadians(b.lat)
    val dLon = Math.toRadians(b.lon - a.lon)
    val halfLat = (lat2 - lat1) / 2
    val halfLon = dLon / 2
    val h = sin(halfLat) * sin(halfLat) + cos(lat1) * cos(lat2) * sin(halfLon) * sin(halfLon)
    // Clamping h guards sqrt and asin against rounding just outside [0, 1]; 6.371e6 is the mean
    // Earth radius in metres.
    return 2 * 6.371e6 * asin(sqrt(h.coerceIn(0.0, 1.0)))
  }

  /**
   * Moving if the reported speed is above the threshold, or if the displacement since the
   * previous fix exceeds the accuracy radius and was covered at more than 0.8 m/s.
   */
  fun moving(prev: Loc?, prevAt: Long?, cur: Loc, at: Long): Boolean {
    if (cur.speed > MOVING_MPS) return true
    if (prev == null || prevAt == null) return false
    val dt = (at - prevAt) / 1000.0
    // Equal or out-of-order timestamps would divide by zero or give a negative speed.
    if (dt <= 0) return false
    val d = distanceM(prev, cur)
    // Example: both accuracies 30 m give a 40 m radius; 50 m covered in 30 s is 1.67 m/s, so
    // moving.
    val radius = max(MOVED_M, max(prev.acc, max(cur.acc, 0.0)))
    return d > radius && d / dt > 0.8
  }

  /**
   * The send decision. [lastSentAt] is the Unix-ms instant of the previous send, or null before
   * the first:
   *  - the first point of all is sent now;
   *  - starting to move is sent on the transition;
   *  - otherwise the interval, with a one-second grace so timer jitter cannot swallow a beat.
   */
  fun shouldSend(lastSentAt: Long?, now: Long, moving: Boolean, wasMoving: Boolean): Boolean =
    when {
      lastSentAt == null -> true
      moving && !wasMoving -> true
      else -> now - lastSentAt >= interval(moving) - 1_000
    }

}
