/*
 * Compose disposal result that detaches a lifecycle observer and then shuts down a MapLibre map
 * view.
 */
package app.welvevel.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import org.maplibre.android.maps.MapView

internal class MapViewDisposer(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val view: MapView,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        // The map view is paused, stopped and destroyed in the same order as the Android
        // lifecycle's own shutdown callbacks.
        view.onPause()
        view.onStop()
        view.onDestroy()
    }
}
