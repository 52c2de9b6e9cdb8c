/*
 * Stand-in for MapLibre's entry point: MapLibre's native renderer cannot load here, so this only
 * keeps the context it is given. Just the member MapScreen calls.
 */
package org.maplibre.android

import android.content.Context

class MapLibre private constructor(val context: Context) {
    companion object {
        private var instance: MapLibre? = null

        @JvmStatic
        fun getInstance(context: Context): MapLibre =
            instance ?: MapLibre(context.applicationContext ?: context).also { instance = it }
    }
}
