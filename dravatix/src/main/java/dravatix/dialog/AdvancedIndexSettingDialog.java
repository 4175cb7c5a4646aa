/*
 * Lets the user edit five command strings taken from an AdvancedIndexSettingModel and returns the
 * edited values. The constructor builds a fixed-size modal shell with a label row and a text row
 * per command, each row in its own small grid composite, followed by Reset, OK and Cancel. open
 * runs a local event loop until the shell is disposed. OK copies the five fields into a new model
 * before disposing, so open returns that model, while Cancel or closing the window leaves the
 * result null. Reset only refills the fields from a default-constructed model.
 */
package dravatix.dialog;

import dravatix.Messages;
import dravatix.Util;
import dravatix.model.AdvancedIndexSettingModel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 「詳細インデクス設定ダイアログ」です。<p>
 */
public class AdvancedIndexSettingDialog extends Dialog {
	
	/**
	 * Spacing and margins shared by both row-composite helpers, so left- and right-aligned rows
	 * get the same insets.
	 */
	public static final int HORIZONTAL_SPACING = 3;
	public static final int MARGIN_WIDTH = 0;
	public static final int MARGIN_HEIGHT = 2;

	private Shell shell_;
	
	private Button btnOk_;
	private Button btnCancel_;
	
	/**
	 * Stays null unless OK is pressed. open returns it, so null means the dialog was cancelled or
	 * closed.
	 */
	AdvancedIndexSettingModel returnValueAdvancedIndexSettings_ = null;
	
	private Text txtIndexCommand_;
	private Text txtIndexOfficeFileCommand_;
	private Text txtPurgeCommand_;
	private Text txtExtractKeywordsCommand_;
	private Text txtOptimizeCommand_;
	
	/**
	 * コンストラクタ
	 * @param parent 親のシェル
	 * @param setting 詳細インデクス設定モデル
	 */
	public AdvancedIndexSettingDialog(Shell parent, final AdvancedIndexSettingModel setting) {
		super(parent, SWT.APPLICATION_MODAL);
		// Assertions fire only when enabled. Without them, a null setting fails at the first
		// getter call in createComponents.
		assert setting != null;
		
		shell_ = new Shell(parent, 
					SWT.APPLICATION_MODAL | 
					SWT.DIALOG_TRIM | 
					SWT.RESIZE);
		
		// shell_ must already be assigned here, because the composite helpers parent every row to
		// the field, not to the shell argument.
		createComponents(shell_, setting);
		
		// A fixed size rather than pack: the spacer row created later takes up any extra height.
		shell_.setSize(570, 390);

		Util.setShellCenter(shell_);
	}
	
