package br.com.galnotix.ecumanager.gui.chart.area.table;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

/**
 * Header renderer with the look of the table header: colours and border of the header, text
 * centred and aligned to the bottom, and the icon that getIcon gives (none here; subclasses give
 * one). Subclasses paint a highlight with setBackground after calling this one, so the label is
 * opaque and starts every cell with the header background.
 */
public class DefaultTableHeaderCellRenderer extends DefaultTableCellRenderer {

  public DefaultTableHeaderCellRenderer() {
    setHorizontalAlignment(CENTER);
    // The text sits left of the icon, so a subclass icon shows to the right of the column name.
    setHorizontalTextPosition(LEFT);
    setVerticalAlignment(BOTTOM);
    setOpaque(true);
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    // super runs first; the header colours below then replace the table or selection colours it
    // applied.
    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    JTableHeader tableHeader = table.getTableHeader();
    // A table with no header keeps the colours super chose.
    if (tableHeader != null) {
      setForeground(tableHeader.getForeground());
      setBackground(tableHeader.getBackground());
      setFont(tableHeader.getFont());
    }
    // Set on every call because one renderer serves all columns; null clears the icon of the
    // previous column.
    setIcon(getIcon(table, column));
    setBorder(UIManager.getBorder("TableHeader.cellBorder"));
    return this;
  }

  protected Icon getIcon(JTable table, int column) {
    return null;
  }
}
