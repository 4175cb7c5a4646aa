package dravatix.plugin;

/**
 * プラグインを表す抽象クラスです。
 */
public abstract class AbstractPlugin {
    /**
     * コンストラクタ。
     */
    public AbstractPlugin() {
        
    }
    
    /**
     * データ削除コマンドを追加します。
     * @param indexPath インデックスへのパス。
     * @param buffer コマンドの追加先。
     */
    public abstract void appendPurgeCommand(String indexPath, StringBuffer buffer);
}
