/*
 * Tests for starting the main window, the three settings menus and the about dialog. Each test
 * opens the frame with runFrame, queues dialog actions with inDialog before the menu click that
 * opens the dialog, and reads the properties file back with loadSettings. The tests expect
 * settings to be read at start, written when a dialog's OK is pressed, and written again when the
 * window closes.
 */
package dravatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import dravatix.model.AdvancedIndexSettingModel;
import dravatix.model.GeneralSettingsModel;
import dravatix.model.IndexSettingsModel;

import java.io.File;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.junit.Test;

/**
 * メインウィンドウの起動と設定のメニューのテストです。
 */
public class MainFrameTest extends FrameTestCase {

	@Test
	public void startLoadsSettingsAndCloseSavesThem() throws Exception {
		GeneralSettingsModel general = new GeneralSettingsModel();
		// The height of 14 is checked later on the preview text's font.
		general.setFontDataBody(new FontData("Serif", 14, 0));
		saveSettings(new IndexSettingsModel(), general);
		runFrame(new Step() {
			public void run(Shell shell) {
				assertEquals("DravaTix", shell.getText());
				assertEquals(3, shell.getMenuBar().getItemCount());
				assertEquals(7, ((Tree)widget(shell, Tree.class, 0)).getColumnCount());
				assertNotNull(widget(shell, Browser.class, 0));
				assertEquals(14, ((StyledText)widget(shell, StyledText.class, 0)).getFont().getFontData()[0].getHeight());
				// The settings file is deleted before the window closes, so the value checked at
				// 768 can only come from saving on close.
				new File(Util.getPropertyFilePath()).delete();
			}
		});
		assertEquals("Serif", loadSettings().getProperty("GeneralSettings_fontDataBody_Name"));
	}

	@Test
	public void generalSettingsAreSavedAtOnceAndApplied() throws Exception {
		runFrame(new Step() {
			public void run(Shell shell) throws Exception {
				inDialog("GeneralSettingDialog.Title", new Step() {
					public void run(Shell dialog) {
						((Spinner)widget(dialog, Spinner.class, 0)).setSelection(5);
						// Unchecking grouping is saved as GeneralSettings_clipFiles=false; text
						// field 1 is the file number limit.
						button(dialog, "GeneralSettingDialog.GroupSimilarFiles").setSelection(false);
						((Text)widget(dialog, Text.class, 1)).setText("20");
						click(button(dialog, "GeneralSettingDialog.OK"));
					}
				});
				click(menuItem(shell, "MainFrame.Menu.GeneralSetting"));
				Properties prop = loadSettings();
				// Read while the window is still open, so OK must have saved at once.
				assertEquals("5", prop.getProperty("GeneralSettings_maxHistoryCount"));
				assertEquals("false", prop.getProperty("GeneralSettings_clipFiles"));
				assertEquals("20", prop.getProperty("GeneralSettings_fileNumberLimitation"));

				// 索引がなくても履歴には入り、エラーが表示されます。
				for(int i = 1; i <= 6; i++) {
					search(shell, "word" + i);
				}
				Combo combo = (Combo)widget(shell, Combo.class, 0);
				// The history keeps at most 5 entries, newest first, so word1 drops out; each
				// search without an index shows one error box.
				assertEquals(5, combo.getItemCount());
				assertEquals("word6", combo.getItem(0));
				assertEquals(6, messages_.size());
			}
		});
		// A second window reads the saved values back into the dialog.
		runFrame(new Step() {
			public void run(Shell shell) {
				inDialog("GeneralSettingDialog.Title", new Step() {
					public void run(Shell dialog) {
						assertEquals(5, ((Spinner)widget(dialog, Spinner.class, 0)).getSelection());
						assertEquals("20", ((Text)widget(dialog, Text.class, 1)).getText());
						click(button(dialog, "GeneralSettingDialog.Cancel"));
					}
				});
				click(menuItem(shell, "MainFrame.Menu.GeneralSetting"));
			}
		});
	}

	@Test
	public void generalSettingsRefuseAThresholdAboveOne() throws Exception {
		runFrame(new Step() {
			public void run(Shell shell) {
				inDialog("GeneralSettingDialog.Title", new Step() {
					public void run(final Shell dialog) {
						// A threshold of 1.5 is rejected. The click below blocks in the warning's
						// modal loop until the timer posts Esc through the OS queue, and the
						// dialog stays open afterwards.
						button(dialog, "GeneralSettingDialog.GroupSimilarFiles").setSelection(true);
						((Text)widget(dialog, Text.class, 0)).setText("1.5");
						// 警告のメッセージボックスは Esc キーで閉じます。
						dialog.getDisplay().timerExec(1000, new Runnable() {
							public void run() {
								Event key = new Event();
								key.type = SWT.KeyDown;
								key.character = SWT.ESC;
								key.keyCode = SWT.ESC;
								dialog.getDisplay().post(key);
								key.type = SWT.KeyUp;
								dialog.getDisplay().post(key);
							}
						});
						click(button(dialog, "GeneralSettingDialog.OK"));
						assertTrue(!dialog.isDisposed());
						click(button(dialog, "GeneralSettingDialog.Cancel"));
					}
				});
				click(menuItem(shell, "MainFrame.Menu.GeneralSetting"));
			}
		});
		// Cancel leaves the threshold at its default of 0.9.
		assertEquals("0.9", loadSettings().getProperty("GeneralSettings_eclipseLimit"));
	}

	@Test
	public void advancedSettingsEditResetAndCancel() throws Exception {
		// The default optimize command is kept so the Reset button can be checked against it.
		final String defaultCommand = new AdvancedIndexSettingModel().getOptimizeCommand();
		runFrame(new Step() {
			public void run(Shell shell) throws Exception {
				inDialog("AdvancedIndexSettingDialog.Title", new Step() {
					public void run(Shell dialog) {
						((Text)widget(dialog, Text.class, 4)).setText("estcmd optimize -v ");
						// Text field 4 of the dialog holds the optimize command.
						click(button(dialog, "AdvancedIndexSettingDialog.OK"));
					}
				});
				click(menuItem(shell, "MainFrame.Menu.AdvancedIndexSetting"));
				assertEquals("estcmd optimize -v ", loadSettings().getProperty("AdvancedIndexSettingModel_optimizeCommand"));

				inDialog("AdvancedIndexSettingDialog.Title", new Step() {
					public void run(Shell dialog) {
						Text optimize = (Text)widget(dialog, Text.class, 4);
						assertEquals("estcmd optimize -v ", optimize.getText());
						// Reset only refills the field with the default; Cancel then keeps the
						// saved custom value, as checked at 868.
						click(button(dialog, "AdvancedIndexSettingDialog.Reset"));
						assertEquals(defaultCommand, optimize.getText());
						click(button(dialog, "AdvancedIndexSettingDialog.Cancel"));
					}
				});
				click(menuItem(shell, "MainFrame.Menu.AdvancedIndexSetting"));
				assertEquals("estcmd optimize -v ", loadSettings().getProperty("AdvancedIndexSettingModel_optimizeCommand"));
			}
		});
	}

	@Test
	public void aboutOpensItsDialog() {
		runFrame(new Step() {
			public void run(Shell shell) {
				click(menuItem(shell, "MainFrame.Menu.About"));
				Shell about = shell("AboutDialog.Title");
				assertNotNull(about);
				// The about dialog's only checked button closes it.
				click(widget(about, Button.class, 0));
				assertTrue(about.isDisposed());
			}
		});
	}
}
