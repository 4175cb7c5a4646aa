/*
 * Shared base for tests that drive the real main window through SWT. Each test gets a fresh
 * temporary home directory, writes a settings file into it, and then calls runFrame, which queues
 * a Step on the UI thread before it constructs MainFrame, so the step runs only once the window
 * exists and its event loop is turning. Message boxes are replaced by a subclass hook that records
 * the text in messages_ and returns answer_. The helpers find widgets by type order or by their
 * localized label, fire events straight at listeners, and pump the loop in waitFor. inDialog must
 * be called before the click that opens a modal dialog, because that click blocks until the dialog
 * closes.
 */
package dravatix;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dravatix.model.GeneralSettingsModel;
import dravatix.model.IndexSettingsModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.junit.Before;

/**
 * MainFrame を開いて操作するテストの共通部分です。メッセージボックスだけは表示せずに記録します。
 */
public abstract class FrameTestCase {
	/**
	 * Static so that the anonymous MainFrame subclass and the test code share it; setUpHome clears
	 * it before each test, so index 0 is the first box of the current test.
	 */
	static List messages_ = new ArrayList();
	/**
	 * Returned by every suppressed message box; SWT.NO makes a confirmation act as refused, and
	 * setUpHome restores SWT.YES.
	 */
	static int answer_ = SWT.YES;
	File home_;
	/**
	 * Holds only the first Throwable from a step, a dialog step or the frame itself; later ones
	 * are dropped so the first cause is the one rethrown.
	 */
	private Throwable failure_;

	/** UI スレッドで実行する手順 */
	interface Step {
		void run(Shell shell) throws Exception;
	}

	/** 待つ条件 */
	interface Until {
		boolean done() throws Exception;
	}

	@Before
	public void setUpHome() throws IOException {
		home_ = Files.createTempDirectory("home").toFile();
		// Every path derived from user.home, the settings file included, now lands in the fresh
		// directory, so tests never share settings or indexes.
		System.setProperty("user.home", home_.getPath());
		messages_.clear();
		answer_ = SWT.YES;
	}

	/**
	 * Both models write into one Properties object, so the file holds index and general settings
	 * together. The parent folder is created because the temporary home starts empty.
	 */
	void saveSettings(IndexSettingsModel index, GeneralSettingsModel general) throws IOException {
		Properties prop = new Properties();
		index.save(prop);
		general.save(prop);
		File file = new File(Util.getPropertyFilePath());
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		prop.store(out, null);
		out.close();
	}

	static Properties loadSettings() throws IOException {
		Properties prop = new Properties();
		FileInputStream in = new FileInputStream(Util.getPropertyFilePath());
		prop.load(in);
		in.close();
		return prop;
	}

	/** 対象フォルダと追加拡張子 log を設定します。 */
	IndexSettingsModel indexSettings(File[] folders) {
		IndexSettingsModel index = new IndexSettingsModel();
		List list = new ArrayList();
		for(int i = 0; i < folders.length; i++) {
			list.add(folders[i].getPath());
		}
		index.setTargetFolderList(list);
		index.setAddTextExtension(true);
		index.setAdditionalTextExtension("log");
		return index;
	}

	/**
	 * MainFrame を開いて step を実行し、ウィンドウを閉じます。
	 */
	void runFrame(final Step step) {
		// Cleared so a failure from an earlier runFrame in the same test is not rethrown here.
		failure_ = null;
		final Display display = Display.getDefault();
		display.asyncExec(new Runnable() {
			public void run() {
				// Expects the main window to be the first shell when this queued runnable runs.
				Shell shell = display.getShells()[0];
				try {
					step.run(shell);
				} catch(Throwable t) {
					failure_ = failure_ == null ? t : failure_;
				}
				// Closing the main window lets the MainFrame construction return; the step may
				// already have closed or disposed it.
				if(!shell.isDisposed()) {
					shell.close();
				}
			}
		});
		try {
			new MainFrame() {
				// Records the message and answers with answer_ instead of opening a real box, so
				// tests never block on it.
				int openMessageBox(int style, String message) {
					messages_.add(message);
					return answer_;
				}
			};
		} catch(RuntimeException e) {
			failure_ = failure_ == null ? e : failure_;
		}
		// Errors, including JUnit's AssertionError, are rethrown as they are; any other Throwable
		// is wrapped so the test still fails.
		if(failure_ instanceof Error) {
			throw (Error)failure_;
		} else if(failure_ != null) {
			throw new AssertionError(failure_);
		}
	}

