/*
 * Static helpers shared by the window and the index threads: centering a shell, turning date and
 * size attributes from the index into display text, building settings paths under the user's home
 * folder, finding a File that exists for a stored path, and plain string replacement. Three
 * methods are native and come from the "Util" library that the static initializer loads, so the
 * first use of the class fails with a link error if that library cannot be found.
 */
package dravatix;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.regex.Pattern;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;

public class Util {
	
	private static final String PROPERTY_FILE = "DravaTix.properties";

	/**
	 * load the native library.
	 */
	static {
		System.loadLibrary("Util");
	}
	
	/**
	 * set Shell `shell' at center of screen.
	 * 
	 * @param shell
	 */
	public static void setShellCenter(Shell shell) {
		Rectangle displaySize = shell.getDisplay().getBounds();
		Rectangle shellSize = shell.getBounds();

		// Integer halves of the leftover space: a 900-pixel-wide shell on a 1920-pixel display
		// gets x = 510.
		shell.setLocation((displaySize.width - shellSize.width) / 2,
				(displaySize.height - shellSize.height) / 2);
	}
	
	/**
	 * RFC822形式の日付情報を `YYYY/MM/DD HH:MM' に変換します。
	 * @param dateText 日付
	 * @return `YYYY/MM/DD HH:MM' 形式の日付文字列
	 */
	private static String convertRFC822DatetimeFormat(
			final String dateText) {
		// Example: "Tue, 03 May 2005 18:59:00 +0900" loses the weekday, splits into [03, May,
		// 2005, 18:59:00, +0900] and becomes "2005/05/03 18:59". Expects at least four
		// single-space-separated tokens and a colon in the time; otherwise an index exception is
		// thrown.
		String text = dateText;
		
		int cpos = text.indexOf(',');
		if (cpos != -1) {
			text = text.substring(cpos + 1);
			text = text.trim();
		}
		
		Pattern pattern = Pattern.compile(" ");
		String[] strs = pattern.split(text.trim());
		
		// A two-digit year such as "05" becomes "2005".
		if (strs[2].length() == 2) {
			strs[2] = new StringBuffer("20").
						append(strs[2]).toString();
		}

		String y = strs[2];
		String m = convertMonth(strs[1]);
		String d = strs[0];
		pattern = Pattern.compile(":");
		String[] timeParts = pattern.split(strs[3]);
		String h = timeParts[0];
		String s = timeParts[1];
		
		return new StringBuffer(y).append("/").
			append(m).append("/").
			append(d).append(" ").
			append(h).append(":").
			append(s).toString();
	}
	
	private static String convertMonth(final String month) {
		if (month.equals("Jan")) {
			return "01";
		} else if (month.equals("Feb")) {
			return "02";
		} else if (month.equals("Mar")) {
			return "03";
		} else if (month.equals("Apr")) {
			return "04";
		} else if (month.equals("May")) {
			return "05";
		} else if (month.equals("Jun")) {
			return "06";
		} else if (month.equals("Jul")) {
			return "07";
		} else if (month.equals("Aug")) {
			return "08";
		} else if (month.equals("Sep")) {
			return "09";
		} else if (month.equals("Oct")) {
			return "10";
		} else if (month.equals("Nov")) {
			return "11";
		} else if (month.equals("Dec")) {
			return "12";
		}
		
		// Any name other than the twelve English abbreviations throws, and
		// convertW3CDTFDatetimeFormat passes the exception on to its caller.
		throw new StringIndexOutOfBoundsException();
	}
	
	/**
	 * W3CDTF形式の日付情報をフォーマットします。
	 * ret: ex. 2005/05/03 18:59 (時刻のない 2005-05-03 なら 2005/05/03)
	 * @param dateText W3CDTF形式の日付情報
	 * @return W3CDTF形式の日付情報を `YYYY/MM/DD HH:MM' に変換した文字列
	 */
	public static String convertW3CDTFDatetimeFormat(final String dateText) {
	   // A missing or empty date shows as an empty cell.
	   if (dateText == null || dateText.length() == 0) {
		   return "";
	   }
	   
	   // Without 'T' the text is either a date-only W3CDTF value, where "2005-05-03" becomes
	   // "2005/05/03", or an RFC822 date, which contains spaces.
	   if (dateText.indexOf('T') < 0) {
		   // RFC822形式と違い、時刻のないW3CDTF形式は空白を含みません。
		   if (dateText.indexOf(' ') < 0) {
			   return dateText.replace('-', '/');
		   }
		   return convertRFC822DatetimeFormat(dateText);
	   }
	   
	   // Example: "2005-05-03T18:59:20+09:00" gives the date parts [2005, 05, 03] and the time
	   // parts [18, 59, 20+09, 00], so the result is "2005/05/03 18:59"; the seconds and the
	   // offset are dropped.
	   String date = dateText.substring(0, dateText.indexOf('T'));
	   String[] dateAry = date.split("-");
	   if (dateAry == null || dateAry.length < 3) {
		   // Fewer than three date parts falls back to RFC822 parsing.
		   return convertRFC822DatetimeFormat(dateText);
	   }
	   
	   String time = dateText.substring(dateText.indexOf('T') + 1);
	   String[] timeAry = time.split(":");
	   if (timeAry == null || timeAry.length < 2) {
		   return convertRFC822DatetimeFormat(dateText);
	   }
	   
	   return new StringBuffer(dateAry[0]).append("/").
			   		append(dateAry[1]).append("/").
			   		append(dateAry[2]).append(" ").
			   		append(timeAry[0]).append(":").
			   		append(timeAry[1]).toString();
	}

