/*
 * A modal SWT dialog that edits general settings on three tabs: history count, result grouping and
 * limits with display-name choices, and the body font. The constructor builds every widget from
 * the given GeneralSettingsModel. open() then runs the event loop until the shell is disposed and
 * returns returnValueGeneralSettings_. OK validates the two text fields, fills a new model from
 * the widget state and disposes the shell. Cancel or closing the window leaves that field null, so
 * open() returns null. Checkbox listeners enable and disable their text fields, and the font
 * button replaces fontDataBody_ and refreshes its label.
 */
package dravatix.dialog;

import dravatix.Messages;
import dravatix.Util;
import dravatix.model.GeneralSettingsModel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

public class GeneralSettingDialog extends Dialog {
	/**
	 * Spacing and margins shared by both composite helpers, so the tab rows and the button row
	 * line up the same way.
	 */
	public final static int HORIZONTAL_SPACING = 3;
	public final static int MARGIN_WIDTH = 0;
	public final static int MARGIN_HEIGHT = 2;

	private Shell shell_;

	private Button btnOk_;

	private Button btnCancel_;

	private Spinner spinner_;

	/**
	 * Stays null unless OK passes validation, which is what lets open() tell Cancel apart from OK.
	 */
	GeneralSettingsModel returnValueGeneralSettings_ = null;

	/**
	 * The font currently chosen: first the model's own FontData, replaced whenever the font dialog
	 * returns a choice, and copied into the result on OK.
	 */
	private FontData fontDataBody_;

	private Label labelBodyFont_;

	private Text txtEclipseLimit_;

	private Button chkClip_;

	private Button chkSetFileNumberLimit_;

	private Text txtFileNumberLimitation_;

	private Combo cmbMimeName_;

	private Combo cmbHtmlName_;

	public GeneralSettingDialog(Shell parent, GeneralSettingsModel setting) {
		super(parent, SWT.APPLICATION_MODAL);
		assert setting != null;

		// Assigned before createComponents runs, because createRightAlignmentComposite parents the
		// button row on this field rather than on its parameter.
		shell_ = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
		createComponents(shell_, setting);
		// The size is set after the widgets exist and overrides any packed size, so tab contents
		// larger than 350x270 need the window to be resized.
		shell_.setSize(350, 270);
		Util.setShellCenter(shell_);
	}

