/*
 * Wraps the default greenrobot EventBus so that an event is posted only when some subscriber is
 * registered for its class. It also offers a variant that waits once and then posts.
 */
package app.chat.utils;


import de.greenrobot.event.EventBus;

public class EventBusUtils {

	public static boolean isNeedSend(Object event){
		if(event!=null){
			return EventBus.getDefault().hasSubscriberForEvent(event.getClass());
		}
		return false;
	}
	
	public static boolean sendEvent(Object event){
		if(isNeedSend(event)){
			EventBus.getDefault().post(event);
			return true;
		}
		return false;
	}

	public static void register(Object object){
		EventBus.getDefault().register(object);
	}
	
	public static void unregister(Object object){
		EventBus.getDefault().unregister(object);
	}
	
	/**
	 * 补发事件(若暂无订阅者，先等待指定时间，再发送事件)
	 * @param event
	 * @param ms
	 */
	public static void sendEventErrorDelay(Object event,long ms) {
		// Blocks the calling thread for ms when no subscriber exists yet, then posts regardless,
		// so the event can still go unheard. An interrupt ends the wait early and restores the
		// interrupt flag.
		if(!isNeedSend(event)){
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
		}
		EventBus.getDefault().post(event);
	}
	
}
