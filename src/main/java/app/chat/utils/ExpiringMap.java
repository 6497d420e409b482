package app.chat.utils;

import org.jivesoftware.smack.packet.Stanza;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stanzas keyed by id, each handed to the callback when its time runs out. Putting a key again
 * rearms its timer; a daemon thread drains the queue.
 */
public class ExpiringMap<K, V> {
    private final DelayQueue<DelayedItem> queue = new DelayQueue<>();
    private final Map<K, DelayedItem> items = new ConcurrentHashMap<>();
    private final DelayCallback callback;

    public ExpiringMap(DelayCallback callback) {
        this.callback = callback;
        Thread thread = new Thread(this::drainQueue, "ExpiringMap");
        thread.setDaemon(true);
        thread.start();
    }

    private void drainQueue() {
        try {
            for (;;) {
                DelayedItem item = queue.take();
                items.values().remove(item);
                try {
                    callback.doCallback(item, queue);
                } catch (RuntimeException e) {
                    AppLogger.w("ExpiringMap", "callback failed: " + e);
                }
            }
        } catch (InterruptedException e) {
            // interrupted: the daemon stops
        }
    }

    public void put(K key, Stanza stanza, long time, TimeUnit unit) {
        DelayedItem item = new DelayedItem(new CallbackItem(String.valueOf(key), stanza),
                TimeUnit.NANOSECONDS.convert(time, unit));
        DelayedItem old = items.put(key, item);
        if (old != null) {
            queue.remove(old);
        }
        queue.put(item);
    }
}
