package sjtu.dctc.wonder.javaflash;

import java.util.EventObject;

/**
 * Javascript event in the runtime 
 */
public abstract class FlashEvent extends EventObject{
	public FlashEvent(Object o) {
		super(o);
	}
	
	/**
	 * Each subclass must supply the action for its event.
	 */
	public abstract void handle();
}
