/*
 * Colours every case-insensitive occurrence of each keyword in a styled text line in bold, with
 * keyword i taking palette colour i modulo the palette size. The text widget calls lineGetStyle
 * for each line and uses event.styles as the result.
 */
package dravatix;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.LineStyleEvent;
import org.eclipse.swt.custom.LineStyleListener;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

public class HighlightListener implements LineStyleListener {
	private static final RGB[] HIGHLIGHT_COLORS = new RGB[] {
		new RGB(255,255,36),
		new RGB(122,253,115),
		new RGB(251,162,249),
		new RGB(117,251,241),
		new RGB(255,179,102),
	};
	
	private List keywordList_;
	public HighlightListener(List keywordList) {
		keywordList_ = keywordList;
	}

	public void lineGetStyle(LineStyleEvent event) {
		String line = event.lineText;
		
		ArrayList ranges = new ArrayList();
		
		for(int i = 0; i < keywordList_.size(); i++) {
			int start = 0;
			int len = 0;
			int bgcolor_index = i % HIGHLIGHT_COLORS.length;
			
			String searchstr = keywordList_.get(i).toString();
			// 空のキーワードは一致位置が進まないので対象外
			while((len = searchstr.length()) > 0 &&
					((start = line.toLowerCase().indexOf(searchstr.toLowerCase(), start)) != -1)) {
				StyleRange range = new StyleRange();
				// StyleRange starts are offsets into the whole text, so the position found within
				// the line is shifted by lineOffset.
				range.start = event.lineOffset + start;
				range.length = len;
				range.background = new Color(event.display, HIGHLIGHT_COLORS[bgcolor_index]);
				range.fontStyle = SWT.BOLD;
				
				ranges.add(range);
		
				// The search resumes after the match, so overlapping matches are skipped: "aa" in
				// "aaa" is highlighted once, at 0.
				start = start + len;
			}
		}
		
		event.styles = (StyleRange[])ranges.toArray(new StyleRange[ranges.size()]);

	}
}
