/*
 * STAND-IN for the jzy3d 1.0.x 3D chart library (org.jzy3d), which no registry here serves.
 * Only the members that the project calls, in the 1.0.x API shape, written from the project's
 * callers (gui/chart/area/*, Mapa3dTablePanel). The colour maps compute real colours (they colour
 * the 2D table cells); the 3D chart itself is not drawn.
 */
package org.jzy3d.plot3d.rendering.view;

import org.jzy3d.colors.Color;
import org.jzy3d.maths.Coord2d;
import org.jzy3d.plot3d.rendering.canvas.ICanvas;
import org.jzy3d.plot3d.rendering.canvas.Quality;
import org.jzy3d.plot3d.rendering.scene.Scene;

/**
 * The camera on a scene: its viewpoint (azimuth, elevation in radians) and background.
 */
public class View {

    private static final float ELEVACAO_MAX = (float) (Math.PI / 2);

    private Scene scene;
    private ICanvas canvas;
    private Quality quality;
    private float azimute = (float) (-Math.PI / 4);
    private float elevacao = (float) (Math.PI / 4);
    private Color backgroundColor = new Color(0f, 0f, 0f, 1f);

    public View(Scene scene, ICanvas canvas, Quality quality) {
        this.scene = scene;
        this.canvas = canvas;
        this.quality = quality;
    }

    /**
     * Turns the viewpoint by move.x in azimuth and move.y in elevation; the elevation stops at
     * straight above or below.
     */
    public synchronized void rotate(Coord2d move) {
        azimute += move.x;
        elevacao = Math.max(-ELEVACAO_MAX, Math.min(ELEVACAO_MAX, elevacao + move.y));
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void dispose() {
        scene = null;
        canvas = null;
    }
}
