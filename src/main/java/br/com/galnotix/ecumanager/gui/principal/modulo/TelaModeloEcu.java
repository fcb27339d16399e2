/*
 * Modal dialog that lets the user pick one of four ECU models from a 2x2 grid of toggle buttons,
 * with the FUEL_INJECT choice optionally disabled. The constructor builds the header, the option
 * grid and the button bar, then packs the dialog. After that, setInicialModeloECU may preselect a
 * button, and abrir shows the dialog and blocks. Confirming by button, Enter or double-click
 * copies the selected button into modeloECU and sets selecionouConfirmar before hiding. Cancel,
 * Escape or closing only hide or dispose the dialog, so abrir returns false and getModeloECU keeps
 * its previous value.
 */
package br.com.galnotix.ecumanager.gui.principal.modulo;

import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.looks.plastic.PlasticToggleButtonUI;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.FocusManager;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

public class TelaModeloEcu {

	/* Interface */
	private JDialog tela;
	/**
	 * Null until setInicialModeloECU or a confirmation sets it; cancelling leaves it unchanged.
	 */
	private ModeloECU modeloECU;
	private JToggleButton botaoFuel;
	private JToggleButton botaoPower;
	private JToggleButton botaoPro;
	private JToggleButton botaoBox;
	/**
	 * When false, the FUEL_INJECT button is disabled, gets no double-click handler and is never
	 * selected by arrow-key navigation.
	 */
	private boolean exibeFuelInject;
	/**
	 * Assigned in criarBotaoConfirmar; the option buttons' Enter handler reads it only at key
	 * time, after the constructor has built every panel.
	 */
	private JButton botaoConfirmar;
	
	/* Variaveis auxiliares */
	private boolean selecionouConfirmar = false;
	/**
	 * Lets at most one option be selected, so selecting one deselects the others.
	 */
	private ButtonGroup buttonGroup;
	/**
	 * The insertion order Box, Pro, Power, Fuel matches the grid's reading order, which lets the
	 * arrow-key handler map index arithmetic to grid positions.
	 */
	private List<JToggleButton> listaBotoes;
	
	public TelaModeloEcu(Frame parent) {
		this(parent, true);
	}
	
