/*
 * 代用品: 全文検索エンジンの Java バインディングの estraier.Condition の代わりです。
 * 検索フレーズ ([UVSET], AND, OR, ANDNOT, [BW], [EW]) と属性式 (STREQ, STRBW, ISTRBW, ISTREW,
 * ISTRINC, NUMGE, NUMLE) を文書に当てはめます。
 */
package estraier;

import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 検索条件です。
 */
public class Condition {
	private static final Pattern CONNECTOR = Pattern.compile(" (ANDNOT|AND|OR) ");

	private String phrase_ = null;
	private List attrs_ = new ArrayList();
	int max_ = -1;
	double eclipse_ = -1.0;

	public Condition() {
	}

	public void set_phrase(String phrase) {
		phrase_ = phrase;
	}

	public void add_attr(String expr) {
		attrs_.add(expr);
	}

	public void set_max(int max) {
		max_ = max;
	}

	public void set_eclipse(double limit) {
		eclipse_ = limit;
	}

	/**
	 * 文書が条件に合えばスコア (一致した語の数) を、合わなければ -1 を返します。
	 * OR は AND、ANDNOT より強く結びつき、それ以外は左から順に評価します。
	 */
	int score(Document doc) {
		for(int i = 0; i < attrs_.size(); i++) {
			if(!matchAttr(doc, (String)attrs_.get(i))) {
				return -1;
			}
		}
		if(phrase_ == null || phrase_.trim().length() == 0 || phrase_.trim().equals("[UVSET]")) {
			return 0;
		}
		String text = doc.normalizedText().toLowerCase();
		String[] words = doc.words();

		List terms = new ArrayList();
		List connectors = new ArrayList();
		Matcher matcher = CONNECTOR.matcher(phrase_);
		int last = 0;
		while(matcher.find()) {
			terms.add(phrase_.substring(last, matcher.start()));
			connectors.add(matcher.group(1));
			last = matcher.end();
		}
		terms.add(phrase_.substring(last));

		boolean matched = true;
		int score = 0;
		String connector = "AND";
		for(int i = 0; i < terms.size(); ) {
			// OR でつながった語をまとめて数えます。
			int count = countTerm(text, words, (String)terms.get(i));
			while(i < connectors.size() && connectors.get(i).equals("OR")) {
				i++;
				count += countTerm(text, words, (String)terms.get(i));
			}
			if(connector.equals("ANDNOT")) {
				matched = matched && count == 0;
			} else {
				matched = matched && count > 0;
				score += count;
			}
			if(i < connectors.size()) {
				connector = (String)connectors.get(i);
			}
			i++;
		}
		return matched ? score : -1;
	}

	/**
	 * 語の出現回数を数えます。[BW] x は x で始まる語、[EW] x は x で終わる語、それ以外は部分文字列です。
	 */
	private static int countTerm(String text, String[] words, String term) {
		term = term.trim().toLowerCase();
		int count = 0;
		if(term.startsWith("[bw] ") || term.startsWith("[ew] ")) {
			String part = term.substring(5).trim();
			for(int i = 0; i < words.length && part.length() > 0; i++) {
				if(term.startsWith("[bw]") ? words[i].startsWith(part) : words[i].endsWith(part)) {
					count++;
				}
			}
			return count;
		}
		for(int pos = term.length() == 0 ? -1 : text.indexOf(term); pos >= 0; pos = text.indexOf(term, pos + term.length())) {
			count++;
		}
		return count;
	}

	/**
	 * 属性式「名前 演算子 値」を文書に当てはめます。属性のない文書は合いません。
	 */
	static boolean matchAttr(Document doc, String expr) {
		String[] parts = expr.split(" ", 3);
		if(parts.length < 3 || doc.attr(parts[0]) == null) {
			return false;
		}
		String value = doc.attr(parts[0]);
		String op = parts[1];
		String operand = parts[2];
		if(op.equals("STREQ")) {
			return value.equals(operand);
		} else if(op.equals("STRBW")) {
			return value.startsWith(operand);
		} else if(op.equals("ISTRBW")) {
			return value.toLowerCase().startsWith(operand.toLowerCase());
		} else if(op.equals("ISTREW")) {
			return value.toLowerCase().endsWith(operand.toLowerCase());
		} else if(op.equals("ISTRINC")) {
			return value.toLowerCase().indexOf(operand.toLowerCase()) >= 0;
		} else if(op.equals("NUMGE")) {
			return toNumber(value) >= toNumber(operand);
		} else if(op.equals("NUMLE")) {
			return toNumber(value) <= toNumber(operand);
		}
		// Any other operator, such as STRINC, STREW or NUMGT, or one with a ! negation prefix,
		// never matches in this stub, unlike Hyper Estraier, which supports them.
		return false;
	}

	/**
	 * 数値、または W3CDTF か RFC 822 の日付を UNIX 時刻 (秒) として読みます。読めなければ NaN。
	 */
	static double toNumber(String value) {
		value = value.trim();
		try {
			return Double.parseDouble(value);
		} catch(NumberFormatException e) {
		}
		try {
			return OffsetDateTime.parse(value).toEpochSecond();
		} catch(RuntimeException e) {
		}
		try {
			String rfc822 = value.replaceAll("\\s*\\(.*\\)\\s*$", "");
			return ZonedDateTime.parse(rfc822, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond();
		} catch(RuntimeException e) {
		}
		return Double.NaN;
	}
}
