/*
 * Forwards playback, navigation, zoom and variable calls to a Flash plugin's scriptable object,
 * and evaluates JavaScript in the instance's scope, all through Rhino. Every public method follows
 * one pattern: check instance.isScriptable(), enter a Rhino Context on the calling thread, call
 * the plugin object's method by its string name with boxed arguments through
 * ScriptableObject.callMethod, and exit the Context in a finally block. If the instance is not
 * scriptable, or the native call throws NativeMethodInvocationException, each method returns a
 * neutral default (null, 0 or false) or does nothing. Callers therefore cannot tell these cases
 * from a real result. The wrapped instance is the only state kept.
 */
package sjtu.dctc.wonder.javaflash;

import java.io.IOException;
import java.io.Reader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

import sjtu.dctc.wonder.javaflash.npruntime.NativeMethodInvocationException;

/**
 * 通过插件的脚本接口来和Flash影片交互
 */
public class FlashScriptablePeer {
    /**
     * Shared by every peer; native call failures are logged at debug level and reader failures in
     * evaluateJS at error level.
     */
    private static final Log log = LogFactory.getLog(FlashScriptablePeer.class);
    
    /**
     * 创建JS Peer的Flash实例
     */
    private FlashInstance instance;

    /**
     * 构造函数
     *
     * @param instance Flash实例
     */
    public FlashScriptablePeer(FlashInstance instance) {
        // The instance supplies the scriptable flag, the script scope, the plugin object and the
        // default script name; this class has no setter, so it is never replaced.
        this.instance = instance;
    }
    
    /**
     * 求值并执行JavaScript代码
     * 
     * @param in Reader
     * @param filename 资源标识
     * @return 执行结果，例如，可以是字符串、数字、null、boolean、NativeObject等
     */
    public Object evaluateJS(Reader in, String filename) {
        // A non-scriptable instance yields null, the same value a script may legitimately return.
        if (! instance.isScriptable()) {
            return null;
        }
        try {
            // Context.enter binds a Rhino context to the current thread; the matching Context.exit
            // in finally keeps enter and exit balanced on every path, including a return from
            // inside the try.
            Context cx = Context.enter();
            // The source name falls back to the instance name and line numbering starts at 1; both
            // only label Rhino's error reports. The last null is the security domain. Only
            // IOException is caught, so script errors raised by Rhino reach the caller after
            // Context.exit has run.
            return cx.evaluateReader(instance.getScope(), in, filename != null ? filename : instance.getName(), 1, null);
        } catch (IOException e) {
            // A read failure is logged with an empty message and reported as null.
            log.error("", e);
            return null;
        } finally {
            Context.exit();
        }
    }
    
    /**
     * 获得Flash影片中指定变量的值
     * 
     * @param varName 变量名
     * @return 变量值，例如，可以是字符串、数字、null、boolean、NativeObject等
     */
    public Object getVariable(String varName) {
        if (! instance.isScriptable()) {
            return null;
        }
        try {
            Context cx = Context.enter();
            // The name goes in unchanged as the only argument; the GetVariable result below is
            // returned raw, with no type check or conversion.
            Object[] args = { varName };
            return ScriptableObject.callMethod(cx, instance.getPluginObject(), 
                    "GetVariable", args);
        } catch (NativeMethodInvocationException e) {
            // Failures become null, which cannot be told apart from a variable that holds null.
            log.debug("", e);
            return null;
        } finally {
            Context.exit();
        }
    }
    
    /**
     * 转到指定的帧进行播放
     * 
     * @param frameNumber 帧号码
     */
    public void gotoFrame(int frameNumber) {
        if (! instance.isScriptable()) {
            return;
        }
        try {
            Context cx = Context.enter();
            // The int is boxed into an Integer because callMethod takes an Object array; every
            // numeric argument in this class is passed this way.
            Object[] args = { new Integer(frameNumber) };
            // Any value the plugin method returns is discarded, so success is never reported.
            ScriptableObject.callMethod(cx, instance.getPluginObject(), 
                    "GotoFrame", args);
        } catch (NativeMethodInvocationException e) {
            log.debug("", e);
        } finally {
            Context.exit();
        }
    }
    
    /**
     * Flash影片是否正在播放
     * 
     * @return 是否
     */
    public boolean isPlaying() {
        if (! instance.isScriptable()) {
            return false;
        }
        try {
            Context cx = Context.enter();
            Object result = ScriptableObject.callMethod(cx, 
                    instance.getPluginObject(), "IsPlaying", null);
            // Anything other than a Boolean, null included, counts as not playing.
            if (! (result instanceof Boolean)) {
                return false;
            }
            return ((Boolean) result).booleanValue();
        } catch (NativeMethodInvocationException e) {
            log.debug("", e);
            return false;
        } finally {
            Context.exit();
        }
    }

