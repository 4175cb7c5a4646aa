/*
 * Keeps application-wide preferences: a history count, the body font, a clipping switch, a float
 * limit, a file count limit with its on/off switch, and two numeric display codes. save turns each
 * value into text under a GeneralSettings_ key, and load parses back only the keys that are
 * present, keeping the current values for the rest. The body font is one FontData object that load
 * edits in place, so a reference taken from getFontDataBody sees the loaded name, height and
 * style.
 */
package dravatix.model;

import dravatix.Messages;

import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;

/**
 * アプリケーション全般の設定を表現、操作するクラスです。
 */

public class GeneralSettingsModel {
    private int maxHistoryCount_ = 30;
    /**
     * The default body font takes its face name from Messages, with height 10 and the SWT.NORMAL
     * style.
     */
    private FontData fontDataBody_ = new FontData(Messages.getString("GeneralSettingsModel.DefaultBodyFont"), 10, SWT.NORMAL); //$NON-NLS-1$
    private boolean clipFiles_ = true;
    private float eclipseLimit_ = 0.9f;
    private boolean limitFileNumber_ = true;
    private int fileNumberLimitation_ = 50;

    /**
     * The font is split into three keys for name, height and style, with the style written as its
     * integer SWT bit mask.
     */
    public void save(Properties prop) {
        prop.setProperty("GeneralSettings_maxHistoryCount", Integer.toString(maxHistoryCount_)); //$NON-NLS-1$
        prop.setProperty("GeneralSettings_fontDataBody_Name", fontDataBody_.getName()); //$NON-NLS-1$
        prop.setProperty("GeneralSettings_fontDataBody_Height", Integer.toString(fontDataBody_.getHeight())); //$NON-NLS-1$
        prop.setProperty("GeneralSettings_fontDataBody_Style", Integer.toString(fontDataBody_.getStyle())); //$NON-NLS-1$
        prop.setProperty("GeneralSettings_clipFiles", Boolean.toString(clipFiles_)); //$NON-NLS-1$
        prop.setProperty("GeneralSettings_eclipseLimit", Float.toString(eclipseLimit_)); //$NON-NLS-1$
        prop.setProperty("GeneralSettings_limitFileNumber", Boolean.toString(limitFileNumber_)); //$NON-NLS-1$
        prop.setProperty("GeneralSettings_fileNumberLimitation", Integer.toString(fileNumberLimitation_)); //$NON-NLS-1$
        // mimeNameFlag_ and htmlNameFlag_ are declared further down, but as instance fields they
        // are initialised before any method can run.
        prop.setProperty("GeneralSettings_mimeNameFlag", Integer.toString(mimeNameFlag_)); //$NON-NLS-1$
        prop.setProperty("GeneralSettings_htmlNameFlag", Integer.toString(htmlNameFlag_)); //$NON-NLS-1$
    }

