/*
 * STAND-IN for the jzy3d 1.0.x 3D chart library (org.jzy3d), which no registry here serves.
 * Only the members that the project calls, in the 1.0.x API shape, written from the project's
 * callers (gui/chart/area/*, Mapa3dTablePanel). The colour maps compute real colours (they colour
 * the 2D table cells); the 3D chart itself is not drawn.
 */
package org.jzy3d.chart;

import java.util.ArrayList;
import java.util.List;

import org.jzy3d.chart.controllers.camera.AbstractCameraController;
import org.jzy3d.chart.factories.IChartComponentFactory;
import org.jzy3d.maths.BoundingBox3d;
import org.jzy3d.maths.Scale;
import org.jzy3d.plot3d.primitives.AbstractDrawable;
import org.jzy3d.plot3d.primitives.axes.layout.AxeBoxLayout;
import org.jzy3d.plot3d.primitives.axes.layout.IAxeLayout;
import org.jzy3d.plot3d.rendering.canvas.ICanvas;
import org.jzy3d.plot3d.rendering.canvas.IScreenCanvas;
import org.jzy3d.plot3d.rendering.canvas.Quality;
import org.jzy3d.plot3d.rendering.scene.Scene;
import org.jzy3d.plot3d.rendering.view.View;

/**
 * A 3D chart: its scene, the canvas the factory gives it, the canvas's view, the axis layout, the
 * z scale and the camera controllers attached to it.
 */
public class Chart {

    private Scene scene;
    private ICanvas canvas;
    private View view;
    private IAxeLayout axeLayout = new AxeBoxLayout();
    private Scale scale;
    private List<AbstractCameraController> controllers = new ArrayList<>();

    /**
     * The stand-in draws no OpenGL, so no GL capabilities are chosen for the canvas.
     */
    public Chart(IChartComponentFactory factory, Quality quality, String windowingToolkit) {
        scene = new Scene();
        canvas = factory.newCanvas(factory, scene, quality, windowingToolkit, null);
        view = canvas.getView();
    }

    public Scene getScene() {
        return scene;
    }

    public IAxeLayout getAxeLayout() {
        return axeLayout;
    }

    public View getView() {
        return view;
    }

    public ICanvas getCanvas() {
        return canvas;
    }

    public void startAnimator() {
        if (canvas instanceof IScreenCanvas) {
            ((IScreenCanvas) canvas).getAnimator().start();
        }
    }

    public void stopAnimator() {
        if (canvas instanceof IScreenCanvas) {
            ((IScreenCanvas) canvas).getAnimator().stop();
        }
    }

    public void addController(AbstractCameraController controller) {
        controllers.add(controller);
    }

    public List<AbstractCameraController> getControllers() {
        return controllers;
    }

    public void removeDrawable(AbstractDrawable drawable) {
        scene.getGraph().remove(drawable);
    }

    /**
     * The z range shown: the one last set, or else the extent of the scene.
     */
    public Scale getScale() {
        if (scale == null) {
            BoundingBox3d bounds = scene.getGraph().getBounds();
            return new Scale(bounds.getZmin(), bounds.getZmax());
        }
        return new Scale(scale.getMin(), scale.getMax());
    }

    public void setScale(Scale scale, boolean notify) {
        this.scale = new Scale(scale.getMin(), scale.getMax());
        if (notify && canvas instanceof IScreenCanvas) {
            ((IScreenCanvas) canvas).display();
        }
    }

    public void clear() {
        scene.clear();
        scale = null;
    }

    public void dispose() {
        for (AbstractCameraController controller : controllers) {
            controller.stopThreadController();
        }
        controllers.clear();
        canvas.dispose();
        scene.dispose();
        view.dispose();
    }
}
