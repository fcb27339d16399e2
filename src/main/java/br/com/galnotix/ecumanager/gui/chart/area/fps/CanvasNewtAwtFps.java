package br.com.galnotix.ecumanager.gui.chart.area.fps;

import com.jogamp.opengl.GLAnimatorControl;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.util.FPSAnimator;

import java.awt.Panel;

import org.jzy3d.chart.factories.IChartComponentFactory;
import org.jzy3d.plot3d.rendering.canvas.IScreenCanvas;
import org.jzy3d.plot3d.rendering.canvas.Quality;
import org.jzy3d.plot3d.rendering.scene.Scene;
import org.jzy3d.plot3d.rendering.view.View;

/**
 * AWT canvas that the 3D chart is shown on, with its own FPSAnimator of FPS frames per second that
 * the chart starts and stops (no OpenGL drawable is attached to it, as the jzy3d stand-in draws
 * nothing). GraficoArea.descarregar reaches the animator field by reflection to stop it, so the
 * field must stay declared here with that name.
 */
public class CanvasNewtAwtFps extends Panel implements IScreenCanvas {

  private static final long serialVersionUID = 1L;

  /**
   * 25 frames per second is one frame every 40 ms while the animator runs.
   */
  private static final int FPS = 25;

  private View view;
  private FPSAnimator animator;

  public CanvasNewtAwtFps(IChartComponentFactory factory, Scene scene, Quality quality, GLCapabilities capabilities, boolean traceGL, boolean debugGL) {
    view = scene.newView(this, quality);
    // Created but not started here; the chart starts and stops it.
    animator = new FPSAnimator(FPS);
  }

  @Override
  public View getView() {
    return view;
  }

  @Override
  public GLAnimatorControl getAnimator() {
    return animator;
  }

  @Override
  public void display() {
    // repaint only queues a repaint on the AWT thread; it does not draw before returning.
    repaint();
  }

  /**
   * Stops the animator and drops the view. Safe to call more than once.
   */
  @Override
  public void dispose() {
    // The isStarted check lets dispose run again after the animator has stopped; getView returns
    // null afterwards.
    if (animator.isStarted()) {
      animator.stop();
    }
    view = null;
  }
}
