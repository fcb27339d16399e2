package br.com.galnotix.ecumanager.gui.chart.area.table;

import java.text.DecimalFormat;

import javax.swing.SwingConstants;

/**
 * Row header cells of FixedColumnTable: the vertical-axis values, right aligned to line up with
 * the numeric cells and written with the axis format.
 */
public class RowHeaderTableCellRenderer extends DefaultTableHeaderCellRenderer {

  private DecimalFormat format;

  public RowHeaderTableCellRenderer(String formato) {
    super();
    this.format = new DecimalFormat(formato);
    // Replaces the CENTER alignment set by the superclass constructor.
    setHorizontalAlignment(SwingConstants.RIGHT);
  }

  @Override
  protected void setValue(Object value) {
    // The value must be a Number, else DecimalFormat throws IllegalArgumentException.
    setText(format.format(value));
  }
}