	/**
	 * Get setting file path
	 * @return setting file path
	 */
	public static String getPropertyFilePath() {
		
		// get home folder.
		String filepath = System.getProperty("user.home");
		// Builds <user.home>/Application Data/DravaTix/DravaTix.properties; MainFrame.saveSettings
		// creates the parent folder when it is missing.
		filepath = new StringBuffer(String.valueOf(filepath)).
			append(File.separator).
			append("Application Data").
			append(File.separator).
			append("DravaTix").
			append(File.separator).
			append(PROPERTY_FILE).toString();
		
		return filepath;
	}

	/**
	 * Get setting data folder path
	 * @return setting data folder path, quoted if it contains a space
	 */
	public static String getSettingDataFolder() {
		
		// get home folder.
		String filepath = System.getProperty("user.home");
		filepath = new StringBuffer(String.valueOf(filepath)).
			append(File.separator).
			append("Application Data").
			append(File.separator).
			append("DravaTix").toString();
		
		// Quoted so that the result can be placed on a command line; a quoted value cannot be used
		// directly as a File path.
		if (filepath.indexOf(' ') >= 0) {
			filepath = new StringBuffer("\"").
				append(filepath).
				append("\"").toString();
		}
		
		return filepath;
	}
	
	/**
	 * インデクス作成中かどうか。
	 * @return インデクス作成中なら true
	 */
	public static native boolean isIndexing();
	
	/**
	 * コンテキストメニューを show します。
	 * @param text 文字列
	 */
	public static native void showContextMenu(final String text);
	
	/**
	 * get java.exe path
	 * @return java.exe path
	 */
	public static native String getJavaExePath();
	
	/**
	 * Windowsネイティブ環境、つまりShift JIS環境で
	 * 正しくファイルが見つかるかどうかは文字コード系を正しく
	 * 変換すれば取れる可能性は高いが、嵌る個所もある可能性も
	 * あるので、取れるところ全て取りまくってファイルが開ければ
	 * 戻る。そして開けなければ、とりあえずデフォルトパス変換を
	 * 行う。
	 * @param path ファイルパス
	 * @return ファイル
	 */
	public static File convertPathToNativePlatform(final String path) {
		assert path != null;
		File file = new File(path);
		try {
			// If the path survives a round trip through Shift_JIS unchanged, it is returned as is
			// without an existence check. Otherwise, while no file exists, it tries the Shift_JIS
			// bytes decoded with the default charset, then JISAutoDetect decoding, and finally the
			// version described below.
			if (path.equals(new String(path.getBytes("Shift_JIS")))) {
				return file;
			} 
			
			if (!file.exists()) {
				file = new File(new String(path.getBytes("Shift_JIS")));
			}
			
			if (!file.exists()) {
				byte[] bytes = path.getBytes();
				file = new File(new String(bytes, "JISAutoDetect"));
				if (!file.exists()) {
					String shiftJISstring = 
						new String(path.getBytes("Shift_JIS"));
					// Characters that Shift_JIS cannot encode come out as '?'; each '?' is
					// replaced in turn by the character at the same index in the original path.
					while (true) {
						int qindex = shiftJISstring.indexOf('?');
						if (qindex < 0) {
							break;
						}
						
						char[] buf = new char[1];
						buf[0] = path.charAt(qindex);
						shiftJISstring = 
							shiftJISstring.replaceFirst("\\?", new String(buf));
					}
					
					file = new File(shiftJISstring);
					
					if (!file.exists()) {
						// Null means that no variant names an existing file; callers must check
						// for it.
						file = null;
					}
				}
			}
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return file;
	}

	/**
	 * ファイルサイズ文字列に "KB" をつけます。
	 * @param size ファイルサイズ 
	 * @return KB単位のファイルサイズ文字列
	 */
	public static String convertSizeFormat(final String size) {
		// The size is a byte count as text, and the last three digits are cut off, so the value is
		// divided by 1000 and truncated. "1234567" becomes "1,234 KB" with the locale's grouping,
		// and any value of three digits or fewer, including "", shows "1 KB". Non-numeric text
		// throws NumberFormatException.
		if (size == null) {
			return "";
		} else if (size.length() <= 3) {
			return "1 KB";
		}
		
		String num = size.substring(0, size.length() - 3);
		NumberFormat formatter = NumberFormat.getNumberInstance();
		return new StringBuffer(
				formatter.format(Long.parseLong(num))).
			append(" KB").toString();
	}

	/**
	 * 置き換え文字列 `target' を `replacement' に置き換えます。
	 * @param source 元の文字列 `source' 
	 * @param target 置き換え前の文字列 `target'
	 * @param replacement 置き換え後 `replacement'
	 * @return target が replacement に置き換わった source
	 */
	public static String replaceString(
			final String source, final String target, final String replacement) {
		
		// A null source gives "". Otherwise every non-overlapping occurrence is replaced from left
		// to right: ("a%X%b%X%", "%X%", "1") gives "a1b1".
		if (source == null) {
			return "";
		}
		
		String	rest;
		StringBuffer sb = new StringBuffer();
		int index;
		
		rest = source;
		index = rest.indexOf(target);
		while (index > -1) {
			sb.append(rest.substring(0, index));
			sb.append(replacement);
			rest = rest.substring(index + target.length());
			index = rest.indexOf(target);
		}
		sb.append(rest);
		return sb.toString();
	}
}
