/*
 * Removes the index data of each listed folder by running an external purge command per folder on
 * a worker thread. Progress is shown in a ProgressDialog, and every widget call is posted to the
 * SWT UI thread through asyncExec. Each step updates the label, runs the process while two
 * StreamPumper threads relay its output and errors, then moves the bar forward by one. When all
 * folders are done, a final runnable reports completion and enables the close button.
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
 * データ削除対象フォルダのデータをインデックスから削除するスレッドです。
 */
public class RemoveTargetFolderThread extends Thread {
    /**
     * Used only inside runnables posted to display_.
     */
    private ProgressDialog dlg_;
    private List folderList_;
    private final Display display_;
    private final IndexSettingsModel indexSettings_;
    
    /**
     * コンストラクタ。
     * @param display 表示に使うディスプレイ。
     * @param dlg プログレスダイアログ。
     * @param folderList 削除対象フォルダリスト。
     * @param indexSettings インデクス設定情報。
     */
    public RemoveTargetFolderThread(Display display, ProgressDialog dlg, List folderList, IndexSettingsModel indexSettings) {
        dlg_ = dlg;
        folderList_ = folderList;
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
                // One step per folder; a folder whose command fails to start never advances the
                // bar.
                dlg_.setProgressBarMaximum(folderList_.size());
            }
        });
        
        // インデックスフォルダのパスを取得します。
        String indexPath = indexSettings_.getIndexDataFolder();
        // Quoted so that an index path with spaces is passed as a single argument.
        if(indexPath.indexOf(' ') >= 0) {
            indexPath = new StringBuffer("\"").append(indexPath).append("\"").toString(); //$NON-NLS-0$//$NON-NLS-1$
        }
        
        // The prefix and index path are the same for every folder, so they are built once, e.g.
        // prefix + "C:\idx" + " ", and each folder is appended to that.
        String command = new StringBuffer(Messages.getString("RemoveTargetFolderThread.PurgeCommand")) //$NON-NLS-0$
            .append(indexPath)
            .append(" ") //$NON-NLS-0$
            .toString();
        for(int i = 0; i < folderList_.size(); i++) {
            String dir = (String)folderList_.get(i);

            // 現在Purgeを実行中のフォルダを表示します。
            final String folderName = dir;
            display_.asyncExec(new Runnable() {
                public void run() {
                    dlg_.setLabelText(new StringBuffer(folderName).append(Messages.getString("RemoveTargetFolderThread.PurgeCaption")).toString()); //$NON-NLS-0$
                }
            });
            
            Process proc;
            try {
                // フォルダ名に空白が含まれていれば "" で囲みます。
                if(dir.indexOf(' ') >= 0) {
                    dir = new StringBuffer("\"").append(dir).append("\"").toString(); //$NON-NLS-0$//$NON-NLS-1$
                }
                
                proc = Runtime.getRuntime().exec(new StringBuffer(command).append(dir).toString());
                // Draining stdout and stderr at the same time keeps the child from blocking on a
                // full pipe.
                StreamPumper inputPumper = new StreamPumper(proc.getInputStream(), display_, dlg_);
                StreamPumper errorPumper = new StreamPumper(proc.getErrorStream(), display_, dlg_);
                inputPumper.start();
                errorPumper.start();
                // Joining the pumpers after the exit makes sure all output is shown before the bar
                // moves.
                proc.waitFor();
                inputPumper.join();
                errorPumper.join();
                proc.destroy();
                
                display_.asyncExec(new Runnable() {
                    public void run() {
                        dlg_.addText(""); //$NON-NLS-0$
                        // Runs on the UI thread in posting order, so each completed folder adds
                        // exactly one.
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
            // Queued after every step update, so the completion message appears last and the
            // dialog becomes closable only at the end.
            public void run() {
                dlg_.addText(Messages.getString("RemoveTargetFolderThread.DoneMessage")); //$NON-NLS-0$
                dlg_.setLabelText(""); //$NON-NLS-0$
                dlg_.setCloseButtonEnabled(true);
            }
        });       
    }
}
