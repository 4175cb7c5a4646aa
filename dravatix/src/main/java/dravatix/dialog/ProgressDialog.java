/*
 * Shows a progress window with a label, a progress bar and a read-only log, which a caller drives
 * through the public setters. Instead of using a modal shell, open disables the parent and shows
 * the window, then returns at once without running an event loop. The close button starts
 * disabled, and while it stays disabled the close and escape handlers veto closing. Once a caller
 * enables it, closing the window enables the parent again.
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
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ProgressDialog extends Dialog {

    private Shell shell_;
    private Label labelTop_;
    
    private Text text_;
	private ProgressBar progressbar_;
    private Button btnClose_;
    
    public ProgressDialog(Shell parent){
        super(parent);
        
        // The shell is not modal: the parent is disabled by open and enabled again by the close
        // handler.
        this.shell_ = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE);
        this.shell_.addListener(SWT.Traverse, new Listener(){
            public void handleEvent(Event e) {
                shell_handleEvent_Traverse(e);
                
            }});
        this.shell_.addListener(SWT.Close, new Listener(){
            public void handleEvent(Event e) {
                shell_handleEvent_Close(e);
            }});
        
        createComponents(shell_);
        shell_.setSize(500, 300);
        Util.setShellCenter(shell_);
    }
    
    /**
     * Runs both for the window's close box and for shell_.close from the button. When closing is
     * allowed, the parent is enabled before the shell goes away. Otherwise doit false keeps the
     * window open and the parent disabled.
     */
    protected void shell_handleEvent_Close(Event e) {
        if(btnClose_.getEnabled()){
            this.getParent().setEnabled(true);
        }else{
            //Keep the dialog open until closing is allowed
            e.doit = false;
        }
    }

    protected void shell_handleEvent_Traverse(Event e) {
        // Escape would close the dialog, so it is allowed only while the close button is enabled.
        if(e.detail == SWT.TRAVERSE_ESCAPE){
            e.doit = btnClose_.getEnabled();
        }
    }

    private void createComponents(Shell shell){

        // Layout data definition
        GridData gridDataFillBoth = new GridData(GridData.FILL_BOTH);
        GridData gridDataFillHorizontal = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        
        GridLayout layout = new GridLayout(1, false);
        shell.setLayout(layout);
        shell.setText(Messages.getString("ProgressDialog.Title"));
        
        labelTop_ = new Label(shell, SWT.NONE);
        labelTop_.setLayoutData(gridDataFillHorizontal);
        
        progressbar_ = new ProgressBar(shell, SWT.SMOOTH);
        progressbar_.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
        
        createHorizontalLine(shell);
        
        text_ = new Text(shell, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.H_SCROLL | SWT.V_SCROLL);
        text_.setEditable(false);
        text_.setLayoutData(gridDataFillBoth);

        createHorizontalLine(shell);
        
        Composite bottom = createRightAlignmentComposite();
        btnClose_ = new Button(bottom, SWT.PUSH);
        btnClose_.setText(Messages.getString("ProgressDialog.CloseButton"));
        // The button stays disabled until a caller passes true to setCloseButtonEnabled, so until
        // then the user cannot close the window.
        btnClose_.setEnabled(false);
        shell.setDefaultButton(btnClose_);
        btnClose_.addSelectionListener(new SelectionListener(){
            public void widgetDefaultSelected(SelectionEvent e) {
            }
            public void widgetSelected(SelectionEvent e) {
                btnClose_widgetSelected(e);
            }
        });
    }

    protected void btnClose_widgetSelected(SelectionEvent e) {
        // Goes through the close listener, which enables the parent again because this button is
        // enabled.
        shell_.close();
    }
    
    private Label createHorizontalLine(Composite c){
        Label line = new Label(c, SWT.SEPARATOR|SWT.HORIZONTAL);
        GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        line.setLayoutData(data);
        return line;
    }
 
    public void open(){
        // Pair this with a later close through the close handler, the only place in this class
        // where the parent is enabled again.
        this.getParent().setEnabled(false);
        shell_.open();
    }
    
	public void setProgressbarVisible(boolean b) {
		progressbar_.setVisible(b);
	}

	public void addText(String newline){
	    if(newline == null) return;
	    // Each call adds one line to the log, and a null argument adds nothing.
	    text_.append(newline + "\n");
	}
	
	public void setLabelText(String str){
	    labelTop_.setText(str);
	}
	
    private Composite createRightAlignmentComposite(){
        Composite c = new Composite(shell_, SWT.None);
        GridLayout layout = new GridLayout(1, false);
        c.setLayout(layout);
        GridData data = new GridData(GridData.HORIZONTAL_ALIGN_END);
        c.setLayoutData(data);
        
        return c;
    }

    public void setCloseButtonEnabled(boolean b){
        btnClose_.setEnabled(b);
    }

	public void setProgressBarMaximum(int v) {
		progressbar_.setMaximum(v);
	}

	public void setProgressBarSelection(int v) {
		progressbar_.setSelection(v);
	}
	public int getProgressBarSelection() {
		return progressbar_.getSelection();
	}

}
