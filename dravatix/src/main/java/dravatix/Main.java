/*
 * Starts the application by constructing MainFrame; anything it throws is shown in a Swing message
 * box with the exception message and the stack trace.
 */
package dravatix;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class Main {

	public static void main(String[] args) {
		try {
			new MainFrame();
			
		} catch (Exception e) {
			try {
				// Uses the platform look so the error box resembles native dialogs.
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (Exception e2) {
			    // 設定できなくても既定のルック&フィールで続行
			}
			
			String message = Messages.getString("Main.Message1"); //$NON-NLS-1$
			message += e.getMessage() + "\n\n";
			message += Messages.getString("Main.Message2"); //$NON-NLS-1$

			for(StackTraceElement se : e.getStackTrace()) {
				message += se.toString() + "\n"; //$NON-NLS-1$
			}

			JOptionPane.showMessageDialog(null, message);
		}
	}

}