	private void createComponents(Shell shell, GeneralSettingsModel setting) {
		assert setting != null;

		GridData gridDataFillHorizontal;
		GridData gridDataFillBoth;
		gridDataFillHorizontal = new GridData(GridData.FILL_HORIZONTAL);
		gridDataFillBoth = new GridData(GridData.FILL_BOTH);

		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 10;
		shell.setLayout(layout);
		shell.setLayoutData(gridDataFillHorizontal);
		shell.setText(Messages.getString("GeneralSettingDialog.Title"));

		TabFolder tabFolder = new TabFolder(shell, SWT.NONE);
		tabFolder.setLayoutData(gridDataFillBoth);

		TabItem tabItemHistory = new TabItem(tabFolder, SWT.NONE);
		tabItemHistory.setText(Messages.getString("GeneralSettingDialog.TabItem1"));

		TabItem tabItemResult = new TabItem(tabFolder, SWT.NONE);
		tabItemResult.setText(Messages.getString("GeneralSettingDialog.TabItem2"));

		TabItem tabItemFont = new TabItem(tabFolder, SWT.NONE);
		tabItemFont.setText(Messages.getString("GeneralSettingDialog.TabItem3"));

		{
			Composite comp = createLeftAlignmentComposite(tabFolder);

			{
				Label l = new Label(comp, SWT.NONE);
				l.setText(Messages.getString("GeneralSettingDialog.HistoryCount"));

				spinner_ = new Spinner(comp, SWT.BORDER);
				// The spinner keeps SWT's default range of 0 to 100, so a stored count above 100
				// is adjusted to fit that range.
				spinner_.setSelection(setting.getMaxHistoryCount());
			}
			tabItemHistory.setControl(comp);
		}

		{
			Composite basecomp = createLeftAlignmentComposite(tabFolder);
			// Gives basecomp the same one-column layout as the shell, replacing the three-column
			// layout from the helper, so each row composite and separator stacks vertically.
			basecomp.setLayout(layout);
			basecomp.setLayoutData(gridDataFillHorizontal);
			{
				Composite comp = createLeftAlignmentComposite(basecomp);

				{
					chkClip_ = new Button(comp, SWT.CHECK);
					chkClip_
							.setText(Messages.getString("GeneralSettingDialog.GroupSimilarFiles"));
					chkClip_.setSelection(setting.isClipFiles());
					chkClip_.addSelectionListener(new SelectionListener() {

						public void widgetSelected(SelectionEvent event) {
							chkClip_widgetSelected(event);
						}

						public void widgetDefaultSelected(SelectionEvent event) {

						}
					});

				}
			}
			{
				Composite comp = createLeftAlignmentComposite(basecomp);

				{
					Label l = new Label(comp, SWT.NONE);
					l
							.setText(Messages.getString("GeneralSettingDialog.GroupingThreshold"));
				}
				{
					txtEclipseLimit_ = new Text(comp, SWT.BORDER);
					txtEclipseLimit_
							.setText(Float.toString(setting.getEclipseLimit()));
					// The initial enabled state follows the stored flag; after that only
					// chkClip_widgetSelected changes it.
					txtEclipseLimit_.setEnabled(setting.isClipFiles());
				}
				{
					Label l = new Label(comp, SWT.NONE);
					// Shows the range that btnOk_widgetSelected enforces for the threshold.
					l.setText("(0.0\uFF5E1.0)");
				}
			}

			createHorizontalLine(basecomp);

			{
				Composite comp = createLeftAlignmentComposite(basecomp);
				{
					chkSetFileNumberLimit_ = new Button(comp, SWT.CHECK);
					chkSetFileNumberLimit_.setText(Messages
							.getString("GeneralSettingDialog.SetLimitForResults1"));
					chkSetFileNumberLimit_.setSelection(setting
							.isLimitFileNumber());
					chkSetFileNumberLimit_
							.addSelectionListener(new SelectionListener() {
								public void widgetSelected(SelectionEvent event) {
									chkSetFileNumberLimit_widgetSelected(event);
								}

								public void widgetDefaultSelected(
										SelectionEvent event) {
								}
							});
				}
				{
					txtFileNumberLimitation_ = new Text(comp, SWT.BORDER);
					txtFileNumberLimitation_
							.setText(Integer.toString(setting
									.getFileNumberLimitation()));
					txtFileNumberLimitation_.setEnabled(setting
							.isLimitFileNumber());
				}
				{
					Label l = new Label(comp, SWT.NONE);
					l.setText(Messages
							.getString("GeneralSettingDialog.SetLimitForResults2"));
				}
			}
			createHorizontalLine(basecomp);
			{
				Composite comp = createLeftAlignmentComposite(basecomp);
				{
					Label l = new Label(comp, SWT.NONE);
					l.setText(Messages.getString("GeneralSettingDialog.MimeFileName"));
				}
				{
					cmbMimeName_ = new Combo(comp, SWT.READ_ONLY);
					// Each add puts the item at the position given by the constant, so the model's
					// flag value is also the item index. select() below and getSelectionIndex() on
					// OK both rely on this, and a constant larger than the current item count
					// makes add throw.
					cmbMimeName_
							.add(
									Messages.getString("GeneralSettingDialog.MimeFileName.FileName"),
									GeneralSettingsModel.MIME_SHOW_FILENAME);
					cmbMimeName_
							.add(
									Messages.getString("GeneralSettingDialog.MimeFileName.Subject"),
									GeneralSettingsModel.MIME_SHOW_SUBJECT);
					cmbMimeName_
							.add(
									Messages.getString("GeneralSettingDialog.MimeFileName.FileNameAndSubject"),
									GeneralSettingsModel.MIME_SHOW_FILENAME_SUBJECT);
					cmbMimeName_
							.add(
									Messages.getString("GeneralSettingDialog.MimeFileName.SubjectAndFileName"),
									GeneralSettingsModel.MIME_SHOW_SUBJECT_FILENAME);
					// A flag outside 0 to 3 selects nothing, and OK would then save -1 from
					// getSelectionIndex.
					cmbMimeName_.select(setting.getMimeNameFlag());
				}
			}
			{
				Composite comp = createLeftAlignmentComposite(basecomp);
				{
					Label l = new Label(comp, SWT.NONE);
					l.setText(Messages.getString("GeneralSettingDialog.HtmlFileName"));
				}
				{
					cmbHtmlName_ = new Combo(comp, SWT.READ_ONLY);
					cmbHtmlName_
							.add(
									Messages.getString("GeneralSettingDialog.HtmlFileName.FileName"),
									GeneralSettingsModel.HTML_SHOW_FILENAME);
					cmbHtmlName_
							.add(
									Messages.getString("GeneralSettingDialog.HtmlFileName.Title"),
									GeneralSettingsModel.HTML_SHOW_TITLE);
					cmbHtmlName_
							.add(
									Messages.getString("GeneralSettingDialog.HtmlFileName.FileNameAndTitle"),
									GeneralSettingsModel.HTML_SHOW_FILENAME_TITLE);
					cmbHtmlName_
							.add(
									Messages.getString("GeneralSettingDialog.HtmlFileName.TitleAndFileName"),
									GeneralSettingsModel.HTML_SHOW_TITLE_FILENAME);
					// Same index-equals-flag rule as the MIME combo.
					cmbHtmlName_.select(setting.getHtmlNameFlag());
				}
			}
			tabItemResult.setControl(basecomp);
		}

		{
			Composite comp = createLeftAlignmentComposite(tabFolder);
			{
				labelBodyFont_ = new Label(comp, SWT.NONE);
				// Builds text such as prefix + "Arial" + size prefix + "10". The trailing spaces
				// here are not added again when the font changes.
				labelBodyFont_.setText(
						new StringBuffer(Messages
								.getString("GeneralSettingDialog.BodyTextFont"))
								.append(setting.getFontDataBody().getName())
								.append(
										Messages
												.getString("GeneralSettingDialog.BodyTextFontSize"))
								.append(setting.getFontDataBody().getHeight())
								.append("  ").toString());
				labelBodyFont_.setLayoutData(gridDataFillHorizontal);
				fontDataBody_ = setting.getFontDataBody();
			}
			{
				Button btnChangeFont = new Button(comp, SWT.PUSH);
				btnChangeFont
						.setText(Messages
								.getString("GeneralSettingDialog.ButtonChangeFont"));

				btnChangeFont.addSelectionListener(new SelectionListener() {

					public void widgetSelected(SelectionEvent event) {
						btnChangeFont_widgetSelected(event);
					}

					public void widgetDefaultSelected(SelectionEvent event) {

					}
				});

			}
			tabItemFont.setControl(comp);
		}

		{
			Composite bottom = createRightAlignmentComposite();

			btnOk_ = new Button(bottom, SWT.PUSH);
			btnOk_.setText(Messages.getString("GeneralSettingDialog.OK"));

			// Enter in any field triggers OK and its validation.
			shell.setDefaultButton(btnOk_);

			btnCancel_ = new Button(bottom, SWT.PUSH);
			btnCancel_.setText(Messages
					.getString("GeneralSettingDialog.Cancel"));

			btnOk_.addSelectionListener(new SelectionListener() {

				public void widgetSelected(SelectionEvent event) {
					btnOk_widgetSelected(event);
				}

				public void widgetDefaultSelected(SelectionEvent event) {

				}
			});
			btnCancel_.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					// close() disposes the shell, which ends the loop in open() while the result
					// is still null.
					shell_.close();
				}
			});
		}
	}

	/**
	 * Only toggles editability; the text is still read on OK, but it is only checked when this box
	 * is ticked.
	 */
	protected void chkSetFileNumberLimit_widgetSelected(SelectionEvent event) {
		txtFileNumberLimitation_.setEnabled(chkSetFileNumberLimit_
				.getSelection());
	}

	protected void chkClip_widgetSelected(SelectionEvent event) {
		txtEclipseLimit_.setEnabled(chkClip_.getSelection());
	}

	/**
	 * Seeds the font dialog with the current choice. A null return means the user cancelled, so
	 * the previous font and label stay.
	 */
	protected void btnChangeFont_widgetSelected(SelectionEvent event) {
		FontDialog dialog = new FontDialog(shell_);
		dialog.setFontList( new FontData[] { fontDataBody_ } );
		FontData data = dialog.open();
		if (data == null) {
			return;
		}
		fontDataBody_ = data;
		labelBodyFont_
				.setText(new StringBuffer(Messages
						.getString("GeneralSettingDialog.BodyTextFont"))
						.append(fontDataBody_.getName())
						.append(
								Messages
										.getString("GeneralSettingDialog.BodyTextFontSize"))
						.append(fontDataBody_.getHeight()).toString());
	}

	/**
	 * Three columns hold a label, a field and a suffix on one row. The font tab uses two of them,
	 * for its label and button.
	 */
	private Composite createLeftAlignmentComposite(Composite parent) {
		Composite c = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(3, false);
		layout.horizontalSpacing = HORIZONTAL_SPACING;
		layout.marginWidth = MARGIN_WIDTH;
		layout.marginHeight = MARGIN_HEIGHT;
		c.setLayout(layout);
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		c.setLayoutData(data);
		return c;
	}

	private Composite createRightAlignmentComposite() {
		Composite c = new Composite(shell_, SWT.NONE);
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
	 * A horizontal separator; within basecomp's single column it stretches to fill the tab width.
	 */
	private Label createHorizontalLine(Composite c) {
		Label line = new Label(c, SWT.HORIZONTAL | SWT.SEPARATOR);
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		line.setLayoutData(data);
		return line;
	}

	/**
	 * Validation order: threshold first, then file limit, and the first failure shows a warning
	 * and returns with the dialog still open. A field's error only blocks OK when its checkbox is
	 * ticked. With the box unticked and text "abc", parsing fails and the default 0.9 is kept and
	 * saved.
	 */
	protected void btnOk_widgetSelected(SelectionEvent event) {
		double eclipseLimit = 0.9;
		boolean valid = true;
		String text = txtEclipseLimit_.getText();
		// Empty text would also fail in parseDouble; this check only marks it invalid before
		// parsing.
		if (text == null || text.length() == 0) {
			valid = false;
		}
		try {
			eclipseLimit = Double.parseDouble(text);
		} catch (Exception ex) {
			valid = false;
		}
		// With the box ticked, "0.75" passes while "1.2" fails here and shows the warning.
		if (eclipseLimit < 0.0 || eclipseLimit > 1.0) {
			valid = false;
		}
		if (chkClip_.getSelection() && !valid) {
			MessageBox box = new MessageBox(shell_, SWT.ICON_WARNING | SWT.OK);
			box
					.setMessage(Messages
							.getString("GeneralSettingDialog.Error.GroupingThreshold"));
			box.open();
			return;
		}

		// Fallback used when the text does not parse as an int and the limit box is unticked.
		int fileNumberLimitation = 150;
		{
			boolean valid1 = true;
			try {
				fileNumberLimitation = Integer.parseInt(txtFileNumberLimitation_
						.getText());
			} catch (Exception ex) {
				valid1 = false;
			}
			// With the box ticked, "-5" parses but is rejected here, and "0" is accepted.
			if (fileNumberLimitation < 0) {
				valid1 = false;
			}
			if (chkSetFileNumberLimit_.getSelection() && !valid1) {
				MessageBox box = new MessageBox(shell_, SWT.ICON_WARNING | SWT.OK);
				box
						.setMessage(Messages
								.getString("GeneralSettingDialog.Error.LimitForResults"));
				box.open();
				return;
			}
		}

		// A fresh model is built rather than editing the one passed in, so the caller's settings
		// are untouched until it uses the return value.
		returnValueGeneralSettings_ = new GeneralSettingsModel();
		returnValueGeneralSettings_.setMaxHistoryCount(spinner_.getSelection());
		returnValueGeneralSettings_.setFontDataBody(fontDataBody_);
		returnValueGeneralSettings_.setClipFiles(chkClip_.getSelection());
		// The value was parsed as a double for range checking and is narrowed to float because the
		// model stores a float.
		returnValueGeneralSettings_.setEclipseLimit((float) eclipseLimit);
		returnValueGeneralSettings_.setLimitFileNumber(chkSetFileNumberLimit_
				.getSelection());
		returnValueGeneralSettings_
				.setFileNumberLimitation(fileNumberLimitation);
		returnValueGeneralSettings_.setMimeNameFlag(cmbMimeName_
				.getSelectionIndex());
		returnValueGeneralSettings_.setHtmlNameFlag(cmbHtmlName_
				.getSelectionIndex());

		// Disposing, rather than closing, ends the loop in open() with the result already set.
		shell_.dispose();
	}

	/**
	 * Blocks the calling UI thread until the shell is disposed, dispatching events meanwhile. The
	 * shell is disposed after one use, so a second call fails on the disposed shell.
	 */
	public GeneralSettingsModel open() {
		shell_.open();
		Display display = this.getParent().getDisplay();
		while (!shell_.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		return returnValueGeneralSettings_;
	}
}
