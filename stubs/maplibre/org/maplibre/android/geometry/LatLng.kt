/*
 * Stand-in for MapLibre's LatLng: a point in degrees.
 */
package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double)
