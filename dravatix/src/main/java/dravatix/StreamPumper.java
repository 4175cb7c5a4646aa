/*
 * Runs as a thread that reads the stream line by line in the platform default charset and appends
 * each line to the progress dialog. It pauses SLEEP_TIME milliseconds between reads and closes the
 * reader at end of stream.
 */
package dravatix;

import dravatix.dialog.ProgressDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.eclipse.swt.widgets.Display;

/**
 * 入力ストリームの各行を進捗ダイアログに表示する
 *
 */
public class StreamPumper extends Thread {
	private static final int SLEEP_TIME = 5;
	private BufferedReader din;
	private boolean endOfStream = false;
	private ProgressDialog progressDialog_;
	private Display display_;

	public StreamPumper(InputStream is, Display display, ProgressDialog dlg) {
		din = new BufferedReader(new InputStreamReader(is));
		display_ = display;
		progressDialog_ = dlg;
	}

	public void pumpStream() throws IOException {
		if (!endOfStream) {
			final String line = din.readLine();
			if (line != null) {
				// SWT widgets may be touched only on the UI thread, so each line is handed over
				// with asyncExec and the reading thread does not wait for it.
				display_.asyncExec(new Runnable() {
					public void run() {
						progressDialog_.addText(line);
					}
				});

			} else {
				endOfStream = true;
			}
		}
	}

	public void run() {
		try {
			while (!endOfStream) {
				pumpStream();
				sleep(SLEEP_TIME);
			}
			din.close();
		} catch (IOException ioe) {

		} catch (InterruptedException ie) {

		}
	}
}
