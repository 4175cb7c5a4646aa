/*
 * Builds command text for a plugin that targets Firefox caches. Both command builders ask
 * getFirefoxCacheFolder for the Cache folder of each profile under the user's home. For each
 * folder found, they append to the caller's buffer a localized command prefix, the folder path
 * (quoted when it contains a space), a newline and a localized caption. When no Cache folder is
 * found, neither builder appends anything and the buffer is left as given.
 */
package dravatix.plugin;

import dravatix.Messages;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Firefoxのキャッシュを対象とするプラグインです。
 * <p>Firefoxのキャッシュフォルダに対するインデックス作成コマンドと
 * データ削除コマンドを生成します。
 */
public class FirefoxPlugin extends AbstractPlugin {

    /**
     * コンストラクタ。
     */
    public FirefoxPlugin() {
        
    }
    
    /**
     * Firefoxのキャッシュフォルダごとにインデックス作成コマンドを追加します。
     * @param buffer コマンドの追加先。
     */
    public void appendIndexCommand(StringBuffer buffer) {
        // Null covers a missing Profiles folder, an unreadable listing and profiles with no Cache
        // folder; in each case nothing is appended.
        File[] folders = getFirefoxCacheFolder();
        if(folders == null) {
            return;
        }
        for(int i = 0; i < folders.length; i++) {
            // getFirefoxCacheFolder returns only entries that passed isDirectory, so this holds
            // unless a folder disappears between the two checks.
            assert folders[i].isDirectory();
            String path = folders[i].getPath();
            // Quoting keeps a path with spaces as one argument, e.g. C:\Doc Files\p\Cache becomes
            // "C:\Doc Files\p\Cache".
            if(path.indexOf(' ') >= 0) {
                path = new StringBuffer("\"").append(path).append("\"").toString(); //$NON-NLS-0$//$NON-NLS-1$
            }
            buffer.append(Messages.getString("FirefoxPlugin.IndexCommand")); //$NON-NLS-0$
            // %INDEX_DIRECTORY% is appended as literal text; nothing in this class substitutes a
            // value for it.
            buffer.append("%INDEX_DIRECTORY% "); //$NON-NLS-0$
            buffer.append(path);
            buffer.append("\n"); //$NON-NLS-0$
            buffer.append(Messages.getString("FirefoxPlugin.IndexingCaption")); //$NON-NLS-0$
        }
    }

    /* (非 Javadoc)
     * @see dravatix.plugin.AbstractPlugin#appendPurgeCommand(java.lang.String, java.lang.StringBuffer)
     */
    public void appendPurgeCommand(String indexPath, StringBuffer buffer) {
        File[] folders = getFirefoxCacheFolder();
        if(folders == null) {
            return;
        }
        for(int i = 0; i < folders.length; i++) {
            // Unlike the index builder, a folder that is no longer a directory at this point is
            // skipped instead of asserted.
            if(!folders[i].isDirectory()) {
                continue;
            }
            buffer.append(Messages.getString("FirefoxPlugin.PurgeCommand")); //$NON-NLS-0$
            // indexPath is appended unchanged, so any quoting of a path with spaces is up to the
            // caller.
            buffer.append(indexPath);
            buffer.append(" "); //$NON-NLS-0$
            String path = folders[i].getPath();
            if(path.indexOf(' ') >= 0) {
                path = new StringBuffer("\"").append(path).append("\"").toString(); //$NON-NLS-0$//$NON-NLS-1$
            }
            buffer.append(path);
            buffer.append("\n"); //$NON-NLS-0$
            buffer.append(Messages.getString("FirefoxPlugin.PurgeCaption")); //$NON-NLS-0$
        }
        
    }

    /**
     * 削除確認ダイアログに表示するメッセージ文字列を返します。
     * @return 削除確認ダイアログに表示するメッセージ文字列。
     */
    public String getDeleteConfirmMessage() {
        return Messages.getString("FirefoxPlugin.PurgeConfirmMessage"); //$NON-NLS-0$
    }
    
    
    /**
     * Firefoxの各プロファイル内にあるキャッシュフォルダを返します。
     * @return キャッシュフォルダの配列。見つからなければ <code>null</code>。
     */
    private File[] getFirefoxCacheFolder() {
        // The resulting path is home\Local Settings\Application Data\Mozilla\Firefox\Profiles; if
        // user.home is unset, String.valueOf yields the text "null" and the isDirectory check
        // below fails.
        String homeFolder = System.getProperty("user.home"); //$NON-NLS-0$
        File firefoxProfileFolder = new File(
                new StringBuffer(String.valueOf(homeFolder))
                .append(File.separator)
                .append("Local Settings") //$NON-NLS-0$
                .append(File.separator)
                .append("Application Data") //$NON-NLS-0$
                .append(File.separator)
                .append("Mozilla") //$NON-NLS-0$
                .append(File.separator)
                .append("Firefox") //$NON-NLS-0$
                .append(File.separator)
                .append("Profiles") //$NON-NLS-0$
                .toString());
        
        if(!firefoxProfileFolder.isDirectory()) {
            return null;
        }
        
        // listFiles returns null on an I/O error, which is treated the same as a missing folder.
        File[] folders = firefoxProfileFolder.listFiles();
        if(folders == null) {
            return null;
        }
        
        List list = new ArrayList();
        for(int i = 0; i < folders.length; i++) {
            // Every profile entry is probed for a Cache child, and only existing directories are
            // kept, so plain files and profiles without a cache drop out.
            File cacheFolder = new File(folders[i], "Cache"); //$NON-NLS-0$
            if(cacheFolder.isDirectory()) {
                list.add(cacheFolder);
            }
        }
        
        // Returning null rather than an empty array lets both callers handle every "nothing found"
        // case with one null check.
        if(list.isEmpty()) {
            return null;
        }
        
        // Copies the untyped List into a File array one element at a time.
        File[] cacheFolders = new File[list.size()];
        for(int i = 0; i < cacheFolders.length; i++) {
            cacheFolders[i] = (File)list.get(i);
        }
        return cacheFolders;
    }
}
