/*
 * Holds the Java-side state of one browser plugin instance and forwards plugin calls to native
 * code through FlashUI, which identifies the instance by its npp handle. initialize must run
 * first, because it creates the stream and wrapper maps that the other stream and wrapper methods
 * use. setEntryPoint relies on the npp and name already set: it asks the native side for the
 * scriptable object with npp and registers the plugin wrapper under name. It splits the entry
 * point into location, prefix and file name, then builds the instance's JavaScript global scope.
 * Open streams are tracked by notify handle until they are destroyed, and wrappers are held weakly
 * until uninitialize releases them.
 */
package sjtu.dctc.wonder.javaflash;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import sjtu.dctc.wonder.javaflash.npruntime.NPObjWrapper;

/** Describe struct NPP_st (Netscape Browser Plugin Instance) **/
public class FlashInstance {
    private static final Log log = LogFactory.getLog(FlashInstance.class);
    
	/**
	 * Values of state: initialize sets INACTIVE, and only setState, which is visible within the
	 * package, changes it.
	 */
	public static final int INACTIVE = 0;
	public static final int ACTIVE = 1;
	
	private String name;       // instance name, should always be substring of entryFilename
    private String entryPoint; // full url, absolute path, or relative filename
    private String locationPath; // location.protocol + "//" + location.host (e.g., "http://127.0.0.1:8080")
    private String prefixPath; // full path prefix (e.g., "/editor/8.0r22/225/")
    private String entryFilename; // entry filename (e.g., "editor.html"); 
    /**
     * Native instance handle passed to every FlashUI call; it is 0 until setNpp is called.
     */
    private int npp;
    private int state; // plugin state, INACTIVE or ACTIVE
    private Map<Integer,Stream> streamMap; // look up stream ref by notifyHandle 
    private Scriptable scope; // global scope (null for manager, layer-2 prototype chain for an instance)
    private int npObjHandle; // NPP_GetValue(NPPVpluginScriptableNPObject)
    private Scriptable windowObj; // fake window object
    private NPObjWrapper pluginObj; // corresponding JavaScript Object for plugin (fake document.{plugin})
    private Map<Integer,WeakReference<NPObjWrapper>> wrapperMap; // NPObject* <-> js wrapper, wrapper does/will not register automatically
    private FlashScriptablePeer scriptablePeer;
    
    
    FlashInstance() {
    }
    
