package GUI_components;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.SwingUtilities;

/**
 * A left aligned FlowLayout whose preferred and minimum sizes wrap the components into rows as
 * wide as the enclosing container (the viewport when the target is the view of a JScrollPane).
 * The target then grows downwards and scrolls vertically instead of forming one long row.
 */
public class WrapLayout extends FlowLayout {

	private static final long serialVersionUID = -2786409235364916245L;
	/**
	 * Width used while the enclosing container has no size yet: everything goes in one row.
	 */
	private static final int NO_WIDTH = Integer.MAX_VALUE;
	// Enclosing width at the last layoutContainer call
	private int laidOutWidth = -1;

	public WrapLayout() {
		super(FlowLayout.LEFT);
	}

	@Override
	public Dimension preferredLayoutSize(Container target) {
		return layoutSize(target, true);
	}

	@Override
	public Dimension minimumLayoutSize(Container target) {
		return layoutSize(target, false);
	}

	/**
	 * A scroll pane asks for the preferred size before it gives its viewport the new width, so
	 * after a width change the target is validated once more, and the scroll bars are then
	 * chosen from rows that fit the new width.
	 */
	@Override
	public void layoutContainer(final Container target) {
		super.layoutContainer(target);
		int width = wrapWidth(target);
		if (width != laidOutWidth) {
			laidOutWidth = width;
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					target.revalidate();
					target.repaint();
				}
			});
		}
	}

	/**
	 * Inner width of the enclosing container, or NO_WIDTH while it is 0.
	 */
	private int wrapWidth(Container target) {
		Container box = target.getParent();
		if (box == null)
			box = target;
		Insets in = box.getInsets();
		int width = box.getWidth() - in.left - in.right;
		return width > 0 ? width : NO_WIDTH;
	}

	/**
	 * Places the visible components in rows the way FlowLayout.layoutContainer does for a
	 * target of the wrap width, and returns the size of those rows plus the gaps and insets.
	 */
	private Dimension layoutSize(Container target, boolean preferred) {
		synchronized (target.getTreeLock()) {
			Insets insets = target.getInsets();
			int hgap = getHgap();
			int vgap = getVgap();
			// Room for the components of a row, reckoned as FlowLayout does
			int maxWidth = wrapWidth(target) - insets.left - insets.right - hgap * 2;
			int rowWidth = 0;
			int rowHeight = 0;
			int widest = 0;
			int height = 0;
			for (int i = 0; i < target.getComponentCount(); i++) {
				Component c = target.getComponent(i);
				if (!c.isVisible())
					continue;
				Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
				// FlowLayout starts a new row when the component itself (without the gap
				// before it) would pass maxWidth
				if (rowWidth > 0 && rowWidth + d.width > maxWidth) {
					widest = Math.max(widest, rowWidth);
					height += rowHeight + vgap;
					rowWidth = 0;
					rowHeight = 0;
				}
				if (rowWidth > 0)
					rowWidth += hgap;
				rowWidth += d.width;
				rowHeight = Math.max(rowHeight, d.height);
			}
			widest = Math.max(widest, rowWidth);
			height += rowHeight;
			// A row may run up to one gap past maxWidth, into the right margin. It still fits
			// the enclosing width, so report that width and no horizontal scroll bar shows.
			if (widest > maxWidth && widest <= maxWidth + hgap)
				widest = maxWidth;
			return new Dimension(widest + insets.left + insets.right + hgap * 2,
					height + insets.top + insets.bottom + vgap * 2);
		}
	}
}
