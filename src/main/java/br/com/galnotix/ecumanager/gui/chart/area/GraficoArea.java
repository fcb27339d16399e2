/*
 * Renders a grid of values as a shaded 3D surface in a jzy3d chart drawn on a NEWT canvas, with
 * columns along X, rows along Y and each cell value as Z. The constructor builds one four-vertex
 * polygon per pair of adjacent rows and columns, a row-major list of grid points, the Z range and
 * the colour mapper. atualizarValores later moves those same polygons in place and recolours only
 * when the Z range changes. selecionarPosicao passes a row/column selection to
 * SelectedColorMapper, which darkens that area, and descarregar stops the threads and releases the
 * chart, leaving the chart fields null.
 */
package br.com.galnotix.ecumanager.gui.chart.area;

import br.com.galnotix.ecumanager.gui.chart.area.fps.CanvasNewtAwtFps;

import com.jogamp.newt.event.MouseEvent;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.util.FPSAnimator;

import java.awt.Color;
import java.awt.Component;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.UIManager;

import org.jzy3d.chart.Chart;
import org.jzy3d.chart.controllers.camera.AbstractCameraController;
import org.jzy3d.chart.controllers.mouse.camera.NewtCameraMouseController;
import org.jzy3d.chart.factories.IChartComponentFactory;
import org.jzy3d.chart.factories.NewtChartComponentFactory;
import org.jzy3d.colors.colormaps.ColorMapRedAndGreen;
import org.jzy3d.maths.Coord2d;
import org.jzy3d.maths.Coord3d;
import org.jzy3d.maths.Scale;
import org.jzy3d.plot3d.primitives.Point;
import org.jzy3d.plot3d.primitives.Polygon;
import org.jzy3d.plot3d.primitives.Shape;
import org.jzy3d.plot3d.primitives.axes.layout.renderers.FixedDecimalTickRenderer;
import org.jzy3d.plot3d.primitives.axes.layout.renderers.IntegerTickRenderer;
import org.jzy3d.plot3d.rendering.canvas.ICanvas;
import org.jzy3d.plot3d.rendering.canvas.Quality;
import org.jzy3d.plot3d.rendering.scene.Scene;

public class GraficoArea {

  private Chart chart;
  private SelectedColorMapper mapper;
  /**
   * Grid points in row-major order, so point (row, col) sits at index row * colunas.length + col;
   * getColorCell relies on this layout, which only holds all points when there are at least two
   * columns.
   */
  private List<Coord3d> listCoordenadas = new Vector<Coord3d>();
  private NewtCameraMouseController mouseController;
  private Shape surface;

  private double[] colunas, linhas;
  private double[][] valores;
  private int[] rowsSel, colsSel;
  /**
   * Seeded with opposite extremes so the first value read replaces both; atualizarValores
   * overwrites them whenever the range changes.
   */
  private double minZ = Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
  /**
   * Cell polygons in creation order, so cell (l, c) is at index l * (colunas.length - 1) + c;
   * atualizarValores finds them with that formula.
   */
  private List<Polygon> polygons;

  public GraficoArea(double[][] valores, double[] linhas, double[] colunas, String rotuloX, String rotuloY, String rotuloZ, int casasDecimaisZ, double rotacaoX, double rotacaoY) {
    this(valores, linhas, colunas, rotuloX, rotuloY, rotuloZ, casasDecimaisZ, rotacaoX, rotacaoY, true);
  }

