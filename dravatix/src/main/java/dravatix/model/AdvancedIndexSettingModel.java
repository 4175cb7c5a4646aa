/*
 * Holds the five command strings for the index engine, each starting from a default that Messages
 * supplies for a fixed key. load overwrites a command only when its key is present in the given
 * Properties, so a partial file keeps the remaining defaults. save writes all five under the same
 * AdvancedIndexSettingModel_ keys that load reads, so a saved set reads back unchanged.
 */
package dravatix.model;

import dravatix.Messages;

import java.util.Properties;

/**
 * Indexエンジンの細かい設定および最適化の設定を保持するクラスです。
 */
public class AdvancedIndexSettingModel {
    /**
     * Each default is resolved while the instance is constructed; a setter or load replaces it for
     * this instance only.
     */
    private String indexCommand_ = Messages.getString("AdvancedIndexSettingModel.IndexCommand"); //$NON-NLS-1$
    private String indexOfficeFileCommand_ = Messages.getString("AdvancedIndexSettingModel.IndexOfficeFileCommand"); //$NON-NLS-1$
    private String purgeCommand_ = Messages.getString("AdvancedIndexSettingModel.PurgeCommand"); //$NON-NLS-1$
    private String extractKeywordsCommand_ = Messages.getString("AdvancedIndexSettingModel.ExtractKeywordsCommand"); //$NON-NLS-1$
    private String optimizeCommand_ = Messages.getString("AdvancedIndexSettingModel.OptimizeCommand"); //$NON-NLS-1$

    public String getIndexCommand() {
        return indexCommand_;
    }

    public void setIndexCommand(String indexCommand) {
        this.indexCommand_ = indexCommand;
    }

    public String getIndexOfficeFileCommand() {
        return indexOfficeFileCommand_;
    }

    public void setIndexOfficeFileCommand(String indexOfficeFileCommand) {
        this.indexOfficeFileCommand_ = indexOfficeFileCommand;
    }

    public String getPurgeCommand() {
        return purgeCommand_;
    }

    public void setPurgeCommand(String purgeCommand) {
        this.purgeCommand_ = purgeCommand;
    }

    public String getExtractKeywordsCommand() {
        return extractKeywordsCommand_;
    }

    public void setExtractKeywordsCommand(String extractKeywordsCommand) {
        this.extractKeywordsCommand_ = extractKeywordsCommand;
    }

    public String getOptimizeCommand() {
        return optimizeCommand_;
    }

    public void setOptimizeCommand(String optimizeCommand) {
        this.optimizeCommand_ = optimizeCommand;
    }

    /**
     * A missing key leaves the current field untouched, so loading empty Properties into a fresh
     * instance keeps every Messages default. A key present with an empty value counts as present
     * and does replace the default.
     */
    public void load(Properties prop) {
        String indexCommand = prop.getProperty("AdvancedIndexSettingModel_indexCommand"); //$NON-NLS-1$
        if (indexCommand != null) {
            indexCommand_ = indexCommand;
        }

        String indexOfficeFileCommand = prop.getProperty("AdvancedIndexSettingModel_indexOfficeFileCommand"); //$NON-NLS-1$
        if (indexOfficeFileCommand != null) {
            indexOfficeFileCommand_ = indexOfficeFileCommand;
        }

        String purgeCommand = prop.getProperty("AdvancedIndexSettingModel_purgeCommand"); //$NON-NLS-1$
        if (purgeCommand != null) {
            purgeCommand_ = purgeCommand;
        }

        String extractKeywordsCommand = prop
                .getProperty("AdvancedIndexSettingModel_extractKeywordsCommand"); //$NON-NLS-1$
        if (extractKeywordsCommand != null) {
            extractKeywordsCommand_ = extractKeywordsCommand;
        }

        String optimizeCommand = prop.getProperty("AdvancedIndexSettingModel_optimizeCommand"); //$NON-NLS-1$
        if (optimizeCommand != null) {
            optimizeCommand_ = optimizeCommand;
        }
    }

    /**
     * Existing entries under these five keys are overwritten and other keys in prop are left
     * alone. Properties.setProperty rejects null, so a command set to null through its setter
     * makes save throw NullPointerException.
     */
    public void save(Properties prop) {
        prop.setProperty("AdvancedIndexSettingModel_indexCommand", indexCommand_); //$NON-NLS-1$
        prop.setProperty("AdvancedIndexSettingModel_indexOfficeFileCommand", indexOfficeFileCommand_); //$NON-NLS-1$
        prop.setProperty("AdvancedIndexSettingModel_purgeCommand", purgeCommand_); //$NON-NLS-1$
        prop.setProperty("AdvancedIndexSettingModel_extractKeywordsCommand", extractKeywordsCommand_); //$NON-NLS-1$
        prop.setProperty("AdvancedIndexSettingModel_optimizeCommand", optimizeCommand_); //$NON-NLS-1$
    }
}
