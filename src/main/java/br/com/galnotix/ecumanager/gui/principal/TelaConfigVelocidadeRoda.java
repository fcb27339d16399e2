/*
 * Shows a modal dialog around the wheel-speed option panel and reports whether the user confirmed.
 * The panel is filled from the map before the dialog is built, and abrir blocks until the dialog
 * is hidden. Confirmar saves the panel back and sets the flag before hiding; Cancelar, Esc or
 * closing the window hide it with the flag left false.
 */
package br.com.galnotix.ecumanager.gui.principal;

import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.violeta.OpcaoConfigMod_VelocidadeRoda;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class TelaConfigVelocidadeRoda {

	private JDialog tela;
	private PanelOpcao panel;
	/**
	 * Set to true only by confirmar, after the panel has been saved; abrir returns it.
	 */
	private boolean selecionouConfirmar = false;

	public TelaConfigVelocidadeRoda(Frame parent) {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref"));
		builder.append(criarPanelDados());
		builder.append(criarPanelBotoes());

		tela = new JDialog(parent);
		tela.add(builder.getPanel());
		tela.setTitle("Velocidade de roda");
		tela.setModal(true);
		tela.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		tela.setResizable(false);
		tela.pack();
		tela.setLocationRelativeTo(parent);

		tratarEscFechar();
	}

	/**
	 * WHEN_IN_FOCUSED_WINDOW lets Esc hide the dialog whichever child has focus, without marking
	 * it confirmed.
	 */
	private void tratarEscFechar() {
		tela.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Fechar");
		tela.getRootPane().getActionMap().put("Fechar", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				fechar();
			}
		});
	}

	/**
	 * The dialog is modal, so setVisible blocks here until confirmar or fechar hides it, and the
	 * flag then reflects the user's choice.
	 */
	public boolean abrir() {
		tela.setVisible(true);
		return selecionouConfirmar;
	}

	private JPanel criarPanelDados() {
		panel = new OpcaoConfigMod_VelocidadeRoda();
		panel.carregarDadosDoMapa();
		return panel.getPanel();
	}

	private JPanel criarPanelBotoes() {
		// Column 1 is an empty growing filler that pushes the buttons in columns 3 and 5 to the
		// right; the column group gives both buttons the same width.
		FormLayout layout = new FormLayout("fill:pref:grow, 4dlu, pref, 4dlu, pref");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		builder.append(""); //$NON-NLS-1$
		builder.append(criarBotaoConfirmar());
		builder.append(criarBotaoCancelar());
		layout.setColumnGroups(new int[][] { { 3, 5 } });
		builder.border(Borders.DLU4);
		return builder.getPanel();
	}

	private JButton criarBotaoConfirmar() {
		JButton botao = new JButton("Confirmar");
		botao.setMnemonic('C');
		botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/confirmar.png")));
		botao.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					SwingUtilities.invokeLater(() -> confirmar());
				}
			}
		});
		botao.addActionListener(e -> confirmar());
		return botao;
	}

	private JButton criarBotaoCancelar() {
		JButton botao = new JButton("Cancelar");
		botao.setMnemonic('a');
		botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/cancelar.png")));
		botao.addActionListener(e -> SwingUtilities.invokeLater(this::fechar));
		return botao;
	}

	/**
	 * Saving, setting the flag and hiding run together in a later event. The flag must be set
	 * before hiding, because hiding releases abrir, which reads it.
	 */
	private void confirmar() {
		SwingUtilities.invokeLater(() -> {
			panel.salvarDadosDoMapa();
			selecionouConfirmar = true;
			tela.setVisible(false);
		});
	}

	private void fechar() {
		tela.setVisible(false);
	}
}
