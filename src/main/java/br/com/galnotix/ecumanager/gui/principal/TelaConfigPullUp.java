/*
 * Shows a modal dialog that loads the pull-up settings from the map into a panel. On Confirm it
 * writes them back and tells the caller of abrir that the user confirmed; Cancel or Escape hide it
 * with nothing saved.
 */
package br.com.galnotix.ecumanager.gui.principal;

import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.violeta.OpcaoConfigMod_PullUp;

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

public class TelaConfigPullUp {
	
	private JDialog tela;
	private PanelOpcao panel;
	/**
	 * Becomes true only inside confirmar and is read by abrir after the dialog closes.
	 */
	private boolean selecionouConfirmar = false;
	
	/**
	 * Lays out the data panel above the buttons in one preferred-width column, then packs the
	 * modal dialog at that size and centres it over the parent.
	 */
	public TelaConfigPullUp(Frame parent) {
		FormLayout formLayout = new FormLayout("fill:pref");
		DefaultFormBuilder builder = new DefaultFormBuilder(formLayout);
				
		builder.append(criarPanelDados());
		builder.append(criarPanelBotoes());
		
		this.tela = new JDialog(parent);
		tela.add(builder.getPanel());
		tela.setTitle("Configurar Pull Up");
		tela.setModal(true);
		tela.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		tela.setResizable(false);
		tela.pack();
		tela.setLocationRelativeTo(parent);
		
		tratarEscFechar();
	}

	/**
	 * The binding is at window scope, so Escape hides the dialog regardless of which child holds
	 * focus.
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
	 * Waits while the modal dialog is shown, then reports whether confirmar ran.
	 */
	public boolean abrir() {
		tela.setVisible(true);		
		return selecionouConfirmar;
	}
	
	private JPanel criarPanelDados() {
		panel = new OpcaoConfigMod_PullUp();
		// The panel is filled from the map before it is returned for layout.
		panel.carregarDadosDoMapa();
		
		return panel.getPanel();
	}
	
	private JPanel criarPanelBotoes() {
		// The leading growing empty column right-aligns the buttons, and grouping columns 3 and 5
		// makes them the same width.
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
		// Pressing Enter on the focused button triggers confirmar as well as a normal click.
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
	 * Saving, setting the result and hiding are deferred together to a later event-dispatch turn,
	 * so the result is true only once the save has run.
	 */
	private void confirmar() {
		SwingUtilities.invokeLater(() -> {
			panel.salvarDadosDoMapa();
			
			selecionouConfirmar = true;
			tela.setVisible(false);
		});
	}
	
	/**
	 * Hides the dialog without saving, ending the wait in abrir.
	 */
	private void fechar() {
		tela.setVisible(false);	
	}
}
