/*
 * Compares an old and a new index setting and lists what the new one no longer covers. It finds
 * old target folders that are neither equal to nor inside any new target folder, and old entries
 * of the comma-separated text, HTML and MIME extension lists that the new lists lack. Each method
 * reads both settings afresh and keeps no state between calls.
 */
package dravatix;

import dravatix.model.IndexSettingsModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * インデックス設定アプリケーションオブジェクト
 * 
 * 設定の変更に伴い、インデックスから削除すべき対象を列挙する
 *
 */
public class IndexSettingManager {
	private IndexSettingsModel oldSetting_;
	private IndexSettingsModel newSetting_;
	
	public IndexSettingManager(IndexSettingsModel oldSetting, IndexSettingsModel newSetting) {
		oldSetting_ = oldSetting;
		newSetting_ = newSetting;
	}
	
	/**
	 * 削除すべきフォルダを列挙
	 */
	public List getRemovedTargetFolderList() {
		List removedFolderList = new ArrayList();
		for(int i = 0; i < oldSetting_.getTargetFolderList().size(); i++) {
			String oldFolderStr = (String)oldSetting_.getTargetFolderList().get(i);
			File oldFolder = new File(oldFolderStr);
			boolean found = false;
			
			for(int j = 0; j < newSetting_.getTargetFolderList().size(); j++) {
				String newFolderStr = (String)newSetting_.getTargetFolderList().get(j);
				File newFolder = new File(newFolderStr);
				
				// Walks up from the old folder through its parents, so an old /data/docs is kept
				// when /data is a new target, while an old /data is reported when only /data/docs
				// remains.
				File parent = oldFolder;
				while(null != parent) {
					if(parent.equals(newFolder)) {
						found = true;
						break;
					}
					parent = parent.getParentFile();
				}
				
				if(found) {
					break;
				}
			}
			
			if(!found) {
				removedFolderList.add(oldFolderStr);
			}
		}
		
		return removedFolderList;
	}
	
	/**
	 * 不要になった拡張子の一覧を返す
	 */
	public List getRemovedTextExtension() {
		List removedList = new ArrayList();
		if(oldSetting_.getAdditionalTextExtension().length() == 0) {
			return removedList;
		}
		
		// Entries are compared exactly, with no trimming or case folding: old "txt,log,,csv"
		// against new "txt,csv" skips the empty entry and returns [log], and " csv" would not
		// match "csv".
		String[] oldext = oldSetting_.getAdditionalTextExtension().split(",");
		String[] newext = newSetting_.getAdditionalTextExtension().split(",");
		
		for(int i = 0; i < oldext.length; i++) {
			if(oldext[i].length() == 0) {
				continue;
			}
			
			for(int j = 0; j < newext.length; j++) {
				if(oldext[i].equals(newext[j])) {
					break;
				}
				// Reached only when no earlier new entry matched, so arriving at the last index
				// marks the old entry as missing; an old entry listed twice is reported twice.
				if(j == newext.length - 1) {
					removedList.add(oldext[i]);
				}
			}
		}
		
		return removedList;
	}
	
	/**
	 * 不要になった拡張子の一覧を返す(HTML)
	 */
	public List getRemovedHtmlExtension() {
		List removedList = new ArrayList();
		if(oldSetting_.getAdditionalHtmlExtension().length() == 0) {
			return removedList;
		}
		
		String[] oldext = oldSetting_.getAdditionalHtmlExtension().split(",");
		String[] newext = newSetting_.getAdditionalHtmlExtension().split(",");
		
		for(int i = 0; i < oldext.length; i++) {
			if(oldext[i].length() == 0) {
				continue;
			}
			
			for(int j = 0; j < newext.length; j++) {
				if(oldext[i].equals(newext[j])) {
					break;
				}
				if(j == newext.length - 1) {
					removedList.add(oldext[i]);
				}
			}
		}
		
		return removedList;
	}
	
	/**
	 * 不要になった拡張子の一覧を返す(MIME)
	 */
	public List getRemovedMimeExtension() {
		List removedList = new ArrayList();
		if(oldSetting_.getAdditionalMimeExtension().length() == 0) {
			return removedList;
		}
		
		String[] oldext = oldSetting_.getAdditionalMimeExtension().split(",");
		String[] newext = newSetting_.getAdditionalMimeExtension().split(",");
		
		for(int i = 0; i < oldext.length; i++) {
			if(oldext[i].length() == 0) {
				continue;
			}
			
			for(int j = 0; j < newext.length; j++) {
				if(oldext[i].equals(newext[j])) {
					break;
				}
				if(j == newext.length - 1) {
					removedList.add(oldext[i]);
				}
			}
		}
		
		return removedList;
	}
}
