package dravatix.plugin;

/**
 * プラグインを表す抽象クラスです。
 */
public abstract class AbstractPligin {
    /**
     * コンストラクタ。
     */
    public AbstractPligin() {
        
    }
    
    /**
     * データ削除コマンドを追加します。
     * @param indexPath インデックスへのパス。
     * @param buffer コマンドの追加先。
     */
    public abstract void appendPurgeCommand(String indexPath, StringBuffer buffer);
}
