package br.com.galnotix.ecumanager.gui.monitoramento.caixa.implementacao.progressbar;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicProgressBarUI;

/**
 * Fills the bar with a green, yellow, red gradient, so high engine speeds show in red.
 */
public class RpmProgressBarUI extends BasicProgressBarUI {

	/**
	 * Yellow sits at 70% of the length, so red only covers the top of the range.
	 */
	private float[] fracs = {0f, 0.7f, 1.0f};

	@Override
	protected void paintDeterminate(Graphics g, JComponent c) {
		Graphics2D g2d = (Graphics2D) g;

		Rectangle visibleRect = c.getVisibleRect();

		Point2D start = new Point2D.Float(visibleRect.x, visibleRect.y);
		Point2D end = new Point2D.Float(visibleRect.width, visibleRect.height);

		// The colours pair with fracs; LinearGradientPaint needs equal lengths and increasing
		// fractions, else IllegalArgumentException.
		Color[] colors = {new Color(21, 203, 69), Color.yellow, Color.red};

		// The gradient spans the whole visible bar and the fill only uncovers part of it, so red
		// shows only as the fill nears the end.
		LinearGradientPaint gradient = new LinearGradientPaint(start, end, fracs, colors);

		g2d.setPaint(gradient);

		// amountFull is the filled length in pixels for the model value.
		int amountFull = getAmountFull(c.getInsets(), visibleRect.width, visibleRect.height);
		g2d.fillRect(visibleRect.x, visibleRect.y, amountFull, visibleRect.height);
	}
}
