/*
 * Opens the main search window and runs its SWT event loop inside the constructor, so the
 * constructor returns only after the window is closed and the settings are saved. Settings are
 * loaded from a properties file before any widget is built. Each settings dialog that returns a
 * new model replaces the field wholesale and saves at once. A search builds an estraier Condition
 * from the parsed query, opens the index read-only, fills the result tree (files folded together
 * as similar become child rows) and closes the index again. Text previews load on a
 * TextFileLoadThread that stopLoading joins before the preview or the window changes, and index
 * jobs run external commands on background threads behind a ProgressDialog.
 */
package dravatix;

import dravatix.dialog.AboutDialog;
import dravatix.dialog.AdvancedIndexSettingDialog;
import dravatix.dialog.GeneralSettingDialog;
import dravatix.dialog.IndexSettingDialog;
import dravatix.dialog.ProgressDialog;
import dravatix.model.AdvancedIndexSettingModel;
import dravatix.model.GeneralSettingsModel;
import dravatix.model.IndexSettingsModel;
import dravatix.plugin.FirefoxPlugin;
import dravatix.thread.IndexThread;
import dravatix.thread.RemoveAdditionalExtensionThread;
import dravatix.thread.RemoveTargetFolderThread;
import dravatix.thread.TextFileLoadThread;

import estraier.Condition;
import estraier.Database;
import estraier.Document;
import estraier.Result;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * メインウィンドウです。
 * 
 * 生成するとウィンドウを開き、閉じられるまでイベントループを実行します。
 */
public class MainFrame {
	/** 抜粋で一致した語の前後に取る幅 */
	private static final int SUMMARY_WIDTH = 30;
	/**
	 * URI prefix of documents handled by the selvavo helper classes. Such documents get their own
	 * result rows and a mail-body preview, and they are opened with a separate program instead of
	 * the file association.
	 */
	private static final String SELVAVO_URI = "selvavo://"; //$NON-NLS-1$

	private Display display_;
	private Shell shell_;
	private Combo comboSearch_;
	private Tree tree_;
	private ToolBar toolbar_;
	private Composite previewArea_;
	private StyledText text_;
	private Browser browser_;
	/**
	 * Font owned by this frame and built from the general settings; applyGeneralSettings disposes
	 * the previous one each time it makes a new one.
	 */
	private Font bodyFont_ = null;
	/**
	 * Line style listener that highlights the words of the current query in the preview; search
	 * replaces it, so only the latest query's words are highlighted.
	 */
	private HighlightListener highlightListener_ = null;
	/**
	 * Background loader for the current text preview, or null when nothing is loading; stopLoading
	 * joins it and resets it to null.
	 */
	private TextFileLoadThread loadThread_ = null;
	/**
	 * Trimmed text of the last search that ran; it is set before result rows are built because
	 * setItem uses it for the summary column.
	 */
	private String searchText_ = ""; //$NON-NLS-1$

	/**
	 * These three models are replaced by dialog results rather than edited in place, and
	 * saveSettings always writes all three together.
	 */
	private GeneralSettingsModel generalSettings_ = new GeneralSettingsModel();
	private IndexSettingsModel indexSettings_ = new IndexSettingsModel();
	private AdvancedIndexSettingModel advancedIndexSettings_ = new AdvancedIndexSettingModel();

