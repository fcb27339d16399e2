/*
 * Colours a surface through a colour map and darkens whatever falls inside a selected rectangle.
 * The constructor turns the selected row and column indices into one axis-aligned rectangle in
 * data coordinates. It reaches half way from each selected grid point to its neighbours and merges
 * all row-column pairs into combined bounds. getColor applies the darkening inside that rectangle,
 * while getColorPosicao returns the plain map colour.
 */
package br.com.galnotix.ecumanager.gui.chart.area;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.jzy3d.colors.Color;
import org.jzy3d.colors.ColorMapper;
import org.jzy3d.colors.colormaps.IColorMap;
import org.jzy3d.maths.Coord3d;

public class SelectedColorMapper extends ColorMapper {

  /**
   * Rectangle bounds in X (column values) and Y (row values), meaningful only while temSelecao is
   * true.
   */
  double xMin, xMax, yMin, yMax;
  boolean temSelecao;

  public SelectedColorMapper(IColorMap colormap, double min, double max, Color factor, double[] linhas, double[] colunas, int[] rowsSel, int[] colsSel) {
    super(colormap, min, max, factor);

    // A null or empty array on either side means no selection.
    if (rowsSel != null && colsSel != null) {

      if (rowsSel.length == 0 || colsSel.length == 0) {
        temSelecao = false;
        return;
      }

      temSelecao = true;

      xMin = 0;
      yMin = 0;
      xMax = 0;
      yMax = 0;

      boolean primeiraVez = true;

      // Every selected row is paired with every selected column, so the rectangle covers their
      // whole cross-product; indices must lie within linhas and colunas.
      for (int l : rowsSel) {
        for (int c : colsSel) {
          int cAnt, cProx, lAnt, lProx, cAtual = c, lAtual = l;

          // At the first or last index the neighbour is the point itself, so the half-gap on that
          // side is zero.
          if (cAtual <= 0) {
            cAnt = cAtual;
          } else {
            cAnt = c - 1;
          }

          if (cAtual >= (colunas.length - 1)) {
            cProx = cAtual;
          } else {
            cProx = cAtual + 1;
          }

          if (lAtual <= 0) {
            lAnt = lAtual;
          } else {
            lAnt = lAtual - 1;
          }

          if (lAtual >= (linhas.length - 1)) {
            lProx = lAtual;
          } else {
            lProx = lAtual + 1;
          }

          final double xMin, xMax, yMin, yMax;

          // The else branch serves decreasing axes by swapping the neighbours. Example: colunas
          // {3000, 2000, 1000} with c = 1 give xMin = 2000 - 500 - 0.001 = 1499.999 and xMax =
          // 2500.001. The 0.001 margin keeps the point itself inside where a half-gap is zero.
          if (colunas[cAnt] <= colunas[cProx]) {
            xMin = round(colunas[cAtual] - ((colunas[cAtual] - colunas[cAnt]) / 2) - 0.001);
            xMax = round(colunas[cAtual] + ((colunas[cProx] - colunas[cAtual]) / 2) + 0.001);
          } else {
            xMin = round(colunas[cAtual] - ((colunas[cAtual] - colunas[cProx]) / 2) - 0.001);
            xMax = round(colunas[cAtual] + ((colunas[cAnt] - colunas[cAtual]) / 2) + 0.001);
          }

          if (linhas[lAnt] <= linhas[lProx]) {
            yMin = round(linhas[lAtual] - ((linhas[lAtual] - linhas[lAnt]) / 2) - 0.001);
            yMax = round(linhas[lAtual] + ((linhas[lProx] - linhas[lAtual]) / 2) + 0.001);
          } else {
            yMin = round(linhas[lAtual] - ((linhas[lAtual] - linhas[lProx]) / 2) - 0.001);
            yMax = round(linhas[lAtual] + ((linhas[lAnt] - linhas[lAtual]) / 2) + 0.001);
          }

          // The first pair sets the bounds outright; later pairs only widen them, giving their
          // union.
          if (primeiraVez) {
            primeiraVez = false;

            this.xMin = xMin;
            this.xMax = xMax;
            this.yMin = yMin;
            this.yMax = yMax;

          } else {

            if (xMin < this.xMin) {
              this.xMin = xMin;
            }

            if (xMax > this.xMax) {
              this.xMax = xMax;
            }

            if (yMin < this.yMin) {
              this.yMin = yMin;
            }

            if (yMax > this.yMax) {
              this.yMax = yMax;
            }

          }
        }
      }

    } else {
      temSelecao = false;
    }
  }

  @Override
  public Color getColor(Coord3d coord) {

    Color cor = super.getColor(coord);

    if (temSelecao) {
      // Bounds are inclusive; inside them the colour channels are scaled to 46% and alpha is kept.
      if (coord.x >= xMin && coord.x <= xMax && coord.y >= yMin && coord.y <= yMax) {
        cor = new Color(cor.r * 0.46f, cor.g * 0.46f, cor.b * 0.46f, cor.a);
      }
    }

    return cor;
  }

  public Color getColorPosicao(Coord3d coord) {
    return super.getColor(coord);
  }

  /**
   * new BigDecimal(double) takes the exact binary value, which is then rounded half up to three
   * decimals.
   */
  private double round(double valor) {
    return new BigDecimal(valor).setScale(3, RoundingMode.HALF_UP).doubleValue();
  }

}
