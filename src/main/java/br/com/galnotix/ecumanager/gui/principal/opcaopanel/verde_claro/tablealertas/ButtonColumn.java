package br.com.galnotix.ecumanager.gui.principal.opcaopanel.verde_claro.tablealertas;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Coluna de botões de uma tabela: cada célula da coluna é desenhada como um botão com o valor da
 * célula como texto. O clique no botão dispara a action com o índice da linha (no modelo) como
 * comando.
 */
public class ButtonColumn extends AbstractCellEditor implements TableCellRenderer, TableCellEditor, ActionListener, MouseListener
{
	/**
	 * The table this column draws into; it is read again on every click to find the row being
	 * edited.
	 */
	private JTable table;
	private Action action;

	/**
	 * One button paints every cell and a second one edits, so painting other rows never changes
	 * the button being pressed.
	 */
	private JButton renderButton;
	private JButton editButton;
	private Object editorValue;

	/**
	 * Indica que o botão pressionado é o editor desta coluna, para encerrar a edição quando o mouse
	 * for solto.
	 */
	private boolean editandoPeloMouse;

	/**
	 * column is a view index into the column model. This object becomes both renderer and editor
	 * of that column and also listens to mouse events on the whole table.
	 */
	public ButtonColumn(JTable table, Action action, int column)
	{
		this.table = table;
		this.action = action;

		renderButton = new JButton();
		editButton = new JButton();
		// Without this, the edit button would draw a focus ring when clicked.
		editButton.setFocusPainted(false);
		editButton.addActionListener(this);

		TableColumn tableColumn = table.getColumnModel().getColumn(column);
		tableColumn.setCellRenderer(this);
		tableColumn.setCellEditor(this);
		table.addMouseListener(this);
	}

	public void setEnabled(boolean enabled)
	{
		renderButton.setEnabled(enabled);
		editButton.setEnabled(enabled);

		// Disabling while the button is being edited cancels the edit, so a press already in
		// progress cannot fire the action.
		if (!enabled && table.getCellEditor() == this)
		{
			cancelCellEditing();
		}
		table.repaint();
	}

	public void setIcon(Icon icon)
	{
		renderButton.setIcon(icon);
		editButton.setIcon(icon);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		// Selected rows take the table's selection colors; other rows use the look-and-feel button
		// background so the cell looks like a button.
		if (isSelected)
		{
			renderButton.setForeground(table.getSelectionForeground());
			renderButton.setBackground(table.getSelectionBackground());
		}
		else
		{
			renderButton.setForeground(table.getForeground());
			renderButton.setBackground(UIManager.getColor("Button.background"));
		}
		// A null value shows as an empty label instead of the text "null".
		renderButton.setText(value == null ? "" : value.toString());
		return renderButton;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		editButton.setText(value == null ? "" : value.toString());
		// Kept so getCellEditorValue hands back the cell's own value and the edit never changes
		// the model.
		editorValue = value;
		return editButton;
	}

	@Override
	public Object getCellEditorValue()
	{
		return editorValue;
	}

	@Override
	public boolean isCellEditable(EventObject e)
	{
		// desabilitada, a coluna não abre o editor e os cliques são ignorados
		return editButton.isEnabled();
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// The row is read before fireEditingStopped, because once editing stops getEditingRow
		// returns -1. It is converted to a model index so sorting or filtering does not shift it;
		// for example, model row 3 becomes the command "3".
		int linha = table.convertRowIndexToModel(table.getEditingRow());
		fireEditingStopped();
		action.actionPerformed(new ActionEvent(table, ActionEvent.ACTION_PERFORMED, String.valueOf(linha)));
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		// True only if this column's editor was already active when the button went down.
		editandoPeloMouse = table.isEditing() && table.getCellEditor() == this;
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		// o mouse foi solto fora do botão: encerra a edição sem disparar a action
		if (editandoPeloMouse && table.isEditing())
		{
			table.getCellEditor().stopCellEditing();
		}
		editandoPeloMouse = false;
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
	}
}
