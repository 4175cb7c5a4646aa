/*
 * Runs the indexer and remover end to end on mail files written into the real data folder and on a
 * temporary index. One foreign document is stored first, to show that the indexer adds to it and
 * the remover leaves it alone. Results are checked through fresh searches, the printed output of
 * each main method, and the Util formatters applied to a stored document.
 */
package selvavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import estraier.Condition;
import estraier.Database;
import estraier.Document;
import estraier.Result;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

/**
 * SelvaVo のメールのインデクス登録と削除のテストです。
 */
public class MailIndexTest {

	/**
	 * Creates the parent folders first; the text is written in the platform default charset.
	 */
	private static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
	}

	/** main を実行し、標準出力と標準エラー出力を返します。 */
	private static String run(boolean remover, String index) {
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		System.setErr(new PrintStream(buf, true));
		try {
			if (remover) {
				selvavo.remover.Main.main(new String[] { index });
			} else {
				selvavo.indexer.Main.main(new String[] { index });
			}
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return buf.toString();
	}

	/**
	 * Opens a read-only connection per search and closes it before returning, so only counts and
	 * IDs from the result are used afterwards.
	 */
	private static Result search(String index, String attr, String phrase) {
		Database db = new Database();
		assertTrue(db.open(index, Database.DBREADER));
		Condition cond = new Condition();
		cond.set_phrase(phrase);
		if (attr != null) {
			cond.add_attr(attr);
		}
		Result result = db.search(cond);
		db.close();
		return result;
	}

	@Test
	public void indexerRegistersMailAndRemoverRemovesOnlyMail() throws IOException {
		File data = new File(Util.getSelvaVoDataFolder());
		// Mail 1 hides zeta-hidden after a \f! line, and mail 3 continues its subject on a
		// tab-indented line.
		write(new File(data, "inbox/1.txt"), "Subject: Lunch plan\nFrom: bob@example.com\nTo: ann@example.com\n"
				+ "Date: Tue, 15 Dec 2026 10:00:00 +0900\n\nmeet at noon zeta\n\f!auto header zeta-hidden\n");
		write(new File(data, "inbox/2.txt"), "Subject: Report\nFrom: carol@example.com\n\nquarterly numbers\n");
		write(new File(data, "sent/3.txt"), "Subject: Re: Lunch\n\tplan\nTo: bob@example.com\n\nsee you\n");
		String index = Files.createTempDirectory("mailindex").toString();

		Database db = new Database();
		assertTrue(db.open(index, Database.DBWRITER | Database.DBCREAT));
		// A document with a non-selvavo URI, which the remover must keep.
		Document other = new Document();
		other.add_attr("@uri", "file:///tmp/other.txt");
		other.add_text("meet zeta elsewhere");
		db.put_doc(other, 0);
		db.close();

		String output = run(false, index);
		// One "Registering" line per mail file and no error lines.
		assertEquals(output, 3, output.split("\n").length);
		assertEquals(4, search(index, null, "[UVSET]").doc_num());
		assertEquals(3, search(index, "@uri STRBW selvavo", "[UVSET]").doc_num());

		// zeta is in mail 1 and the foreign document; the from filter leaves only mail 1.
		Result hit = search(index, "from ISTRINC bob", "zeta");
		assertEquals(1, hit.doc_num());
		assertTrue(db.open(index, Database.DBREADER));
		Document mail = db.get_doc(hit.get_doc_id(0), 0);
		db.close();
		File file = new File(data, "inbox/1.txt");
		assertEquals("selvavo://" + file.getPath() + ":0", mail.attr("@uri"));
		assertEquals("Lunch plan", mail.attr("@title"));
		assertEquals("ann@example.com", mail.attr("to"));
		assertEquals("inbox", mail.attr("folder"));
		assertEquals(Long.toString(file.length()), mail.attr("@size"));
		assertEquals("message/rfc822", mail.attr("@type"));
		// The RFC 822 Date header reaches the display format through the fallback path.
		assertEquals("2026/12/15 10:00", Util.convertW3CDTFDatetimeFormat(mail.attr("@mdate")));
		assertEquals("2026/12/18", Util.convertW3CDTFDatetimeFormat("2026-12-18"));
		assertEquals("meet at noon zeta\n", Util.getMailBodyText(mail));
		assertEquals(0, search(index, null, "zeta-hidden").doc_num());
		assertEquals(1, search(index, "@title STREQ Re: Lunch plan", "[UVSET]").doc_num());

		// 二度目の登録は置き換え
		run(false, index);
		assertEquals(4, search(index, null, "[UVSET]").doc_num());

		output = run(true, index);
		// Counts occurrences of the prefix rather than lines, giving three removed mails.
		assertEquals(output, 3, output.split("Removing ID: ").length - 1);
		Result rest = search(index, null, "[UVSET]");
		assertEquals(1, rest.doc_num());
		assertEquals(1, search(index, null, "elsewhere").doc_num());
	}

	@Test
	public void removerReportsAnIndexItCannotOpen() throws IOException {
		// A plain file is not an index, so opening it fails and the first output line is the
		// error.
		File plain = File.createTempFile("plain", ".txt");
		assertTrue(run(true, plain.getPath()).startsWith("error: "));
	}
}
