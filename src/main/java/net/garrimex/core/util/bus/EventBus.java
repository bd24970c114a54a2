/*
 * Delivers each posted event by reflection to every registered subscriber, calling each public
 * one-parameter method named onEvent whose parameter type the event is an instance of. A failed
 * call is logged, not thrown. Subscribers sit in one copy-on-write list behind a process-wide
 * default instance, so registering or unregistering during a post leaves the walk in progress on
 * its snapshot.
 */
package net.garrimex.core.util.bus;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands events from the customer-service screens to their host: each registered subscriber's public
 * onEvent method that takes the event's type is called.
 */
public class EventBus {
    private static final EventBus DEFAULT = new EventBus();
    private final List<Object> subscribers = new CopyOnWriteArrayList<>();

    public static EventBus getDefault() {
        return DEFAULT;
    }

    public void register(Object subscriber) {
        // Duplicates are refused by equals, so a subscriber registered twice still gets each event
        // once.
        if (!subscribers.contains(subscriber)) {
            subscribers.add(subscriber);
        }
    }

    public void unregister(Object subscriber) {
        subscribers.remove(subscriber);
    }

    public void post(Object event) {
        for (Object subscriber : subscribers) {
            for (Method method : subscriber.getClass().getMethods()) {
                // A subscriber with both onEvent(Object) and onEvent(UpdateTitleEvent) gets an
                // UpdateTitleEvent through both.
                if (method.getName().equals("onEvent") && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(subscriber, event);
                    } catch (ReflectiveOperationException e) {
                        Log.e("EventBus", "onEvent failed for " + event, e);
                    }
                }
            }
        }
    }
}