	private void createComponents(final Shell shell, 
			final AdvancedIndexSettingModel setting) {
		assert setting != null;
		
	    GridData gridDataFillBoth = new GridData(GridData.FILL_BOTH);
	    GridData gridDataFillHorizontal = new GridData(GridData.FILL_HORIZONTAL);
		
		// One column, so every row composite and separator is stacked vertically in creation
		// order.
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 10;
		shell.setLayout(layout);	
		shell.setLayoutData(gridDataFillHorizontal);
		shell.setText(Messages.getString("AdvancedIndexSettingDialog.Title"));
	
		Composite comp = createLeftAlignmentComposite();
		Label indexLabel = new Label(comp, SWT.NONE);
		indexLabel.setText(Messages.getString("AdvancedIndexSettingDialog.NormalIndexCommand"));
		
		// index command input box.
		comp = createLeftAlignmentComposite();
		txtIndexCommand_ = new Text(comp, SWT.BORDER);
		txtIndexCommand_.setLayoutData(gridDataFillHorizontal);
		// The fields start with the caller's values. The passed model is only read, and the result
		// is always a new object.
		txtIndexCommand_.setText(setting.getIndexCommand());

		createHorizontalLine(shell);
		
		// index office file index command label
		comp = createLeftAlignmentComposite();
		Label officeIndexLabel = new Label(comp, SWT.NONE);
		officeIndexLabel.setText(Messages.getString("AdvancedIndexSettingDialog.MsOfficeIndexCommand"));
		
		// office file index command input box.
		comp = createLeftAlignmentComposite();
		txtIndexOfficeFileCommand_ = new Text(comp, SWT.BORDER);
		txtIndexOfficeFileCommand_.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtIndexOfficeFileCommand_.setText(setting.getIndexOfficeFileCommand());
		
		createHorizontalLine(shell);
	
		// purge command label
		comp = createLeftAlignmentComposite();
		Label purgeLabel = new Label(comp, SWT.NONE);
		purgeLabel.setText(Messages.getString("AdvancedIndexSettingDialog.PurgeCommand"));
		
		// purge command input box.
		comp = createLeftAlignmentComposite();
		txtPurgeCommand_ = new Text(comp, SWT.BORDER);
		txtPurgeCommand_.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtPurgeCommand_.setText(setting.getPurgeCommand());

		createHorizontalLine(shell);
		
		// extract keywords command
		comp = createLeftAlignmentComposite();
		Label extractLabel = new Label(comp, SWT.NONE);
		extractLabel.setText(Messages.getString("AdvancedIndexSettingDialog.ExtractKeywordCommand"));
		
		comp = createLeftAlignmentComposite();
		txtExtractKeywordsCommand_ = new Text(comp, SWT.BORDER);
		txtExtractKeywordsCommand_.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtExtractKeywordsCommand_.setText(setting.getExtractKeywordsCommand());
		
		createHorizontalLine(shell);

		// optimize command
		comp = createLeftAlignmentComposite();
		Label optimizeLabel = new Label(comp, SWT.NONE);
		optimizeLabel.setText(Messages.getString("AdvancedIndexSettingDialog.OptimizeCommand"));
		
		comp = createLeftAlignmentComposite();
		txtOptimizeCommand_ = new Text(comp, SWT.BORDER);
		txtOptimizeCommand_.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtOptimizeCommand_.setText(setting.getOptimizeCommand());
		
		// spacer
		comp = createLeftAlignmentComposite();
		// FILL_BOTH makes this empty row take the leftover vertical space, which pushes the button
		// rows to the bottom of the fixed-size shell.
		comp.setLayoutData(gridDataFillBoth);		
		
		// reset button
		comp = createRightAlignmentComposite();

		Button btnReset = new Button(comp, SWT.PUSH);
		btnReset.setText(Messages.getString("AdvancedIndexSettingDialog.Reset"));
		btnReset.addSelectionListener(new SelectionListener() {
			public void widgetSelected(final SelectionEvent event) {
				btnReset_widgetSelected(event);
			}
			public void widgetDefaultSelected(final SelectionEvent event) {
				// do nothing.
			}
		});
		
		// ok and cancel buttons
		comp = createRightAlignmentComposite();
		
		btnOk_ = new Button(comp, SWT.PUSH);
		btnOk_.setText(Messages.getString("AdvancedIndexSettingDialog.OK"));
		// Enter in any text field triggers OK and commits the current values.
		shell.setDefaultButton(btnOk_);		
		btnCancel_ = new Button(comp, SWT.PUSH);
		btnCancel_.setText(Messages.getString("AdvancedIndexSettingDialog.Cancel"));
		
		btnOk_.addSelectionListener(new SelectionListener() {
			public void widgetSelected(final SelectionEvent event) {
				btnOk_widgetSelected(event);
			}
			public void widgetDefaultSelected(final SelectionEvent event) {
				// do nothing.
			}
		});
	
		btnCancel_.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent event) {
				// In SWT, close disposes the shell by default. That ends the loop in open with the
				// result still null.
				shell_.close();
			}
		});
	}

	/**
	 * Replaces all five fields with the values a fresh AdvancedIndexSettingModel reports. Nothing
	 * is committed until OK, so Cancel after Reset keeps the caller's settings.
	 */
	protected void btnReset_widgetSelected(final SelectionEvent event) {
		AdvancedIndexSettingModel model = new AdvancedIndexSettingModel();
		txtIndexCommand_.setText(model.getIndexCommand());
		txtIndexOfficeFileCommand_.setText(model.getIndexOfficeFileCommand());
		txtPurgeCommand_.setText(model.getPurgeCommand());
		txtExtractKeywordsCommand_.setText(model.getExtractKeywordsCommand());
		txtOptimizeCommand_.setText(model.getOptimizeCommand());
	}

	/**
	 * 左寄せのGridLayoutを設定したコンポジットを生成
	 * @return GridLayoutを設定したコンポジット
	 */
	private Composite createLeftAlignmentComposite() {
		// Parented to shell_, so this may be called only after the constructor assigns that field.
		Composite c = new Composite(shell_, SWT.NONE);
		
		// Three columns, though each row built here holds a single label or text box.
		GridLayout layout = new GridLayout(3, false);
		layout.horizontalSpacing = HORIZONTAL_SPACING;
		layout.marginWidth = MARGIN_WIDTH;
		layout.marginHeight = MARGIN_HEIGHT;
		c.setLayout(layout);
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		c.setLayoutData(data);
		
		return c;
	}
	
	/**
	 * 右寄せのGridLayoutを設定したコンポジットを生成
	 * @return GridLayoutを設定したコンポジット
	 */
	private Composite createRightAlignmentComposite() {
		Composite c = new Composite(shell_, SWT.NONE);
		
		// Two columns, so OK and Cancel sit side by side. The reset row fills only one of them.
		GridLayout layout = new GridLayout(2, false);
		layout.horizontalSpacing = HORIZONTAL_SPACING;
		layout.marginWidth = MARGIN_WIDTH;
		layout.marginHeight = MARGIN_HEIGHT;
		c.setLayout(layout);
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_END);
		c.setLayoutData(data);
		
		return c;
	}

	/**
	 * 水平方向のラインを表示します。
	 * @param c コンポジット
	 * @return ライン
	 */
	private Label createHorizontalLine(Composite c) {
		Label line = new Label (c, SWT.SEPARATOR | 
				SWT.HORIZONTAL);
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		line.setLayoutData(data);
		return line;
	}

	protected void btnOk_widgetSelected(SelectionEvent event) {
		// A new model is built on each press, and the text is copied as typed, empty strings
		// included, with no checking.
		returnValueAdvancedIndexSettings_ = new AdvancedIndexSettingModel();
		returnValueAdvancedIndexSettings_.setIndexCommand(txtIndexCommand_.getText());
		returnValueAdvancedIndexSettings_.setIndexOfficeFileCommand(txtIndexOfficeFileCommand_.getText());
		returnValueAdvancedIndexSettings_.setExtractKeywordsCommand(txtExtractKeywordsCommand_.getText());
		returnValueAdvancedIndexSettings_.setPurgeCommand(txtPurgeCommand_.getText());
		returnValueAdvancedIndexSettings_.setOptimizeCommand(txtOptimizeCommand_.getText());
		
		// Disposing, not just hiding, is what lets the loop in open exit.
		shell_.dispose();
	}
	
	public AdvancedIndexSettingModel open() {		
		shell_.open();
		
		Display display = getParent().getDisplay();
		
		// Modal SWT loop: it dispatches pending events, sleeps when idle, and stops once OK,
		// Cancel or the window's close box disposes the shell.
		while (!shell_.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		
		return returnValueAdvancedIndexSettings_;
	}
}
