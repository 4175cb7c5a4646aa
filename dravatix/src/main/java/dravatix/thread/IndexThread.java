/*
 * Runs queued external commands one after another on a background thread and reports progress to a
 * ProgressDialog through Display.asyncExec, because widgets may only be touched on the UI thread.
 * Callers queue commands with addCommand or addCommandLines before start, and run walks two
 * parallel lists, so each caption stays matched to its command by index. String commands have
 * %INDEX_DIRECTORY% replaced by the quoted index folder, while String[] commands run exactly as
 * given. Each process's output and error streams are drained by StreamPumper threads, and both are
 * joined before the next command starts.
 */
package dravatix.thread;

import dravatix.Messages;
import dravatix.StreamPumper;
import dravatix.Util;
import dravatix.dialog.ProgressDialog;
import dravatix.model.IndexSettingsModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;

/**
 * インデックスの作成や更新のコマンドを順に実行するスレッドです。
 */
public class IndexThread extends Thread {
    private ProgressDialog dlg_;
    private final Display display_;
    private final IndexSettingsModel indexSettings_;
    /** コマンドライン (String) または Java プログラムの引数配列 (String[]) */
    private List commandList_ = new ArrayList();
    /**
     * Captions shown while running, kept at the same index as their command in commandList_.
     */
    private List captionList_ = new ArrayList();
    
    /**
     * コンストラクタ。
     * @param display 表示に使うディスプレイ。
     * @param dlg プログレスダイアログ。
     * @param indexSettings インデクス設定情報。
     */
    public IndexThread(Display display, ProgressDialog dlg, IndexSettingsModel indexSettings) {
        dlg_ = dlg;
        display_ = display;
        indexSettings_ = indexSettings;
    }
    
    /**
     * コマンドを追加します。コマンドラインの %INDEX_DIRECTORY% はインデックスフォルダに置き換えます。
     * @param command コマンドライン、または Java プログラムの引数配列。
     * @param caption 実行中に表示する文字列。
     */
    public void addCommand(Object command, String caption) {
        commandList_.add(command);
        captionList_.add(caption);
    }
    
    /**
     * コマンドの行と表示文字列の行の組の並びを追加します。
     * @param lines プラグインが生成したコマンド。
     */
    public void addCommandLines(String lines) {
        // The lines alternate between command and caption: "cmd1\ncap1\ncmd2" adds one pair, and a
        // trailing unpaired line is dropped.
        String[] line = lines.split("\n"); //$NON-NLS-0$
        for(int i = 0; i + 1 < line.length; i += 2) {
            addCommand(line[i], line[i + 1]);
        }
    }
    
    /**
     * 空白が含まれていれば "" で囲みます。
     * @param path パス。
     * @return コマンドラインに置けるパス。
     */
    public static String quote(String path) {
        // Only spaces trigger quoting: "C:\My Docs" becomes "\"C:\My Docs\"", and a path without
        // spaces is returned unchanged.
        if(path.indexOf(' ') >= 0) {
            return new StringBuffer("\"").append(path).append("\"").toString(); //$NON-NLS-0$//$NON-NLS-1$
        }
        return path;
    }
    
    /**
     * このプロセスのクラスパスとライブラリパスで Java プログラムを実行する引数配列を返します。
     * @param className 実行するクラス。
     * @param indexPath インデックスフォルダ。
     * @return 引数配列。
     */
    public static String[] createJavaCommand(String className, String indexPath) {
        // An argument array keeps a class path that contains spaces as a single argument without
        // quoting. The index folder is passed as the last argument, unquoted and with no
        // placeholder.
        return new String[] {
            Util.getJavaExePath(),
            "-cp", //$NON-NLS-0$
            System.getProperty("java.class.path"), //$NON-NLS-0$
            "-Djava.library.path=" + System.getProperty("java.library.path"), //$NON-NLS-0$//$NON-NLS-1$
            className,
            indexPath,
        };
    }
    
    /* (非 Javadoc)
     * @see java.lang.Thread#run()
     */
    public void run() {
        // ゲージの最大値を設定します。
        display_.asyncExec(new Runnable() {
            public void run() {
                // The maximum is the command count; the selection advances by one for each command
                // that launched and finished.
                dlg_.setProgressBarMaximum(commandList_.size());
            }
        });
        
        // インデックスフォルダのパスを取得します。
        String indexPath = quote(indexSettings_.getIndexDataFolder());
        
        for(int i = 0; i < commandList_.size(); i++) {
            // 実行中のコマンドの説明を表示します。
            final String caption = (String)captionList_.get(i);
            display_.asyncExec(new Runnable() {
                public void run() {
                    dlg_.setLabelText(caption);
                }
            });
            
            Process proc;
            try {
                Object command = commandList_.get(i);
                if(command instanceof String[]) {
                    proc = Runtime.getRuntime().exec((String[])command);
                } else {
                    proc = Runtime.getRuntime().exec(Util.replaceString((String)command, "%INDEX_DIRECTORY%", indexPath)); //$NON-NLS-0$
                }
                // Both streams are read while waiting, so a process with a lot of output is not
                // held up by a full pipe. Joining the pumpers means all of its output is in the
                // dialog before the blank separator line.
                StreamPumper inputPumper = new StreamPumper(proc.getInputStream(), display_, dlg_);
                StreamPumper errorPumper = new StreamPumper(proc.getErrorStream(), display_, dlg_);
                inputPumper.start();
                errorPumper.start();
                proc.waitFor();
                inputPumper.join();
                errorPumper.join();
                proc.destroy();
                
                display_.asyncExec(new Runnable() {
                    public void run() {
                        // A blank line separates the output of consecutive commands.
                        dlg_.addText(""); //$NON-NLS-0$
                        dlg_.setProgressBarSelection(dlg_.getProgressBarSelection() + 1);
                    }
                });
            } catch (final IOException e1) {
                // A command that cannot be started does not stop the loop; its error text is
                // shown, the progress bar is not advanced, and the next command runs.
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

        // すべてのコマンドが終わったことを表示します。
        display_.asyncExec(new Runnable() {
            public void run() {
                // Runs after every queued command has been tried, including failed ones, and
                // enables the close button so the dialog can be dismissed.
                dlg_.addText(Messages.getString("IndexThread.DoneMessage")); //$NON-NLS-0$
                dlg_.setLabelText(""); //$NON-NLS-0$
                dlg_.setCloseButtonEnabled(true);
            }
        });       
    }
}
