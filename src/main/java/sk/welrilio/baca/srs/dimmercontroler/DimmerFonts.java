package sk.welrilio.baca.srs.dimmercontroler;

import java.awt.Font;

/**
 * Fonts of the GUI. The Purista typeface is asked for by its family name; where it is not
 * installed, Java falls back to its default font.
 */
public class DimmerFonts {

	public Font getFontPurista(int style, float size) {
		return new Font("Purista", style, 1).deriveFont(size);
	}
}
