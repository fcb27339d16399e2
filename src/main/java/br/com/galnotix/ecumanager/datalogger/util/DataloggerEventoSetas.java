/*
 * Makes the left and right arrow keys step the datalogger bar chart back and forward through the
 * static TelaDataloggerPanel.graficoDataloggerBarra. tratar registers window-wide key bindings
 * that act only while the datalogger tab is selected. tratarKeyPressed adds a listener to one
 * table that acts whenever that table has focus, without checking the tab.
 */
package br.com.galnotix.ecumanager.datalogger.util;

import br.com.galnotix.ecumanager.datalogger.TelaDataloggerPanel;
import br.com.galnotix.ecumanager.gui.principal.ModuloEnum;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;

import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;

public class DataloggerEventoSetas {

	/**
	 * Seta para direita avança e seta para esquerda volta no gráfico do datalogger,
	 * quando a aba do datalogger está selecionada
	 */
	public static void tratar(final JComponent component) {
		// WHEN_IN_FOCUSED_WINDOW fires the binding while the component's window is focused, even
		// when another component holds keyboard focus.
		component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "Avancar");
		component.getActionMap().put("Avancar", new AbstractAction() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// The check compares the selected tab index with the enum ordinal, so the tab
				// order must match the ModuloEnum order; the null check ignores the key until the
				// chart exists.
				if (TelaPrincipal.instance.tabs.getSelectedIndex() == ModuloEnum.DATALOGGER.ordinal() && TelaDataloggerPanel.graficoDataloggerBarra != null) {
					TelaDataloggerPanel.graficoDataloggerBarra.avancar();
				}
			}
		});
		


		component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "Voltar");
		component.getActionMap().put("Voltar", new AbstractAction() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				
				if (TelaPrincipal.instance.tabs.getSelectedIndex() == ModuloEnum.DATALOGGER.ordinal() && TelaDataloggerPanel.graficoDataloggerBarra != null) {
					TelaDataloggerPanel.graficoDataloggerBarra.voltar();
				}
			}
		});
	}

	public static void tratarKeyPressed(final JTable component) {
		component.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (TelaDataloggerPanel.graficoDataloggerBarra != null) {
					if (e.getKeyCode() == KeyEvent.VK_LEFT) {
						TelaDataloggerPanel.graficoDataloggerBarra.voltar();
					} else if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
						TelaDataloggerPanel.graficoDataloggerBarra.avancar();
					}
				}
			}
		});
	}
	
}
