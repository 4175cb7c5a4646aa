/*
 * Holds the index settings: the folder for index data, the list of folders to index, three
 * extension switches each paired with extra extension text, and two more on/off flags. The
 * constructor builds defaults from the user's home path and FileSystemView. load replaces the
 * folder list and reassigns every switch and extension field from Properties, and save writes them
 * back. Folders are stored under numbered keys IndexFolder0, IndexFolder1 and so on, and the
 * extension getters hide their text whenever the matching switch is off.
 */
package dravatix.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.filechooser.FileSystemView;

/**
 * Indexに関する設定を保持するクラスです。
 */

public class IndexSettingsModel {
    private String indexDataFolder_ = ""; //$NON-NLS-1$
    /**
     * Raw List of path strings; save casts each element to String, so a non-String entry makes
     * save throw ClassCastException.
     */
    private List targetFolderList_ = null;
    private boolean addTextExtension_ = false;
    private String additionalTextExtension_ = ""; //$NON-NLS-1$
    private boolean addHtmlExtension_ = false;
    private String additionalHtmlExtension_ = ""; //$NON-NLS-1$
    private boolean addMimeExtension_ = false;
    private String additionalMimeExtension_ = ""; //$NON-NLS-1$
    private boolean indexFirefoxCache_ = false;
    private boolean indexSelvaVo_ = false;

    public IndexSettingsModel() {
        // For example, with user.home set to /home/u and '/' as the separator, the default becomes
        // /home/u/Application Data/DravaTix/index.
        indexDataFolder_ = System.getProperty("user.home"); //$NON-NLS-1$
        indexDataFolder_ = indexDataFolder_
                + File.separator + "Application Data" + File.separator + "DravaTix" + File.separator + "index"; //$NON-NLS-1$ //$NON-NLS-2$

        targetFolderList_ = new ArrayList();
        // The home and default directories are both added even when they resolve to the same path,
        // which leaves a duplicate entry.
        targetFolderList_.add(FileSystemView.getFileSystemView().getHomeDirectory().toString());
        targetFolderList_.add(FileSystemView.getFileSystemView().getDefaultDirectory().toString());

        indexFirefoxCache_ = false;

        indexSelvaVo_ = false;
    }

    public String getIndexDataFolder() {
        return indexDataFolder_;
    }

    public void setIndexDataFolder(String indexDataFolder) {
        indexDataFolder_ = indexDataFolder;
    }

    public List getTargetFolderList() {
        return targetFolderList_;
    }

    /**
     * The list is kept by reference, so a later load clears and refills the caller's own list.
     */
    public void setTargetFolderList(List targetFolderList) {
        targetFolderList_ = targetFolderList;
    }

    /**
     * IndexDataFolder keeps its current value when the key is absent. The folder list, however, is
     * cleared on every call, and the switches and extension strings are reassigned on every call,
     * so a missing key leaves false or "" in place of the earlier value.
     */
    public void load(Properties prop) {
        String value;

        value = prop.getProperty("IndexDataFolder"); //$NON-NLS-1$
        if (value != null) {
            indexDataFolder_ = value;
        }

        targetFolderList_.clear();
        // Reads IndexFolder0, IndexFolder1 and so on, stopping at the first missing index. With
        // only keys 0, 1 and 3, just the first two folders load; with no IndexFolder0, the list
        // ends up empty.
        for (int i = 0;; ++i) {
            value = prop.getProperty(new StringBuffer().append("IndexFolder").append(i).toString()); //$NON-NLS-1$
            if (value == null) {
                break;
            }
            targetFolderList_.add(value);
        }

        // getPropertySafe returns "" for a missing key and Boolean.valueOf("") is false, so absent
        // switches load as off.
        addTextExtension_ = Boolean.valueOf(getPropertySafe(prop, "addTextExtension")).booleanValue(); //$NON-NLS-1$
        additionalTextExtension_ = getPropertySafe(prop, "additionalTextExtension"); //$NON-NLS-1$
        addHtmlExtension_ = Boolean.valueOf(getPropertySafe(prop, "addHtmlExtension")).booleanValue(); //$NON-NLS-1$
        additionalHtmlExtension_ = getPropertySafe(prop, "additionalHtmlExtension"); //$NON-NLS-1$
        addMimeExtension_ = Boolean.valueOf(getPropertySafe(prop, "addMimeExtension")).booleanValue(); //$NON-NLS-1$
        additionalMimeExtension_ = getPropertySafe(prop, "additionalMimeExtension");     //$NON-NLS-1$
        indexFirefoxCache_ = Boolean.valueOf(getPropertySafe(prop, "indexFirefoxCache")).booleanValue(); //$NON-NLS-1$
        indexSelvaVo_ = Boolean.valueOf(getPropertySafe(prop, "indexSelvaVo")).booleanValue(); //$NON-NLS-1$
    }

