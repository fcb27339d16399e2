/*
 * Shows a modal dialog that loads the fuel-level sensor settings from the map into a panel. On
 * Confirm it saves them back and reports the choice to the caller of abrir; Escape and Cancel hide
 * it without saving.
 */
package br.com.galnotix.ecumanager.gui.principal;

import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.violeta.OpcaoConfigMod_NivelCombustivel;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class TelaConfigNivelCombustivel {
	
	private JDialog tela;
	private PanelOpcao panel;
	/**
	 * Set only in confirmar and returned by abrir.
	 */
	private boolean selecionouConfirmar = false;
	
	/**
	 * A single preferred-width column stacks the data panel above the button row; the dialog takes
	 * its packed size and cannot be resized.
	 */
	public TelaConfigNivelCombustivel(Frame parent) {
		FormLayout formLayout = new FormLayout("fill:pref");
		DefaultFormBuilder builder = new DefaultFormBuilder(formLayout);
				
		builder.append(criarPanelDados());
		builder.append(criarPanelBotoes());
		
		this.tela = new JDialog(parent);
		tela.add(builder.getPanel());
		tela.setTitle("Configurar Sensor de Nível de Combustível");
		tela.setModal(true);
		tela.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		tela.setResizable(false);
		tela.pack();
		tela.setLocationRelativeTo(parent);
				
		tratarEscFechar();
	}

	/**
	 * Escape is bound at window scope, so it closes the dialog from any focused child.
	 */
	private void tratarEscFechar() {
		InputMap inputMap = tela.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		KeyStroke esc = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		inputMap.put(esc, "Fechar");
		tela.getRootPane().getActionMap().put("Fechar", new AbstractAction() { @Override
				public void actionPerformed(ActionEvent e) {
					fechar();
				}} );
	}
	
	/**
	 * Blocks while the modal dialog is visible and returns true only after confirmar has run.
	 */
	public boolean abrir() {
		tela.setVisible(true);		
		return selecionouConfirmar;
	}
	
	private JPanel criarPanelDados() {
		panel = new OpcaoConfigMod_NivelCombustivel();
		// The data is loaded before eventoCarregar runs, and both happen before the panel is
		// placed in the dialog.
		panel.carregarDadosDoMapa();
		panel.eventoCarregar();
		
		return panel.getPanel();
	}
	
	private JPanel criarPanelBotoes() {
		// The empty growing first column pushes the two buttons right, and grouping columns 3 and
		// 5 gives the buttons equal width.
		FormLayout layout = new FormLayout("fill:pref:grow, 4dlu, pref, 4dlu, pref");	
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
			
		builder.append("");
		builder.append(criarBotaoConfirmar());
		builder.append(criarBotaoCancelar());
		
		layout.setColumnGroups(new int[][] { { 3, 5}});
		builder.border(Borders.DLU4);
		return builder.getPanel();
	}
	
	private JButton criarBotaoConfirmar() {
		JButton botao = new JButton("Confirmar");
		botao.setMnemonic('C');		
		botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/confirmar.png")));
		// Pressing Enter on the focused button confirms, as a click does.
		botao.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if(e.getKeyCode() == KeyEvent.VK_ENTER) {
					SwingUtilities.invokeLater(() -> confirmar());
				}
			}});
		botao.addActionListener((e) ->{ confirmar();});
		
		return botao;
	}

	private JButton criarBotaoCancelar() {
		JButton botao = new JButton("Cancelar");
		botao.setMnemonic('a');		
		botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/cancelar.png")));
		botao.addActionListener((e) ->{ SwingUtilities.invokeLater(this::fechar); });
		return botao;
	}
	
	/**
	 * Saving, setting the result and hiding all run together in a later event-dispatch turn, so
	 * abrir returns true only after the data was saved.
	 */
	private void confirmar() {
		SwingUtilities.invokeLater(() -> {
			panel.salvarDadosDoMapa();
			
			selecionouConfirmar = true;
			tela.setVisible(false);
		});
	}
	
	/**
	 * Hides the dialog without saving, which releases the blocked abrir call.
	 */
	private void fechar() {
		tela.setVisible(false);	
	}
}
