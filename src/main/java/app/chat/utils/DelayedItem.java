/*
 * Wraps a CallbackItem with a fixed expiry time so it can wait in a
 * java.util.concurrent.DelayQueue. getDelay reports how much time remains, and compareTo orders
 * items by expiry. Items with equal expiry are ordered by creation sequence, so they leave the
 * queue first-in, first-out.
 */
package app.chat.utils;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

//带时间延迟的元素，实现了Delayed接口
public class DelayedItem implements Delayed {
    /* Sequence number to break ties in FIFO order */
    private static final AtomicLong sequencer = new AtomicLong(0);
    private final long sequence;

	//到期时间
    private final long expireNanos;
    private final CallbackItem item;

    /**
     * Times are kept relative to the nanoTime read when the class loads; only differences between
     * nanoTime readings are meaningful.
     */
    private static final long NANO_ORIGIN = System.nanoTime();
    final static long now() {
        return System.nanoTime() - NANO_ORIGIN;
    }

    public DelayedItem(CallbackItem item,long delayNanos) {
        // The expiry is set once at construction; a zero or negative delay makes getDelay
        // non-positive at once, so the queue treats the item as already due.
        expireNanos = now()+ delayNanos;
        this.item = item;
        this.sequence = sequencer.getAndIncrement();
    }
    
    public CallbackItem getItem() {
		return item;
	}

    @Override
    public long getDelay(TimeUnit unit) {
        return unit.convert(expireNanos - now(), TimeUnit.NANOSECONDS);
    }

    @Override
    public int compareTo(Delayed other) {
        if (other == this) // compare zero ONLY if same object
            return 0;
        if (other instanceof DelayedItem) {
        	DelayedItem x = (DelayedItem)other;
            long diff = expireNanos - x.expireNanos;
            if (diff < 0)
                return -1;
            else if (diff > 0)
                return 1;
            else if (sequence < x.sequence)
                return -1;
            else
                return 1;
        }
        // For Delayed types other than this class, the remaining delays are compared instead, and
        // here two distinct objects can compare as 0.
        long diff = getDelay(TimeUnit.NANOSECONDS) - other.getDelay(TimeUnit.NANOSECONDS);
        return (diff == 0) ? 0 : ((diff < 0) ? -1 : 1);
    }

}
