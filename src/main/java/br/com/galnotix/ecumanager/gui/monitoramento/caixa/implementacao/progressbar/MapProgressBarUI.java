/*
 * Fills the determinate part of a progress bar with a fixed yellow-to-orange-to-red gradient. The
 * orange stop sits 30% of the way along the gradient, so red covers most of the far end. Only the
 * width from getAmountFull is painted, at full height from the visible rectangle's left edge.
 * Indeterminate mode keeps the base painting.
 */
package br.com.galnotix.ecumanager.gui.monitoramento.caixa.implementacao.progressbar;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicProgressBarUI;

public class MapProgressBarUI extends BasicProgressBarUI {

	private float[] fracs = {0f, 0.3f, 1.0f};

	@Override
	protected void paintDeterminate(Graphics g, JComponent c) {
		Graphics2D g2d = (Graphics2D) g;

		Rectangle visibleRect = c.getVisibleRect();

		Point2D start = new Point2D.Float(visibleRect.x, visibleRect.y);
		Point2D end = new Point2D.Float(visibleRect.width, visibleRect.height);

		Color[] colors = {Color.yellow, Color.orange, Color.red};

		LinearGradientPaint gradient = new LinearGradientPaint(start, end, fracs, colors);

		g2d.setPaint(gradient);

		int amountFull = getAmountFull(c.getInsets(), visibleRect.width, visibleRect.height);
		g2d.fillRect(visibleRect.x, visibleRect.y, amountFull, visibleRect.height);
	}
}
