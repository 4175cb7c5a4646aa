/*
 * Holds one lazily created PluginManager that callers obtain through getInstance; the class has no
 * other state or behavior.
 */
package dravatix.plugin;

/**
 * プラグインマネージャです。
 */
public class PluginManager {

    /**
     * Package-visible and null until the first getInstance call creates the instance.
     */
    static PluginManager instance_ = null;
    
    /**
     * コンストラクタ。
     * 隠蔽されているので、このクラスのオブジェクトは<tt>getInstance()</tt>で取得します。
     */
    private PluginManager() {
     
    }
    
    
    /**
     * このクラスのインスタンスを返します。
     * @return このクラスのインスタンス。
     */
    public static PluginManager getInstance() {
        if(instance_ == null) {
            instance_ = new PluginManager();
        }
        return instance_;
    }
}
