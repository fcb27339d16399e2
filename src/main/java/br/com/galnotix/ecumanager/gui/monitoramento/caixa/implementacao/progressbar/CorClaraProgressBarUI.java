/*
 * Paints the filled part of a determinate progress bar with a three-stop gradient taken from one
 * base colour: brighter at the start, the base colour at the midpoint and darker at the end. The
 * filled width comes from BasicProgressBarUI.getAmountFull, so a bar with no insets at half its
 * range and 200 pixels wide fills 100 pixels.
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

public class CorClaraProgressBarUI extends BasicProgressBarUI {

	/**
	 * Stop positions must rise strictly and match the three colours, or LinearGradientPaint
	 * throws.
	 */
	private float[] fracs = {0f, 0.5f, 1.0f};
	private Color cor;

	public CorClaraProgressBarUI(Color cor) {
		this.cor = cor;
	}

	@Override
	protected void paintDeterminate(Graphics g, JComponent c) {
		Graphics2D g2d = (Graphics2D) g;

		Rectangle visibleRect = c.getVisibleRect();

		Point2D start = new Point2D.Float(visibleRect.x, visibleRect.y);
		Point2D end = new Point2D.Float(visibleRect.width, visibleRect.height);

		Color[] colors = {cor.brighter(), cor, cor.darker()};

		LinearGradientPaint gradient = new LinearGradientPaint(start, end, fracs, colors);

		g2d.setPaint(gradient);

		int amountFull = getAmountFull(c.getInsets(), visibleRect.width, visibleRect.height);
		g2d.fillRect(visibleRect.x, visibleRect.y, amountFull, visibleRect.height);
	}
}
