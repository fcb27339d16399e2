/*
 * Builds a scrollable single-selection list of every manual, drawn as centered icons without text,
 * and tells registered listeners which manual was chosen. A left click or the Enter key calls
 * acionarEventoSelecao, which reads the current selection and hands it to each listener in the
 * order they were added. The panel returned by getPanel is what gets placed on screen.
 */
package br.com.galnotix.ecumanager.gui.manuais;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Lista com todos os manuais disponiveis.
 */
public class ManuaisListaPanel {

	private JList<ManuaisEnum> lista;
	private JPanel panel;
	/**
	 * Kept in insertion order; a listener added twice is notified twice.
	 */
	private List<SelecaoManualEventListener> selecaoListeners = new ArrayList<SelecaoManualEventListener>();
	
	public ManuaisListaPanel() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(
				"fill:min:grow", "fill:min:grow"));
		// criarLista also stores the list in the field lista, which acionarEventoSelecao reads
		// later.
		builder.append(new JScrollPane(criarLista()));
		panel = builder.getPanel();
	}
	
	private JList<ManuaisEnum> criarLista() {
		JList<ManuaisEnum> lista = new JList<>(ManuaisEnum.values());
		lista.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// With index 0 selected from the start, pressing Enter before any click still delivers
		// BOX_INJECT.
		lista.setSelectedIndex(0);
		lista.setSelectionBackground(new Color(195, 212, 232));
		lista.setSelectionForeground(UIManager.getColor("Label.foreground"));

		lista.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// JList changes the selection on mouse press, so when mouseClicked runs the
				// clicked item is already the selected value.
				if (SwingUtilities.isLeftMouseButton(e)) {
					acionarEventoSelecao();
				}
			}
		});
		// Arrow keys only move the selection; only Enter notifies listeners.
		lista.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					acionarEventoSelecao();
				}
			}
		});
				
		lista.setCellRenderer(new DefaultListCellRenderer() {
			
			@Override
			public Component getListCellRendererComponent(JList<?> list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				// Calling super keeps the selection colors set above.
				JLabel lbl = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// Centraliza e coloca o texto embaixo do icone
				lbl.setHorizontalAlignment(CENTER);
				lbl.setVerticalAlignment(CENTER);
				lbl.setVerticalTextPosition(JLabel.BOTTOM);
				lbl.setHorizontalTextPosition(CENTER);
				lbl.setIconTextGap(0);
				// Exibe somente o icone do manual
				ManuaisEnum manual = (ManuaisEnum)value;
				lbl.setIcon(manual.getIcon());
				// Text is cleared because super filled it from toString(), which for an enum is
				// the constant name.
				lbl.setText("");
				return lbl;
			}
		});

		this.lista = lista;
		return lista;
	}
		
	private void acionarEventoSelecao() {
		// If the selection is empty, each listener receives null.
		ManuaisEnum manual = lista.getSelectedValue();
		selecaoListeners.forEach(l -> l.eventoSelecionar(manual));
	}
	
	public void addSelecaoListener(SelecaoManualEventListener listener) {
		selecaoListeners.add(listener);
	}

	public JPanel getPanel() {
		return panel;
	}
	
}
