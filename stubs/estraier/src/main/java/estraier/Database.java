/*
 * 代用品: 全文検索エンジンの Java バインディングの estraier.Database の代わりです。
 * インデクスフォルダの中のファイル documents.ser に全文書を保存し、開くときに読み込み、
 * 書き込みモードで閉じるときに書き直します。
 */
package estraier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 文書データベースです。
 */
public class Database {
	public static final int DBREADER = 1;
	public static final int DBWRITER = 2;
	public static final int DBCREAT = 4;

	public static final int ERRNOERR = 0;
	public static final int ERRINVAL = 1;
	public static final int ERRACCES = 2;
	public static final int ERRNOITEM = 5;
	public static final int ERRIO = 6;

	private static final String STORE_FILE = "documents.ser";

	private File store_ = null;
	private boolean writable_ = false;
	private int error_ = ERRNOERR;
	private int nextId_ = 1;
	/** 文書 ID → 文書 */
	private TreeMap docs_ = new TreeMap();

	public Database() {
	}

	public boolean open(String name, int mode) {
		File folder = new File(name);
		File store = new File(folder, STORE_FILE);
		if(!store.isFile()) {
			if((mode & DBCREAT) == 0 || !(folder.isDirectory() || folder.mkdirs())) {
				error_ = (mode & DBCREAT) == 0 ? ERRNOITEM : ERRIO;
				return false;
			}
		} else {
			try {
				ObjectInputStream in = new ObjectInputStream(new FileInputStream(store));
				try {
					nextId_ = in.readInt();
					docs_ = (TreeMap)in.readObject();
				} finally {
					in.close();
				}
			} catch(Exception e) {
				error_ = ERRIO;
				return false;
			}
		}
		store_ = store;
		writable_ = (mode & DBWRITER) != 0;
		error_ = ERRNOERR;
		return true;
	}

	public boolean close() {
		if(store_ == null) {
			error_ = ERRINVAL;
			return false;
		}
		boolean ok = true;
		if(writable_) {
			// 一時ファイルに書いてから置き換えるので、読み手が書きかけのファイルを読むことはありません。
			File temp = new File(store_.getParentFile(), STORE_FILE + ".tmp");
			try {
				ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp));
				try {
					out.writeInt(nextId_);
					out.writeObject(docs_);
				} finally {
					out.close();
				}
				ok = temp.renameTo(store_);
			} catch(IOException e) {
				ok = false;
			}
		}
		if(!ok) {
			error_ = ERRIO;
		}
		store_ = null;
		return ok;
	}

	public int error() {
		return error_;
	}

	public static String err_msg(int ecode) {
		switch(ecode) {
		case ERRNOERR: return "no error";
		case ERRINVAL: return "invalid argument";
		case ERRACCES: return "access forbidden";
		case ERRNOITEM: return "no item found";
		case ERRIO: return "I/O error";
		default: return "miscellaneous error";
		}
	}

	/**
	 * 条件に合う文書を、スコアの高い順、同じスコアは ID の順に返します。
	 * グループ化の指定があれば、先に表示される文書に似た文書をその下に隠します。
	 */
	public Result search(Condition cond) {
		List hits = new ArrayList();
		for(Iterator it = docs_.values().iterator(); it.hasNext(); ) {
			Document doc = (Document)it.next();
			int score = cond.score(doc);
			if(score >= 0) {
				hits.add(new int[] { doc.id(), score });
			}
		}
		Collections.sort(hits, new java.util.Comparator() {
			public int compare(Object a, Object b) {
				int[] x = (int[])a;
				int[] y = (int[])b;
				return x[1] != y[1] ? y[1] - x[1] : x[0] - y[0];
			}
		});

		List shown = new ArrayList();
		Map shadows = new HashMap();
		for(int i = 0; i < hits.size(); i++) {
			int[] hit = (int[])hits.get(i);
			Document doc = get_doc(hit[0], 0);
			Integer parent = null;
			double similarity = 0.0;
			for(int j = 0; cond.eclipse_ >= 0.0 && parent == null && j < shown.size(); j++) {
				int shownId = ((int[])shown.get(j))[0];
				similarity = doc.similarity(get_doc(shownId, 0));
				if(similarity >= cond.eclipse_ && similarity > 0.0) {
					parent = new Integer(shownId);
				}
			}
			if(parent != null) {
				List list = (List)shadows.get(parent);
				if(list == null) {
					list = new ArrayList();
					shadows.put(parent, list);
				}
				list.add(new Integer(hit[0]));
				list.add(new Integer((int)Math.round(similarity * 10000)));
			} else if(cond.max_ < 0 || shown.size() < cond.max_) {
				shown.add(hit);
			}
		}
		return new Result(shown, shadows);
	}

	public Document get_doc(int id, int options) {
		Document doc = (Document)docs_.get(new Integer(id));
		if(doc == null) {
			error_ = ERRNOITEM;
		}
		return doc;
	}

	public boolean out_doc(int id, int options) {
		if(!writable_) {
			error_ = ERRACCES;
			return false;
		}
		if(docs_.remove(new Integer(id)) == null) {
			error_ = ERRNOITEM;
			return false;
		}
		return true;
	}

	/**
	 * 文書を登録します。同じ @uri の文書があれば置き換えます。
	 */
	public boolean put_doc(Document doc, int options) {
		if(!writable_ || doc.attr("@uri") == null) {
			error_ = writable_ ? ERRINVAL : ERRACCES;
			return false;
		}
		for(Iterator it = docs_.values().iterator(); it.hasNext(); ) {
			if(doc.attr("@uri").equals(((Document)it.next()).attr("@uri"))) {
				it.remove();
			}
		}
		doc.id_ = nextId_++;
		docs_.put(new Integer(doc.id_), doc);
		return true;
	}

	/**
	 * 全文書を ID の順に返します (estcmd 用)。
	 */
	List documents() {
		return new ArrayList(docs_.values());
	}
}