    /** Instance-level initialization (framework level) **/
    public void initialize() {
    	streamMap = new HashMap<Integer,Stream>();
    	wrapperMap = new HashMap<Integer,WeakReference<NPObjWrapper>>();
    	state = INACTIVE;
    	scriptablePeer = new FlashScriptablePeer(this);
    }
    
    
    /** Instance-level uninitialization (framework level) **/
    public void uninitialize() {
    	// Locked like register and unregister so that the values do not change while they are
    	// iterated. A reference whose wrapper has already been collected returns null and is
    	// skipped; each live wrapper is asked to release its wrapped object.
    	synchronized(wrapperMap) {
    		Iterator<WeakReference<NPObjWrapper>> vs = wrapperMap.values().iterator();
    		while(vs.hasNext()) {
    			WeakReference<NPObjWrapper> v = vs.next();
    			NPObjWrapper w = v.get();
    			if(w != null) {
    				w.releaseWrapped();
    			}
    		}
    	}
    	
    	wrapperMap.clear();
    }
    

	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}
	
	
	public String getEntryPoint() {
    	return entryPoint;
    }
	
	
	public String getLocationPath() {
    	return locationPath;
    }
    
    
    public String getPrefixPath() {
    	return prefixPath;
    }
    
    
    public String getEntryFilename() {
    	return entryFilename;
    }


	public void setEntryPoint(String entryPoint) {
		// The entry point can be set only once: a later call logs a warning and leaves the paths
		// and script scope unchanged.
		if(this.entryPoint != null) {
			log.warn("To modify entryPoint on the fly is not supported!");
			return;
		}
		
		this.entryPoint = entryPoint;
        // Path parsing runs first because the scope setup writes the standardized entryPoint into
        // location.
        initPathContext();
        initJSScope();
	}


	public int getNpp() {
		return npp;
	}


	public void setNpp(int npp) {
		this.npp = npp;
	}


	public int getState() {
		return state;
	}

	
	void setState(int state) {
		this.state = state;
	}

	/**
	 * @return instance context (layer-2 prototype);
	 */
	public Scriptable getScope() {
		return scope;
	}

	public void setScope(Scriptable scope) {
		this.scope = scope;
	}
	
	
	/** NPP_SetWindow **/
	public void setWindow(int wndHandle, int width, int height) {
		log.info("setWindow wnd=" + wndHandle + ",width=" + width + ",height=" + height);
		FlashUI.setWindow(npp, wndHandle, width, height);
	}
	
	/** NPN_NewStream */
	public Stream newStream(String url, String mimetype, 
			boolean seekable, int stype, int notifyHandle) {
		log.info("newStream url=" + url + ",mimetype=" + mimetype + ",notifyHandle=" + notifyHandle);
		Integer notify = new Integer(notifyHandle);
		// A repeated notify handle returns the stream already open without a native call, so the
		// url and other arguments of the repeat are ignored.
		if(streamMap.containsKey(notify)) {
			log.warn("reuse existing notify handle:" + notifyHandle);
			return streamMap.get(notify);
		}
		
		int streamHandle = FlashUI.newStream(npp, url, mimetype, seekable, stype, notifyHandle);
		// A zero handle from the native side means no stream was created, so nothing is recorded.
		if(streamHandle == 0) {
			return null;
		}
		
		Stream s = new Stream(this);
		s.setHandle(streamHandle);
		s.setUrl(url);
		s.setMimetype(mimetype);
		s.setSeekable(seekable);
		s.setStype(stype);
		s.setNotifyHandle(notifyHandle);
		streamMap.put(notify, s);
		return s;
	}
	
	/** look up stream by notifyHandle **/
	public Stream getStream(int notifyHandle) {
		// Null when no stream with this handle is open, which includes any stream after
		// destroyStream.
		return streamMap.get(new Integer(notifyHandle));
	}
	
	/** NPP_WriteReady **/
	public int writeReady(Stream stream) {
		int readyByte = FlashUI.writeReady(npp, stream.getHandle());
		log.debug("writeReady stream url=" + stream.getUrl() + ",readyByte=" + readyByte);
		return readyByte;
	}
	
	/** NPP_Write **/
	public int write(Stream stream, int offset, int len, byte[] buf) {
		log.debug("write stream url=" + stream.getUrl() + ",buf offset=" + offset + ",len=" + len + ",notifyHandle=" + stream.getNotifyHandle());
		return FlashUI.write(npp, stream.getHandle(), offset, len, buf);
	}
	
	public void streamAsFile(Stream stream, String path) {
		log.info("streamAsFile stream url=" + stream.getUrl() + ",path=" + path);
		FlashUI.streamAsFile(npp, stream.getHandle(), path);
	}
	
	/** NPN_DestroyStream **/
	public int destroyStream(Stream stream, int reason) {
		log.info("destroyStream stream url=" + stream.getUrl() + ",reason=" + reason + ",notifyHandle=" + stream.getNotifyHandle());
		// An unknown handle is only logged; the native destroy still runs with the stream's own
		// handle.
		if(!streamMap.containsKey(new Integer(stream.getNotifyHandle()))) {
			log.warn("notifyHandle missing:" + stream.getNotifyHandle());
		}
		streamMap.remove(new Integer(stream.getNotifyHandle()));
		return FlashUI.destroyStream(npp, stream.getHandle(), reason);
	}
	
	/** NPN_URLNotify **/
	public void urlNotify(String url, int reason, int notifyHandle) {
		log.info("urlNotify url=" + url + ",reason=" + reason);
		FlashUI.urlNotify(npp, url, reason, notifyHandle);
	}
	
	/**
	 * False until setEntryPoint has fetched the handle, and also when the plugin offers no
	 * scriptable object.
	 */
	public boolean isScriptable() {
		return npObjHandle != 0;
	}
	
	public Scriptable getPluginObject() {
		return pluginObj;
	}
	
	/**
	 * @return associated ScriptablePeer for handling NPN_*
	 */
	public FlashScriptablePeer getScriptablePeer() {
		return scriptablePeer;
	}
	
	/**
	 * register wrapped object (the new reference may replace existing one)
	 */
	public void registerWrapper(int objHandle, NPObjWrapper wrapper) {
		synchronized(wrapperMap) {
			// A weak reference keeps the registry from holding a wrapper alive. A wrapper
			// collected this way leaves an entry whose reference is empty, and uninitialize skips
			// it.
			wrapperMap.put(new Integer(objHandle), new WeakReference<NPObjWrapper>(wrapper));
		}
	}
	
	/**
	 * unregister the wrapped object
	 */
	public void unregisterWrapper(int objHandle) {
		synchronized(wrapperMap) {
			wrapperMap.remove(new Integer(objHandle));
		}
	}
	
	
	private void initPathContext() {
		int schemeMark = entryPoint.indexOf("://");
		if(schemeMark != -1) {
			String scheme = entryPoint.substring(0, schemeMark);
			if(!scheme.equals("file")) {
				// the path ends at its .php, or else where the query starts
				int phpMark = entryPoint.indexOf(".php");
				// For a.php?x or a.php/extra the path is cut just after .php, so a.php becomes the
				// file name.
				String str = phpMark != -1 ? entryPoint.substring(0, phpMark + 4) : entryPoint.split("[?#]")[0];
				entryFilename = str.substring(str.lastIndexOf("/") + 1);
				locationPath = str.substring(0, str.indexOf("/", str.indexOf("://") + 3));
				prefixPath = str.substring(
						str.indexOf(locationPath) + locationPath.length(), str.lastIndexOf(entryFilename));
				return;
			} else {
				entryPoint = entryPoint.substring(schemeMark + 3);
			}
		} else {
			// A path without a scheme switches to forward slashes here, so platform separators
			// match the slash-based handling below.
			entryPoint = entryPoint.replace(File.separatorChar, '/');
		}
		
		// A path ending in a slash names no file, so it is rejected with an exception that
		// propagates out of setEntryPoint.
		if(entryPoint.endsWith("/")) {
			log.error("Dir entry point is invalid:" + entryPoint);
			throw new RuntimeException("Dir entry point is invalid:" + entryPoint);
		}
		
		File f = new File(entryPoint);
		File absoluteF = new File(f.getAbsolutePath());
		prefixPath = absoluteF.getParent().replace(File.separatorChar, '/') + "/";
		entryFilename = absoluteF.getName();
		locationPath = "file://";
		entryPoint = locationPath + prefixPath + entryFilename; // standardize entryPoint		
	}
	
	private void initJSScope() {
		npObjHandle = FlashUI.getNPObject(npp); // if not scriptable, this handle = 0
        if(npObjHandle == 0) {
        	log.warn("Can't get NPObject. Please upgrade your flash plugin!");
        }
        
        // Context.call enters a Rhino context for the current thread, runs the action and then
        // exits the context.
        Context.call(new ContextAction() {
			public Object run(Context cx) {
				// The scope is built only when none was set through setScope. Its prototype is the
				// manager's shared scope, so names not defined here are looked up there, and the
				// null parent makes it a top-level scope.
				if(scope == null) {
					// the context <global> for current plugin instance
		        	Scriptable sharedScope = FlashManager.getManager().getSharedScope();
		        	scope = cx.newObject(sharedScope);
		    		scope.setPrototype(sharedScope);
		    		scope.setParentScope(null);
		    		// now, default root-level window/document object become property of current scope
		    		windowObj = cx.newObject(scope);
		    		Scriptable topObj = cx.newObject(scope);
		    		Scriptable docObj = cx.newObject(scope);
		    		// window, top and document are separate objects, and window.top and
		    		// window.document refer to the same objects as the scope-level names.
		    		ScriptableObject.putProperty(scope, "window", windowObj);
		    		ScriptableObject.putProperty(scope, "top", topObj);
		    		ScriptableObject.putProperty(scope, "document", docObj);
		    		ScriptableObject.putProperty(windowObj, "top", topObj);
		    		ScriptableObject.putProperty(windowObj, "document", docObj);
		    		
		    		// property name should be fixed
		    		if(npObjHandle != 0) {
		    			// The plugin's scriptable object is exposed as document[name], so name
		    			// must be set before setEntryPoint.
		    			pluginObj = new NPObjWrapper(npObjHandle, FlashInstance.this);
		    			ScriptableObject.putProperty(docObj, name, pluginObj);
		        	}
				}
				
				Scriptable windowObj = (Scriptable)ScriptableObject.getProperty(scope, "window");
            	Scriptable topObj = (Scriptable)ScriptableObject.getProperty(scope, "top");
            	ScriptableObject.putProperty(windowObj, "location", entryPoint);
            	ScriptableObject.putProperty(topObj, "location", entryPoint);
				
				return null;
			}
        });
	}
}
