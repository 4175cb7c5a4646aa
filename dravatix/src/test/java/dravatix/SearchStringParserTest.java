/*
 * Checks how SearchStringParser turns a raw search string into a search phrase, a list of words to
 * highlight and an array of attribute expressions. Each case builds a fresh parser from one input
 * and reads only its getters. The date and age cases build their expected values from the local
 * clock and time zone at run time, so they compare seconds computed the same way rather than fixed
 * numbers.
 */
package dravatix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

/**
 * 検索文字列の解析規則のテストです。
 */
public class SearchStringParserTest {

	/**
	 * The input doubles as the assertion message, so a failure names the string that was parsed;
	 * the highlight list is compared in order.
	 */
	private static void assertParsed(String input, String phrase, String[] highlights) {
		SearchStringParser parser = new SearchStringParser(input);
		assertEquals(input, phrase, parser.getPhrase());
		assertEquals(input, Arrays.asList(highlights), parser.getHighlightWordList());
	}

	@Test
	public void connectorsNotOrAndWildcards() {
		assertParsed("alpha beta", "alpha AND beta", new String[] { "alpha", "beta" });
		assertParsed("alpha\u3000beta", "alpha AND beta", new String[] { "alpha", "beta" });
		assertParsed("alpha OR gamma", "alpha OR gamma", new String[] { "alpha", "gamma" });
		// Only upper-case OR is a connector; lower-case "or" stays an ordinary word, joined by AND
		// and highlighted.
		assertParsed("alpha or gamma", "alpha AND or AND gamma", new String[] { "alpha", "or", "gamma" });
		// A minus-prefixed word after another word becomes ANDNOT and is left out of the
		// highlights, while a leading one (next case) or one after OR stays a literal word.
		assertParsed("alpha -beta gamma", "alpha ANDNOT beta AND gamma", new String[] { "alpha", "gamma" });
		assertParsed("-beta alpha", "-beta AND alpha", new String[] { "-beta", "alpha" });
		assertParsed("alpha OR -beta", "alpha OR -beta", new String[] { "alpha", "-beta" });
		// A trailing asterisk gives a begins-with term and a leading one an ends-with term. A lone
		// asterisk is kept as is, and with asterisks at both ends only the trailing one is turned
		// into [BW], leaving "*alph".
		assertParsed("alph*", "[BW] alph", new String[] { "alph" });
		assertParsed("*pha", "[EW] pha", new String[] { "pha" });
		assertParsed("*", "*", new String[] { "*" });
		assertParsed("*alph*", "[BW] *alph", new String[] { "*alph" });
	}

	@Test
	public void quotedPhrases() {
		// Quoted words become one phrase term and are not highlighted; an unclosed quote runs to
		// the end of the input.
		assertParsed("\"alpha beta\"", "alpha beta", new String[0]);
		assertParsed("gamma \"alpha beta\" delta", "gamma AND alpha beta AND delta", new String[] { "gamma", "delta" });
		assertParsed("gamma \"alpha beta", "gamma AND alpha beta", new String[] { "gamma" });
	}

	@Test
	public void attributeLabels() {
		SearchStringParser parser = new SearchStringParser(
				"type:text/html name:report path:docs from:bob to:ann under:/tmp/x other:1 word");
		assertEquals("word", parser.getPhrase());
		// Each label maps to its own attribute and operator, in input order; an unknown label such
		// as other: gives an empty attribute name, hence the leading space.
		assertArrayEquals(new String[] {
			"@type STREQ text/html",
			"_lfile ISTRINC report",
			"_lreal ISTRINC docs",
			"from ISTRINC bob",
			"to ISTRINC ann",
			"_lreal ISTRBW /tmp/x",
			" ISTRINC 1",
		}, parser.getAttributes());
		assertEquals(Arrays.asList(new String[] { "word" }), parser.getHighlightWordList());

		parser = new SearchStringParser("name:\"a b\" report");
		assertEquals("report", parser.getPhrase());
		assertArrayEquals(new String[] { "_lfile ISTRINC \"a b\"" }, parser.getAttributes());

		parser = new SearchStringParser("under:\"/tmp/a b\"");
		// When every token is a label the phrase falls back to [UVSET], which matches all
		// documents. The under: value loses its quotes, unlike the name: value above.
		assertEquals("[UVSET]", parser.getPhrase());
		assertArrayEquals(new String[] { "_lreal ISTRBW /tmp/a b" }, parser.getAttributes());

		assertNull(new SearchStringParser("alpha").getAttributes());
	}

	/**
	 * Epoch seconds, truncated from milliseconds, to match the NUMGE and NUMLE operands.
	 */
	private static String seconds(Calendar cal) {
		return Long.toString(cal.getTimeInMillis() / 1000);
	}

	@Test
	public void dates() {
		// Calendar months count from zero, so May is 4. The two-digit year 24 is expected to read
		// as 2024, and a bare 7 as day 7 of the current month. dateto: gives the last second of
		// its day.
		String[] attributes = new SearchStringParser("datefrom:2024/5/3 dateto:24/5/3 datefrom:7").getAttributes();
		assertEquals("@mdate NUMGE " + seconds(new GregorianCalendar(2024, 4, 3, 0, 0, 0)), attributes[0]);
		assertEquals("@mdate NUMLE " + seconds(new GregorianCalendar(2024, 4, 3, 23, 59, 59)), attributes[1]);
		Calendar day7 = Calendar.getInstance();
		day7.set(day7.get(Calendar.YEAR), day7.get(Calendar.MONTH), 7, 0, 0, 0);
		assertEquals("@mdate NUMGE " + seconds(day7), attributes[2]);
	}

	@Test
	public void ageGoesBackExactlyN() {
		String[] attributes = new SearchStringParser("age:3days age:1month age:2years age:3weeks").getAttributes();
		Calendar today = Calendar.getInstance();
		today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE), 0, 0, 0);
		// Each pair is a Calendar field and how far to step back from today's midnight; age:3weeks
		// is expected to give today's midnight itself, the same as stepping back zero days.
		int[][] back = { { Calendar.DATE, 3 }, { Calendar.MONTH, 1 }, { Calendar.YEAR, 2 }, { Calendar.DATE, 0 } };
		for(int i = 0; i < back.length; i++) {
			Calendar cal = (Calendar)today.clone();
			cal.add(back[i][0], -back[i][1]);
			assertEquals(attributes[i], "@mdate NUMGE " + seconds(cal), attributes[i]);
		}
	}
}