    /**
     * 在指定的层次装载Flash影片
     * 
     * @param layerNumber 层次号码
     * @param url 影片url
     */
    public void loadMovie(int layerNumber, String url) {
        if (! instance.isScriptable()) {
            return;
        }
        try {
            Context cx = Context.enter();
            // The layer number goes first and the url second; the url is passed without any check.
            Object[] args = { new Integer(layerNumber), url };
            ScriptableObject.callMethod(cx, instance.getPluginObject(), 
                    "LoadMovie", args);
        } catch (NativeMethodInvocationException e) {
            log.debug("", e);
        } finally {
            Context.exit();
        }
    }
    
    /**
     * 平移处于放大状态下的Flash画面
     * 
     * @param x 平移量x
     * @param y 平移量y
     * @param mode 平移模式
     */
    public void pan(int x, int y, int mode) {
        if (! instance.isScriptable()) {
            return;
        }
        try {
            Context cx = Context.enter();
            // Arguments go in the order x, y, mode; this class gives mode no meaning of its own.
            Object[] args = { new Integer(x), new Integer(y), new Integer(mode) };
            ScriptableObject.callMethod(cx, instance.getPluginObject(), 
                    "Pan", args);
        } catch (NativeMethodInvocationException e) {
            log.debug("", e);
        } finally {
            Context.exit();
        }
    }
    
    /**
     * 测量Flash影片的载入进度值
     * 
     * @return 载入进度百分比值
     */
    public int percentLoaded() {
        if (! instance.isScriptable()) {
            return 0;
        }
        try {
            Context cx = Context.enter();
            Object result = ScriptableObject.callMethod(cx, 
                    instance.getPluginObject(), "PercentLoaded", null);
            // A non-numeric result, such as null or a string, maps to 0, the same value as not
            // scriptable or failed.
            if (! (result instanceof Number)) {
                return 0;
            }
            // intValue truncates toward zero, so a result of 42.7 becomes 42.
            return ((Number) result).intValue();
        } catch (NativeMethodInvocationException e) {
            log.debug("", e);
            return 0;
        } finally {
            Context.exit();
        }
    }
    
    /**
     * 开始播放Flash影片
     */
    public void play() {
        if (! instance.isScriptable()) {
            return;
        }
        try {
            Context cx = Context.enter();
            // Play, like Rewind and StopPlay below, is called with a null argument array.
            ScriptableObject.callMethod(cx, instance.getPluginObject(), 
                    "Play", null);
        } catch (NativeMethodInvocationException e) {
            log.debug("", e);
        } finally {
            Context.exit();
        }
    }
    
    /**
     * 返回到第一帧进行播放
     */
    public void rewind() {
        if (! instance.isScriptable()) {
            return;
        }
        try {
            Context cx = Context.enter();
            ScriptableObject.callMethod(cx, instance.getPluginObject(), 
                    "Rewind", null);
        } catch (NativeMethodInvocationException e) {
            log.debug("", e);
        } finally {
            Context.exit();
        }
    }
    
    /**
     * 设置Flash影片中指定变量的值
     * 
     * @param varName 变量名
     * @param value 变量值，例如，可以是字符串、数字、null、boolean、NativeObject等
     */
    public void setVariable(String varName, Object value) {
        if (! instance.isScriptable()) {
            return;
        }
        try {
            Context cx = Context.enter();
            // The value is passed through untouched; any conversion is left to callMethod and the
            // plugin.
            Object[] args = { varName, value };
            ScriptableObject.callMethod(cx, instance.getPluginObject(), 
                    "SetVariable", args);
        } catch (NativeMethodInvocationException e) {
            log.debug("", e);
        } finally {
            Context.exit();
        }
    }
    
    /**
     * 指定用于放大的区域范围
     * 
     * @param left 缩放区域左边界x坐标
     * @param top 缩放区域上边界y坐标
     * @param right 缩放区域右边界x坐标
     * @param bottom 缩放区域下边界y坐标
     */
    public void setZoomRect(int left, int top, int right, int bottom) {
        if (! instance.isScriptable()) {
            return;
        }
        try {
            Context cx = Context.enter();
            // Corners go in the order left, top, right, bottom; nothing here checks that left is
            // below right or top below bottom.
            Object[] args = { new Integer(left), new Integer(top), new Integer(right), 
                    new Integer(bottom) };
            ScriptableObject.callMethod(cx, instance.getPluginObject(), 
                    "SetZoomRect", args);
        } catch (NativeMethodInvocationException e) {
            log.debug("", e);
        } finally {
            Context.exit();
        }
    }
    
