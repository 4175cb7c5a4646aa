/*
 * Shows a modal window for editing indexing settings and returns them as an IndexSettingsModel.
 * The constructor builds every control. A caller may then fill the controls from an existing model
 * through setData, and then calls open, which runs its own event loop until the window is
 * disposed. The folder pickers and the list's add and remove buttons edit the controls directly,
 * and each extension check box enables or disables its text field. Only the OK handler builds a
 * new model and disposes the window, and only after a data folder and at least one target folder
 * are given, so open returns null when the window is closed any other way.
 */
package dravatix.dialog;

import dravatix.Messages;
import dravatix.Util;
import dravatix.model.IndexSettingsModel;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class IndexSettingDialog extends Dialog{

	/**
	 * Spacing and margins shared by the two row composites built by the alignment helpers, in
	 * pixels.
	 */
	public static final int HORIZONTAL_SPACING = 3; //HSpacing
	public static final int MARGIN_WIDTH = 0; //MarWidth
	public static final int MARGIN_HEIGHT = 2; //MarHeight
	
	private Shell shell_;
	private Composite  body;
	private Button btnOk_;
	private Button btnCancel_;
	private List listboxDirectory_;
	private Text textIndexDataFolder_;
	/**
	 * Stays null until the OK handler has validated the input, and is what open returns, so a
	 * cancelled or closed window yields null.
	 */
	private IndexSettingsModel indexSettings_ = null;
	
	private Button checkAddTextExtension_;
	private Text textAdditionalTextExtension_;
	private Button checkAddHtmlExtension_;
	private Text textAdditionalHtmlExtension_;
	private Button checkAddMimeExtension_;
	private Text textAdditionalMimeExtension_;
	
	private Button checkIndexFirefoxCache_ = null;

	private Button checkIndexSelvaVo_ = null;
	
	public IndexSettingDialog(Shell parent){
		// The base Dialog holds the parent that open later uses to reach the display; the window
		// the user sees is the separate shell_ created below, which is itself application modal.
		super(parent, SWT.APPLICATION_MODAL);

		//Create the shell
		shell_ = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);

		//Build the controls
		createComponents(shell_);
		
		// The size is set to 600 by 450 pixels once the controls exist; the shell is resizable, so
		// the user can change it afterwards.
		shell_.setSize(600, 450);
		Util.setShellCenter(shell_);
	}
	
	/**
	 * Copies a model into the controls; call it after construction and before open. Folder paths
	 * are appended without clearing the list, so calling it twice lists each folder twice. Each
	 * extension text field is enabled to match its check box, the same rule the check box handlers
	 * keep afterwards.
	 */
	public void setData(IndexSettingsModel setting){
		// Assertions only run when enabled; otherwise a null model fails with a
		// NullPointerException at its first getter below.
		assert setting != null;
		assert setting.getTargetFolderList() != null;
		
		textIndexDataFolder_.setText(setting.getIndexDataFolder());
		
		for(int i = 0; i < setting.getTargetFolderList().size(); i++){
			// Each item is cast to String, so the target list must hold only strings; any other
			// element throws ClassCastException here.
			listboxDirectory_.add((String)setting.getTargetFolderList().get(i));
		}
		checkAddTextExtension_.setSelection(setting.isAddTextExtension());
		textAdditionalTextExtension_.setEnabled(setting.isAddTextExtension());
		textAdditionalTextExtension_.setText(setting.getAdditionalTextExtension());
		checkAddHtmlExtension_.setSelection(setting.isAddHtmlExtension());
		textAdditionalHtmlExtension_.setEnabled(setting.isAddHtmlExtension());
		textAdditionalHtmlExtension_.setText(setting.getAdditionalHtmlExtension());
		checkAddMimeExtension_.setSelection(setting.isAddMimeExtension());
		textAdditionalMimeExtension_.setEnabled(setting.isAddMimeExtension());
		textAdditionalMimeExtension_.setText(setting.getAdditionalMimeExtension());
		
		checkIndexFirefoxCache_.setSelection(setting.isIndexFirefoxCache());
		
		checkIndexSelvaVo_.setSelection(setting.isIndexSelvaVo());
	}
	
	private void createComponents(Shell shell){

		//Layout data definition
		GridData gridDataFillBoth = new GridData(GridData.FILL_BOTH);
		GridData gridDataFillHorizontal = new GridData(GridData.FILL_HORIZONTAL);
		
		//Shell layout
		GridLayout layout = new GridLayout(1, false);
		// One column: every control added straight to the shell takes a full row of its own, in
		// creation order.
		shell.setLayout(layout);
		shell.setText(Messages.getString("IndexSettingDialog.Title"));


		//Index data folder
		Composite top = createLeftAlignmentComposite();
		Label labelIndexDataFolder = new Label(top, SWT.NONE);
		labelIndexDataFolder.setText(Messages.getString("IndexSettingDialog.IndexDataStoreFolder"));
		
		textIndexDataFolder_ = new Text(top, SWT.BORDER);
		// This GridData object is used by this control only; SWT layout data must not be shared
		// between controls.
		textIndexDataFolder_.setLayoutData(gridDataFillBoth);
		
		Button btnChangeFolder = new Button(top, SWT.PUSH);
		btnChangeFolder.setText(Messages.getString("IndexSettingDialog.ChangeIndexDataStoreFolder"));
		btnChangeFolder.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			public void widgetSelected(SelectionEvent e) {
				btnChangeFolder_widgetSelected(e);
			}
		});
		
		// Added to the shell rather than to top, so the description sits on its own row below the
		// folder field.
		Label labelIndexDataFolderDesc = new Label(shell, SWT.NONE);
		labelIndexDataFolderDesc.setText(Messages.getString("IndexSettingDialog.IndexDataStoreFolderDesc"));
		
		createHorizontalLine(shell);
		
		
		//Indexing target folders
		Label labelTargetFolder = new Label(shell, SWT.NONE);
		labelTargetFolder.setText(Messages.getString("IndexSettingDialog.IndexingTargetFolder"));
		
		
		// Two columns: the folder list on the left grows in both directions, and the button column
		// on the right keeps its natural size.
		body = new Composite(shell, SWT.NONE);
		GridLayout glayout = new GridLayout(2, false);
		body.setLayout(glayout);
		body.setLayoutData(new GridData(GridData.FILL_BOTH));

		// SINGLE selection means the remove handler works on at most one index.
		listboxDirectory_ = new List(body, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		listboxDirectory_.setLayoutData(new GridData(GridData.FILL_BOTH));
		Composite dirbuttonArea = new Composite(body, SWT.NONE);
		GridLayout dblayout = new GridLayout(1, false);
		dirbuttonArea.setLayout(dblayout);
		
		
		Button buttonAddDirectory = new Button(dirbuttonArea, SWT.PUSH);
		buttonAddDirectory.setText(Messages.getString("IndexSettingDialog.IndexingTargetFolder.Add"));
		buttonAddDirectory.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				buttonAddDirectory_widgetSelected(e);
			}
			
		});
		Button buttonDeleteDirectory = new Button(dirbuttonArea, SWT.PUSH);
		buttonDeleteDirectory.setText(Messages.getString("IndexSettingDialog.IndexingTargetFolder.Remove"));
		buttonDeleteDirectory.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				buttonDeleteDirectory_widgetSelected(e);
			}
			
		});
		
		createHorizontalLine(shell);
		
		//Text extensions
		checkAddTextExtension_ = new Button(shell, SWT.CHECK);
		checkAddTextExtension_.setText(Messages.getString("IndexSettingDialog.Check.AddTextFileExtension"));
		// SelectionAdapter lets only widgetSelected be overridden; ticking or clearing the box
		// enables or disables the text field below it.
		checkAddTextExtension_.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				checkAddTextExtension_widgetSelected(e);
			}
		});
		
		textAdditionalTextExtension_ = new Text(shell, SWT.BORDER);
		textAdditionalTextExtension_.setLayoutData(gridDataFillHorizontal);
		
		//HTML extensions
		checkAddHtmlExtension_ = new Button(shell, SWT.CHECK);
		checkAddHtmlExtension_.setText(Messages.getString("IndexSettingDialog.Check.AddHtmlFileExtension"));
		checkAddHtmlExtension_.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				checkAddHtmlExtension_widgetSelected(e);
			}
		});

		textAdditionalHtmlExtension_ = new Text(shell, SWT.BORDER);
		textAdditionalHtmlExtension_.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		//MIME extensions
		checkAddMimeExtension_ = new Button(shell, SWT.CHECK);
		checkAddMimeExtension_.setText(Messages.getString("IndexSettingDialog.Check.AddMimeFileExtension"));
		checkAddMimeExtension_.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				checkAddMimeExtension_widgetSelected(e);
			}
		});

		textAdditionalMimeExtension_ = new Text(shell, SWT.BORDER);
		textAdditionalMimeExtension_.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		//Other options
		createHorizontalLine(shell);
		
		// These two options have no handler, and their state is read only when OK is pressed.
		checkIndexFirefoxCache_ = new Button(shell, SWT.CHECK);
		checkIndexFirefoxCache_.setText(Messages.getString("IndexSettingDialog.Check.IndexFirefoxCache"));

		checkIndexSelvaVo_ = new Button(shell, SWT.CHECK);
		checkIndexSelvaVo_.setText(Messages.getString("IndexSettingDialog.Check.IndexSelvavo"));
		
		createHorizontalLine(shell);
		
		
		// A right-aligned two-column row holding OK and then Cancel.
		Composite bottom = createRightAlignmentComposite();
		btnOk_ = new Button(bottom, SWT.PUSH);
		btnOk_.setText(Messages.getString("IndexSettingDialog.OK"));
		// As the default button, OK runs when Enter is pressed in a single-line field, so its
		// checks still apply.
		shell.setDefaultButton(btnOk_);
		btnCancel_ = new Button(bottom, SWT.PUSH);
		btnCancel_.setText(Messages.getString("IndexSettingDialog.Cancel"));
		
		btnOk_.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				btnOk_widgetSelected(e);
			}
		});
		btnCancel_.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				// Closing leaves indexSettings_ null, so open returns null for Cancel.
				shell_.close();
			}
		});
	}

	protected void checkAddMimeExtension_widgetSelected(SelectionEvent e) {
		textAdditionalMimeExtension_.setEnabled(checkAddMimeExtension_.getSelection());
	}

	protected void checkAddHtmlExtension_widgetSelected(SelectionEvent e) {
		textAdditionalHtmlExtension_.setEnabled(checkAddHtmlExtension_.getSelection());
	}

	protected void checkAddTextExtension_widgetSelected(SelectionEvent e) {
		textAdditionalTextExtension_.setEnabled(checkAddTextExtension_.getSelection());
	}

	protected void btnChangeFolder_widgetSelected(SelectionEvent e) {
		// open blocks until the user picks a folder or cancels; a cancel returns null and leaves
		// the field unchanged.
		DirectoryDialog dialog = new DirectoryDialog(shell_);
		
		String path = dialog.open();
		if(path == null) return;
		
		textIndexDataFolder_.setText(path);
	}

	protected void btnOk_widgetSelected(SelectionEvent e) {
		
		// Checks run in order and stop at the first failure, leaving the window open: an empty
		// data folder field first, then an empty target list. Only the first failure moves focus,
		// to the folder field. The text is not trimmed, so a field holding only spaces passes.
		if(textIndexDataFolder_.getText().length() == 0){
			MessageBox box = new MessageBox(shell_, SWT.ICON_WARNING | SWT.OK);
			box.setMessage(Messages.getString("IndexSettingDialog.Error.IndexDataStoreFolderIsNotSpecified"));
			box.open();
			textIndexDataFolder_.setFocus();
			return;
		}
		
		if(listboxDirectory_.getItemCount() == 0){
			MessageBox box = new MessageBox(shell_, SWT.ICON_WARNING | SWT.OK);
			box.setMessage(Messages.getString("IndexSettingDialog.Error.IndexingTargetFolderIsNotSpecified"));
			box.open();
			return;
		}
		
		// A fresh model is built from the controls; the model passed to setData is not referenced
		// here and is left as it was.
		indexSettings_ = new IndexSettingsModel();
		indexSettings_.setIndexDataFolder(textIndexDataFolder_.getText());
		ArrayList directoryArray = new ArrayList();
		// Folders keep the list box order and any duplicates, so items A, B, A give the list A, B,
		// A.
		for(int i = 0; i < listboxDirectory_.getItems().length; i++){
			String dir = listboxDirectory_.getItems()[i];
			directoryArray.add(dir);
		}
		indexSettings_.setTargetFolderList(directoryArray);
		indexSettings_.setAddTextExtension(checkAddTextExtension_.getSelection());
		indexSettings_.setAdditionalTextExtension(textAdditionalTextExtension_.getText());
		indexSettings_.setAddHtmlExtension(checkAddHtmlExtension_.getSelection());
		indexSettings_.setAdditionalHtmlExtension(textAdditionalHtmlExtension_.getText());
		indexSettings_.setAddMimeExtension(checkAddMimeExtension_.getSelection());
		indexSettings_.setAdditionalMimeExtension(textAdditionalMimeExtension_.getText());

		indexSettings_.setIndexFirefoxCache(checkIndexFirefoxCache_.getSelection());
		indexSettings_.setIndexSelvaVo(checkIndexSelvaVo_.getSelection());
		
		
		// Disposing the shell ends the loop in open, which then returns this model.
		shell_.dispose();
	}
	
	protected void buttonDeleteDirectory_widgetSelected(SelectionEvent e) {
		// getSelectionIndex gives -1 when nothing is selected, and then nothing is removed.
		int index = listboxDirectory_.getSelectionIndex();
		if (index < 0) return;
		
		listboxDirectory_.remove(index);
	}
	protected void buttonAddDirectory_widgetSelected(SelectionEvent e) {
		DirectoryDialog dialog = new DirectoryDialog(shell_);
		
		String path = dialog.open();
		if(path == null) return;
		
		// The path is appended as picked, so the same folder can be added more than once.
		listboxDirectory_.add(path);
	}
	
	private Label createHorizontalLine(Composite c){
		Label line = new Label(c, SWT.SEPARATOR|SWT.HORIZONTAL);
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		line.setLayoutData(data);
		return line;
	}
	
	/**
	 * Two columns for the OK and Cancel buttons, placed at the right end of the shell's row.
	 */
	private Composite createRightAlignmentComposite(){
		Composite c = new Composite(shell_, SWT.None);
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
	 * Three columns for the label, text field and button of the data folder row, stretched across
	 * the shell's width.
	 */
	private Composite createLeftAlignmentComposite(){
		Composite c = new Composite(shell_, SWT.None);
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
	 * Opens the dialog and blocks until it is closed.
	 * @return the entered settings, or null if the dialog was cancelled
	 */
	public IndexSettingsModel open(){
		
		shell_.open();
		// The loop dispatches pending events and sleeps when none remain. It ends once OK disposes
		// the shell or once Cancel or the window's close box closes it.
		Display display = getParent().getDisplay();
		while(!shell_.isDisposed()){
			if(!display.readAndDispatch()){
				display.sleep();
			}
		}
		
		return indexSettings_;
	}
}
