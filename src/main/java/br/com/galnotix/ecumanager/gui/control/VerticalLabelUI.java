package br.com.galnotix.ecumanager.gui.control;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicLabelUI;

/**
 * UI que desenha o texto e o ícone do label girados 90 graus, para rótulos de eixos verticais.
 * Com clockwise false o texto é lido de baixo para cima; com true, de cima para baixo.
 */
public class VerticalLabelUI extends BasicLabelUI {

	private boolean clockwise;

	/**
	 * Reused on every paint instead of allocated; zeroed before each layout since layoutCL writes
	 * into them.
	 */
	private Rectangle paintIconR = new Rectangle();
	private Rectangle paintTextR = new Rectangle();
	private Rectangle paintViewR = new Rectangle();

	public VerticalLabelUI(boolean clockwise) {
		super();
		this.clockwise = clockwise;
	}

	/**
	 * Tamanho do label na horizontal com largura e altura trocadas.
	 */
	@Override
	public Dimension getPreferredSize(JComponent c) {
		Dimension dim = super.getPreferredSize(c);
		// e.g. text that needs 80x16 lying flat asks for 16x80.
		return new Dimension(dim.height, dim.width);
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		JLabel label = (JLabel) c;
		String text = label.getText();
		Icon icon = label.isEnabled() ? label.getIcon() : label.getDisabledIcon();

		if (icon == null && text == null) {
			return;
		}

		FontMetrics fm = label.getFontMetrics(g.getFont());
		Insets insets = c.getInsets();

		// O layout é feito no retângulo girado: a largura do texto corre ao longo da altura do label.
		paintViewR.x = insets.top;
		paintViewR.y = insets.left;
		paintViewR.width = c.getHeight() - (insets.top + insets.bottom);
		paintViewR.height = c.getWidth() - (insets.left + insets.right);
		paintIconR.setBounds(0, 0, 0, 0);
		paintTextR.setBounds(0, 0, 0, 0);

		String clippedText = layoutCL(label, fm, text, icon, paintViewR, paintIconR, paintTextR);

		// A copy of the Graphics, so the rotation does not reach the caller; it is disposed at the
		// end.
		Graphics2D g2 = (Graphics2D) g.create();
		if (clockwise) {
			g2.rotate(Math.PI / 2);
			// Clockwise, a point (x, y) of the rotated layout lands at (width - y, x), so the text
			// origin is the top right corner.
			g2.translate(0, -c.getWidth());
		} else {
			g2.rotate(-Math.PI / 2);
			// Counter-clockwise, (x, y) lands at (y, height - x), so the text origin is the bottom
			// left corner and the text reads upward.
			g2.translate(-c.getHeight(), 0);
		}

		if (icon != null) {
			icon.paintIcon(c, g2, paintIconR.x, paintIconR.y);
		}

		if (text != null) {
			int textX = paintTextR.x;
			// Text is drawn from its baseline, ascent pixels below the top of the text rectangle.
			int textY = paintTextR.y + fm.getAscent();
			if (label.isEnabled()) {
				paintEnabledText(label, g2, clippedText, textX, textY);
			} else {
				paintDisabledText(label, g2, clippedText, textX, textY);
			}
		}

		g2.dispose();
	}
}
