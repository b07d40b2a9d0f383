/*
 * Limits a Swing document's length: an insert is passed on as a replace of zero characters, so
 * both edits share one check, and an edit that would pass the limit is dropped whole rather than
 * cut short.
 */
package GUI_components;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Document filter that refuses any edit leaving more than limit characters.
 */
public class JTextFieldLimit extends DocumentFilter {

	private int limit;

	public JTextFieldLimit(int limit) {
		this.limit = limit;
	}

	@Override
	public void insertString(FilterBypass fb, int offset, String str, AttributeSet attr) throws BadLocationException {
		replace(fb, offset, 0, str, attr);
	}

	@Override
	public void replace(FilterBypass fb, int offset, int length, String str, AttributeSet attrs) throws BadLocationException {
		int len = (str == null) ? 0 : str.length();
		// New length is old length minus replaced characters plus inserted ones; with limit 5 and
		// 5 characters present, replacing 2 with 2 gives 5 and passes.
		if (fb.getDocument().getLength() - length + len <= limit) {
			super.replace(fb, offset, length, str, attrs);
		}
	}
}
