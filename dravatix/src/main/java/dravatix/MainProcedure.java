/*
 * Turns a document's search snippet into one summary line, using the highlight words parsed from
 * the search text.
 */
package dravatix;

import estraier.Document;

import java.util.ArrayList;
import java.util.List;

/**
 * メインウィンドウに関する処理
 * 
 * ここにUIコードは記述しない
 *
 */
public class MainProcedure {
	/***
	 * 抜粋を取得する
	 * @param doc 対象文書
	 * @param searchText 検索文字列
	 * @param summaryLines スニペット生成に渡す値
	 * @return 一行にまとめた抜粋
	 */
	static String getSummaryText(Document doc, String searchText, int summaryLines) {
	
		// スニペットを取得
		SearchStringParser parser = new SearchStringParser(searchText);
		String snippet = doc.make_snippet(parser.getHighlightWordList(), 1500, 70, summaryLines);
	
		List summaryList = new ArrayList();
		// スニペットは改行区切りで取得されるが、
		// 要約表示上はすべて一行にしたいので、ここで自力で再構築する
		while(snippet != null) {
			// A snippet that ends in a newline yields a final empty line, which still counts in
			// the joining below.
			String oneliner = "";
			if(snippet.indexOf('\n') >= 0) {
				oneliner = snippet.substring(0, snippet.indexOf('\n'));
				snippet = snippet.substring(snippet.indexOf('\n') + 1);
			} else {
				oneliner = snippet;
				snippet = null;
			}
			// Only the text before a tab is kept from each snippet line.
			if(oneliner.indexOf('\t') >= 0) {
				oneliner = oneliner.substring(0, oneliner.indexOf('\t'));
			}
			summaryList.add(oneliner);
		}
		
		// 結果の組み立て
		// 空行と空でない行の境目に .. を入れる
		StringBuffer buf = new StringBuffer();
		// Each change between empty and non-empty lines adds "..", so several blank lines in a row
		// give one marker: [ab, "", "", cd] becomes "ab..cd" and ["", ab] becomes "..ab".
		for(int i = 0; i < summaryList.size(); i++) {
			if(((String)summaryList.get(i)).length() == 0) {
				if(i >= 1 && ((String)summaryList.get(i - 1)).length() > 0) {
					buf.append("..");
				}
				continue;
				
			} else {
				if(i >= 1 && ((String)summaryList.get(i - 1)).length() == 0) {
					buf.append("..");
				}
				buf.append(summaryList.get(i));
			}
		}
		
		return buf.toString();
	
	}
}
