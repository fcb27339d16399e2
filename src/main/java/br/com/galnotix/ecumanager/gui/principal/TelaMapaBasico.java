/*
 * Shows a modal dialog around the basic-map generation panel and reports whether generation ran.
 * abrir blocks until the dialog hides. Confirmar first asks whether to overwrite the current map,
 * and only a Yes runs the panel's process, sets the flag and hides the dialog. Cancelar, Esc or
 * closing the window hide it with the flag left false.
 */
package br.com.galnotix.ecumanager.gui.principal;

import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.roxo.OpcaoMapas_GerarMapaBasico;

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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class TelaMapaBasico {

	private JDialog tela;
	private PanelOpcao panel;
	/**
	 * Becomes true only after executarProcesso has run on a Yes answer; abrir returns it.
	 */
	private boolean selecionouConfirmar = false;

	public TelaMapaBasico(Frame parent) {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref"));
		builder.append(criarPanelDados());
		builder.append(criarPanelBotoes());

		tela = new JDialog(parent);
		tela.add(builder.getPanel());
		tela.setTitle("Gerar mapa básico");
		tela.setModal(true);
		tela.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		tela.setResizable(false);
		tela.pack();
		tela.setLocationRelativeTo(parent);

		tratarEscFechar();
	}

	/**
	 * Esc is bound at window level so it works from any focused child, hiding without confirming.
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
	 * The modal setVisible call blocks until confirmar or fechar hides the dialog, and only then
	 * is the flag read.
	 */
	public boolean abrir() {
		tela.setVisible(true);
		return selecionouConfirmar;
	}
	
	/**
	 * Nothing is loaded into the panel before showing; its values are only used when confirmar
	 * runs the process.
	 */
	private JPanel criarPanelDados() {
		panel = new OpcaoMapas_GerarMapaBasico();
		return panel.getPanel();
	}

	private JPanel criarPanelBotoes() {
		// The empty growing first column pushes the two buttons right, and the group on columns 3
		// and 5 makes them equal in width.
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
		// Enter on the focused button queues confirmar, which then opens the overwrite question.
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
	 * The question dialog is modal and owned by this dialog. On No, or if it is closed, nothing
	 * runs and this dialog stays open so the user can change the options or cancel.
	 */
	private void confirmar() {
		int resp = JOptionPane.showConfirmDialog(tela, "Sobrepor mapa atual?", "Atenção!", JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE);
		if (resp == JOptionPane.YES_OPTION) {
			// The process, the flag and the hide run together in a later event. The flag is set
			// before hiding because hiding releases abrir.
			SwingUtilities.invokeLater(() -> {
				panel.executarProcesso();
				selecionouConfirmar = true;
				tela.setVisible(false);
			});
		}
	}

	private void fechar() {
		tela.setVisible(false);
	}
}
