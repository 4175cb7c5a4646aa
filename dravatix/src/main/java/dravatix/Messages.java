/*
 * Looks up display strings in the dravatix.messages bundle, which is loaded once when the class
 * initializes; a missing key comes back as the key wrapped in exclamation marks instead of an
 * exception.
 */
package dravatix;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * messages.properties から表示文字列を取得するクラスです。
 */
public class Messages {
	private static final String BUNDLE_NAME = "dravatix.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	/**
	 * キーに対応する文字列を返します。
	 * @param key キー
	 * @return 文字列。キーが見つからなければ !key!
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
