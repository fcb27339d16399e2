/*
 * Builds a panel that lists one block per serial device, each with a separator title and a centred
 * status line. setQtdDispositivos grows or shrinks the item list to the requested count, naming a
 * single item with the base name and several with a "#n" suffix. The status setters address items
 * by position and post their label changes to the event dispatch thread. Subclasses may add
 * content per item by overriding criarPanelItem.
 */
package br.com.galnotix.ecumanager.gui.control;

import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class SerialPanel {

	private String nome;
	private JPanel panel;
	private JPanel panelItens;
	/**
	 * Index i holds the item whose panel sits i-th in panelItens.
	 */
	private List<ItemPanel> itens = new ArrayList<>();

	public SerialPanel(String nome) {
		this.nome = nome;
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref:grow"));
		builder.append(criarPanelItens());
		panel = builder.getPanel();
	}

	private JPanel criarPanelItens() {
		// Zero rows lets the grid grow to any number of rows in one column, with 10-pixel gaps.
		GridLayout layout = new GridLayout(0, 1, 10, 10);
		JPanel panel = new JPanel(layout);
		panelItens = panel;
		return panel;
	}

	public void setQtdDispositivos(int qtdDispositivos) {
		panelItens.setVisible(qtdDispositivos > 0);

		// Removes from the end so the remaining indexes stay valid; with 4 items and a count of 2,
		// indexes 3 then 2 go.
		for (int i = itens.size() - 1; i >= qtdDispositivos; i--) {
			panelItens.remove(itens.get(i).getPanel());
			itens.remove(i);
		}

		// New items start at the current size, so each item's pos matches its index.
		for (int i = itens.size(); i < qtdDispositivos; i++) {
			ItemPanel item = new ItemPanel(i);
			panelItens.add(item.getPanel());
			itens.add(item);
		}

		if (itens.size() == 1) {
			itens.get(0).setNome(nome);
		} else {
			for (int i = 0; i < itens.size(); i++) {
				itens.get(i).setNome(String.format("%s #%d", nome, i + 1));
			}
		}

		// Refreshes the grid later on the event dispatch thread after children were added or
		// removed.
		SwingUtilities.invokeLater(() -> panelItens.updateUI());
	}

	public void setSemConfiguracao(int pos) {
		// pos must be below the current item count, or get throws IndexOutOfBoundsException.
		itens.get(pos).setSemConfiguracao();
	}

	public void setSemComunicacao(int pos) {
		itens.get(pos).setSemComunicacao();
	}

	public void setNumeroSerie(int pos, String numSerie) {
		itens.get(pos).setNumeroSerie(numSerie);
	}

	public void setNumeroSerie(int pos, int configurado, int conectado, int codigoProduto, int versaoPlaca,
							   int serialHi, int serialLo, int versaoSoftware) {
		ItemPanel item = itens.get(pos);
		// Configuration is checked first: any configurado other than 1 shows unconfigured,
		// whatever conectado holds.
		if (configurado != 1) {
			item.setSemConfiguracao();
		} else if (conectado != 1) {
			item.setSemComunicacao();
		} else {
			// The version is stored in hundredths, so 123 becomes "1.23"; the replace keeps a dot
			// in locales with a decimal comma.
			String versaoSoftwareFormatado = (String.format("%.2f", versaoSoftware / 100f)).replace(',', '.');
			// Each value prints as at least two upper-case hex digits; 1, 2, 10, 255 and version
			// 123 give "0102-0AFF v1.23".
			String numSerieFormatado = String.format("%02X%02X-%02X%02X v%s",
					codigoProduto, versaoPlaca, serialHi, serialLo, versaoSoftwareFormatado);
			item.setNumeroSerie(numSerieFormatado);
		}
	}

	/**
	 * Extension hook called once for each new item with its position; null leaves only the message
	 * label.
	 */
	protected JPanel criarPanelItem(int pos) {
		return null;
	}

	public JPanel getPanel() {
		return panel;
	}

	private class ItemPanel {

		private JLabel lblTitulo;
		private JLabel lblMsg;
		private int pos;
		private JPanel panel;
		private JPanel panelItem;

		ItemPanel(int pos) {
			this.pos = pos;
			DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow"));
			builder.append(criarPanelTitulo());
			builder.append(criarPanelDados());
			panel = builder.getPanel();
		}

		private JPanel criarPanelTitulo() {
			DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:130dlu:grow", "pref"));
			// Relies on the separator being a JPanel whose first child is its title JLabel, which
			// setNome later renames.
			JPanel panelTitled = (JPanel) builder.appendSeparator(nome);
			lblTitulo = (JLabel) panelTitled.getComponent(0);
			return builder.getPanel();
		}

		private JPanel criarPanelDados() {
			panelItem = SerialPanel.this.criarPanelItem(pos);
			DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow"));
			builder.append(criarLabelMsg());
			if (panelItem != null) {
				builder.append(panelItem);
			}
			return builder.getPanel();
		}

		private JLabel criarLabelMsg() {
			JLabel lbl = new JLabel();
			lbl.setHorizontalAlignment(SwingConstants.CENTER);
			lblMsg = lbl;
			return lbl;
		}

		/**
		 * Posts the change to the event dispatch thread, so callers on other threads may use it.
		 */
		private void setNome(String nome) {
			SwingUtilities.invokeLater(() -> {
				lblTitulo.setText(nome);
			});
		}

		/**
		 * Hides the extra item content, while the other two states show it.
		 */
		void setSemConfiguracao() {
			SwingUtilities.invokeLater(() -> {
				lblMsg.setText(R.get("serialpanel.naoconfigurado"));
				lblMsg.setForeground(UIManager.getColor("Label.foreground"));
				lblMsg.setFont(lblMsg.getFont().deriveFont(Font.PLAIN));
				if (panelItem != null) {
					panelItem.setVisible(false);
				}
			});
		}

		/**
		 * Red bold text marks the lost-communication state; the others reset to the plain default
		 * style.
		 */
		void setSemComunicacao() {
			SwingUtilities.invokeLater(() -> {
				lblMsg.setText(R.get("serialpanel.semcomunicacao"));
				lblMsg.setForeground(Color.red);
				lblMsg.setFont(lblMsg.getFont().deriveFont(Font.BOLD));
				if (panelItem != null) {
					panelItem.setVisible(true);
				}
			});
		}

		void setNumeroSerie(String numSerie) {
			SwingUtilities.invokeLater(() -> {
				lblMsg.setText(numSerie);
				lblMsg.setForeground(UIManager.getColor("Label.foreground"));
				lblMsg.setFont(lblMsg.getFont().deriveFont(Font.PLAIN));
				if (panelItem != null) {
					panelItem.setVisible(true);
				}
			});
		}

		JPanel getPanel() {
			return panel;
		}

	}
}
