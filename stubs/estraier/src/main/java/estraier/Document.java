/*
 * 代用品: 全文検索エンジンの Java バインディングの estraier.Document の代わりです。
 * DravaTix が呼ぶメンバだけを持ち、属性と本文、estcmd extkeys が格納するキーワードベクトルを保持します。
 */
package estraier;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 文書です。
 */
public class Document implements Serializable {
	private static final long serialVersionUID = 1L;
	/** {位置, ...} の配列を位置の順に並べます。 */
	private static final Comparator BY_START = new Comparator() {
		public int compare(Object a, Object b) {
			return ((int[])a)[0] - ((int[])b)[0];
		}
	};
	/** キーワードベクトルに残す語の数 */
	private static final int KEYWORD_COUNT = 32;

	int id_ = -1;
	private Map attrs_ = new LinkedHashMap();
	private List texts_ = new ArrayList();
	/** 語 → 出現回数。estcmd extkeys が設定します。 */
	Map keywords_ = null;

	public Document() {
	}

	public void add_attr(String name, String value) {
		if(value == null) {
			attrs_.remove(name);
		} else {
			attrs_.put(name, value);
		}
	}

	public void add_text(String text) {
		texts_.add(text);
	}

	public String attr(String name) {
		return (String)attrs_.get(name);
	}

	public int id() {
		return id_;
	}

	public String cat_texts() {
		StringBuffer buf = new StringBuffer();
		for(int i = 0; i < texts_.size(); i++) {
			if(i > 0) {
				buf.append(' ');
			}
			buf.append(texts_.get(i));
		}
		return buf.toString();
	}

	/**
	 * 空白を一つにまとめた本文を返します。検索と抜粋はこの文字列に対して行います。
	 */
	String normalizedText() {
		return cat_texts().replaceAll("\\s+", " ").trim();
	}

	/**
	 * 抜粋を作ります。断片ごとに平文の行を並べ、一致した語は「語&lt;TAB&gt;検索語」の一行にし、
	 * つながらない断片の間には空行を入れます。
	 * @param words 強調する語
	 * @param wwidth 抜粋全体の幅
	 * @param hwidth 冒頭から取る幅
	 * @param awidth 一致した語の前後に取る幅
	 */
	public String make_snippet(List words, int wwidth, int hwidth, int awidth) {
		String text = normalizedText();
		String lower = text.toLowerCase();
		List ranges = new ArrayList();
		ranges.add(new int[] { 0, Math.min(hwidth, text.length()) });
		List hits = findWords(lower, words);
		int total = ((int[])ranges.get(0))[1];
		for(int i = 0; i < hits.size() && total < wwidth; i++) {
			int[] hit = (int[])hits.get(i);
			int start = Math.max(0, hit[0] - awidth);
			int end = Math.min(text.length(), hit[0] + hit[1] + awidth);
			ranges.add(new int[] { start, end });
			total += end - start;
		}
		Collections.sort(ranges, BY_START);

		StringBuffer buf = new StringBuffer();
		int end = -1;
		for(int i = 0; i < ranges.size(); i++) {
			int[] range = (int[])ranges.get(i);
			int start = Math.max(range[0], end);
			if(range[1] <= start) {
				continue;
			}
			if(end >= 0 && start > end) {
				// つながらない断片の区切り
				buf.append('\n');
			}
			appendFragment(buf, text, lower, words, start, range[1]);
			end = range[1];
		}
		return buf.toString();
	}

	/**
	 * text の [start, end) を、一致した語ごとに行を分けて追加します。
	 */
	private void appendFragment(StringBuffer buf, String text, String lower, List words, int start, int end) {
		int plain = start;
		for(int pos = start; pos < end; ) {
			String word = wordAt(lower, words, pos, end);
			if(word == null) {
				pos++;
				continue;
			}
			if(pos > plain) {
				buf.append(text.substring(plain, pos)).append('\n');
			}
			buf.append(text.substring(pos, pos + word.length())).append('\t').append(word).append('\n');
			pos += word.length();
			plain = pos;
		}
		if(end > plain) {
			buf.append(text.substring(plain, end)).append('\n');
		}
	}

	/**
	 * pos から始まる最も長い語を返します。なければ null。
	 */
	private static String wordAt(String lower, List words, int pos, int end) {
		String found = null;
		for(int i = 0; i < words.size(); i++) {
			String word = words.get(i).toString().toLowerCase();
			if(word.length() > 0 && pos + word.length() <= end && lower.startsWith(word, pos)
					&& (found == null || word.length() > found.length())) {
				found = word;
			}
		}
		return found;
	}

	/**
	 * 各語の出現位置 {位置, 長さ} を位置の順に返します。
	 */
	private static List findWords(String lower, List words) {
		List hits = new ArrayList();
		for(int i = 0; i < words.size(); i++) {
			String word = words.get(i).toString().toLowerCase();
			for(int pos = word.length() == 0 ? -1 : lower.indexOf(word); pos >= 0; pos = lower.indexOf(word, pos + word.length())) {
				hits.add(new int[] { pos, word.length() });
			}
		}
		Collections.sort(hits, BY_START);
		return hits;
	}

	/**
	 * 本文の語を小文字で返します。
	 */
	String[] words() {
		String text = cat_texts().toLowerCase().trim();
		return text.length() == 0 ? new String[0] : text.split("[^\\p{L}\\p{N}]+");
	}

	/**
	 * 出現回数の多い語をキーワードベクトルとして格納します。
	 */
	void extractKeywords() {
		final Map counts = new HashMap();
		String[] words = words();
		for(int i = 0; i < words.length; i++) {
			if(words[i].length() >= 2) {
				Integer count = (Integer)counts.get(words[i]);
				counts.put(words[i], new Integer(count == null ? 1 : count.intValue() + 1));
			}
		}
		List list = new ArrayList(counts.keySet());
		Collections.sort(list, new Comparator() {
			public int compare(Object a, Object b) {
				int diff = ((Integer)counts.get(b)).intValue() - ((Integer)counts.get(a)).intValue();
				return diff != 0 ? diff : ((String)a).compareTo((String)b);
			}
		});
		keywords_ = new HashMap();
		for(int i = 0; i < list.size() && i < KEYWORD_COUNT; i++) {
			keywords_.put(list.get(i), counts.get(list.get(i)));
		}
	}

	/**
	 * キーワードベクトルのコサイン類似度を返します。どちらかにベクトルがなければ 0。
	 */
	double similarity(Document other) {
		if(keywords_ == null || other.keywords_ == null) {
			return 0.0;
		}
		double dot = 0.0;
		double norm1 = 0.0;
		double norm2 = 0.0;
		for(Iterator it = keywords_.keySet().iterator(); it.hasNext(); ) {
			Object key = it.next();
			double value = ((Integer)keywords_.get(key)).doubleValue();
			norm1 += value * value;
			if(other.keywords_.containsKey(key)) {
				dot += value * ((Integer)other.keywords_.get(key)).doubleValue();
			}
		}
		for(Iterator it = other.keywords_.values().iterator(); it.hasNext(); ) {
			double value = ((Integer)it.next()).doubleValue();
			norm2 += value * value;
		}
		return norm1 == 0.0 || norm2 == 0.0 ? 0.0 : dot / Math.sqrt(norm1 * norm2);
	}
}
