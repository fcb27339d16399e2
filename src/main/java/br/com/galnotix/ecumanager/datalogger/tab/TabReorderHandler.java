/*
 * Reorders the tabs of a JTabbedPane as the mouse drags them. enableReordering registers one
 * handler for both button and motion events. A left press records the tab under the pointer, each
 * drag over a different tab moves the recorded tab there and keeps following it, and release ends
 * the drag.
 */
package br.com.galnotix.ecumanager.datalogger.tab;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/**
 * Permite mudar a ordem das abas de um JTabbedPane arrastando-as com o mouse.
 */
public class TabReorderHandler extends MouseInputAdapter {

	private final JTabbedPane tabPane;
	/** Aba sendo arrastada; -1 quando não há arraste */
	private int indiceArrastado = -1;

	private TabReorderHandler(JTabbedPane tabPane) {
		this.tabPane = tabPane;
	}

	/**
	 * Habilita a reordenação das abas do painel.
	 */
	public static void enableReordering(JTabbedPane tabPane) {
		TabReorderHandler handler = new TabReorderHandler(tabPane);
		tabPane.addMouseListener(handler);
		tabPane.addMouseMotionListener(handler);
	}

	@Override
	public void mousePressed(MouseEvent e) {
		if (SwingUtilities.isLeftMouseButton(e)) {
			// Gives -1 when the press is not on a tab, so the following drags do nothing.
			indiceArrastado = tabPane.getUI().tabForCoordinate(tabPane, e.getX(), e.getY());
		}
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (indiceArrastado == -1) {
			return;
		}
		int indiceDestino = tabPane.getUI().tabForCoordinate(tabPane, e.getX(), e.getY());
		if (indiceDestino == -1 || indiceDestino == indiceArrastado) {
			return;
		}
		moverAba(indiceArrastado, indiceDestino);
		// Tracks the moved tab at its new index, so that crossing further tabs moves it step by
		// step.
		indiceArrastado = indiceDestino;
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		indiceArrastado = -1;
	}

	/**
	 * Title, icon, tooltip, tab component and enabled state are read before remove, because remove
	 * discards them. For example, moving origem 0 to destino 2 in A, B, C gives B, C after remove,
	 * then B, C, A after insertTab.
	 */
	private void moverAba(int origem, int destino) {
		Component component = tabPane.getComponentAt(origem);
		String titulo = tabPane.getTitleAt(origem);
		Icon icone = tabPane.getIconAt(origem);
		String dica = tabPane.getToolTipTextAt(origem);
		Component tabComponent = tabPane.getTabComponentAt(origem);
		boolean habilitada = tabPane.isEnabledAt(origem);

		tabPane.remove(origem);
		tabPane.insertTab(titulo, icone, component, dica, destino);
		tabPane.setTabComponentAt(destino, tabComponent);
		tabPane.setEnabledAt(destino, habilitada);
		tabPane.setSelectedIndex(destino);
	}
}
