/*
 * Shows a modal dialog that loads the auxiliary rotation settings from the map into a panel. On
 * Confirm it saves them back and lets the caller of abrir know the user confirmed; Cancel or
 * Escape only hide the dialog.
 */
package br.com.galnotix.ecumanager.gui.principal;

import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.violeta.OpcaoConfigMod_RotacaoAuxiliar;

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

public class TelaConfigRotacaoAuxiliar {
	
	private JDialog tela;
	private PanelOpcao panel;
	/**
	 * Assigned true only by confirmar and returned from abrir.
	 */
	private boolean selecionouConfirmar = false;
	
	/**
	 * Places the data panel over the button row in a single preferred-width column, then packs the
	 * modal dialog, fixes its size and centres it on the parent.
	 */
	public TelaConfigRotacaoAuxiliar(Frame parent) {
		FormLayout formLayout = new FormLayout("fill:pref");
		DefaultFormBuilder builder = new DefaultFormBuilder(formLayout);
				
		builder.append(criarPanelDados());
		builder.append(criarPanelBotoes());
		
		this.tela = new JDialog(parent);
		tela.add(builder.getPanel());
		tela.setTitle("Rotação auxiliar");
		tela.setModal(true);
		tela.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		tela.setResizable(false);
		tela.pack();
		tela.setLocationRelativeTo(parent);
		
		tratarEscFechar();
	}

	/**
	 * Escape is registered at window scope, so it closes the dialog whichever component is
	 * focused.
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
	 * Returns only once the modal dialog is hidden; the value is true only when confirmar ran
	 * first.
	 */
	public boolean abrir() {
		tela.setVisible(true);		
		return selecionouConfirmar;
	}
	
	private JPanel criarPanelDados() {
		panel = new OpcaoConfigMod_RotacaoAuxiliar();
		// The panel is loaded from the map before it is added to the dialog layout.
		panel.carregarDadosDoMapa();
		
		return panel.getPanel();
	}
	
	private JPanel criarPanelBotoes() {
		// The empty growing first column keeps the buttons at the right edge, and grouping columns
		// 3 and 5 makes them equally wide.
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
		// Pressing Enter on the focused button also confirms, not only a mouse click or mnemonic.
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
	 * The save, the result flag and the hide run together in a later event-dispatch turn, so a
	 * true result always follows a completed save.
	 */
	private void confirmar() {
		SwingUtilities.invokeLater(() -> {
			panel.salvarDadosDoMapa();
			
			selecionouConfirmar = true;
			tela.setVisible(false);
		});
	}
	
	/**
	 * Hides the dialog with nothing saved, releasing the blocked abrir call.
	 */
	private void fechar() {
		tela.setVisible(false);	
	}
}
