/*
 * Loads a text file line by line on a worker thread and appends each decoded line to a StyledText
 * through asyncExec. The widget's DATA_LOADING_FILE value names the file the view currently wants,
 * so lines from an earlier load are dropped once another file is opened. stopLoading sets a
 * volatile flag that is checked before each further line. After reading ends, the thread removes
 * the loading buttons from the toolbar.
 */
package dravatix.thread;

import dravatix.Constants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * テキストファイルを読み込み、テキストウィジェットに表示するスレッドです。
 * 表示の更新は非同期に実行します。
 */
public class TextFileLoadThread extends Thread {
    private Display display_;
    private final File file_;
    private StyledText text_;
    /**
     * Volatile so that the write made by stopLoading on another thread is seen by the read loop.
     */
    private volatile boolean stop_ = false;
    private final ToolBar toolbar_;
    
    /**
     * コンストラクタ。
     * @param display 表示に使うディスプレイ。
     * @param file 読み込むファイル。
     * @param text テキストウィジェット。
     * @param toolbar 読み込み終了時に項目を削除するツールバー。
     */
    public TextFileLoadThread(Display display, File file, StyledText text, ToolBar toolbar) {
        display_ = display;
        file_ = file;
        text_ = text;
        toolbar_ = toolbar;
    }
    
    /* (非 Javadoc)
     * @see java.lang.Thread#run()
     */
    public void run() {
        System.out.println("TextFileLoadThread started"); //$NON-NLS-0$
        
        // Queued before any line runnable, and runnables run in posting order, so the widget is
        // cleared before new lines appear.
        display_.asyncExec(new Runnable() {
            public void run() {
                // テキストウィジェット内の古いテキストをクリアします。
                text_.setText(""); //$NON-NLS-0$
            }
        });

        BufferedReader reader = null;
        try {
            // ISO-8859-1 で読むと、各行の文字がファイルのバイトをそのまま表します。
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file_), "ISO-8859-1")); //$NON-NLS-0$
            String line;
            // readLine runs before the flag check, so after a stop request one more line may be
            // read but is then discarded.
            while(((line = reader.readLine()) != null) && (stop_ == false)) {
                // 一旦バイト配列を取得して、JISAutoDetectで文字列を生成しなおします。
                byte[] bytes = line.getBytes("ISO-8859-1"); //$NON-NLS-0$
                // The encoding is guessed from each line's bytes alone, so different lines may be
                // decoded with different encodings.
                final String decodedLine = new String(bytes, "JISAutoDetect"); //$NON-NLS-0$
                
                // キューに入れるだけなので、表示終了を待たずにこのスレッドの処理は先に進みます。
                display_.asyncExec(new Runnable() {
                    public void run() {
                        // The window may close before a queued runnable runs, and a null value
                        // means no file is currently being loaded.
                        if(text_.isDisposed() == false && text_.getData(Constants.DATA_LOADING_FILE) != null) {
                            File loadingFile = (File)text_.getData(Constants.DATA_LOADING_FILE);
                            // 読み込み中に別のファイルが開かれた場合は表示を行いません。
                            if(loadingFile.equals(file_)) {
                                text_.append(new StringBuffer(decodedLine).append("\n").toString()); //$NON-NLS-0$
                            }
                        }
                    }
                });
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // reader stays null if opening the file failed, so there is nothing to close.
            if(reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        // 読み込みが終わったら、読み込み中のツールバー項目を削除します。
        display_.asyncExec(new Runnable() {
            public void run() {
                // ウィンドウが閉じられたか、項目が既に削除されていれば何もしません。
                if(toolbar_.isDisposed() || toolbar_.getItemCount() == 0) {
                    return;
                }
                // The first item is disposed only when it is the stop-loading button; the second
                // button then becomes index 0 and is disposed as well.
                ToolItem item = toolbar_.getItem(0);
                if(item.getText().equals(Constants.TOOLITEM_TEXT_STOP_LOADING)) {
                    item.dispose();
                    
                    // もう一つのボタンも削除します。
                    toolbar_.getItem(0).dispose();
                }
            }
        });        
        
        // The flag only selects the log message; the toolbar cleanup above runs in both cases.
        if(stop_) {
            System.out.println("読み込みを停止しました。"); //$NON-NLS-0$
        } else {
            System.out.println("全ファイルを読み込みました。"); //$NON-NLS-0$
        }
    }
    
    /**
     * このスレッドの読み込み処理の停止を要求します。
     * 一旦停止したら、もう一度処理を行わせることはできません。
     */
    public void stopLoading() {
        System.out.println("読み込みを中止します。"); //$NON-NLS-0$
        // Takes effect at the next loop check in run; lines already queued to the UI thread are
        // still shown.
        stop_ = true;
    }
}
