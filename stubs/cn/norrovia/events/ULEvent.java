/*
 * Stand-in for the game SDK that hosts the module (not the SDK itself): an event on the SDK's bus.
 */
package cn.norrovia.events;

public class ULEvent {
    public final String type;
    public Object data;
    boolean stopped;

    public ULEvent(String type, Object data) {
        this.type = type;
        this.data = data;
    }

    /** Later listeners of this event are not called. */
    public void stopImmediatePropagation() {
        stopped = true;
    }

    public interface EventCallBack {
        void callEvent(ULEvent event);
    }
}
