/*
 * Checks a button column on a sorted table. Disabling the column blocks cell editing. A click on
 * the editor button fires the action with the model row, not the view row, as its command, and
 * then ends editing.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.verde_claro.tablealertas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import org.junit.jupiter.api.Test;

class ButtonColumnTest {

	@Test
	void cliqueEnviaALinhaDoModeloEDesabilitadaIgnora() {
		DefaultTableModel model = new DefaultTableModel(new Object[][] { { "A" }, { "B" } }, new Object[] { "" });
		JTable table = new JTable(model);
		TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<>(model);
		// Sorting the only column in descending order puts model row 1 ("B") at view row 0, so the
		// view index and the model index differ and the test can tell which one the action
		// receives.
		sorter.setSortKeys(List.of(new RowSorter.SortKey(0, SortOrder.DESCENDING)));
		table.setRowSorter(sorter);

		List<String> comandos = new ArrayList<>();
		ButtonColumn coluna = new ButtonColumn(table, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				comandos.add(e.getActionCommand());
			}
		}, 0);

		coluna.setEnabled(false);
		assertFalse(table.editCellAt(0, 0));

		coluna.setEnabled(true);
		assertTrue(table.editCellAt(0, 0));
		JButton botao = (JButton) table.getEditorComponent();
		assertEquals("B", botao.getText());
		botao.doClick();

		// a linha 0 da tela é a linha 1 do modelo
		assertEquals(List.of("1"), comandos);
		assertFalse(table.isEditing());
	}
}
