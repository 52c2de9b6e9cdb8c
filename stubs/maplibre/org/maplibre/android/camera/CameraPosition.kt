/*
 * Stand-in for MapLibre's CameraPosition: target and zoom, built the way MapScreen builds it.
 */
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

class CameraPosition private constructor(val target: LatLng?, val zoom: Double) {
    class Builder {
        private var target: LatLng? = null
        private var zoom = 0.0
        fun target(t: LatLng) = apply { target = t }
        fun zoom(z: Double) = apply { zoom = z }
        fun build() = CameraPosition(target, zoom)
    }
}
