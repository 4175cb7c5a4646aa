/*
 * Builds one index for the whole class by running the default commands from
 * AdvancedIndexSettingModel on a small document folder. It then checks that the phrase and
 * attribute conditions made by SearchStringParser pick out the expected files. Each file has
 * chosen words, types and modification times, so every query form has one known answer: AND, OR,
 * exclusion, wildcards, quoted phrase, type, name, sender, folder, date range and age.
 */
package dravatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dravatix.model.AdvancedIndexSettingModel;

import estraier.Condition;
import estraier.Database;
import estraier.Result;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 既定のコマンドで作ったインデクスを、検索文字列から作った条件で検索するテストです。
 */
public class IndexSearchTest {
	private static final long DAY = 24L * 60 * 60 * 1000;
	private static File folder_;
	/**
	 * The index path contains a space ("Application Data"), which is why runDefault puts it in
	 * quotes.
	 */
	private static String index_;

	static File write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
		return file;
	}

	/** 文字列 "alpha report pdf" を表示する PDF */
	static String pdf() {
		return "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
				+ "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 300 100]/Contents 4 0 R/Resources<</Font<</F1<</Type/Font"
				+ "/Subtype/Type1/BaseFont/Helvetica>>>>>>>>endobj\n4 0 obj<</Length 44>>stream\n"
				+ "BT /F1 12 Tf 10 50 Td (alpha report pdf) Tj ET\nendstream endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n";
	}

	/** コマンドラインを実行し、出力を返します。 */
	static String exec(String command) throws Exception {
		Process proc = Runtime.getRuntime().exec(command);
		InputStream in = proc.getInputStream();
		// Reads all standard output before waitFor, so a process with a lot of output cannot block
		// on a full pipe.
		String output = new String(in.readAllBytes());
		proc.waitFor();
		return output;
	}

	static String runDefault(String command, String folder) throws Exception {
		// Appends the %INDEX_DIRECTORY% placeholder and the folder, then swaps the placeholder for
		// the quoted index path; for example "X " with folder /t/docs becomes X "<index>" /t/docs.
		return exec(Util.replaceString(command + "%INDEX_DIRECTORY% " + folder, "%INDEX_DIRECTORY%", "\"" + index_ + "\""));
	}

	@BeforeClass
	public static void buildIndex() throws Exception {
		File tmp = Files.createTempDirectory("search").toFile();
		folder_ = new File(tmp, "docs");
		index_ = new File(tmp, "Application Data/index").getPath();
		write(new File(folder_, "a.txt"), "alpha beta text file\n");
		// b.txt is 45 days old, so age:1month leaves it out while datefrom:2021/1/1 keeps it;
		// c.txt at 2 days is inside age:3days.
		write(new File(folder_, "b.txt"), "alpha gamma only\n").setLastModified(System.currentTimeMillis() - 45 * DAY);
		write(new File(folder_, "sub/c.txt"), "beta alone\n").setLastModified(System.currentTimeMillis() - 2 * DAY);
		write(new File(folder_, "p.html"), "<html><head><title>Report Page</title></head><body><p>alpha beta &amp; html delta</p></body></html>");
		write(new File(folder_, "m.eml"), "Subject: Hello mail\nFrom: bob@example.com\nTo: ann@example.com\n\nmail body epsilon alphabet\n");
		write(new File(folder_, "report.pdf"), pdf());
		// Month 0 is January, so this date is before dateto:2020/12/31 and matches it.
		write(new File(folder_, "memo.doc"), "gamma doc word\n").setLastModified(new java.util.GregorianCalendar(2020, 0, 1).getTimeInMillis());

		AdvancedIndexSettingModel commands = new AdvancedIndexSettingModel();
		// Runs in order: index the files, index office files, then extract keywords, which is
		// given an empty folder.
		runDefault(commands.getIndexCommand(), folder_.getPath());
		runDefault(commands.getIndexOfficeFileCommand(), folder_.getPath());
		runDefault(commands.getExtractKeywordsCommand(), "");
	}

	/** 検索文字列で検索し、ヒットしたファイル名を名前の順に返します。 */
	static List search(String searchText) {
		SearchStringParser parser = new SearchStringParser(searchText);
		Condition cond = new Condition();
		cond.set_phrase(parser.getPhrase());
		// getAttributes may return null when the search text has no attribute terms.
		for(int i = 0; parser.getAttributes() != null && i < parser.getAttributes().length; i++) {
			cond.add_attr(parser.getAttributes()[i]);
		}
		Database db = new Database();
		assertTrue(db.open(index_, Database.DBREADER));
		Result result = db.search(cond);
		List names = new ArrayList();
		for(int i = 0; i < result.doc_num(); i++) {
			// Each hit's document ID is mapped to its filename attribute; sorting makes the list
			// comparable with the expected names.
			names.add(db.get_doc(result.get_doc_id(i), 0).attr(Constants.ATTRIBUTE_FILENAME));
		}
		db.close();
		Collections.sort(names);
		return names;
	}

	private static void assertHits(String searchText, String[] names) {
		assertEquals(searchText, Arrays.asList(names), search(searchText));
	}

	@Test
	public void queriesFindTheRightFiles() {
		assertHits("alpha beta", new String[] { "a.txt", "p.html" });
		assertHits("alpha OR gamma", new String[] { "a.txt", "b.txt", "m.eml", "memo.doc", "p.html", "report.pdf" });
		assertHits("beta OR gamma -alpha", new String[] { "c.txt", "memo.doc" });
		assertHits("alpha -beta", new String[] { "b.txt", "m.eml", "report.pdf" });
		// "alph*" also hits m.eml through "alphabet"; "*bet" matches only that word, not "beta".
		assertHits("alph*", new String[] { "a.txt", "b.txt", "m.eml", "p.html", "report.pdf" });
		assertHits("*bet", new String[] { "m.eml" });
		assertHits("\"beta text\"", new String[] { "a.txt" });
		assertHits("type:text/html", new String[] { "p.html" });
		assertHits("alpha type:application/pdf", new String[] { "report.pdf" });
		// An upper-case name still finds report.pdf.
		assertHits("name:REPORT", new String[] { "report.pdf" });
		assertHits("from:bob", new String[] { "m.eml" });
		assertHits("under:" + new File(folder_, "sub").getPath(), new String[] { "c.txt" });
		assertHits("dateto:2020/12/31", new String[] { "memo.doc" });
		assertHits("gamma datefrom:2021/1/1", new String[] { "b.txt" });
		assertHits("beta age:3days", new String[] { "a.txt", "c.txt", "p.html" });
		assertHits("alpha age:1month", new String[] { "a.txt", "m.eml", "p.html", "report.pdf" });
	}
}
