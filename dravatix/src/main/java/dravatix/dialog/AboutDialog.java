/*
 * Builds and shows an information window: a modal, resizable shell holding a column of labels, a
 * separator and an OK button. Every widget is created in the constructor, and the shell is sized
 * by pack and positioned by Util.setShellCenter before anything is displayed. open only makes the
 * shell visible, and pressing OK disposes it.
 */
package dravatix.dialog;

import dravatix.Messages;
import dravatix.Util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 「バージョン情報ダイアログ」です。<p>
 */
public class AboutDialog extends Dialog {

	/**
	 * The window that is actually shown. The Dialog superclass receives only the parent and style,
	 * and every widget here is a child of this shell. Once OK disposes it, it cannot be opened
	 * again.
	 */
	private Shell shell_; 	

	/**
	 * コンストラクタ
	 * @param parent 親のシェル
	 */
	public AboutDialog(Shell parent) {
		super(parent, SWT.APPLICATION_MODAL);
		
	    GridData gridDataAlignFill = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
	    GridData gridDataAlignEnd = new GridData(GridData.HORIZONTAL_ALIGN_END);
	    GridData gridDataFillBoth = new GridData(GridData.FILL_BOTH);	    
		
		shell_ = new Shell(parent, 
				SWT.APPLICATION_MODAL | 
				SWT.DIALOG_TRIM | 
				SWT.RESIZE);
		
		// Single column, so each label, the separator and the button take a row of their own,
		// stacked in creation order.
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 10;
		layout.verticalSpacing = 10;
		layout.marginWidth = 20;
		shell_.setLayout(layout);	
		shell_.setLayoutData(gridDataFillBoth);
		shell_.setText(Messages.getString("AboutDialog.Title"));
		
		Composite body = new Composite(shell_, SWT.NONE);
		GridLayout glayout = new GridLayout(2, false);
		body.setLayout(glayout);
		body.setLayoutData(gridDataFillBoth);
		
		
		// Each label is a direct child of the shell, so the order of these constructor calls is
		// their top-to-bottom order on screen.
		Label versionLabel = new Label(shell_, SWT.NONE);
		versionLabel.setText("DravaTix Ver 1.8.1");
		Label copyrightLabel = new Label(shell_, SWT.NONE);
		copyrightLabel.setText("Copyright (C) 2005-2010 B.Sample");
		Label urlLabel = new Label(shell_, SWT.NONE);
		urlLabel.setText("URL: http://dravatix.example/");
		
		// 水平方向のラインを表示します。
		Label line = new Label (shell_, SWT.SEPARATOR
				| SWT.HORIZONTAL);
		// HORIZONTAL_ALIGN_FILL stretches the separator across the column instead of leaving it at
		// its small preferred width.
		line.setLayoutData(gridDataAlignFill);
		
		Label desc1Label = new Label(shell_, SWT.NONE);
		desc1Label.setText(Messages.getString("AboutDialog.Desc1"));
		Label desc2Label = new Label(shell_, SWT.NONE);
		desc2Label.setText(Messages.getString("AboutDialog.Desc2"));
		Label desc3Label = new Label(shell_, SWT.NONE);
		desc3Label.setText(Messages.getString("AboutDialog.Desc3"));
		Label zlibLabel = new Label(shell_, SWT.NONE);
		zlibLabel.setText("zlib (C) Alex Sample");
		Label iconvLabel = new Label(shell_, SWT.NONE);
		iconvLabel.setText("iconv (C) Chris Sample");
		Label regexLabel = new Label(shell_, SWT.NONE);
		regexLabel.setText("regex (C) Dana Sample");
		Label pthreadsLabel = new Label(shell_, SWT.NONE);
		pthreadsLabel.setText("Pthreads for Win32 (C) Evan Sample");
		Label xdoc2txtLabel = new Label(shell_, SWT.NONE);
		xdoc2txtLabel.setText("xdoc2txt (C) fsample");
				
		Button btnOk = new Button(shell_, SWT.PUSH);
		btnOk.setText(" OK ");
		// End alignment keeps the button at the right edge of the column rather than stretched.
		btnOk.setLayoutData(gridDataAlignEnd);
		btnOk.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent arg0) {
				shell_.dispose();
			}
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}
		});
		
		// pack must come first: it sets the size from the widgets' preferred sizes, and the
		// centring call needs that final size to place the shell.
		shell_.pack();
		Util.setShellCenter(shell_);
	}
	
	/**
	 * Returns as soon as the shell is visible, so the caller's own event loop keeps it running.
	 * AdvancedIndexSettingDialog.open, by contrast, blocks.
	 */
	public void open() {
		shell_.open();
	}
}
