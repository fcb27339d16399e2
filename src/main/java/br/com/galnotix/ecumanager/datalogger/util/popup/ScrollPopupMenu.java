/*
 * Keeps the scroll bar as a child of the popup and lays out the other children by hand.
 * preferredLayoutSize caps the height at the usable screen height. layoutContainer shows the bar
 * only when the items overflow and shifts them up by its value. Both the bar's adjustment listener
 * and the mouse wheel lead to a new layout.
 */
package br.com.galnotix.ecumanager.datalogger.util.popup;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;

/**
 * Menu popup com barra de rolagem: a altura fica limitada à área útil da tela e os itens que não
 * cabem são alcançados pela barra ou pela roda do mouse.
 */
public class ScrollPopupMenu extends JPopupMenu {

	/**
	 * Pixels moved per wheel notch and per unit step of the bar.
	 */
	private static final int INCREMENTO_ROLAGEM = 20;

	private final GraphicsConfiguration gc;
	private final JScrollBar scrollBar = new JScrollBar(JScrollBar.VERTICAL);

	public ScrollPopupMenu(GraphicsConfiguration gc) {
		this.gc = gc;
		setLayout(new ScrollPopupMenuLayout());
		scrollBar.setUnitIncrement(INCREMENTO_ROLAGEM);
		// Every change of the bar value runs the layout again, which moves the items by the new
		// value.
		scrollBar.addAdjustmentListener(e -> {
			doLayout();
			repaint();
		});
		super.add(scrollBar);
		addMouseWheelListener(e -> {
			if (scrollBar.isVisible()) {
				// One notch is 20 pixels: value 40 with rotation -1 gives 20. setValue keeps the
				// result between 0 and maximum minus extent, so the wheel cannot scroll past
				// either end.
				int valor = scrollBar.getValue() + e.getWheelRotation() * INCREMENTO_ROLAGEM;
				scrollBar.setValue(valor);
				e.consume();
			}
		});
	}

	/**
	 * Remove os itens do menu, mantendo a barra de rolagem.
	 */
	@Override
	public void removeAll() {
		super.removeAll();
		// super.removeAll also removes the bar, so it is added back here. Resetting it to 0 makes
		// a refilled menu open at its first item.
		scrollBar.setValue(0);
		super.add(scrollBar);
	}

	/**
	 * @return a altura máxima do menu: a área da tela sem as barras do sistema
	 */
	private int getAlturaMaxima() {
		Rectangle tela = gc.getBounds();
		Insets insetsTela = Toolkit.getDefaultToolkit().getScreenInsets(gc);
		// For example, a 1080-pixel screen with a 40-pixel bottom bar gives 1040.
		return tela.height - insetsTela.top - insetsTela.bottom;
	}

	private class ScrollPopupMenuLayout implements LayoutManager {

		@Override
		public void addLayoutComponent(String name, Component comp) {
		}

		@Override
		public void removeLayoutComponent(Component comp) {
		}

		@Override
		public Dimension preferredLayoutSize(Container parent) {
			int largura = 0;
			int altura = 0;
			for (Component comp : parent.getComponents()) {
				if (comp != scrollBar && comp.isVisible()) {
					Dimension pref = comp.getPreferredSize();
					largura = Math.max(largura, pref.width);
					altura += pref.height;
				}
			}
			Insets insets = parent.getInsets();
			// When the items are taller than this, the height is cut and the bar width is added,
			// so the bar does not cover the items.
			int alturaDisponivel = getAlturaMaxima() - insets.top - insets.bottom;
			if (altura > alturaDisponivel) {
				altura = alturaDisponivel;
				largura += scrollBar.getPreferredSize().width;
			}
			return new Dimension(largura + insets.left + insets.right, altura + insets.top + insets.bottom);
		}

		@Override
		public Dimension minimumLayoutSize(Container parent) {
			return preferredLayoutSize(parent);
		}

		@Override
		public void layoutContainer(Container parent) {
			Insets insets = parent.getInsets();
			int larguraUtil = parent.getWidth() - insets.left - insets.right;
			int alturaUtil = parent.getHeight() - insets.top - insets.bottom;

			int alturaTotal = 0;
			for (Component comp : parent.getComponents()) {
				if (comp != scrollBar && comp.isVisible()) {
					alturaTotal += comp.getPreferredSize().height;
				}
			}

			boolean rolagem = alturaTotal > alturaUtil;
			scrollBar.setVisible(rolagem);
			if (rolagem) {
				int larguraBarra = scrollBar.getPreferredSize().width;
				larguraUtil -= larguraBarra;
				// Stops the last item from scrolling above the bottom edge: with 1000 pixels of
				// items in a 400-pixel area, the value is at most 600.
				int valor = Math.min(scrollBar.getValue(), alturaTotal - alturaUtil);
				scrollBar.setValues(valor, alturaUtil, 0, alturaTotal);
				scrollBar.setBlockIncrement(alturaUtil);
				scrollBar.setBounds(insets.left + larguraUtil, insets.top, larguraBarra, alturaUtil);
			}

			// Items start above the top by the bar value. At value 600, a 1000-pixel list ends
			// exactly at the bottom of the area.
			int y = insets.top - (rolagem ? scrollBar.getValue() : 0);
			for (Component comp : parent.getComponents()) {
				if (comp != scrollBar && comp.isVisible()) {
					int altura = comp.getPreferredSize().height;
					comp.setBounds(insets.left, y, larguraUtil, altura);
					y += altura;
				}
			}
		}
	}
}
