/*
 * End-to-end tests that build an index through the main window's menu, then check search results,
 * result columns, the preview pane, and the purging that follows changes to the index settings.
 * createFiles puts one document of each kind into two folders under the temporary home, each with
 * a word found in no other file. It also adds a file in a browser cache folder under home and two
 * texts that differ by one word. Each test saves its settings, opens the frame, indexes with the
 * menu item and queries through the search combo.
 */
package dravatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dravatix.model.GeneralSettingsModel;
import dravatix.model.IndexSettingsModel;
import dravatix.thread.TextFileLoadThread;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Before;
import org.junit.Test;

/**
 * インデクスの作成、検索、プレビュー、インデクス設定による削除、SelvaVo のメールのテストです。
 */
public class IndexFrameTest extends FrameTestCase {
	private File folder1_;
	private File folder2_;

	@Before
	public void createFiles() throws Exception {
		// The folder name contains a space, so indexing and search run on a path with a space.
		folder1_ = new File(home_, "my docs");
		folder2_ = new File(home_, "work");
		IndexSearchTest.write(new File(folder1_, "a.txt"), "alpha beta text\nsecond line\n");
		IndexSearchTest.write(new File(folder1_, "p.html"), "<html><head><title>Alpha Page</title></head><body>alpha html body</body></html>");
		IndexSearchTest.write(new File(folder1_, "m.eml"), "Subject: Mail subject\nFrom: bob@example.com\n\nalpha mailword\n");
		IndexSearchTest.write(new File(folder1_, "report.pdf"), IndexSearchTest.pdf());
		IndexSearchTest.write(new File(folder1_, "notes.log"), "alpha logword\n");
		IndexSearchTest.write(new File(folder2_, "b.txt"), "gamma alpha\n");
		IndexSearchTest.write(new File(folder2_, "memo.doc"), "alpha docword\n");
		// The twins share every word but one, so similar-file grouping puts them under a single
		// result item.
		IndexSearchTest.write(new File(folder2_, "twin1.txt"), "kappa lambda omicron sigma tau upsilon phi chi psi omega\n");
		IndexSearchTest.write(new File(folder2_, "twin2.txt"), "kappa lambda omicron sigma tau upsilon phi chi psi omega rho\n");
		// Placed under the cache profile path in home; it is indexed only when cache indexing is
		// switched on.
		IndexSearchTest.write(new File(home_, "Local Settings/Application Data/Mozilla/Firefox/Profiles/x.default/Cache/C1"),
				"<html><body>alpha firefoxword</body></html>");
	}

	private IndexSettingsModel allSettings() {
		IndexSettingsModel index = indexSettings(new File[] { folder1_, folder2_ });
		index.setIndexFirefoxCache(true);
		return index;
	}

	@Test
	public void indexRunRegistersEveryKindAndPurgesDeletedFiles() throws Exception {
		saveSettings(allSettings(), new GeneralSettingsModel());
		runFrame(new Step() {
			public void run(Shell shell) throws Exception {
				String output = runIndex(shell);
				// The progress output logs a "registered: " line for each file it adds to the
				// index.
				assertTrue(output, output.indexOf("registered: " + new File(folder2_, "memo.doc").getPath()) >= 0);
				assertTrue(output, output.indexOf(Messages.getString("IndexThread.DoneMessage")) >= 0);
				// words[i] occurs only in names[i], so each search must return exactly that one
				// file; "firefoxword" checks the cache file C1.
				String[] words = { "beta", "html", "mailword", "report", "logword", "gamma", "docword", "firefoxword" };
				String[] names = { "a.txt", "p.html", "m.eml", "report.pdf", "notes.log", "b.txt", "memo.doc", "C1" };
				for(int i = 0; i < words.length; i++) {
					assertEquals(words[i], "[" + names[i] + "]", names(search(shell, words[i])));
				}
				// After b.txt is deleted, a second indexing run must purge its entry from the
				// index.
				new File(folder2_, "b.txt").delete();
				runIndex(shell);
				assertEquals(0, search(shell, "gamma").length);
			}
		});
	}

