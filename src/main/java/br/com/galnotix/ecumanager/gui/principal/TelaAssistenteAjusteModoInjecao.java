/*
 * Shows a modal dialog that embeds an OpcaoConfigMod_ModoInjecaoAjuste panel, built from the two
 * bank adjustment values, with Confirmar and Cancelar buttons below it. The constructor builds and
 * sizes everything. abrir then blocks until the dialog is hidden and returns whether Confirmar ran
 * the panel's executarProcesso. Cancelar, Escape and the window close button only hide or dispose
 * the dialog, which leaves the result false.
 */
package br.com.galnotix.ecumanager.gui.principal;

import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.violeta.OpcaoConfigMod_ModoInjecaoAjuste;
import br.com.galnotix.ecumanager.internacionalizacao.R;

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

public class TelaAssistenteAjusteModoInjecao {

	private JDialog tela;
	private PanelOpcao panel;
	/**
	 * Stays false unless confirmar's deferred task runs; abrir reads it once the modal dialog is
	 * hidden.
	 */
	private boolean selecionouConfirmar = false;

	private float valorAjusteBancadaA;
	private float valorAjusteBancadaB;

	public TelaAssistenteAjusteModoInjecao(Frame parent, float valorAjusteBancadaA, float valorAjusteBancadaB) {
		this.valorAjusteBancadaA = valorAjusteBancadaA;
		this.valorAjusteBancadaB = valorAjusteBancadaB;
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref"));
		// criarPanelDados assigns the panel field here, and confirmar later depends on it, so the
		// dialog must be fully built before any button can act.
		builder.append(criarPanelDados());
		builder.append(criarPanelBotoes());
		tela = new JDialog(parent);
		tela.add(builder.getPanel());
		tela.setTitle(R.get("telaajustemodoinj.title"));
		tela.setModal(true);
		tela.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		tela.setResizable(false);
		tela.pack();
		tela.setLocationRelativeTo(parent);
		tratarEscFechar();
	}

	/**
	 * Seta ação no ESC para fechar a tela
	 */
	private void tratarEscFechar() {
		tela.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Fechar");
		tela.getRootPane().getActionMap().put("Fechar", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				fechar();
			}
		});
	}

	/**
	 * @return true caso tenha selecionado confirmar e executado o processo
	 */
	public boolean abrir() {
		// Because the dialog is modal, setVisible blocks here until fechar, confirmar or the close
		// button hides it, so the returned flag reflects the user's choice.
		tela.setVisible(true);
		return selecionouConfirmar;
	}

	private JPanel criarPanelDados() {
		panel = new OpcaoConfigMod_ModoInjecaoAjuste(valorAjusteBancadaA, valorAjusteBancadaB);

		return panel.getPanel();
	}

	private JPanel criarPanelBotoes() {
		FormLayout layout = new FormLayout("fill:pref:grow, 4dlu, pref, 4dlu, pref");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		// An empty label fills the growing first column and pushes both buttons to the right edge.
		builder.append("");
		builder.append(criarBotaoConfirmar());
		builder.append(criarBotaoCancelar());
		// Grouping columns 3 and 5 gives both buttons the same width.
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
					// Enter on the focused button is handled explicitly. The call is deferred here
					// and confirmar defers its work again, so the process runs two event-queue
					// turns later.
					SwingUtilities.invokeLater(() -> confirmar());
				}
			}
		});
		botao.addActionListener(e -> confirmar());
		return botao;
	}

	private JButton criarBotaoCancelar() {
		JButton botao = new JButton("Cancelar");
		// Uses 'a' because 'C' is already the mnemonic of Confirmar.
		botao.setMnemonic('a');
		botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/cancelar.png")));
		botao.addActionListener(e -> SwingUtilities.invokeLater(() -> fechar()));
		return botao;
	}

	private void confirmar() {
		SwingUtilities.invokeLater(() -> {
			// The process runs first; the flag is set only after it returns, and hiding the dialog
			// then releases the blocked abrir call.
			panel.executarProcesso();
			selecionouConfirmar = true;
			tela.setVisible(false);
		});
	}

	private void fechar() {
		tela.setVisible(false);
	}
}