	/**
	 * 次に開くダイアログ (タイトルのキー titleKey) で step を実行するよう予約します。
	 */
	void inDialog(final String titleKey, final Step step) {
		// The 300 ms delay lets the caller's next click open the modal dialog, whose nested event
		// loop then fires this runnable. If the step throws, the dialog is disposed so the modal
		// loop ends and the outer step can continue.
		Display.getCurrent().timerExec(300, new Runnable() {
			public void run() {
				Shell dialog = shell(titleKey);
				try {
					step.run(dialog);
				} catch(Throwable t) {
					failure_ = failure_ == null ? t : failure_;
					if(dialog != null) {
						dialog.dispose();
					}
				}
			}
		});
	}

	static Shell shell(String titleKey) {
		Shell[] shells = Display.getCurrent().getShells();
		for(int i = 0; i < shells.length; i++) {
			// Compares against the localized title and skips disposed shells; the method returns
			// null when no shell matches.
			if(!shells[i].isDisposed() && shells[i].getText().equals(Messages.getString(titleKey))) {
				return shells[i];
			}
		}
		return null;
	}

	/**
	 * Depth first: a matching control comes before its own descendants, and the index given to
	 * widget counts in this order.
	 */
	static List widgets(Composite parent, Class type) {
		List list = new ArrayList();
		Control[] children = parent.getChildren();
		for(int i = 0; i < children.length; i++) {
			if(type.isInstance(children[i])) {
				list.add(children[i]);
			}
			if(children[i] instanceof Composite) {
				list.addAll(widgets((Composite)children[i], type));
			}
		}
		return list;
	}

	static Widget widget(Composite parent, Class type, int index) {
		// Throws IndexOutOfBoundsException when there are fewer matches than index + 1.
		return (Widget)widgets(parent, type).get(index);
	}

	static Button button(Composite parent, String key) {
		List buttons = widgets(parent, Button.class);
		for(int i = 0; i < buttons.size(); i++) {
			if(((Button)buttons.get(i)).getText().equals(Messages.getString(key))) {
				return (Button)buttons.get(i);
			}
		}
		// fail throws, so the null return only satisfies the compiler.
		fail("no button " + key);
		return null;
	}

	static MenuItem menuItem(Shell shell, String key) {
		// Searches one level: the items of each top-level menu's drop-down; it needs a menu bar on
		// the shell.
		MenuItem[] menus = shell.getMenuBar().getItems();
		for(int i = 0; i < menus.length; i++) {
			MenuItem[] items = menus[i].getMenu().getItems();
			for(int j = 0; j < items.length; j++) {
				if(items[j].getText().equals(Messages.getString(key))) {
					return items[j];
				}
			}
		}
		fail("no menu item " + key);
		return null;
	}

	static void click(Widget widget) {
		// Calls the Selection listeners at once on this thread with an empty Event, without going
		// through the OS event queue.
		widget.notifyListeners(SWT.Selection, new Event());
	}

	static void select(Shell shell, TreeItem item, int type) {
		Event event = new Event();
		event.item = item;
		((Tree)widget(shell, Tree.class, 0)).notifyListeners(type, event);
	}

	/**
	 * Pumps UI events while waiting and sleeps 10 ms whenever the queue is empty; it fails with
	 * "timed out" after 60 seconds.
	 */
	static void waitFor(Until until) throws Exception {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 60000;
		while(!until.done()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			if(!display.readAndDispatch()) {
				Thread.sleep(10);
			}
		}
	}

	/**
	 * 開いている進捗ダイアログが終わるのを待って閉じ、その出力を返します。
	 */
	static String closeProgressDialogs() throws Exception {
		StringBuffer output = new StringBuffer();
		Shell dialog;
		// Loops while any progress dialog is open, since one action can open several in turn. Each
		// one is waited on until its close button is enabled, which marks the job as finished, and
		// its log is appended before it is closed.
		while((dialog = shell("ProgressDialog.Title")) != null) {
			final Button close = button(dialog, "ProgressDialog.CloseButton");
			waitFor(new Until() {
				public boolean done() {
					return close.getEnabled();
				}
			});
			output.append(((Text)widget(dialog, Text.class, 0)).getText());
			click(close);
		}
		return output.toString();
	}

	static String runIndex(Shell shell) throws Exception {
		click(menuItem(shell, "MainFrame.Menu.CreateIndex"));
		return closeProgressDialogs();
	}

	static TreeItem[] search(Shell shell, String text) {
		Combo combo = (Combo)widget(shell, Combo.class, 0);
		combo.setText(text);
		// DefaultSelection is what the frame handles as running the search; the tree is read after
		// the handler has run.
		combo.notifyListeners(SWT.DefaultSelection, new Event());
		return ((Tree)widget(shell, Tree.class, 0)).getItems();
	}

	static String names(TreeItem[] items) {
		List names = new ArrayList();
		for(int i = 0; i < items.length; i++) {
			names.add(items[i].getText(0));
		}
		// Sorted so the order of the hits does not matter, for example "[a.txt, b.txt]".
		java.util.Collections.sort(names);
		return names.toString();
	}
}