    /**
     * Each key is checked for presence before it is parsed. A present but malformed number, such
     * as "abc" for maxHistoryCount, makes Integer.parseInt or Float.parseFloat throw
     * NumberFormatException, and the keys after it are not read. Boolean.valueOf gives true only
     * for "true" in any letter case, so any other text loads as false.
     */
    public void load(Properties prop) {
        if (prop.getProperty("GeneralSettings_maxHistoryCount") != null) { //$NON-NLS-1$
            maxHistoryCount_ = Integer.parseInt(prop.getProperty("GeneralSettings_maxHistoryCount")); //$NON-NLS-1$
        }

        // These three calls change the FontData already held rather than building a new one, so a
        // FontData passed to setFontDataBody is itself changed by load.
        if (prop.getProperty("GeneralSettings_fontDataBody_Name") != null) { //$NON-NLS-1$
            fontDataBody_.setName(prop.getProperty("GeneralSettings_fontDataBody_Name")); //$NON-NLS-1$
        }

        if (prop.getProperty("GeneralSettings_fontDataBody_Height") != null) { //$NON-NLS-1$
            fontDataBody_.setHeight(Integer.parseInt(prop.getProperty("GeneralSettings_fontDataBody_Height"))); //$NON-NLS-1$
        }

        if (prop.getProperty("GeneralSettings_fontDataBody_Style") != null) { //$NON-NLS-1$
            fontDataBody_.setStyle(Integer.parseInt(prop.getProperty("GeneralSettings_fontDataBody_Style"))); //$NON-NLS-1$
        }

        if (prop.getProperty("GeneralSettings_clipFiles") != null) { //$NON-NLS-1$
            clipFiles_ = Boolean.valueOf(prop.getProperty("GeneralSettings_clipFiles")).booleanValue(); //$NON-NLS-1$
        }

        // Float.toString and Float.parseFloat round-trip, so 0.9f is saved as "0.9" and reads back
        // as the same float.
        if (prop.getProperty("GeneralSettings_eclipseLimit") != null) { //$NON-NLS-1$
            eclipseLimit_ = Float.parseFloat(prop.getProperty("GeneralSettings_eclipseLimit")); //$NON-NLS-1$
        }

        if (prop.getProperty("GeneralSettings_limitFileNumber") != null) { //$NON-NLS-1$
            limitFileNumber_ = Boolean.valueOf(prop.getProperty("GeneralSettings_limitFileNumber")).booleanValue(); //$NON-NLS-1$
        }

        if (prop.getProperty("GeneralSettings_fileNumberLimitation") != null) { //$NON-NLS-1$
            fileNumberLimitation_ = Integer.parseInt(prop
                    .getProperty("GeneralSettings_fileNumberLimitation")); //$NON-NLS-1$
        }

        // The stored integer is not checked against the MIME_SHOW_ or HTML_SHOW_ constants, so any
        // number read here is kept as it is.
        if (prop.getProperty("GeneralSettings_mimeNameFlag") != null) { //$NON-NLS-1$
            mimeNameFlag_ = Integer.parseInt(prop
                    .getProperty("GeneralSettings_mimeNameFlag")); //$NON-NLS-1$
        }

        if (prop.getProperty("GeneralSettings_htmlNameFlag") != null) { //$NON-NLS-1$
            htmlNameFlag_ = Integer.parseInt(prop
                    .getProperty("GeneralSettings_htmlNameFlag")); //$NON-NLS-1$
        }
    }

    public int getMaxHistoryCount() {
        return maxHistoryCount_;
    }

    public void setMaxHistoryCount(int maxHistoryCount) {
        this.maxHistoryCount_ = maxHistoryCount;
    }

    public FontData getFontDataBody() {
        return fontDataBody_;
    }

    public void setFontDataBody(FontData fontDataBody) {
        this.fontDataBody_ = fontDataBody;
    }

    public boolean isClipFiles() {
        return clipFiles_;
    }

    public void setClipFiles(boolean clipFiles) {
        this.clipFiles_ = clipFiles;
    }

    public float getEclipseLimit() {
        return eclipseLimit_;
    }

    public void setEclipseLimit(float eclipseLimit) {
        this.eclipseLimit_ = eclipseLimit;
    }

    public int getFileNumberLimitation() {
        return fileNumberLimitation_;
    }

    public void setFileNumberLimitation(int fileNumberLimitation) {
        this.fileNumberLimitation_ = fileNumberLimitation;
    }

    public boolean isLimitFileNumber() {
        return limitFileNumber_;
    }

    public void setLimitFileNumber(boolean limitFileNumber) {
        this.limitFileNumber_ = limitFileNumber;
    }

    /**
     * Codes 0 to 3 for mimeNameFlag_; save and load persist the plain number, not the constant's
     * name.
     */
    public static final int MIME_SHOW_FILENAME = 0;
    public static final int MIME_SHOW_SUBJECT = 1;
    public static final int MIME_SHOW_FILENAME_SUBJECT = 2;
    public static final int MIME_SHOW_SUBJECT_FILENAME = 3;

    /**
     * Codes 0 to 3 for htmlNameFlag_, numbered separately from the MIME codes even though both
     * sets share the same values.
     */
    public static final int HTML_SHOW_FILENAME = 0;
    public static final int HTML_SHOW_TITLE = 1;
    public static final int HTML_SHOW_FILENAME_TITLE = 2;
    public static final int HTML_SHOW_TITLE_FILENAME = 3;

    /**
     * Both flags default to 0, the filename-only choice in each set.
     */
    private int mimeNameFlag_ = MIME_SHOW_FILENAME;
    private int htmlNameFlag_ = HTML_SHOW_FILENAME;

    public int getMimeNameFlag() {
        return mimeNameFlag_;
    }

    public void setMimeNameFlag(int mimeNameFlag) {
        mimeNameFlag_ = mimeNameFlag;
    }

    public int getHtmlNameFlag() {
        return htmlNameFlag_;
    }

    public void setHtmlNameFlag(int htmlNameFlag) {
        htmlNameFlag_ = htmlNameFlag;
    }
}
