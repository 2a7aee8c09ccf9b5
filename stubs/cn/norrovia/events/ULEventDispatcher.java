/*
 * Stand-in for the game SDK that hosts the module (not the SDK itself): the SDK's event bus.
 * Listeners run by priority, higher first, then in the order they were added, until one stops
 * the event.
 */
package cn.norrovia.events;

import java.util.ArrayList;
import java.util.List;

public class ULEventDispatcher {
    private static ULEventDispatcher instance;

    private final List<Listener> listeners = new ArrayList<>();

    public static synchronized ULEventDispatcher getInstance() {
        if (instance == null) {
            instance = new ULEventDispatcher();
        }
        return instance;
    }

    public synchronized void addEventListener(String type, int priority, ULEvent.EventCallBack callBack) {
        int at = 0;
        while (at < listeners.size() && listeners.get(at).priority >= priority) {
            at++;
        }
        listeners.add(at, new Listener(type, priority, callBack));
    }

    public void dispatchEventWith(String type, Object data) {
        List<Listener> current;
        synchronized (this) {
            current = new ArrayList<>(listeners);
        }
        ULEvent event = new ULEvent(type, data);
        for (Listener listener : current) {
            if (event.stopped) {
                return;
            }
            if (listener.type.equals(type)) {
                listener.callBack.callEvent(event);
            }
        }
    }

    private static class Listener {
        final String type;
        final int priority;
        final ULEvent.EventCallBack callBack;

        Listener(String type, int priority, ULEvent.EventCallBack callBack) {
            this.type = type;
            this.priority = priority;
            this.callBack = callBack;
        }
    }
}
