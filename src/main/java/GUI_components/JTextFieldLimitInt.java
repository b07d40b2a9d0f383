package GUI_components;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Document filter for whole numbers: digits only, at most limit of them, and a value within
 * min..max. An empty field is allowed, so the text can be cleared and typed again.
 */
public class JTextFieldLimitInt extends DocumentFilter {

	private int limit;
	private int min;
	private int max;

	public JTextFieldLimitInt(int limit, int min, int max) {
		this.limit = limit;
		this.min = min;
		this.max = max;
	}

	private boolean isValid(String text) {
		if (text.isEmpty()) return true;
		if (text.length() > limit) return false;
		for (int i = 0; i < text.length(); i++) {
			if (!Character.isDigit(text.charAt(i))) return false;
		}
		int val = Integer.parseInt(text);
		return val >= min && val <= max;
	}

	@Override
	public void insertString(FilterBypass fb, int offset, String str, AttributeSet attr) throws BadLocationException {
		replace(fb, offset, 0, str, attr);
	}

	@Override
	public void replace(FilterBypass fb, int offset, int length, String str, AttributeSet attrs) throws BadLocationException {
		String text = fb.getDocument().getText(0, fb.getDocument().getLength());
		String newText = text.substring(0, offset) + (str == null ? "" : str) + text.substring(offset + length);
		if (isValid(newText)) {
			super.replace(fb, offset, length, str, attrs);
		}
	}

	@Override
	public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
		replace(fb, offset, length, "", null);
	}
}