  public GraficoArea(double[][] valores, double[] linhas, double[] colunas, String rotuloX, String rotuloY, String rotuloZ, int casasDecimaisZ, double rotacaoX, double rotacaoY, boolean temRotacao) {

    // clone on a double[][] copies only the outer array, so the rows of valores stay shared with
    // the caller.
    this.valores = valores.clone();
    this.linhas = linhas.clone();
    this.colunas = colunas.clone();

    polygons = new Vector<Polygon>();

    // Assumes valores has linhas.length rows, each holding at least colunas.length entries.
    for (int l = 0; l < linhas.length; l++) {
      for (int c = 0; c < colunas.length; c++) {
        if (valores[l][c] > maxZ) {
          maxZ = valores[l][c];
        }
        if (valores[l][c] < minZ) {
          minZ = valores[l][c];
        }
      }
    }

    // Each pass joins four neighbouring grid points into a quad, going round (c,l), (c+1,l),
    // (c+1,l+1), (c,l+1); a grid of R rows and C columns gives (R-1)*(C-1) polygons, none when
    // either count is below 2.
    for (int l = 0; l < linhas.length - 1; l++) {
      for (int c = 0; c < colunas.length - 1; c++) {
        Polygon polygon = new Polygon();
        polygon.add(new Point(new Coord3d(colunas[c], linhas[l], valores[l][c])));
        polygon.add(new Point(new Coord3d(colunas[c + 1], linhas[l], valores[l][c + 1])));
        polygon.add(new Point(new Coord3d(colunas[c + 1], linhas[l + 1], valores[l + 1][c + 1])));
        polygon.add(new Point(new Coord3d(colunas[c], linhas[l + 1], valores[l + 1][c])));
        polygons.add(polygon);

        // Adds each point of row l except the last column, which is added once when c reaches the
        // second-to-last column, so every non-final row contributes exactly colunas.length points.
        listCoordenadas.add(new Coord3d(colunas[c], linhas[l], valores[l][c]));
        if (c == (colunas.length - 2)) {
          listCoordenadas.add(new Coord3d(colunas[c + 1], linhas[l], valores[l][c + 1]));
        }
      }
    }

    // The quad loop never starts from the last row, so that row's points are appended here to
    // finish the row-major list.
    if (linhas.length > 1) {
      for (int c = 0; c < colunas.length; c++) {
        listCoordenadas.add(new Coord3d(colunas[c], linhas[linhas.length - 1], valores[linhas.length - 1][c]));
      }
    }

    surface = new Shape(polygons);

    // Colours from the surface's own Z bounds; rowsSel and colsSel are still null here, so nothing
    // is shaded yet.
    aplicarCor();

    // Factory override so the chart draws on CanvasNewtAwtFps; the windowingToolkit argument is
    // not used.
    NewtChartComponentFactory f = new NewtChartComponentFactory() {
      @Override
      public ICanvas newCanvas(IChartComponentFactory factory, Scene scene, Quality quality, String windowingToolkit, GLCapabilities capabilities) {
        return new CanvasNewtAwtFps(factory, scene, quality, capabilities, false, false);
      }
    };

    chart = f.newChart(Quality.Advanced, IChartComponentFactory.Toolkit.newt);
    chart.getScene().getGraph().add(surface);

    chart.getAxeLayout().setXAxeLabel(rotuloX);
    chart.getAxeLayout().setYAxeLabel(rotuloY);
    chart.getAxeLayout().setZAxeLabel(rotuloZ);

    // Initial view angle comes from the caller's rotation values.
    chart.getView().rotate(new Coord2d(rotacaoX, rotacaoY));

    // X ticks start as integers and Y ticks with two decimals; setarTickEixoX and setarTickEixoY
    // can replace them later.
    chart.getAxeLayout().setXTickRenderer(new IntegerTickRenderer());
    chart.getAxeLayout().setYTickRenderer(new FixedDecimalTickRenderer(2));
    chart.getAxeLayout().setZTickRenderer(new FixedDecimalTickRenderer(casasDecimaisZ));

    // Takes the current Swing look-and-feel panel colour so the chart matches the surrounding
    // panels.
    Color cor = UIManager.getColor("Panel.background");
    chart.getView().setBackgroundColor(new org.jzy3d.colors.Color(cor.getRed(), cor.getGreen(), cor.getBlue()));

    // The empty override makes the mouse wheel do nothing, so it cannot zoom; the rest of the
    // mouse handling is the parent's.
    mouseController = new NewtCameraMouseController(chart) {
      @Override
      public void mouseWheelMoved(MouseEvent e) {
      }
    };

    // Only with rotation enabled are the controller thread and the animator started; descarregar
    // stops both.
    if (temRotacao) {
      mouseController.startThreadController();
      chart.startAnimator();
    }

  }

