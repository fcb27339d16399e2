package br.com.galnotix.ecumanager.gui.chart.area.table;

import java.awt.Component;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.RowSorter.SortKey;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

/**
 * Header renderer with the look of the table header: colours and border of the header, text
 * centred and aligned to the bottom, and the sort icon of the column when the table has a sorter.
 * Subclasses paint a highlight with setBackground after calling this one, so the label is opaque
 * and starts every cell with the header background.
 */
public class DefaultTableHeaderCellRenderer extends DefaultTableCellRenderer {

  public DefaultTableHeaderCellRenderer() {
    setHorizontalAlignment(CENTER);
    setHorizontalTextPosition(LEFT);
    setVerticalAlignment(BOTTOM);
    setOpaque(true);
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    if (table == null) {
      return this;
    }
    JTableHeader tableHeader = table.getTableHeader();
    if (tableHeader != null) {
      setForeground(tableHeader.getForeground());
      setBackground(tableHeader.getBackground());
      setFont(tableHeader.getFont());
    }
    setIcon(getIcon(table, column));
    setBorder(UIManager.getBorder("TableHeader.cellBorder"));
    return this;
  }

  /**
   * The ascending or descending sort icon when the first sort key is this column, otherwise null.
   */
  protected Icon getIcon(JTable table, int column) {
    SortKey sortKey = getSortKey(table, column);
    if (sortKey != null && table.convertColumnIndexToView(sortKey.getColumn()) == column) {
      switch (sortKey.getSortOrder()) {
        case ASCENDING:
          return UIManager.getIcon("Table.ascendingSortIcon");
        case DESCENDING:
          return UIManager.getIcon("Table.descendingSortIcon");
        default:
          break;
      }
    }
    return null;
  }

  /**
   * The first sort key of the table's sorter, or null without a sorter or sort keys.
   */
  protected SortKey getSortKey(JTable table, int column) {
    RowSorter<?> rowSorter = table.getRowSorter();
    if (rowSorter == null) {
      return null;
    }
    List<? extends SortKey> sortedColumns = rowSorter.getSortKeys();
    if (!sortedColumns.isEmpty()) {
      return sortedColumns.get(0);
    }
    return null;
  }
}
