/*
 * Parses the text typed into the search field into an Estraier search phrase, attribute conditions
 * and a list of words to highlight. The constructor runs parse once: name:"value" tokens are
 * pulled out first, then the rest is split at double quotes, with quoted phrases appended as they
 * stand and unquoted text handled word by word in processString. The getters only read these
 * results.
 */
package dravatix;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 検索フィールドのクエリ文字列を解析するクラス。
 *
 */
public class SearchStringParser {
	private String inputString_;
	private String searchPhrase_;
	/**
	 * Raw attribute tokens such as type:pdf, in the order found: quoted-value tokens first, then
	 * bare ones from processString.
	 */
	private List attributeList_;
	private List highlightWordList_;
	
	public SearchStringParser(String inputString) {
		inputString_ = inputString;
		attributeList_ = new ArrayList();
		highlightWordList_ = new ArrayList();
		
		parse();
	}

	/**
	 * 検索文字列を解析
	 */
	private void parse() {
		StringBuffer buffer = new StringBuffer();
		String tempstr = inputString_;
		
		// 属性指定（属性名):"(値)"形式は先に取り除く
		Pattern pattern = Pattern.compile("([^ 　]+:\\\"[^\\\"]*\\\")");
		// The matcher is rebuilt on each pass because replaceFirst yields a new string; for
		// example name:"a b" report leaves the attribute name:"a b" and the text " report", so
		// quoted values may hold spaces.
		for(Matcher matcher = pattern.matcher(tempstr); matcher.find(); matcher = pattern.matcher(tempstr)) {
			attributeList_.add(matcher.group(1));
			tempstr = matcher.replaceFirst("");
		}
		
		int pos = 0;
		while(true) {
			pos = tempstr.indexOf('"');
			
			// 全角半角スペースでスプリット
			if(pos < 0) {
				if(tempstr.length() > 0) {
					processString(tempstr, buffer);
				}
				break;
				
			} else {
				if(pos >= 1) {
					String head = tempstr.substring(0, pos);
					processString(head, buffer);
				}
				
				/** ここから quote phrase */
				tempstr = tempstr.substring(pos + 1);
				
				pos = tempstr.indexOf('"');
				
				// An unclosed quote makes the rest of the input a single phrase.
				if(pos < 0) {
					if(buffer.length() > 0) {
						buffer.append(" AND ");
					}
					buffer.append(tempstr);
					break;
				} else {
					// Quoted phrases are joined with AND but get no match prefix and are not added
					// to the highlight words.
					String phrase = tempstr.substring(0, pos);
					if(buffer.length() > 0) {
						buffer.append(" AND ");
					}
					buffer.append(phrase);
					
					tempstr = tempstr.substring(pos + 1);
					continue;
				}
			}			
		}
		
		searchPhrase_ = buffer.toString();
	}
	
	/***
	 * 検索フレーズを取得する
	 */
	public String getPhrase() {
		// With no phrase, for example when the input is made only of attributes, falls back to
		// [UVSET] so the search still has a phrase.
		if(null == searchPhrase_ || searchPhrase_.length() == 0) {
			return "[UVSET]";
		} else {
			return searchPhrase_;
		}
	}
	
