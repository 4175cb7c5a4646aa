/*
 * A command-line remover that opens the index at the given path and deletes every document whose
 * @uri starts with "selvavo", leaving others in place. It prints each removed ID, or an error line
 * when the index cannot be opened.
 */
package selvavo.remover;

import estraier.Condition;
import estraier.Database;
import estraier.Result;

public class Main {

	/**
	 * Constructor for Main.
	 */
	public Main() {
		super();
	}

	/**
	 * Main
	 * @param args 先頭要素にインデクスのパス
	 */
	public static void main(String[] args) {
        assert (args != null) : "引数がありません"; // 必ず、インデクスパスが指定されているはず
        String indexPath = args[0];
        
        Database heDatabase = new Database();
        
        // 書き込み可能なオプションで開く
        if (!heDatabase.open(indexPath, Database.DBWRITER | Database.DBCREAT)) {
            System.err.println("error: " + heDatabase.err_msg(heDatabase.error()));
            return;
        }
        
        // hidemarumailで始まるURIを持つドキュメントを対象とする
        Condition cond = new Condition();
        // A prefix match on the string "selvavo", which every URI the indexer writes starts with;
        // [UVSET] lets the phrase match all documents, so the attribute alone selects.
        cond.add_attr("@uri STRBW selvavo");
        cond.set_phrase("[UVSET]");
        
        // すべての該当ドキュメントを検索して削除
        Result result = heDatabase.search(cond);
        // The IDs come from one search made before any removal, so each loop pass reads the same
        // result.
        for (int i = 0; i < result.doc_num(); ++i) {
        	System.out.println("Removing ID: " + result.get_doc_id(i));
            heDatabase.out_doc(result.get_doc_id(i), 0);
        }

        if (heDatabase != null) {
            heDatabase.close();
        }
    }
}
