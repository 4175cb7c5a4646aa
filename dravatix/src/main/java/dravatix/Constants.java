/*
 * Holds the string constants shared by the application: MIME type names, the document attribute
 * names that SearchStringParser puts into search conditions, keys named DATA_*, and a blank page
 * address for a browser.
 */
package dravatix;

public class Constants {
	public static final String TYPE_MSWORD = "application/msword";
	public static final String TYPE_MSPOWERPOINT = "application/vnd.ms-powerpoint";
	public static final String TYPE_MSEXCEL = "application/vnd.ms-excel";
	public static final String TYPE_TEXT = "text/plain";
	public static final String TYPE_HTML = "text/html";
	public static final String TYPE_PDF = "application/pdf";
	public static final String TYPE_MIME = "message/rfc822";
	
	public static final String ATTRIBUTE_REAL_PATH = "_lreal";
	public static final String ATTRIBUTE_DOCUMENT_TYPE = "@type";
	public static final String ATTRIBUTE_FILESIZE = "@size";
	public static final String ATTRIBUTE_FILENAME = "_lfile";
	public static final String ATTRIBUTE_TITLE = "@title";
	public static final String ATTRIBUTE_MODIFIED_DATE = "@mdate";
	public static final String ATTRIBUTE_URI = "@uri";
	
	/**
	 * Unlike the other constants, this one is read through Messages when the class is first
	 * initialised, so it stays fixed for the rest of the run.
	 */
	public static final String TOOLITEM_TEXT_STOP_LOADING
		= Messages.getString("Constants.Toolitem.Text.StopLoading");
	public static final String DATA_DOCUMENT_ID = "DOCUMENT_ID";
	public static final String DATA_LOADING_FILE = "LOADING_FILE";
	
	public static final String BROWSER_BLANK_PAGE = "about:blank";

}
