package GUI_components;

import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * Slider look of the scene and console sliders.
 */
public class SliderUI extends BasicSliderUI {

	public SliderUI(JSlider b) {
		super(b);
	}
}