	public TelaModeloEcu(Frame parent, boolean exibeFuelInject) {
		buttonGroup = new ButtonGroup();
		listaBotoes = new ArrayList<>();
		// Must be set before criarPanelDados runs, because button creation reads it.
		this.exibeFuelInject = exibeFuelInject;
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow"));
		builder.append(criarPanelCabecalho());
		builder.append(criarPanelDados());
		builder.append(criarPanelBotoes());
		tela = new JDialog(parent);
		tela.add(builder.getPanel());
		tela.setTitle(R.get("telamodeloecu.titulo"));
        // Closing from the window frame disposes the dialog without setting selecionouConfirmar,
        // so abrir returns false.
        tela.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE); 
        // Modal, so setVisible(true) in abrir does not return until confirmar, fechar or a window
        // close hides the dialog.
        tela.setModal(true);
        tela.setResizable(false);
        tela.pack();
        tela.setLocationRelativeTo(parent);
        // Escape is bound for the whole focused window on the root pane, so it closes the dialog
        // whichever control has focus.
        tratarEscFechar();
	}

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
	 * Call only after construction, because the buttons exist only then. POWER_INJECT_LCD selects
	 * the Power button, so confirming without changing the choice stores POWER_INJECT instead. A
	 * null argument throws NullPointerException from the enum switch.
	 */
	public void setInicialModeloECU(ModeloECU modeloECU) {
		this.modeloECU = modeloECU;
		switch (modeloECU) {
		case FUEL_INJECT:
			botaoFuel.setSelected(true);
			break;
		case POWER_INJECT:
		case POWER_INJECT_LCD:
			botaoPower.setSelected(true);
			break;
		case PRO_INJECT:
			botaoPro.setSelected(true);
			break;
		case BOX_INJECT:
			botaoBox.setSelected(true);
			break;
		}
	}

	/**
	 * Blocks until the modal dialog is hidden; the result reflects only this opening, as
	 * selecionouConfirmar is cleared before showing the dialog.
	 */
	public boolean abrir() {
		selecionouConfirmar = false;
		tela.setVisible(true);
		return selecionouConfirmar;
	}
	
	private JPanel criarPanelCabecalho() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref"));
		builder.append(new JLabel(new ImageIcon(getClass().getResource("/images/ecu.png"))));
		builder.append(criarLabelCabecalho());
		builder.border(Borders.DLU4);
		JPanel panel = builder.getPanel();
		panel.setBackground(ItemOpcaoCor.CINZA.getValue());
		panel.setOpaque(true);
		return panel;
	}
	
	private JLabel criarLabelCabecalho() {
		JLabel label = new JLabel(R.get("telamodeloecu.escolha"));
		Font f = label.getFont();
		label.setFont(new Font(f.getName(), Font.BOLD, 16));
		label.setForeground(Color.WHITE);
		return label;
	}
	
	private JPanel criarPanelDados() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref"));
		builder.append(R.get("telamodeloecu.selecionemodelo"));
		builder.append(criarPanelBotoesOpcoes());
		builder.border(Borders.DIALOG);
		return builder.getPanel();
	}
	
	public ModeloECU getModeloECU() {
		return modeloECU;
	}
	
	private JPanel criarPanelBotoesOpcoes() {
		botaoBox = criarBotaoOpcao(ModeloECU.BOX_INJECT);
		botaoPro = criarBotaoOpcao(ModeloECU.PRO_INJECT);
		botaoPower = criarBotaoOpcao(ModeloECU.POWER_INJECT);
		botaoFuel = criarBotaoOpcao(ModeloECU.FUEL_INJECT);
		if (!exibeFuelInject) { botaoFuel.setEnabled(false); }
		// Two columns and two rows with 10dlu gaps; append fills left to right, so Box and Pro
		// form the top row and nextRow puts Power and Fuel below.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("center:pref, 10dlu, center:pref", "center:pref, 10dlu, center:pref"));
		builder.append(botaoBox);
		builder.append(botaoPro);
		builder.nextRow();
		builder.append(botaoPower);
		builder.append(botaoFuel);
		// Box is the default, so a button is always selected when confirmar runs and one of its
		// branches matches.
		botaoBox.setSelected(true);
		return builder.getPanel();
	}
	
	private JToggleButton criarBotaoOpcao(ModeloECU modelo) {
		Icon image = new ImageIcon(getClass().getResource(modelo.getImagem()));
		JToggleButton botao = new JToggleButton(image);
		botao.setText(modelo.getNome());
		botao.setToolTipText(modelo.getNome());
		botao.setVerticalTextPosition(SwingConstants.BOTTOM);
		botao.setHorizontalTextPosition(SwingConstants.CENTER);
		botao.setIconTextGap(0);
		botao.setMargin(new Insets(20, 20, 20, 20));
		// Replaces the Plastic look's selected background with a fixed RGB colour.
		botao.setUI(new PlasticToggleButtonUI() {
			
			@Override
			protected Color getSelectColor() {
				return new Color(100, 149, 237);
			}
			
		});
		buttonGroup.add(botao);
		listaBotoes.add(botao);
		// The button was just appended, so this is its index from 0 to 3, captured for the key
		// handler below.
		final int posGrupo = listaBotoes.indexOf(botao);
		
		// Gives the selected button white text and restores the look-and-feel default on the
		// others.
		botao.addItemListener(e -> SwingUtilities.invokeLater(() -> {
				if (botao.isSelected()) {
					botao.setForeground(Color.WHITE);
				} else {
					botao.setForeground(UIManager.getColor("ToggleButton.foreground"));
				}
		}));

		if (modelo != ModeloECU.FUEL_INJECT || exibeFuelInject) {
			botao.addMouseListener(new MouseAdapter() {
	
				public void mouseClicked(MouseEvent e) {
					// Only a left double-click confirms; the first click has already selected the
					// button.
					if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
						confirmar();
					}
				};
			});
		}
		
		botao.addKeyListener(new KeyAdapter() {
			
			@Override
			public void keyPressed(KeyEvent e) {
				FocusManager keyboardFocusManager = FocusManager.getCurrentManager();
				switch (e.getKeyCode()) {
				case KeyEvent.VK_ENTER:
					botaoConfirmar.requestFocus();
					break;
				case KeyEvent.VK_UP:
					// Example: Up from Power (2) selects Box (0), and Up from Fuel (3) selects Pro
					// (1).
					if (posGrupo == 2 || posGrupo == 3) {
						JToggleButton botao = listaBotoes.get(posGrupo-2);
						if (verificarBotaoFuelInject(botao)) {
							botao.setSelected(true);
							botao.requestFocus();
						}
					}
					break;
				case KeyEvent.VK_DOWN:
					// Example: Down from Pro (1) targets Fuel (3), which verificarBotaoFuelInject
					// refuses when exibeFuelInject is false, so the selection stays put.
					if (posGrupo == 0 || posGrupo == 1) {
						JToggleButton botao = listaBotoes.get(posGrupo+2);
						if (verificarBotaoFuelInject(botao)) {
							botao.setSelected(true);
							botao.requestFocus();
						}
					}
					break;
				case KeyEvent.VK_LEFT:
					// Left and Right step through the list index rather than the grid, so Right
					// from Pro (1) moves to Power (2) on the next row.
					if (posGrupo > 0) {
						JToggleButton botao = listaBotoes.get(posGrupo-1);
						if (verificarBotaoFuelInject(botao)) {
							botao.setSelected(true);
							botao.requestFocus();
						}
					}
					break;
				case KeyEvent.VK_RIGHT:
					if (posGrupo < listaBotoes.size()-1) {
						JToggleButton botao = listaBotoes.get(posGrupo+1);
						if (verificarBotaoFuelInject(botao)) {
							botao.setSelected(true);
							botao.requestFocus();
						}
					}
					break;
				}
			}
		});
		
		return botao;
	}
	
	/**
	 * True for every button except the FUEL_INJECT one when exibeFuelInject is false.
	 */
	private boolean verificarBotaoFuelInject(JToggleButton botao) {
		return botao != botaoFuel || exibeFuelInject;
	}

	private JPanel criarPanelBotoes() {
		FormLayout layout = new FormLayout("fill:pref:grow, 4dlu, pref, 4dlu, pref");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		// An empty label in the growing first column pushes the two buttons to the right edge.
		builder.append("");
		builder.append(criarBotaoConfirmar());
		builder.append(criarBotaoCancelar());
		// Grouping columns 3 and 5 gives the confirm and cancel buttons equal width.
		layout.setColumnGroups(new int[][] {{3, 5}});
		builder.border(Borders.DLU4);
		return builder.getPanel();
	}
	
	private JButton criarBotaoConfirmar() {
		JButton botao = new JButton(R.get("telamodeloecu.botaoselecionar"));
		botao.setMnemonic(R.getChar("telamodeloecu.botaoselecionar_key"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/confirmar.png")));
		botao.addKeyListener(new KeyAdapter() {
			
			@Override
			public void keyPressed(KeyEvent e) {
				// Enter on the focused confirm button confirms, deferred until the current key
				// event has been handled.
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					SwingUtilities.invokeLater(() -> {
						confirmar();
					});
				}
			}
			
		});
		// Clicks, Space and the mnemonic reach confirmar through this listener.
		botao.addActionListener(e -> confirmar());
		botaoConfirmar = botao;
		return botao;
	}
	
	private JButton criarBotaoCancelar() {
		JButton botao = new JButton(R.get("telamodeloecu.botaocancelar"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/cancelar.png")));
		// Hides without setting selecionouConfirmar, so abrir returns false.
		botao.addActionListener(e -> SwingUtilities.invokeLater(() -> {
				fechar();
		}));
		return botao;
	}
	
	/**
	 * Buttons are checked in grid order; the ButtonGroup keeps at most one selected, so at most
	 * one branch matches.
	 */
	private void confirmar() {
		if (botaoBox.isSelected()) {
			modeloECU = ModeloECU.BOX_INJECT;
		} else if (botaoPro.isSelected()) {
			modeloECU = ModeloECU.PRO_INJECT;
		} else if (botaoPower.isSelected()) {
			modeloECU = ModeloECU.POWER_INJECT;
		} else if (botaoFuel.isSelected()) {
			modeloECU = ModeloECU.FUEL_INJECT;
		}
		selecionouConfirmar = true;
		// Hiding ends the modal wait in abrir, which then returns the flag set just above.
		tela.setVisible(false);
	}
	
	private void fechar() {
		tela.setVisible(false);
	}
	
}
