/*
 * Runs an external purge command once per additional extension on a worker thread, showing
 * progress in a ProgressDialog. Every dialog update is posted to the SWT UI thread with asyncExec,
 * because widgets may only be touched there. For each extension the thread sets the label, starts
 * the process, drains its output and error streams through two StreamPumper threads, waits for the
 * process to end and advances the bar by one. After the loop it posts a done message and enables
 * the close button.
 */
package dravatix.thread;

import dravatix.Messages;
import dravatix.StreamPumper;
import dravatix.dialog.ProgressDialog;
import dravatix.model.IndexSettingsModel;

import java.io.IOException;
import java.util.List;

import org.eclipse.swt.widgets.Display;

/**
 * 追加拡張子のデータをインデックスから削除するスレッドです。
 */
public class RemoveAdditionalExtensionThread extends Thread {
    /**
     * Accessed only inside runnables posted to display_, never directly from this thread.
     */
    private ProgressDialog dlg_;
    private List extensionList_;
    private final Display display_;
    private final IndexSettingsModel indexSettings_;
    
    /**
     * コンストラクタ。
     * @param display 表示に使うディスプレイ。
     * @param dlg プログレスダイアログ。
     * @param extensionList 追加拡張子リスト。
     * @param indexSettings インデクス設定情報。
     */
    public RemoveAdditionalExtensionThread(Display display, ProgressDialog dlg, List extensionList, IndexSettingsModel indexSettings) {
        dlg_ = dlg;
        extensionList_ = extensionList;
        display_ = display;
        indexSettings_ = indexSettings;
    }
    
    /* (非 Javadoc)
     * @see java.lang.Thread#run()
     */
    public void run() {
        // ゲージの最大値を設定します。
        display_.asyncExec(new Runnable() {
            public void run() {
                // The maximum equals the extension count, and each command that runs adds one, so
                // a full run fills the bar; a command that fails to start leaves its step
                // unfilled.
                dlg_.setProgressBarMaximum(extensionList_.size());
            }
        });
        
        // インデックスフォルダのパスを取得します。
        String indexPath = indexSettings_.getIndexDataFolder();
        // Quoted so that an index path containing spaces stays one command-line argument.
        if(indexPath.indexOf(' ') >= 0) {
            indexPath = new StringBuffer("\"").append(indexPath).append("\"").toString(); //$NON-NLS-0$//$NON-NLS-1$
        }
        
        String command = Messages.getString("RemoveAdditionalExtensionThread.PurgeCommand"); //$NON-NLS-0$
        for(int i = 0; i < extensionList_.size(); i++) {
            String extension = (String)extensionList_.get(i);

            // 現在Purgeを実行中の拡張子を表示します。
            final String extensionName = extension;
            display_.asyncExec(new Runnable() {
                public void run() {
                    dlg_.setLabelText(new StringBuffer(extensionName)
                            .append(Messages.getString("RemoveAdditionalExtensionThread.PurgeCaption")) //$NON-NLS-0$
                            .toString());
                }
            });
            
            Process proc;
            try {
                // 拡張子に空白が含まれていれば "" で囲みます。
                if(extension.indexOf(' ') >= 0) {
                    extension = new StringBuffer("\"").append(extension).append("\"").toString(); //$NON-NLS-0$//$NON-NLS-1$
                }
                
                proc = Runtime.getRuntime().exec(new StringBuffer(command)
                        .append(extension)
                        .append("\" ") //$NON-NLS-0$
                        .append(indexPath)
                        .toString());
                // Both streams are read at the same time, so the child cannot stall on a full pipe
                // while waitFor is blocking.
                StreamPumper inputPumper = new StreamPumper(proc.getInputStream(), display_, dlg_);
                StreamPumper errorPumper = new StreamPumper(proc.getErrorStream(), display_, dlg_);
                inputPumper.start();
                errorPumper.start();
                // Waits for exit and then joins both pumpers, so all output has been handed to the
                // dialog before the step is counted.
                proc.waitFor();
                inputPumper.join();
                errorPumper.join();
                proc.destroy();
                
                display_.asyncExec(new Runnable() {
                    public void run() {
                        // The blank line separates the output of one command from the next.
                        dlg_.addText(""); //$NON-NLS-0$
                        // The read and the increment happen together on the UI thread, and posted
                        // runnables run in order, so each step adds exactly one.
                        dlg_.setProgressBarSelection(dlg_.getProgressBarSelection() + 1);
                    }
                });
            } catch (final IOException e1) {
                e1.printStackTrace();
                // コマンドを起動できなかったことを表示します。
                display_.asyncExec(new Runnable() {
                    public void run() {
                        dlg_.addText(e1.toString());
                    }
                });
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // すべてのデータ削除が終わったことを表示します。
        display_.asyncExec(new Runnable() {
            public void run() {
                dlg_.addText(Messages.getString("RemoveAdditionalExtensionThread.DoneMessage")); //$NON-NLS-0$
                dlg_.setLabelText(""); //$NON-NLS-0$
                dlg_.setCloseButtonEnabled(true);
            }
        });       
    }
}
