/*
 * Callback-subscription contract: a source hands each Event<T> it emits to the onEvent method of
 * subscribed callbacks.
 */
package app.event2;

import androidx.annotation.NonNull;

import app.event.Event;

import callback.CallbackMethod;

public interface EventSource<T> {
    interface EventCallback<T> {
        @CallbackMethod
        void onEvent(Event<T> event);
    }

    void subscribe(@NonNull EventCallback<T> callback);
}