	/**
	 * 文字列 text を解析して、検索条件設定buffer bufferに結果を追加
	 */
	private void processString(String text, StringBuffer buffer) {
		text = text.trim();
		// 全角スペース、半角スペース
		String[] strs = text.split("[ |　]+");
		for(int i = 0; i < strs.length; i++) {
			String onestr = strs[i];
			
			if(onestr.length() == 0) {
				continue;
			}
			
			// Any word with a colon, such as type:pdf, becomes an attribute and is left out of the
			// phrase.
			if(onestr.indexOf(':') >= 0) {
				// 属性指定
				attributeList_.add(onestr);
				continue;
			}
			
			// Only the exact uppercase word OR is an operator; "or" is searched as an ordinary
			// word.
			if(onestr.equals("OR")) {
				buffer.append(" OR ");
				continue;
			}
			
			boolean notSearch = false;
			// No connector goes before the first word or a word after OR, so a leading -x stays
			// the literal word -x; "a -b c" becomes "a ANDNOT b AND c" with highlights [a, c].
			if(buffer.length() > 0 && !buffer.toString().endsWith(" OR ")) {
				if(onestr.substring(0, 1).equals("-")) {
					// -から始まる検索条件の場合
					buffer.append(" ANDNOT ");
					onestr = onestr.substring(1);
					notSearch = true;
					
				} else {
					// その他の場合
					buffer.append(" AND ");
					
				}
			}
			
			// The length check keeps a lone * literal; "foo*" becomes "[BW] foo" and "*foo"
			// becomes "[EW] foo", and the trailing star wins when both ends have one.
			if(onestr.length() >= 2 && onestr.endsWith("*")) {
				// 前方一致
				buffer.append("[BW] ");
				onestr = onestr.substring(0, onestr.length() - 1);
				
			} else if(onestr.length() >= 2 && onestr.startsWith("*")) {
				// 後方一致
				buffer.append("[EW] ");
				onestr = onestr.substring(1, onestr.length());
				
			}
			buffer.append(onestr);
			
			// ハイライトに反映
			if(!notSearch) {
				highlightWordList_.add(onestr);
			}
		}
	}
	
	/**
	 * 属性指定を組み立てて返す
	 * @return 属性指定がなければ null
	 */
	public String[] getAttributes() {
		if(attributeList_.size() == 0) {
			return null;
		}
		
		String[] attributes = new String[attributeList_.size()];
		for(int i = 0; i < attributeList_.size(); i++) {
			String attribute = (String)attributeList_.get(i);
			int pos = attribute.indexOf(':');
			assert(pos >= 0);
			
			String label = attribute.substring(0, pos);
			String val = attribute.substring(pos + 1);
		
			// Each token yields one condition at the same index; for example type:pdf gives "@type
			// STREQ pdf".
			if ("age".equals(label)) {
				attributes[i] = convertAge(val);

			} else if ("type".equals(label)) {
				attributes[i] = new StringBuffer(Constants.ATTRIBUTE_DOCUMENT_TYPE).append(" STREQ ").append(val).toString();

			} else if ("datefrom".equals(label)) {
				attributes[i] = new StringBuffer(Constants.ATTRIBUTE_MODIFIED_DATE).append(" NUMGE ")
						.append(convertDateString(val, false)).toString();

			} else if ("dateto".equals(label)) {
				attributes[i] = new StringBuffer(Constants.ATTRIBUTE_MODIFIED_DATE).append(" NUMLE ")
						.append(this.convertDateString(val, true)).toString();

			} else if ("under".equals(label)) {
				// Requiring at least 3 characters leaves a bare pair of quotes as it is.
				if(val.length() >= 3 && (val.charAt(0) == '\"' && val.charAt(val.length() - 1) == '\"')) {
					// 前後の " を外す
					val = val.substring(1, val.length() - 1);
				}
				// Windows の既定の文字コード (MS932) のバイト列を Shift_JIS として解釈し直す
				byte[] bytes = val.getBytes(Charset.forName("MS932")); //$NON-NLS-1$
				try {
					val = new String(bytes, "Shift_JIS"); //$NON-NLS-1$
				} catch (UnsupportedEncodingException e) {}

				attributes[i] = new StringBuffer(Constants.ATTRIBUTE_REAL_PATH).append(" ISTRBW ").append(val).toString();

			} else {
				attributes[i] = new StringBuffer(convertAttributeName(label)).append(" ISTRINC ").append(val).toString();
			}
		}
		
		return attributes;
	}
	