	@Test
	public void indexRunIsRefusedWhileEstcmdRuns() throws Exception {
		File estcmd = new File(home_, "estcmd");
		// A copy of /bin/sleep named estcmd stays running for 30 seconds; the frame is expected to
		// treat this as indexing already in progress.
		Files.copy(new File("/bin/sleep").toPath(), estcmd.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
		Process proc = new ProcessBuilder(new String[] { estcmd.getPath(), "30" }).start();
		try {
			runFrame(new Step() {
				public void run(Shell shell) {
					click(menuItem(shell, "MainFrame.Menu.CreateIndex"));
					// The refusal is shown as a message box and no progress dialog is opened.
					assertEquals(Messages.getString("MainFrame.Message.Indexing"), messages_.get(0));
					assertNull(shell("ProgressDialog.Title"));
				}
			});
		} finally {
			proc.destroy();
		}
	}

	@Test
	public void searchListsHitsWithColumnsLimitAndGrouping() throws Exception {
		GeneralSettingsModel general = new GeneralSettingsModel();
		// HTML hits show their title and mail hits show file name plus subject, which gives "Alpha
		// Page" and "m.eml (Mail subject)" at 367.
		general.setHtmlNameFlag(GeneralSettingsModel.HTML_SHOW_TITLE);
		general.setMimeNameFlag(GeneralSettingsModel.MIME_SHOW_FILENAME_SUBJECT);
		saveSettings(allSettings(), general);
		runFrame(new Step() {
			public void run(Shell shell) throws Exception {
				runIndex(shell);
				TreeItem[] items = search(shell, "alpha");
				assertEquals("[Alpha Page, C1, a.txt, b.txt, m.eml (Mail subject), memo.doc, notes.log, report.pdf]", names(items));
				TreeItem item = null;
				for(int i = 0; i < items.length; i++) {
					item = items[i].getText(0).equals("a.txt") ? items[i] : item;
				}
				// a.txt holds 28 bytes, shown as "1 KB"; the later columns hold the date as
				// yyyy/MM/dd HH:mm, the folder, and a snippet that starts with the file's text.
				assertEquals("1", item.getText(1));
				assertEquals("1 KB", item.getText(2));
				assertEquals("text/plain", item.getText(3));
				assertTrue(item.getText(4), item.getText(4).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d"));
				assertEquals(folder1_.getPath(), item.getText(5));
				assertTrue(item.getText(6), item.getText(6).startsWith("alpha beta text"));
				assertEquals(new File(folder1_, "a.txt").getPath(), item.getData(Constants.ATTRIBUTE_REAL_PATH));
				assertTrue(item.getData(Constants.DATA_DOCUMENT_ID) instanceof Integer);

				// With grouping on, the twins appear as one top-level item with the other twin as
				// its child.
				items = search(shell, "kappa");
				assertEquals(1, items.length);
				assertEquals(1, items[0].getItemCount());
			}
		});
		// Second run with grouping off and a limit of 2: "alpha" is cut from 8 hits to 2, and the
		// twins are listed as 2 separate items.
		general.setClipFiles(false);
		general.setFileNumberLimitation(2);
		saveSettings(allSettings(), general);
		runFrame(new Step() {
			public void run(Shell shell) {
				assertEquals(2, search(shell, "alpha").length);
				assertEquals(2, search(shell, "kappa").length);
			}
		});
	}

	@Test
	public void previewShowsTextHtmlAndIndexedText() throws Exception {
		StringBuffer big = new StringBuffer("melon start\n");
		// 3001 lines in total, enough that loading is still queued when the stop item is clicked.
		for(int i = 0; i < 3000; i++) {
			big.append("line number ").append(i).append('\n');
		}
		IndexSearchTest.write(new File(folder2_, "big.txt"), big.toString());
		// Written as raw Shift_JIS bytes rather than through write, so the preview has to detect
		// the encoding.
		Files.write(new File(folder2_, "sjis.txt").toPath(), "sjisword 日本語\n".getBytes("Shift_JIS"));
		saveSettings(allSettings(), new GeneralSettingsModel());
		runFrame(new Step() {
			public void run(final Shell shell) throws Exception {
				runIndex(shell);
				final StyledText text = (StyledText)widget(shell, StyledText.class, 0);
				final ToolBar toolbar = (ToolBar)widget(shell, ToolBar.class, 0);
				final Browser browser = (Browser)widget(shell, Browser.class, 0);
				StackLayout stack = (StackLayout)text.getParent().getLayout();

				// Selecting a text hit starts background loading: the toolbar shows a stop item,
				// the file is stored on the StyledText, and one style listener is attached. When
				// loading ends, the toolbar is empty and the text is complete.
				select(shell, search(shell, "beta")[0], SWT.Selection);
				assertEquals(Constants.TOOLITEM_TEXT_STOP_LOADING, toolbar.getItem(0).getText());
				assertEquals(new File(folder1_, "a.txt"), text.getData(Constants.DATA_LOADING_FILE));
				assertEquals(1, text.getListeners(ST.LineGetStyle).length);
				waitFor(new Until() {
					public boolean done() {
						return toolbar.getItemCount() == 0 && text.getText().equals("alpha beta text\nsecond line\n");
					}
				});

				// Shift_JIS のファイルも文字化けせずに表示されます。
				select(shell, search(shell, "sjisword")[0], SWT.Selection);
				waitFor(new Until() {
					public boolean done() {
						return toolbar.getItemCount() == 0;
					}
				});
				assertEquals("sjisword 日本語\n", text.getText());

				// 読み込みが済んだ後に中止すると、まだ表示されていない行は捨てられます。
				select(shell, search(shell, "melon")[0], SWT.Selection);
				// Waits for every loader thread to finish reading, so the stop click below drops
				// lines that were read but not yet shown.
				Thread[] threads = (Thread[])Thread.getAllStackTraces().keySet().toArray(new Thread[0]);
				for(int i = 0; i < threads.length; i++) {
					if(threads[i] instanceof TextFileLoadThread) {
						threads[i].join();
					}
				}
				click(toolbar.getItem(0));
				assertEquals(0, toolbar.getItemCount());
				assertTrue(text.getLineCount() < 3001);

				select(shell, search(shell, "html")[0], SWT.Selection);
				// HTML is previewed in the browser, which becomes the top control of the stack.
				assertEquals(browser, stack.topControl);
				waitFor(new Until() {
					public boolean done() {
						return browser.getUrl().endsWith("p.html");
					}
				});

				select(shell, search(shell, "report")[0], SWT.Selection);
				// A PDF is previewed as its indexed text in the StyledText, and the browser is
				// reset to the blank page.
				assertEquals(text, stack.topControl);
				assertTrue(text.getText(), text.getText().indexOf("alpha report pdf") >= 0);
				assertEquals(Constants.BROWSER_BLANK_PAGE, browser.getUrl());
			}
		});
	}

	@Test
	public void indexSettingsPurgeWhatTheyNoLongerCover() throws Exception {
		saveSettings(allSettings(), new GeneralSettingsModel());
		runFrame(new Step() {
			public void run(Shell shell) throws Exception {
				runIndex(shell);
				// キャッシュの削除を断れば、キャッシュは残ります。
				answer_ = SWT.NO;
				inDialog("IndexSettingDialog.Title", new Step() {
					public void run(Shell dialog) {
						button(dialog, "IndexSettingDialog.Check.IndexFirefoxCache").setSelection(false);
						click(button(dialog, "IndexSettingDialog.OK"));
					}
				});
				click(menuItem(shell, "MainFrame.Menu.IndexSetting"));
				// The confirmation text comes from the plugin's own delete message.
				assertEquals(new dravatix.plugin.FirefoxPlugin().getDeleteConfirmMessage(), messages_.get(0));
				assertEquals(1, search(shell, "firefoxword").length);
				assertTrue(!loadSettings().getProperty("indexFirefoxCache").equals("true"));
			}
		});
		// A new run starts from the full settings again, this time with confirmations accepted.
		saveSettings(allSettings(), new GeneralSettingsModel());
		answer_ = SWT.YES;
		runFrame(new Step() {
			public void run(Shell shell) throws Exception {
				inDialog("IndexSettingDialog.Title", new Step() {
					public void run(Shell dialog) {
						List folders = (List)widget(dialog, List.class, 0);
						// Index 1 is folder2_, second in the list. Removing it, unchecking the
						// extra extension and unchecking cache indexing must purge gamma, logword
						// and firefoxword, while a.txt in folder1_ stays.
						folders.select(1);
						click(button(dialog, "IndexSettingDialog.IndexingTargetFolder.Remove"));
						button(dialog, "IndexSettingDialog.Check.AddTextFileExtension").setSelection(false);
						button(dialog, "IndexSettingDialog.Check.IndexFirefoxCache").setSelection(false);
						click(button(dialog, "IndexSettingDialog.OK"));
					}
				});
				click(menuItem(shell, "MainFrame.Menu.IndexSetting"));
				String output = closeProgressDialogs();
				// The purge writes "removed: " lines to the progress output.
				assertTrue(output, output.indexOf("removed: ") >= 0);
				assertEquals(output, 0, search(shell, "gamma").length);
				assertEquals(0, search(shell, "logword").length);
				assertEquals(0, search(shell, "firefoxword").length);
				assertEquals("[a.txt]", names(search(shell, "beta")));
			}
		});
	}

	@Test
	public void selvavoMailIsIndexedShownOpenedAndRemoved() throws Exception {
		// The mail file goes into the data folder given by selvavo.Util, outside the indexed
		// folders.
		File data = new File(selvavo.Util.getSelvaVoDataFolder());
		final File mail = IndexSearchTest.write(new File(data, "inbox/1.txt"),
				"Subject: Lunch plan\nFrom: bob@example.com\nDate: Tue, 15 Dec 2026 10:00:00 +0900\n\nmeet at noon zeta\n");
		// An earlier modification time is set so that opening the mail later is seen as the time
		// moving past this value.
		mail.setLastModified(946684800000L);
		IndexSettingsModel index = indexSettings(new File[] { folder1_ });
		index.setIndexSelvaVo(true);
		saveSettings(index, new GeneralSettingsModel());
		runFrame(new Step() {
			public void run(final Shell shell) throws Exception {
				runIndex(shell);
				// Combines a body word with a from: attribute term; only this mail matches both.
				TreeItem[] items = search(shell, "zeta from:bob");
				assertEquals(1, items.length);
				assertEquals("Lunch plan", items[0].getText(0));
				// The date column shows the mail's Date header rather than the file time, and the
				// folder column shows the mailbox folder name.
				assertEquals("2026/12/15 10:00", items[0].getText(4));
				assertEquals("inbox", items[0].getText(5));
				select(shell, items[0], SWT.Selection);
				assertEquals("meet at noon zeta\n", ((StyledText)widget(shell, StyledText.class, 0)).getText());
				// DefaultSelection opens the mail; the test expects opening it to update the file,
				// which changes its modification time.
				select(shell, items[0], SWT.DefaultSelection);
				waitFor(new Until() {
					public boolean done() {
						return mail.lastModified() > 946684800000L;
					}
				});

				inDialog("IndexSettingDialog.Title", new Step() {
					public void run(Shell dialog) {
						button(dialog, "IndexSettingDialog.Check.IndexSelvavo").setSelection(false);
						click(button(dialog, "IndexSettingDialog.OK"));
					}
				});
				click(menuItem(shell, "MainFrame.Menu.IndexSetting"));
				String output = closeProgressDialogs();
				// Turning off mail indexing removes those documents by ID, while the folder1_
				// documents stay.
				assertTrue(output, output.indexOf("Removing ID: ") >= 0);
				assertEquals(0, search(shell, "zeta").length);
				assertEquals(1, search(shell, "beta").length);
			}
		});
	}
}
