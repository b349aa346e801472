/*
 * Sends a value to listeners tied to a lifecycle owner, and removes each entry when its owner
 * reaches ON_DESTROY.
 */
package com.evririo.kutils

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Listeners are tied to a [LifecycleOwner] and dropped when it is destroyed; [call] notifies them.
 */
class Event<T> {

    private class Listener<T>(val owner: LifecycleOwner, val action: (T) -> Unit)

    private val listeners = mutableListOf<Listener<T>>()

    fun addListener(owner: LifecycleOwner, listener: (T) -> Unit) {
        /**
         * Skips owners that are already destroyed, because nothing would later remove their entry.
         */
        if (owner.lifecycle.currentState == Lifecycle.State.DESTROYED) return
        val entry = Listener(owner, listener)
        listeners.add(entry)
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) listeners.remove(entry)
        })
    }

    fun call(value: T) {
        // Iterates a copy so that actions can change the list; the membership check skips entries
        // removed earlier in the same call.
        listeners.toList().forEach { if (it in listeners) it.action(value) }
    }
}
