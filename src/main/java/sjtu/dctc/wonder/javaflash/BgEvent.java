package sjtu.dctc.wonder.javaflash;

import java.util.EventObject;

/**
 * Javascript event in the runtime 
 */
public abstract class BgEvent extends EventObject{

	public BgEvent(Object o) {
		super(o);		
	}
	
	/**
	 * This does nothing by default; subclasses override it to act on the event.
	 */
	public void handle(){};
	
}