  public void setarCorFundo(Color cor) {
    chart.getView().setBackgroundColor(new org.jzy3d.colors.Color(cor.getRed(), cor.getGreen(), cor.getBlue()));
  }

  /**
   * Zero selects the integer renderer; any other count gives a fixed-decimal renderer with that
   * many places.
   */
  public void setarTickEixoX(int casasDecimais) {
    if (casasDecimais == 0) {
      chart.getAxeLayout().setXTickRenderer(new IntegerTickRenderer());
    } else {
      chart.getAxeLayout().setXTickRenderer(new FixedDecimalTickRenderer(casasDecimais));
    }
  }

  public void setarTickEixoY(int casasDecimais) {
    if (casasDecimais == 0) {
      chart.getAxeLayout().setYTickRenderer(new IntegerTickRenderer());
    } else {
      chart.getAxeLayout().setYTickRenderer(new FixedDecimalTickRenderer(casasDecimais));
    }
  }

  private void aplicarCor() {
    aplicarCor(surface.getBounds().getZmin(), surface.getBounds().getZmax());
  }

  private void aplicarCor(double min, double max) {
    // widens the color range so the extremes do not saturate
    double x = (max - min) * 0.35;
    // A new mapper is built on each call from the current selection arrays, so a selection change
    // takes effect only through this method.
    surface.setColorMapper(new SelectedColorMapper(new ColorMapRedAndGreen(), min - x, max + x, new org.jzy3d.colors.Color(1f, 1f, 1f, 1f), linhas, colunas, rowsSel, colsSel));
    surface.setWireframeDisplayed(true);
    surface.setWireframeColor(org.jzy3d.colors.Color.GRAY);
    surface.setWireframeWidth(0.8f);

    // Kept so getColorCell can read colours without the selection shading.
    mapper = (SelectedColorMapper) surface.getColorMapper();
  }

  public Component getComponent() {
    if (chart == null) {
      return null;
    }
    // Returns null after descarregar has cleared the chart.
    return (Component) chart.getCanvas();
  }

