/*
 * Stand-in for MapLibre's MapView: a plain view that draws nothing, follows the lifecycle calls
 * MapScreen and MapViewDisposer make, and hands getMapAsync a map that keeps its style and camera.
 */
package org.maplibre.android.maps

import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import org.maplibre.android.camera.CameraPosition

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

/** Keeps what is set on it; nothing is rendered. */
class MapLibreMap internal constructor() {
    var styleUri: String? = null
        private set
    var cameraPosition: CameraPosition? = null

    fun setStyle(uri: String) { styleUri = uri }
}

class MapView(context: Context) : FrameLayout(context) {
    private val map = MapLibreMap()
    /** The last lifecycle call, e.g. "resume" or "destroy". */
    var state = "new"
        private set

    fun onCreate(savedInstanceState: Bundle?) { state = "create" }
    fun onStart() { state = "start" }
    fun onResume() { state = "resume" }
    fun onPause() { state = "pause" }
    fun onStop() { state = "stop" }
    fun onDestroy() { state = "destroy" }

    /** Calls back at once unless the view was destroyed. */
    fun getMapAsync(callback: OnMapReadyCallback) { if (state != "destroy") callback.onMapReady(map) }
}