    /**
     * 停止播放Flash影片
     */
    public void stop() {
        if (! instance.isScriptable()) {
            return;
        }
        try {
            Context cx = Context.enter();
            // The scripted method is StopPlay, not Stop; the Java name and the plugin name differ
            // here, as they do in tStop.
            ScriptableObject.callMethod(cx, instance.getPluginObject(), 
                    "StopPlay", null);
        } catch (NativeMethodInvocationException e) {
            log.debug("", e);
        } finally {
            Context.exit();
        }        
    }
    
    /**
     * 获得Flash影片中的总帧数
     * 
     * @return 总帧数
     */
    public int totalFrames() {
        if (! instance.isScriptable()) {
            return 0;
        }
        try {
            Context cx = Context.enter();
            Object result = ScriptableObject.callMethod(cx, 
                    instance.getPluginObject(), "TotalFrames", null);
            // Same non-number rule as percentLoaded: 0 means the count was unavailable as well as
            // an empty movie.
            if (! (result instanceof Number)) {
                return 0;
            }
            return ((Number) result).intValue();
        } catch (NativeMethodInvocationException e) {
            log.debug("", e);
            return 0;
        } finally {
            Context.exit();
        }        
    }
    
    /**
     * 按照百分比放大或缩小Flash影片
     * 
     * @param percent 百分比值
     */
    public void zoom(int percent) {
        // The percentage is passed unchanged; no range is enforced here.
        if (! instance.isScriptable()) {
            return;
        }
        try {
            Context cx = Context.enter();
            Object[] args = { new Integer(percent) };
            ScriptableObject.callMethod(cx, instance.getPluginObject(), 
                    "Zoom", args);
        } catch (NativeMethodInvocationException e) {
            log.debug("", e);
        } finally {
            Context.exit();
        }        
    }
    
    /**
     * 调用指定Flash影片的指定的帧
     * 
     * @param target 指向某个指定的Flash影片
     * @param frameNumber 帧号码
     */
    public void tCallFrame(String target, int frameNumber) {
        // Each t-prefixed method takes a target string first, naming the movie the call acts on,
        // then the same kind of arguments as the untargeted calls.
        if (! instance.isScriptable()) {
            return;
        }
        try {
            Context cx = Context.enter();
            // Target first, then the boxed frame number.
            Object[] args = { target, new Integer(frameNumber) };
            ScriptableObject.callMethod(cx, 
                    instance.getPluginObject(), "TCallFrame", args);
        } catch (NativeMethodInvocationException e) {
            log.debug("", e);
        } finally {
            Context.exit();
        }   
    }
    
    /**
     * 调用指定Flash影片中带指定标签的帧
     * 
     * @param target 指向某个指定的Flash影片
     * @param label 帧标签值
     */
    public void tCallLabel(String target, String label) {
        if (! instance.isScriptable()) {
            return;
        }
        try {
            Context cx = Context.enter();
            Object[] args = { target, label };
            ScriptableObject.callMethod(cx, 
                    instance.getPluginObject(), "TCallLabel", args);
        } catch (NativeMethodInvocationException e) {
            log.debug("", e);
        } finally {
            Context.exit();
        }   
    }
    
    /**
     * 获得指定的Flash影片的帧号码
     * 
     * @param target 指向某个指定的Flash影片
     * @return 指定的Flash影片的帧号码
     */
    public int tCurrentFrame(String target) {
        // Uses the same 0 fallback as totalFrames, so a real frame 0 cannot be told apart from a
        // failure.
        if (! instance.isScriptable()) {
            return 0;
        }
        try {
            Context cx = Context.enter();
            Object[] args = { target };
            Object result = ScriptableObject.callMethod(cx, 
                    instance.getPluginObject(), "TCurrentFrame", args);
            if (! (result instanceof Number)) {
                return 0;
            }
            return ((Number) result).intValue();
        } catch (NativeMethodInvocationException e) {
            log.debug("", e);
            return 0;
        } finally {
            Context.exit();
        }
    }
    
    /**
     * 获得指定的Flash影片的帧标签
     * 
     * @param target 指向某个指定的Flash影片
     * @return 当前帧标签
     */
    public String tCurrentLabel(String target) {
        if (! instance.isScriptable()) {
            return null;
        }
        try {
            Context cx = Context.enter();
            Object[] args = { target };
            Object result = ScriptableObject.callMethod(cx, 
                    instance.getPluginObject(), "TCurrentLabel", args);
            // Non-string results map to null, so null covers not scriptable, a failed call and a
            // non-string label.
            if (! (result instanceof String)) {
                return null;
            }
            return (String) result;
        } catch (NativeMethodInvocationException e) {
            log.debug("", e);
            return null;
        } finally {
            Context.exit();
        }
    }
    
