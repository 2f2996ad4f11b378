/*
 * Forwards process-wide foreground and background transitions to the optional callbacks through
 * one observer on the ProcessLifecycleOwner lifecycle. Subscribe and unsubscribe both launch onto
 * the main dispatcher in the process lifecycle scope, because lifecycle observers must be added
 * and removed on the main thread. As a result, the observer field is only read and written on that
 * thread.
 */
package tech.solnovia.sdk

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LifecycleObserverManager(
    private val onForeground: (() -> Unit)? = null,
    private val onBackground: (() -> Unit)? = null,
) {
    private var lifecycleEventObserver: DefaultLifecycleObserver? = null

    fun subscribeToLifecycle() {
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
            // Removing the earlier observer first keeps repeated subscribe calls from registering
            // two observers, which would fire each callback twice.
            lifecycleEventObserver?.let {
                ProcessLifecycleOwner.get().lifecycle.removeObserver(it)
            }

            lifecycleEventObserver = object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) {
                    onForeground?.invoke()
                }

                override fun onStop(owner: LifecycleOwner) {
                    onBackground?.invoke()
                }
            }

            // A newly added observer is brought up to the current state, so onForeground runs at
            // once if the app is already started.
            ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleEventObserver!!)
        }
    }

    fun unsubscribeFromLifecycle() {
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
            lifecycleEventObserver?.let {
                ProcessLifecycleOwner.get().lifecycle.removeObserver(it)
                // Clearing the field makes a later unsubscribe do nothing.
                lifecycleEventObserver = null
            }
        }
    }
}