	public MainFrame() {
		display_ = Display.getDefault();
		// Must run before the widgets are built, because applyGeneralSettings takes the font and
		// the history limit from generalSettings_.
		loadSettings();

		shell_ = new Shell(display_);
		shell_.setText(Messages.getString("MainFrame.Title")); //$NON-NLS-1$
		shell_.setLayout(new GridLayout(1, false));
		shell_.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event e) {
				// ウィジェットが破棄される前に読み込みを止めます。
				stopLoading();
			}
		});
		createMenu();
		createComponents();
		// Needs text_ and comboSearch_, so it can only run after createComponents.
		applyGeneralSettings();
		shell_.setSize(900, 650);
		Util.setShellCenter(shell_);
		shell_.open();

		// Blocks here until the window is disposed; everything after this line is shutdown work.
		while(!shell_.isDisposed()) {
			if(!display_.readAndDispatch()) {
				display_.sleep();
			}
		}

		// Settings are written on every exit, even when unchanged. The cached icons were created
		// with display_, so they are released before the display is disposed.
		saveSettings();
		ImageManager.getInstance().dispose();
		display_.dispose();
	}

	/**
	 * 設定ファイルがあれば各設定を読み込みます。
	 */
	private void loadSettings() {
		File file = new File(Util.getPropertyFilePath());
		// Without a file the models keep the defaults from their constructors.
		if(!file.exists()) {
			return;
		}
		Properties prop = new Properties();
		try {
			FileInputStream in = new FileInputStream(file);
			prop.load(in);
			in.close();
		} catch(IOException e) {
			// A read failure is only printed; the models then load from whatever the Properties
			// object holds, which may be empty.
			e.printStackTrace();
		}
		generalSettings_.load(prop);
		indexSettings_.load(prop);
		advancedIndexSettings_.load(prop);
	}

	/**
	 * 各設定を設定ファイルに保存します。
	 */
	private void saveSettings() {
		// A fresh Properties object means that only the keys written by the three models end up in
		// the file; any other key in the old file is dropped.
		Properties prop = new Properties();
		generalSettings_.save(prop);
		indexSettings_.save(prop);
		advancedIndexSettings_.save(prop);
		File file = new File(Util.getPropertyFilePath());
		// Creates the settings folder on the first save.
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			prop.store(out, "DravaTix"); //$NON-NLS-1$
			out.close();
		} catch(IOException e) {
			e.printStackTrace();
		}
	}

	private void createMenu() {
		Menu menubar = new Menu(shell_, SWT.BAR);
		shell_.setMenuBar(menubar);

		Menu fileMenu = createMenu(menubar, "MainFrame.Menu.File"); //$NON-NLS-1$
		createMenuItem(fileMenu, "MainFrame.Menu.CreateIndex", new Listener() { //$NON-NLS-1$
			public void handleEvent(Event e) {
				createIndex();
			}
		});
		new MenuItem(fileMenu, SWT.SEPARATOR);
		createMenuItem(fileMenu, "MainFrame.Menu.Exit", new Listener() { //$NON-NLS-1$
			public void handleEvent(Event e) {
				shell_.close();
			}
		});

		Menu settingMenu = createMenu(menubar, "MainFrame.Menu.Setting"); //$NON-NLS-1$
		createMenuItem(settingMenu, "MainFrame.Menu.GeneralSetting", new Listener() { //$NON-NLS-1$
			public void handleEvent(Event e) {
				openGeneralSetting();
			}
		});
		createMenuItem(settingMenu, "MainFrame.Menu.IndexSetting", new Listener() { //$NON-NLS-1$
			public void handleEvent(Event e) {
				openIndexSetting();
			}
		});
		createMenuItem(settingMenu, "MainFrame.Menu.AdvancedIndexSetting", new Listener() { //$NON-NLS-1$
			public void handleEvent(Event e) {
				// A null result means the dialog was cancelled and the current settings stay.
				// Nothing else needs refreshing, since these settings are only read when
				// createIndex builds its commands.
				AdvancedIndexSettingModel result = new AdvancedIndexSettingDialog(shell_, advancedIndexSettings_).open();
				if(result != null) {
					advancedIndexSettings_ = result;
					saveSettings();
				}
			}
		});

		Menu helpMenu = createMenu(menubar, "MainFrame.Menu.Help"); //$NON-NLS-1$
		createMenuItem(helpMenu, "MainFrame.Menu.About", new Listener() { //$NON-NLS-1$
			public void handleEvent(Event e) {
				new AboutDialog(shell_).open();
			}
		});
	}

	/**
	 * Adds a cascade entry to the menu bar with a localized label and returns its drop-down menu
	 * for items to be added to.
	 */
	private Menu createMenu(Menu menubar, String key) {
		MenuItem item = new MenuItem(menubar, SWT.CASCADE);
		item.setText(Messages.getString(key));
		Menu menu = new Menu(shell_, SWT.DROP_DOWN);
		item.setMenu(menu);
		return menu;
	}

	private MenuItem createMenuItem(Menu menu, String key, Listener listener) {
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		// The label is a Messages key, so a missing key shows up as !key! rather than failing.
		item.setText(Messages.getString(key));
		item.addListener(SWT.Selection, listener);
		return item;
	}

	private void createComponents() {
		// 検索欄
		Composite searchRow = new Composite(shell_, SWT.NONE);
		searchRow.setLayout(new GridLayout(2, false));
		searchRow.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		comboSearch_ = new Combo(searchRow, SWT.DROP_DOWN);
		comboSearch_.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Pressing Enter in the combo fires DefaultSelection, so Enter and the button run the same
		// search.
		comboSearch_.addListener(SWT.DefaultSelection, new Listener() {
			public void handleEvent(Event e) {
				search();
			}
		});
		Button btnSearch = new Button(searchRow, SWT.PUSH);
		btnSearch.setText(Messages.getString("MainFrame.Button.Search")); //$NON-NLS-1$
		btnSearch.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				search();
			}
		});

		SashForm sash = new SashForm(shell_, SWT.VERTICAL);
		sash.setLayoutData(new GridData(GridData.FILL_BOTH));

		// 検索結果
		tree_ = new Tree(sash, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
		tree_.setHeaderVisible(true);
		// The column order is relied on elsewhere: setItem fills texts by these positions, and
		// search writes the summary directly into index 6.
		String[] columns = { "Name", "Score", "Size", "Type", "Modified", "Folder", "Summary" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		int[] widths = { 200, 50, 70, 100, 110, 200, 400 };
		for(int i = 0; i < columns.length; i++) {
			TreeColumn column = new TreeColumn(tree_, SWT.LEFT);
			column.setText(Messages.getString("MainFrame.Column." + columns[i])); //$NON-NLS-1$
			column.setWidth(widths[i]);
		}
		// A single click previews a row, a double click or Enter opens it, and a right click
		// passes the selected row's real path to the native context menu.
		tree_.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				showPreview((TreeItem)e.item);
			}
		});
		tree_.addListener(SWT.DefaultSelection, new Listener() {
			public void handleEvent(Event e) {
				openFile((TreeItem)e.item);
			}
		});
		tree_.addListener(SWT.MenuDetect, new Listener() {
			public void handleEvent(Event e) {
				TreeItem[] items = tree_.getSelection();
				if(items.length > 0) {
					Util.showContextMenu((String)items[0].getData(Constants.ATTRIBUTE_REAL_PATH));
				}
			}
		});

		// プレビュー
		Composite preview = new Composite(sash, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		preview.setLayout(layout);
		toolbar_ = new ToolBar(preview, SWT.FLAT);
		toolbar_.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// previewArea_ stacks text_ and browser_ on top of each other; showControl decides which
		// one is visible.
		previewArea_ = new Composite(preview, SWT.NONE);
		previewArea_.setLayoutData(new GridData(GridData.FILL_BOTH));
		previewArea_.setLayout(new StackLayout());
		text_ = new StyledText(previewArea_, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		text_.setEditable(false);
		browser_ = new Browser(previewArea_, SWT.BORDER);
		showControl(text_);

		// Splits the height equally between the result list and the preview.
		sash.setWeights(new int[] { 1, 1 });
	}

	private void showControl(org.eclipse.swt.widgets.Control control) {
		((StackLayout)previewArea_.getLayout()).topControl = control;
		// A new topControl only becomes visible after the composite is laid out again.
		previewArea_.layout();
	}

	/**
	 * 全般設定を画面に反映します。
	 */
	private void applyGeneralSettings() {
		Font old = bodyFont_;
		// The new font is set on text_ before the old one is disposed, so the widget never holds a
		// disposed font.
		bodyFont_ = new Font(display_, generalSettings_.getFontDataBody());
		text_.setFont(bodyFont_);
		if(old != null) {
			old.dispose();
		}
		// Lowering the history limit in the settings trims the existing entries at once.
		trimHistory();
	}

	/**
	 * 検索履歴を設定の件数までにします。
	 */
	private void trimHistory() {
		// Entries are removed from the end, which holds the oldest queries because search inserts
		// at index 0; a limit of 0 empties the list.
		while(comboSearch_.getItemCount() > generalSettings_.getMaxHistoryCount()) {
			comboSearch_.remove(comboSearch_.getItemCount() - 1);
		}
	}

	/**
	 * メッセージボックスを表示します。
	 * @return 押されたボタン
	 */
	int openMessageBox(int style, String message) {
		MessageBox box = new MessageBox(shell_, style);
		box.setText(Messages.getString("MainFrame.Title")); //$NON-NLS-1$
		box.setMessage(message);
		// Returns the SWT constant of the pressed button, for example SWT.YES, which
		// openIndexSetting compares against.
		return box.open();
	}

	private void openGeneralSetting() {
		GeneralSettingsModel result = new GeneralSettingDialog(shell_, generalSettings_).open();
		// A null result means the dialog was cancelled; the settings, font and history stay as
		// they are.
		if(result != null) {
			generalSettings_ = result;
			saveSettings();
			applyGeneralSettings();
		}
	}

	/**
	 * 検索欄の文字列で検索し、結果を一覧に表示します。
	 */
	private void search() {
		String searchText = comboSearch_.getText().trim();
		// A blank query returns before the history, the result list or the preview change.
		if(searchText.length() == 0) {
			return;
		}
		// 履歴の先頭に入れます。
		if(comboSearch_.indexOf(searchText) >= 0) {
			// Moves a repeated query to the top instead of duplicating it: with history [b, a],
			// searching "a" gives [a, b].
			comboSearch_.remove(searchText);
		}
		comboSearch_.add(searchText, 0);
		trimHistory();
		comboSearch_.setText(searchText);

		SearchStringParser parser = new SearchStringParser(searchText);
		Condition cond = new Condition();
		cond.set_phrase(parser.getPhrase());
		String[] attributes = parser.getAttributes();
		// The parser may return null attributes, hence the null check in the loop condition.
		for(int i = 0; attributes != null && i < attributes.length; i++) {
			cond.add_attr(attributes[i]);
		}
		if(generalSettings_.isLimitFileNumber()) {
			cond.set_max(generalSettings_.getFileNumberLimitation());
		}
		if(generalSettings_.isClipFiles()) {
			// set_eclipse sets the similarity level at which the library folds similar documents
			// into one hit; the folded ones come back from get_shadows below.
			cond.set_eclipse(generalSettings_.getEclipseLimit());
		}

		// The index is opened before anything is cleared, so a failed open leaves the previous
		// results and preview in place.
		Database db = openDatabase();
		if(db == null) {
			return;
		}
		stopLoading();
		tree_.removeAll();
		clearPreview();
		searchText_ = searchText;
		// Removing the old listener keeps highlights from earlier queries from stacking up.
		if(highlightListener_ != null) {
			text_.removeLineStyleListener(highlightListener_);
		}
		highlightListener_ = new HighlightListener(parser.getHighlightWordList());
		text_.addLineStyleListener(highlightListener_);

		Result result = db.search(cond);
		for(int i = 0; i < result.doc_num(); i++) {
			Document doc = db.get_doc(result.get_doc_id(i), 0);
			// Hits whose document cannot be fetched are skipped.
			if(doc == null) {
				continue;
			}
			// The shadows are a flat array of pairs (document id, similarity × 10000). For example
			// [12, 8500] adds a child row for document 12 with the score "0.85", and an odd
			// trailing element is ignored because the loop needs both j and j + 1.
			int[] shadows = result.get_shadows(doc.id());
			TreeItem item;
			// selvavo hits are built by selvavo.Util and skip setItem, so their summary column is
			// filled here separately.
			if(doc.attr(Constants.ATTRIBUTE_URI).startsWith(SELVAVO_URI)) {
				item = selvavo.Util.createTreeItemFromHeDocument(doc, tree_, result.get_score(i));
				item.setText(6, MainProcedure.getSummaryText(doc, searchText_, SUMMARY_WIDTH));
				if(shadows.length > 0) {
					selvavo.Util.addShadowItemFromHeDocument(db, shadows, item);
				}
				continue;
			}
			item = new TreeItem(tree_, SWT.NONE);
			setItem(item, doc, Integer.toString(result.get_score(i)));
			// グループ化で隠れた類似ファイル (スコアの欄は類似度)
			for(int j = 0; j + 1 < shadows.length; j += 2) {
				setItem(new TreeItem(item, SWT.NONE), db.get_doc(shadows[j], 0), Double.toString(shadows[j + 1] / 10000.0));
			}
		}
		// Closed only after the loop, because the shadow rows fetch their documents from the same
		// open index.
		db.close();
	}

	/**
	 * インデクスを読み取り用に開きます。開けなければエラーを表示して null を返します。
	 */
	private Database openDatabase() {
		Database db = new Database();
		// Opened read-only at the configured index folder. On failure the library's error text is
		// shown and null is returned, and every caller has to check for null and close the index
		// when done.
		if(!db.open(indexSettings_.getIndexDataFolder(), Database.DBREADER)) {
			openMessageBox(SWT.ICON_ERROR | SWT.OK, db.err_msg(db.error()));
			return null;
		}
		return db;
	}

	/**
	 * 一覧の行に文書の情報を設定します。
	 */
	private void setItem(TreeItem item, Document doc, String score) {
		String fileName = doc.attr(Constants.ATTRIBUTE_FILENAME);
		String realPath = doc.attr(Constants.ATTRIBUTE_REAL_PATH);
		String type = doc.attr(Constants.ATTRIBUTE_DOCUMENT_TYPE);
		String title = doc.attr(Constants.ATTRIBUTE_TITLE);

		// HTML とメールは設定に従ってタイトル(件名)とファイル名を表示します。
		// HTML_SHOW_* と MIME_SHOW_* は同じ値です。
		int flag = GeneralSettingsModel.HTML_SHOW_FILENAME;
		// Only HTML and mail documents use a display setting; every other type keeps the plain
		// file name.
		if(Constants.TYPE_HTML.equals(type)) {
			flag = generalSettings_.getHtmlNameFlag();
		} else if(Constants.TYPE_MIME.equals(type)) {
			flag = generalSettings_.getMimeNameFlag();
		}
		String name = fileName;
		if(flag == GeneralSettingsModel.HTML_SHOW_TITLE) {
			name = title;
		} else if(flag == GeneralSettingsModel.HTML_SHOW_FILENAME_TITLE) {
			// For example, HTML_SHOW_TITLE_FILENAME with the title "Home" and the file
			// "index.html" shows "Home (index.html)".
			name = fileName + " (" + title + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		} else if(flag == GeneralSettingsModel.HTML_SHOW_TITLE_FILENAME) {
			name = title + " (" + fileName + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		}

		// Texts follow the column order set up in createComponents; the folder column is the
		// parent of the real path.
		item.setText(new String[] {
			name,
			score,
			Util.convertSizeFormat(doc.attr(Constants.ATTRIBUTE_FILESIZE)),
			type,
			Util.convertW3CDTFDatetimeFormat(doc.attr(Constants.ATTRIBUTE_MODIFIED_DATE)),
			new File(realPath).getParent(),
			MainProcedure.getSummaryText(doc, searchText_, SUMMARY_WIDTH),
		});
		// The icon is looked up by extension including the dot, so "report.txt" uses ".txt"; names
		// without a dot get no icon.
		if(fileName.lastIndexOf('.') >= 0) {
			Image image = ImageManager.getInstance().getImage(display_, fileName.substring(fileName.lastIndexOf('.')));
			if(image != null) {
				item.setImage(image);
			}
		}
		// These data keys are read back later: the id by showPreview, the URI and path by
		// openFile, and the path by the context menu.
		item.setData(Constants.DATA_DOCUMENT_ID, Integer.valueOf(doc.id()));
		item.setData(Constants.ATTRIBUTE_URI, doc.attr(Constants.ATTRIBUTE_URI));
		item.setData(Constants.ATTRIBUTE_REAL_PATH, realPath);
	}

	private void clearPreview() {
		text_.setData(Constants.DATA_LOADING_FILE, null);
		// The browser is also pointed at the blank page so that a previous HTML page does not stay
		// behind the text view.
		text_.setText(""); //$NON-NLS-1$
		browser_.setUrl(Constants.BROWSER_BLANK_PAGE);
		showControl(text_);
	}

	/**
	 * 選択された検索結果をプレビューに表示します。
	 */
	private void showPreview(TreeItem item) {
		// Any running load is stopped first, then the document is fetched by the id that setItem
		// stored, using a short-lived read-only open. The index is closed right after the fetch,
		// before the preview work starts.
		stopLoading();
		clearPreview();
		Database db = openDatabase();
		if(db == null) {
			return;
		}
		Document doc = db.get_doc(((Integer)item.getData(Constants.DATA_DOCUMENT_ID)).intValue(), 0);
		db.close();
		if(doc == null) {
			return;
		}
		String type = doc.attr(Constants.ATTRIBUTE_DOCUMENT_TYPE);
		String path = doc.attr(Constants.ATTRIBUTE_REAL_PATH);

		// Branches: selvavo documents show their mail body, HTML opens as a file URI in the
		// browser, text files load in the background, and anything else shows the text stored in
		// the index.
		if(doc.attr(Constants.ATTRIBUTE_URI).startsWith(SELVAVO_URI)) {
			text_.setText(selvavo.Util.getMailBodyText(doc));

		} else if(Constants.TYPE_HTML.equals(type)) {
			browser_.setUrl(new File(path).toURI().toString());
			showControl(browser_);

		} else if(Constants.TYPE_TEXT.equals(type)) {
			File file = Util.convertPathToNativePlatform(path);
			// Null means that no encoding variant of the path names an existing file, so the
			// preview stays empty.
			if(file == null) {
				return;
			}
			// 読み込み中はツールバーに中止ボタンを置きます。スレッドが終わるときに削除します。
			ToolItem stopItem = new ToolItem(toolbar_, SWT.PUSH, 0);
			stopItem.setText(Constants.TOOLITEM_TEXT_STOP_LOADING);
			stopItem.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					stopLoading();
				}
			});
			// The stop button sits at index 0 and its separator at index 1, in front of any
			// existing tool items.
			new ToolItem(toolbar_, SWT.SEPARATOR, 1);
			toolbar_.getParent().layout();
			// Marks which file text_ is loading; clearPreview and stopLoading reset the mark.
			text_.setData(Constants.DATA_LOADING_FILE, file);
			loadThread_ = new TextFileLoadThread(display_, file, text_, toolbar_);
			loadThread_.start();

		} else {
			text_.setText(doc.cat_texts());
		}
	}

	/**
	 * テキストファイルの読み込みを中止し、スレッドの終了を待ちます。
	 */
	private void stopLoading() {
		// Does nothing when no load is running, so it can be called before every preview change
		// and on close.
		if(loadThread_ == null) {
			return;
		}
		loadThread_.stopLoading();
		// まだ表示されていない行は捨てます。
		text_.setData(Constants.DATA_LOADING_FILE, null);
		try {
			// join blocks the UI thread. Runnables that the thread has queued with the display are
			// not run while it waits; they run in the drain loop below.
			loadThread_.join();
		} catch(InterruptedException e) {
			e.printStackTrace();
		}
		// Resetting to null makes later calls return at once.
		loadThread_ = null;
		// スレッドが残した表示処理 (ツールバー項目の削除) を先に済ませます。
		while(display_.readAndDispatch()) {
		}
	}

	/**
	 * 検索結果のファイルを開きます。
	 */
	private void openFile(TreeItem item) {
		String path = (String)item.getData(Constants.ATTRIBUTE_REAL_PATH);
		if(((String)item.getData(Constants.ATTRIBUTE_URI)).startsWith(SELVAVO_URI)) {
			try {
				// selvavo documents are opened by passing the path to a separate program, and a
				// launch failure is shown in a message box. Other files go to Program.launch,
				// which uses the file association of the OS.
				Runtime.getRuntime().exec(new String[] { selvavo.Util.getSelvaVoProgramPath(), path });
			} catch(IOException e) {
				openMessageBox(SWT.ICON_ERROR | SWT.OK, e.getMessage());
			}
		} else {
			Program.launch(path);
		}
	}

	/**
	 * インデクスを作成・更新します。
	 */
	private void createIndex() {
		// The native check refuses to start a second index run while one is already in progress.
		if(Util.isIndexing()) {
			openMessageBox(SWT.ICON_WARNING | SWT.OK, Messages.getString("MainFrame.Message.Indexing")); //$NON-NLS-1$
			return;
		}
		ProgressDialog dlg = new ProgressDialog(shell_);
		IndexThread thread = new IndexThread(display_, dlg, indexSettings_);
		// One command per target folder: the base command, the -fx options, %INDEX_DIRECTORY% and
		// the quoted folder. For example, the text extensions "log, csv" add "-fx .log,.csv
		// T@cat". IndexThread replaces the placeholder when it runs the command.
		List folders = indexSettings_.getTargetFolderList();
		for(int i = 0; i < folders.size(); i++) {
			StringBuffer command = new StringBuffer(advancedIndexSettings_.getIndexCommand());
			appendExtensionOption(command, indexSettings_.getAdditionalTextExtension(), "T@cat"); //$NON-NLS-1$
			appendExtensionOption(command, indexSettings_.getAdditionalHtmlExtension(), "H@cat"); //$NON-NLS-1$
			appendExtensionOption(command, indexSettings_.getAdditionalMimeExtension(), "M@cat"); //$NON-NLS-1$
			command.append("%INDEX_DIRECTORY% ").append(IndexThread.quote((String)folders.get(i))); //$NON-NLS-1$
			thread.addCommand(command.toString(), folders.get(i) + Messages.getString("MainFrame.Caption.Index")); //$NON-NLS-1$
		}
		// Office-file commands run in a second pass, after the regular commands for every folder.
		for(int i = 0; i < folders.size(); i++) {
			thread.addCommand(advancedIndexSettings_.getIndexOfficeFileCommand() + "%INDEX_DIRECTORY% " //$NON-NLS-1$
					+ IndexThread.quote((String)folders.get(i)), folders.get(i) + Messages.getString("MainFrame.Caption.IndexOfficeFile")); //$NON-NLS-1$
		}
		if(indexSettings_.isIndexFirefoxCache()) {
			StringBuffer buffer = new StringBuffer();
			// The plugin writes command and caption lines in pairs, which addCommandLines splits.
			new FirefoxPlugin().appendIndexCommand(buffer);
			thread.addCommandLines(buffer.toString());
		}
		if(indexSettings_.isIndexSelvaVo()) {
			thread.addCommand(IndexThread.createJavaCommand("selvavo.indexer.Main", indexSettings_.getIndexDataFolder()), //$NON-NLS-1$
					Messages.getString("MainFrame.Caption.IndexSelvaVo")); //$NON-NLS-1$
		}
		// Purge, keyword extraction and optimize always come last, in this order, once per run.
		thread.addCommand(advancedIndexSettings_.getPurgeCommand() + "%INDEX_DIRECTORY%", Messages.getString("MainFrame.Caption.Purge")); //$NON-NLS-1$ //$NON-NLS-2$
		thread.addCommand(advancedIndexSettings_.getExtractKeywordsCommand() + "%INDEX_DIRECTORY%", Messages.getString("MainFrame.Caption.ExtractKeywords")); //$NON-NLS-1$ //$NON-NLS-2$
		thread.addCommand(advancedIndexSettings_.getOptimizeCommand() + "%INDEX_DIRECTORY%", Messages.getString("MainFrame.Caption.Optimize")); //$NON-NLS-1$ //$NON-NLS-2$
		// The dialog is opened before the thread starts so that the thread's updates reach an open
		// dialog. Unlike runThread, this method does not wait for the thread to finish.
		dlg.open();
		thread.start();
	}

	/**
	 * 追加拡張子 (例: log,csv) を -fx .log,.csv T@cat の形でコマンドに追加します。
	 */
	private void appendExtensionOption(StringBuffer command, String extensions, String filter) {
		StringBuffer suffixes = new StringBuffer();
		// Blank entries are skipped, so "log, ,csv" yields ".log,.csv". If every entry is blank
		// (an empty string splits to [""]), nothing is appended. The option ends in a space so the
		// next part can follow directly.
		String[] ext = extensions.split(","); //$NON-NLS-1$
		for(int i = 0; i < ext.length; i++) {
			if(ext[i].trim().length() > 0) {
				suffixes.append(suffixes.length() > 0 ? "," : "").append('.').append(ext[i].trim()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		if(suffixes.length() > 0) {
			command.append("-fx ").append(suffixes).append(' ').append(filter).append(' '); //$NON-NLS-1$
		}
	}

	/**
	 * インデクス設定を変更し、新しい設定が対象としないデータをインデクスから削除します。
	 */
	private void openIndexSetting() {
		IndexSettingDialog dialog = new IndexSettingDialog(shell_);
		dialog.setData(indexSettings_);
		// A null result means cancel; nothing changes.
		IndexSettingsModel result = dialog.open();
		if(result == null) {
			return;
		}
		// The old model is kept so that IndexSettingManager can compare it with the new one. The
		// new settings are saved before any cleanup runs.
		IndexSettingsModel old = indexSettings_;
		indexSettings_ = result;
		saveSettings();

		IndexSettingManager manager = new IndexSettingManager(old, result);
		List folders = manager.getRemovedTargetFolderList();
		// Each cleanup job goes through runThread, which waits for it to finish, so the jobs run
		// one after another.
		if(!folders.isEmpty()) {
			ProgressDialog dlg = new ProgressDialog(shell_);
			runThread(dlg, new RemoveTargetFolderThread(display_, dlg, folders, result));
		}
		List extensions = new ArrayList(manager.getRemovedTextExtension());
		extensions.addAll(manager.getRemovedHtmlExtension());
		extensions.addAll(manager.getRemovedMimeExtension());
		if(!extensions.isEmpty()) {
			ProgressDialog dlg = new ProgressDialog(shell_);
			runThread(dlg, new RemoveAdditionalExtensionThread(display_, dlg, extensions, result));
		}
		if(old.isIndexFirefoxCache() && !result.isIndexFirefoxCache()) {
			FirefoxPlugin plugin = new FirefoxPlugin();
			StringBuffer buffer = new StringBuffer();
			plugin.appendPurgeCommand("%INDEX_DIRECTORY%", buffer); //$NON-NLS-1$
			// The plugin's purge runs only when the option was switched off, the plugin produced
			// commands and the user answers Yes.
			if(buffer.length() > 0 && openMessageBox(SWT.ICON_QUESTION | SWT.YES | SWT.NO, plugin.getDeleteConfirmMessage()) == SWT.YES) {
				ProgressDialog dlg = new ProgressDialog(shell_);
				IndexThread thread = new IndexThread(display_, dlg, result);
				thread.addCommandLines(buffer.toString());
				runThread(dlg, thread);
			}
		}
		// The selvavo remover runs without asking once that option is switched off.
		if(old.isIndexSelvaVo() && !result.isIndexSelvaVo()) {
			ProgressDialog dlg = new ProgressDialog(shell_);
			IndexThread thread = new IndexThread(display_, dlg, result);
			thread.addCommand(IndexThread.createJavaCommand("selvavo.remover.Main", result.getIndexDataFolder()), //$NON-NLS-1$
					Messages.getString("MainFrame.Caption.RemoveSelvaVo")); //$NON-NLS-1$
			runThread(dlg, thread);
		}
	}

	/**
	 * 進捗ダイアログを開いてスレッドを実行し、終わるまで待ちます。
	 * 削除が同じインデクスに同時に書き込まないよう、一つずつ実行します。
	 */
	private void runThread(ProgressDialog dlg, Thread thread) {
		dlg.open();
		thread.start();
		// A nested event loop keeps the window responsive until the thread ends; it returns as
		// soon as the thread is no longer alive.
		while(thread.isAlive()) {
			if(!display_.readAndDispatch()) {
				display_.sleep();
			}
		}
	}
}