  /**
   * Stops the animator and every controller thread first so nothing redraws while the scene,
   * graph, view and canvas are cleared and disposed; failures while stopping are printed and
   * teardown goes on. A second call does nothing because chart is then null.
   */
  public synchronized void descarregar() {
    if (chart != null) {

      try {
        chart.stopAnimator();
      } catch (Exception ex) {
        ex.printStackTrace();
      }

      for (AbstractCameraController controller : chart.getControllers()) {
        try {
          controller.stopThreadController();
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }

      chart.removeDrawable(surface);
      polygons.clear();
      surface.clear();
      chart.getScene().getGraph().dispose();
      chart.getScene().clear();
      chart.clear();
      chart.getScene().dispose();
      chart.getView().dispose();

      // The cast depends on the canvas having come from the factory override in the constructor.
      CanvasNewtAwtFps canvasNewtAwt = (CanvasNewtAwtFps) chart.getCanvas();

      // stops the canvas' private animator and marks it as stopped
      try {
        Field field = CanvasNewtAwtFps.class.getDeclaredField("animator");
        field.setAccessible(true);
        FPSAnimator animator = (FPSAnimator) field.get(canvasNewtAwt);
        animator.stop();
        field = FPSAnimator.class.getDeclaredField("stopIssued");
        field.setAccessible(true);
        field.set(animator, true);
      } catch (NoSuchFieldException | IllegalAccessException e) {
        e.printStackTrace();
      }
      chart.getCanvas().dispose();

      surface.dispose();
      chart.dispose();

      // Cleared references make getComponent return null and selecionarPosicao skip recolouring.
      polygons = null;
      surface = null;
      chart = null;
    }
  }

  private List<Polygon> pontosSelecionados = new Vector<Polygon>();

  /**
   * Recolours only when the selection differs in content from the stored one; Arrays.equals treats
   * two nulls as equal. The colour range comes from minZ and maxZ, not from the surface bounds.
   */
  public synchronized void selecionarPosicao(int[] rows, int[] cols) {

    if (!Arrays.equals(rows, rowsSel) || !Arrays.equals(cols, colsSel)) {

      rowsSel = rows;
      colsSel = cols;
      if (chart != null && surface != null) {
        aplicarCor(minZ, maxZ);
      }
    }
  }

  public synchronized void atualizarValores(double[][] val) {

    // The new grid must keep the constructor's dimensions, since the existing polygons are reused
    // by index rather than rebuilt.
    valores = val.clone();

    listCoordenadas.clear();
    // Unlike the constructor, min and max are seeded from the first value; with an empty grid both
    // stay 0.
    double max = 0, min = 0;
    boolean primeiraVez = true;
    for (int l = 0; l < linhas.length; l++) {
      for (int c = 0; c < colunas.length; c++) {
        if (primeiraVez) {
          primeiraVez = false;
          max = valores[l][c];
          min = valores[l][c];
        } else {
          if (valores[l][c] > max) {
            max = valores[l][c];
          }
          if (valores[l][c] < min) {
            min = valores[l][c];
          }
        }
      }
    }

    for (int l = 0; l < linhas.length - 1; l++) {
      for (int c = 0; c < colunas.length - 1; c++) {

        // Same order as creation. Example: 4 columns give 3 cells per row, so cell (2, 1) is
        // polygon 2 * 3 + 1 = 7.
        Polygon polygon = polygons.get(l * (colunas.length - 1) + c);

        // setData moves each vertex in place, so the surface keeps its polygon objects.
        polygon.get(0).setData(new Coord3d(colunas[c], linhas[l], valores[l][c]));
        polygon.get(1).setData(new Coord3d(colunas[c + 1], linhas[l], valores[l][c + 1]));
        polygon.get(2).setData(new Coord3d(colunas[c + 1], linhas[l + 1], valores[l + 1][c + 1]));
        polygon.get(3).setData(new Coord3d(colunas[c], linhas[l + 1], valores[l + 1][c]));

        // Rebuilds listCoordenadas with the same row-major layout the constructor used.
        listCoordenadas.add(new Coord3d(colunas[c], linhas[l], valores[l][c]));
        if (c == (colunas.length - 2)) {
          listCoordenadas.add(new Coord3d(colunas[c + 1], linhas[l], valores[l][c + 1]));
        }

      }
    }

    if (linhas.length > 1) {
      for (int c = 0; c < colunas.length; c++) {
        listCoordenadas.add(new Coord3d(colunas[c], linhas[linhas.length - 1], valores[linhas.length - 1][c]));
      }
    }

    // With an unchanged range the old mapper and scale stay; otherwise the mapper is rebuilt with
    // the current selection and the chart scale is set to the new Z range.
    if (min != minZ || max != maxZ) {
      minZ = min;
      maxZ = max;
      aplicarCor(min, max);

      Scale scale = chart.getScale();
      scale.setMin((float) min);
      scale.setMax((float) max);
      chart.setScale(scale, true);
    }

  }

  /**
   * Looks up point (row, col) at row * colunas.length + col, e.g. row 2, col 3 with 5 columns is
   * index 13; an index past the list end gives white. getColorPosicao skips the darkening, and the
   * float jzy3d channels fit the float Color constructor.
   */
  public Color getColorCell(int row, int col) {
    int pos = (row * colunas.length) + col;
    if (listCoordenadas.size() <= pos) {
      return Color.WHITE;
    }
    org.jzy3d.colors.Color graphColor = mapper.getColorPosicao(listCoordenadas.get(pos));
    return new Color(graphColor.r, graphColor.g, graphColor.b, graphColor.a);
  }

  public List<Coord3d> getListCoordenadas() {
    return listCoordenadas;
  }

  public Chart getChart() {
    return chart;
  }

}