	/***
	 * 指定された日付をUNIX Timeに変換し、文字列表現を返す
	 * @param isTimeEndOfDay 23時59分59秒に日付の指定を変換する
	 * @return UNIX Time(秒)の文字列表現
	 */
	private String convertDateString(String val, boolean isTimeEndOfDay) {
		String[] date = val.split("/");
		Calendar cal = Calendar.getInstance();
		
		if(isTimeEndOfDay) {
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
		} else {
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
		}
		
		// If a number fails to parse, the fields already set remain and the rest keep today's
		// values, so "3/x" sets month 3 but keeps today's day.
		try {
			// Missing parts come from the current date: "5" is day 5 of this month, "3/5" is month
			// 3, day 5 of this year, and a year of 30 or less gains 2000, so year 7 becomes 2007.
			if (date.length == 1) {
				// 日のみ指定でも利用可能とする
				cal.set(Calendar.DATE, Integer.parseInt(date[0]));
				
			} else if (date.length == 2) {
				// 月日の指定
				cal.set(Calendar.MONTH, Integer.parseInt(date[0]) - 1);
				cal.set(Calendar.DATE, Integer.parseInt(date[1]));

			} else if (date.length == 3) {

				int year = Integer.parseInt(date[0]);
				if (30 >= year) {
					year += 2000;
				}
				cal.set(Calendar.YEAR, year);
				cal.set(Calendar.MONTH, Integer.parseInt(date[1]) - 1);
				cal.set(Calendar.DATE, Integer.parseInt(date[2]));
			}
		} catch(NumberFormatException e) {}
		
		return Long.toString(cal.getTimeInMillis() / 1000);
	}
	
	/***
	 * 経過時間 1days, 2month, 1yearの条件を指定する
	 */
	private String convertAge(String val) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		// The whole value must match, as in 3days or 3day; anything else, such as 3weeks, leaves
		// midnight today as the bound.
		Pattern patternDay = Pattern.compile("([0-9]+)days?");
		Pattern patternMonth = Pattern.compile("([0-9]+)months?");
		Pattern patternYear = Pattern.compile("([0-9]+)years?");

		Matcher matcher;
		if((matcher = patternDay.matcher(val)).matches()) {
			int n = Integer.parseInt(matcher.group(1));
			cal.add(Calendar.DAY_OF_MONTH, n * -1);
		} else if((matcher = patternMonth.matcher(val)).matches()) {
			int n = Integer.parseInt(matcher.group(1));
			// Months and years go back exactly n, as days do: 1month gives midnight one month
			// before today.
			cal.add(Calendar.MONTH, n * -1);
		} else if((matcher = patternYear.matcher(val)).matches()) {
			int n = Integer.parseInt(matcher.group(1));
			cal.add(Calendar.YEAR, n * -1);
		}
		long time = cal.getTimeInMillis() / 1000;
		String timestr = Long.toString(time);
		return new StringBuffer(Constants.ATTRIBUTE_MODIFIED_DATE)
			.append(" NUMGE ").append(timestr).toString();
	}
	
	/**
	 * 属性指定名と Estraierの属性名の対応付けを行う
	 */
	private String convertAttributeName(String label) {
		if ("name".equals(label)) { //$NON-NLS-1$
			return Constants.ATTRIBUTE_FILENAME;

		} else if ("path".equals(label)) { //$NON-NLS-1$
			return Constants.ATTRIBUTE_REAL_PATH;

		} else if ("type".equals(label)) {
			return Constants.ATTRIBUTE_DOCUMENT_TYPE;

		} else if ("from".equals(label)) { //$NON-NLS-1$
			return "from";

		} else if ("to".equals(label)) {
			return "to";

		}
		
		// 無視
		return "";
	}
	
	/**
	 * ハイライト対象とする、キーワードのリストを取得する
	 */
	public List getHighlightWordList() {
		if(highlightWordList_.size() == 0) {
			return new ArrayList();
			
		} else {
			// Returns the parser's own list, so changes a caller makes show up in later calls.
			return highlightWordList_;
		}
	}
}
