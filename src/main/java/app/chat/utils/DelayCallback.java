/*
 * Contract for a callback that receives a delayed item together with the DelayQueue holding it.
 */
package app.chat.utils;

import java.util.concurrent.DelayQueue;

/**
 * 延迟回调类
 */
public interface DelayCallback {
  public void doCallback(DelayedItem item,DelayQueue<DelayedItem> queue);
}