    /**
     * Turns a missing key into "", so the extension fields are never set to null here and absent
     * booleans parse as false.
     */
    private String getPropertySafe(Properties prop, String key) {
        return prop.getProperty(key) == null ? "" : prop.getProperty(key); //$NON-NLS-1$
    }

    public void save(Properties prop) {
        prop.setProperty("IndexDataFolder", indexDataFolder_); //$NON-NLS-1$
        // Entries are written with the numbering load expects, starting at 0 with no gaps.
        for (int i = 0; i < targetFolderList_.size(); ++i) {
            prop.setProperty(new StringBuffer().append("IndexFolder").append(i).toString(), (String) targetFolderList_ //$NON-NLS-1$
                    .get(i));
        }

        // The raw extension fields are stored rather than the getters' results, so text entered
        // while its switch is off is still saved.
        prop.setProperty("addTextExtension", Boolean.toString(addTextExtension_)); //$NON-NLS-1$
        prop.setProperty("additionalTextExtension", additionalTextExtension_); //$NON-NLS-1$
        prop.setProperty("addHtmlExtension", Boolean.toString(addHtmlExtension_)); //$NON-NLS-1$
        prop.setProperty("additionalHtmlExtension", additionalHtmlExtension_); //$NON-NLS-1$
        prop.setProperty("addMimeExtension", Boolean.toString(addMimeExtension_)); //$NON-NLS-1$
        prop.setProperty("additionalMimeExtension", additionalMimeExtension_); //$NON-NLS-1$
        prop.setProperty("indexFirefoxCache", Boolean.toString(indexFirefoxCache_)); //$NON-NLS-1$
        prop.setProperty("indexSelvaVo", Boolean.toString(indexSelvaVo_)); //$NON-NLS-1$
    }

    public boolean isAddHtmlExtension() {
        return addHtmlExtension_;
    }

    public void setAddHtmlExtension(boolean addHtmlExtension) {
        this.addHtmlExtension_ = addHtmlExtension;
    }

    /**
     * Returns "" while the switch is off, even if text has been set. The stored text comes back
     * once the switch is turned on again, and the MIME and text getters below follow the same
     * rule.
     */
    public String getAdditionalHtmlExtension() {
        if (!isAddHtmlExtension())
            return ""; //$NON-NLS-1$
        return additionalHtmlExtension_;
    }

    public void setAdditionalHtmlExtension(String additionalHtmlExtension) {
        this.additionalHtmlExtension_ = additionalHtmlExtension;
    }

    public String getAdditionalMimeExtension() {
        if (!isAddMimeExtension())
            return ""; //$NON-NLS-1$
        return additionalMimeExtension_;
    }

    public void setAdditionalMimeExtension(String additionalMimeExtension) {
        this.additionalMimeExtension_ = additionalMimeExtension;
    }

    public String getAdditionalTextExtension() {
        if (!isAddTextExtension())
            return ""; //$NON-NLS-1$
        return additionalTextExtension_;
    }

    public void setAdditionalTextExtension(String additionalTextExtension) {
        this.additionalTextExtension_ = additionalTextExtension;
    }

    public boolean isAddMimeExtension() {
        return addMimeExtension_;
    }

    public void setAddMimeExtension(boolean addMimeExtension) {
        this.addMimeExtension_ = addMimeExtension;
    }

    public boolean isAddTextExtension() {
        return addTextExtension_;
    }

    public void setAddTextExtension(boolean addTextExtension) {
        this.addTextExtension_ = addTextExtension;
    }

    public boolean isIndexFirefoxCache() {
        return indexFirefoxCache_;
    }

    public void setIndexFirefoxCache(boolean indexFirefoxCache) {
        this.indexFirefoxCache_ = indexFirefoxCache;
    }

    public boolean isIndexSelvaVo() {
        return indexSelvaVo_;
    }

    public void setIndexSelvaVo(boolean indexSelvaVo) {
        this.indexSelvaVo_ = indexSelvaVo;
    }
}
