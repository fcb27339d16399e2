package br.com.galnotix.ecumanager.gui.chart.area.table;

import br.com.galnotix.ecumanager.gui.chart.area.GraficoArea;

import java.awt.Color;
import java.awt.Component;
import java.text.DecimalFormat;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Grid cells of FixedColumnTable: the value written with the table format, on the colour that the
 * 3D chart gives the same cell.
 */
public class FormattedTableCellRenderer extends DefaultTableCellRenderer {

  private DecimalFormat format;
  private GraficoArea grafico;

  public FormattedTableCellRenderer(String formato, GraficoArea grafico) {
    super();
    this.format = new DecimalFormat(formato);
    this.grafico = grafico;
    setHorizontalAlignment(SwingConstants.RIGHT);
  }

  @Override
  protected void setValue(Object value) {
    // DecimalFormat.format accepts only a Number; a null or other value throws
    // IllegalArgumentException.
    setText(format.format(value));
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

    if (!isSelected) {
      // With no chart the cell keeps the colours super applied.
      if (grafico != null) {
        Color cor = grafico.getColorCell(row, column);
        label.setBackground(cor);

        // Weighted luminance of the background: below 128 the text is white, otherwise black.
        double fator = 0.2126 * cor.getRed() + 0.7152 * cor.getGreen() + 0.0722 * cor.getBlue();
        // e.g. blue (0, 0, 255) gives 18.4, so white text; yellow (255, 255, 0) gives 236.6, so
        // black.
        if (fator < 128) {
          label.setForeground(Color.WHITE);
        } else {
          label.setForeground(Color.BLACK);
        }
      }
    } else {
      // Selected cells use a fixed navy with white text, not the table's selection colours.
      label.setBackground(new Color(0, 0, 128));
      label.setForeground(Color.WHITE);
    }

    return label;
  }
}
