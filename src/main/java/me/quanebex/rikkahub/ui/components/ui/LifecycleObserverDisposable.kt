/*
 * Implements a Compose DisposableEffectResult that detaches a lifecycle observer from its owner
 * when the effect is disposed.
 */
package me.quanebex.rikkahub.ui.components.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Removes only this one observer; other observers on the same lifecycle stay attached.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
