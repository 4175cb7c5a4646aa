/*
 * Unit tests for the lists of folders and extensions that IndexSettingManager reports as dropped
 * between old and new settings, and for Util's size and date formatting.
 */
package dravatix;

import static org.junit.Assert.assertEquals;

import dravatix.model.IndexSettingsModel;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/**
 * 設定の変更で削除する対象の規則と、一覧の表示形式の規則のテストです。
 */
public class IndexSettingManagerTest {

	private static IndexSettingsModel settings(String[] folders, String textExtension) {
		IndexSettingsModel model = new IndexSettingsModel();
		model.setTargetFolderList(new ArrayList(Arrays.asList(folders)));
		// A null extension string means extra text extensions are switched off.
		model.setAddTextExtension(textExtension != null);
		model.setAdditionalTextExtension(textExtension);
		return model;
	}

	@Test
	public void removedFoldersAndExtensions() {
		IndexSettingsModel old = settings(new String[] { "/data/docs", "/data", "/work" }, "txt,log,,csv,log");
		IndexSettingManager manager = new IndexSettingManager(old, settings(new String[] { "/data/docs", "/work/sub" }, "txt,csv"));
		// /data and /work are reported as removed even though /work/sub is still listed. The empty
		// entry is skipped, and the duplicate "log" is reported twice.
		assertEquals(Arrays.asList(new String[] { "/data", "/work" }), manager.getRemovedTargetFolderList());
		assertEquals(Arrays.asList(new String[] { "log", "log" }), manager.getRemovedTextExtension());

		// The new root "/" covers all old folders, so none is removed; with extensions switched
		// off, every old extension is removed except the empty entry.
		manager = new IndexSettingManager(old, settings(new String[] { "/" }, null));
		assertEquals(new ArrayList(), manager.getRemovedTargetFolderList());
		assertEquals(Arrays.asList(new String[] { "txt", "log", "csv", "log" }), manager.getRemovedTextExtension());
		assertEquals(new ArrayList(), manager.getRemovedHtmlExtension());
	}

	@Test
	public void sizeAndDateFormats() {
		// 999 bytes rounds up to 1 KB; 1234567 bytes gives 1234 KB, written with the locale's
		// digit grouping.
		assertEquals("1 KB", Util.convertSizeFormat("999"));
		assertEquals(java.text.NumberFormat.getNumberInstance().format(1234) + " KB", Util.convertSizeFormat("1234567"));
		assertEquals("", Util.convertSizeFormat(null));
		assertEquals("2026/12/18 09:05", Util.convertW3CDTFDatetimeFormat("2026-12-18T09:05:30+09:00"));
		// An RFC 822 style date with a two-digit year is accepted too, and a date-only value keeps
		// no time.
		assertEquals("2026/12/15 10:00", Util.convertW3CDTFDatetimeFormat("Tue, 15 Dec 26 10:00:00 +0900"));
		assertEquals("2026/12/18", Util.convertW3CDTFDatetimeFormat("2026-12-18"));
		assertEquals("", Util.convertW3CDTFDatetimeFormat(""));
	}
}
