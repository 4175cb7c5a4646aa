/*
 * 代用品: 全文検索エンジンの Java バインディングの estraier.Result の代わりです。
 * 検索結果の文書 ID とスコア、グループ化で隠れた類似文書を保持します。
 */
package estraier;

import java.util.List;
import java.util.Map;

/**
 * 検索結果です。
 */
public class Result {
	private int[] ids_;
	private int[] scores_;
	/** 表示される文書 ID → {ID, 類似度×10000, ...} */
	private Map shadows_;

	Result(List hits, Map shadows) {
		ids_ = new int[hits.size()];
		scores_ = new int[hits.size()];
		for(int i = 0; i < hits.size(); i++) {
			ids_[i] = ((int[])hits.get(i))[0];
			scores_[i] = ((int[])hits.get(i))[1];
		}
		shadows_ = shadows;
	}

	public int doc_num() {
		return ids_.length;
	}

	public int get_doc_id(int index) {
		return index >= 0 && index < ids_.length ? ids_[index] : -1;
	}

	public int get_score(int index) {
		return index >= 0 && index < scores_.length ? scores_[index] : -1;
	}

	/**
	 * 文書 id の下に隠れた類似文書を {ID, 類似度×10000} の組の並びで返します。
	 */
	public int[] get_shadows(int id) {
		List list = (List)shadows_.get(new Integer(id));
		if(list == null) {
			return new int[0];
		}
		int[] pairs = new int[list.size()];
		for(int i = 0; i < pairs.length; i++) {
			pairs[i] = ((Integer)list.get(i)).intValue();
		}
		return pairs;
	}
}
