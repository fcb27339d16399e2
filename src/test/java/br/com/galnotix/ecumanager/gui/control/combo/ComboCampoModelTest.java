package br.com.galnotix.ecumanager.gui.control.combo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ComboCampoModelTest {

	/**
	 * Texto vazio oculta o item: ele não é listado e não pode ser selecionado pelo valor.
	 */
	@Test
	void itemDeTextoVazioFicaOcultoENaoESelecionado() {
		ComboCampoModel model = new ComboCampoModel("Desligado", "", "Ligado");

		assertEquals(2, model.getSize());

		// setSelectedItem takes the constructor position. Value 1 is the hidden item, and value 2
		// shows at list index 1.
		model.setSelectedItem(1);
		assertNull(model.getSelectedItem());

		model.setSelectedItem(2);
		assertEquals("Ligado", model.getSelectedItem().toString());
		assertEquals(1, model.getSelectedIndex());
	}
}
