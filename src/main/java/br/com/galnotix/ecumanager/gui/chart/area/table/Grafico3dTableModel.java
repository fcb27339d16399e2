/*
 * Shows two arrays, held by reference, as a read-only table whose column names come from
 * formatting the horizontal-axis values.
 */
package br.com.galnotix.ecumanager.gui.chart.area.table;

import java.text.DecimalFormat;

import javax.swing.table.AbstractTableModel;

/**
 * Read-only grid of a 3D chart: valores[row][col] under the horizontal-axis values as column
 * names. The cells hold Doubles, written by FormattedTableCellRenderer.
 */
public class Grafico3dTableModel extends AbstractTableModel {

  private double[] eixoHorizontal;
  private double[][] valores;
  private DecimalFormat formatEixoHorizontal;

  public Grafico3dTableModel(double[] eixoHorizontal, double[][] valores, String formatoEixoHorizontal) {
    this.eixoHorizontal = eixoHorizontal;
    this.valores = valores;
    this.formatEixoHorizontal = new DecimalFormat(formatoEixoHorizontal);
  }

  @Override
  public int getRowCount() {
    // Rows come from valores and columns from eixoHorizontal. Every row must therefore hold at
    // least as many entries as the axis, or getValueAt throws ArrayIndexOutOfBoundsException.
    return valores.length;
  }

  @Override
  public int getColumnCount() {
    return eixoHorizontal.length;
  }

  @Override
  public String getColumnName(int column) {
    // For example, the pattern "0" turns 1500.25 into "1500".
    return formatEixoHorizontal.format(eixoHorizontal[column]);
  }

  @Override
  public Class<?> getColumnClass(int columnIndex) {
    return Double.class;
  }

  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    return false;
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    // The double is autoboxed to a Double, matching getColumnClass.
    return valores[rowIndex][columnIndex];
  }
}