    /**
     * 获得指定的Flash影片的属性
     * 
     * @param target 指向某个指定的Flash影片
     * @param prop 属性ID
     * @return 属性值
     */
    public Object tGetProperty(String target, int prop) {
        if (! instance.isScriptable()) {
            return null;
        }
        try {
            Context cx = Context.enter();
            Object[] args = { target, new Integer(prop) };
            // Like getVariable, the property value is returned raw, with no type filtering.
            return ScriptableObject.callMethod(cx, 
                    instance.getPluginObject(), "TGetProperty", args);
        } catch (NativeMethodInvocationException e) {
            log.debug("", e);
            return null;
        } finally {
            Context.exit();
        }
    }
    
    /**
     * 获得指定的Flash影片属性值（仅用作数字属性值）
     * 
     * @param target 指向某个指定的Flash影片
     * @param prop 属性ID
     * @return 数字类型的属性值
     */
    public Number tGetPropertyAsNumber(String target, int prop) {
        if (! instance.isScriptable()) {
            return null;
        }
        try {
            Context cx = Context.enter();
            Object[] args = { target, new Integer(prop) };
            Object result = ScriptableObject.callMethod(cx, 
                    instance.getPluginObject(), "TGetPropertyAsNumber", args);
            // Unlike tGetProperty, this filters the result: non-Number values map to null, so a
            // caller must check for null before unboxing.
            if (! (result instanceof Number)) {
                return null;
            }
            return (Number) result;
        } catch (NativeMethodInvocationException e) {
            log.debug("", e);
            return null;
        } finally {
            Context.exit();
        }
    }
    
    /**
     * 转到指定的Flash影片的指定的帧
     * 
     * @param target 指向某个指定的Flash影片
     * @param frameNumber 帧号码
     */
    public void tGotoFrame(String target, int frameNumber) {
        if (! instance.isScriptable()) {
            return;
        }
        try {
            Context cx = Context.enter();
            Object[] args = { target, new Integer(frameNumber) };
            ScriptableObject.callMethod(cx, 
                    instance.getPluginObject(), "TGotoFrame", args);
        } catch (NativeMethodInvocationException e) {
            log.debug("", e);
        } finally {
            Context.exit();
        }   
    }
    

    /**
     * 转到指定的Flash影片中带指定标签的帧
     * 
     * @param target 指向某个指定的Flash影片
     * @param label 帧标签值
     */
    public void tGotoLabel(String target, String label) {
        if (! instance.isScriptable()) {
            return;
        }
        try {
            Context cx = Context.enter();
            Object[] args = { target, label };
            ScriptableObject.callMethod(cx, 
                    instance.getPluginObject(), "TGotoLabel", args);
        } catch (NativeMethodInvocationException e) {
            log.debug("", e);
        } finally {
            Context.exit();
        }
    }
    
    /**
     * 开始播放指定的Flash影片
     * 
     * @param target 指向某个指定的Flash影片
     */
    public void tPlay(String target) {
        if (! instance.isScriptable()) {
            return;
        }
        try {
            Context cx = Context.enter();
            Object[] args = { target };
            ScriptableObject.callMethod(cx, 
                    instance.getPluginObject(), "TPlay", args);
        } catch (NativeMethodInvocationException e) {
            log.debug("", e);
        } finally {
            Context.exit();
        }
    }    
    
    /**
     * 设置指定的Flash影片的属性
     * 
     * @param target 指向某个指定的Flash影片
     * @param prop 属性ID
     * @param value 属性值
     */
    public void tSetProperty(String target, int prop, Object value) {
        if (! instance.isScriptable()) {
            return;
        }
        try {
            Context cx = Context.enter();
            // Target, boxed property id and the raw value, in that order.
            Object[] args = { target, new Integer(prop), value };
            ScriptableObject.callMethod(cx, 
                    instance.getPluginObject(), "TSetProperty", args);
        } catch (NativeMethodInvocationException e) {
            log.debug("", e);
        } finally {
            Context.exit();
        }
    }
    
    /**
     * 停止播放指定的Flash影片
     * 
     * @param target 指向某个指定的Flash影片
     */
    public void tStop(String target) {
        if (! instance.isScriptable()) {
            return;
        }
        try {
            Context cx = Context.enter();
            Object[] args = { target };
            // Calls TStopPlay, matching stop's use of StopPlay.
            ScriptableObject.callMethod(cx, 
                    instance.getPluginObject(), "TStopPlay", args);
        } catch (NativeMethodInvocationException e) {
            log.debug("", e);
        } finally {
            Context.exit();
        }
    } 
}
