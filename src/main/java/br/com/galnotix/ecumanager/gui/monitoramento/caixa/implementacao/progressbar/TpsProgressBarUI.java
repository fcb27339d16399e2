/*
 * Fills the determinate part of a progress bar with a fixed blue gradient: light blue at the
 * start, mid blue 60% of the way along and dark blue at the end. The filled width comes from
 * getAmountFull, so a bar at a quarter of its range with 200 usable pixels fills 50. Only
 * paintDeterminate is overridden, so indeterminate bars use the base painting.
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

public class TpsProgressBarUI extends BasicProgressBarUI {

    /**
     * These three stops line up with the three colours below; a mismatch in count makes
     * LinearGradientPaint throw.
     */
    private float[] fracs = {0.0f, 0.6f, 1.0f};

    @Override
    protected void paintDeterminate(Graphics g, JComponent c) {
        Graphics2D g2d = (Graphics2D) g;

        Rectangle visibleRect = c.getVisibleRect();

        Point2D start = new Point2D.Float(visibleRect.x, visibleRect.y);
        Point2D end = new Point2D.Float(visibleRect.width, visibleRect.height);

        Color[] colors = {new Color(170, 220, 250), new Color(99, 184, 255), new Color(23, 85, 162)};

        LinearGradientPaint gradient = new LinearGradientPaint(start, end, fracs, colors);

        g2d.setPaint(gradient);

        int amountFull = getAmountFull(c.getInsets(), visibleRect.width, visibleRect.height);
        g2d.fillRect(visibleRect.x, visibleRect.y, amountFull, visibleRect.height);
    }
}
