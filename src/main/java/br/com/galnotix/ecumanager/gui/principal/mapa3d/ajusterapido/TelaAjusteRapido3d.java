/*
 * A modal dialog that applies one quick adjustment to a list of cell positions in a 3D map held by
 * MotorMapa3d. The constructor sets field ranges from the adjustment type, then builds a header, a
 * row of option toggles and the Confirm and Cancel buttons. abrir blocks until the dialog hides
 * and reports whether Confirm ran. Each option is a toggle button wrapping a numeric field:
 * selecting it unlocks the field, and a nonzero value in one field zeroes the others. On Confirm,
 * the selected toggle's position in the button group picks percentage, fixed offset or overwrite,
 * and every result is clamped through txtCalculo.
 */
package br.com.galnotix.ecumanager.gui.principal.mapa3d.ajusterapido;

import br.com.galnotix.ecumanager.data.mapa3d.MotorMapa3d;
import br.com.galnotix.ecumanager.gui.control.TxtCampo;
import br.com.galnotix.ecumanager.gui.control.TxtDouble;
import br.com.galnotix.ecumanager.gui.control.TxtInt;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.looks.plastic.PlasticToggleButtonUI;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.FocusManager;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class TelaAjusteRapido3d {

	/**
	 * Confirm, Cancel and Escape only hide this dialog; only the window's close button disposes
	 * it.
	 */
	private JDialog tela;
	private TipoAjusteRapido3dEnum tipoAjuste;
	/**
	 * Map cell indexes passed to the MotorMapa3d getters and setters; a duplicated index gets a
	 * percentage or fixed adjustment applied twice.
	 */
	private List<Integer> posicoes;
	private String unidadeMedida;
	/**
	 * Guard that lets only the first queued toggle runnable pre-select its toggle.
	 */
	private boolean selecionouPrimeiraOpcao;
	/**
	 * Makes the toggles mutually exclusive; the order they were added in gives the option number
	 * that pesquisarOpcaoSelecionada returns.
	 */
	private ButtonGroup grupoOpcao = new ButtonGroup();
	/* Campos */
	private TxtInt txtCorrigir;
	private TxtDouble txtCorrigirFixo;
	private TxtDouble txtSobreporValor;
	/**
	 * Never shown on screen; used only through tratarMinMax to clamp computed cell values, e.g. to
	 * 0..30 with three decimals for injection.
	 */
	private TxtDouble txtCalculo;

	/**
	 * Set only by confirmar; stays false if the dialog is left through Escape, Cancel or the
	 * window's close button.
	 */
	private boolean selecionouConfirmar = false;

	public TelaAjusteRapido3d(Frame parent, TipoAjusteRapido3dEnum tipoAjuste, List<Integer> posicoes) {
		this.tipoAjuste = tipoAjuste;
		this.posicoes = posicoes;
		switch (tipoAjuste) {
		case INJ_BANCADA_A:
		case INJ_BANCADA_B:
			unidadeMedida = "ms";
			break;
		case IGNICAO:
			unidadeMedida = "ºAPMS";
			break;
		default:
			break;
		}
		/* Criar instancia dos campos */
		criarInstanciaDosCampos();

		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow"));
		builder.append(criarPanelCabecalho());
		builder.append(criarPanelDados());
		builder.append(criarPanelBotoes());
		tela = new JDialog(parent);
		tela.setTitle(R.get("telaajusterapido.title"));
		tela.add(builder.getPanel());
		tela.setModal(true);
		// This covers only the window's close button; fechar hides the dialog without disposing
		// it.
		tela.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		tela.setResizable(false);
		tela.pack();
		tela.setLocationRelativeTo(parent);
		tratarEscFechar();
	}

	/**
	 * Binds Escape anywhere in the window to fechar, the same path Cancel takes, so the result
	 * stays unconfirmed.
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
	 * Because the dialog is modal, setVisible(true) blocks until confirmar or fechar hides it, so
	 * the flag read afterwards reflects that choice.
	 */
	public boolean abrir() {
		tela.setVisible(true);
		return selecionouConfirmar;
	}

	private JPanel criarPanelCabecalho() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref"));
		builder.append(new JLabel(new ImageIcon(getClass().getResource("/images/ajuste_rapido.png"))));
		builder.append(criarLabelCabecalho());
		builder.border(Borders.DLU4);
		JPanel panel = builder.getPanel();
		panel.setBackground(ItemOpcaoCor.CINZA.getValue());
		// Without opaque painting the gray background would not show.
		panel.setOpaque(true);
		return panel;
	}

	private JPanel criarPanelDados() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow"));
		builder.appendSeparator(R.get("telaajusterapido.opcoes"));
		DefaultFormBuilder builderPanels = new DefaultFormBuilder(new FormLayout("center:pref:grow"));
		// NENHUM leaves the options area empty.
		switch (tipoAjuste) {
		case INJ_BANCADA_A:
		case INJ_BANCADA_B:
			builderPanels.append(criarPanelTemposInjecao());
			break;
		case IGNICAO:
			builderPanels.append(criarPanelGrausApms());
			break;
		default:
			break;
		}
		builder.append(builderPanels.getPanel());
		builder.border(Borders.DIALOG);
		return builder.getPanel();
	}

	private JPanel criarPanelBotoes() {
		// The growing first column, filled by an empty label, pushes the buttons right; grouping
		// columns 3 and 5 gives both buttons the same width.
		FormLayout layout = new FormLayout("fill:pref:grow, 4dlu, pref, 4dlu, pref");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		builder.append("");
		builder.append(criarBotaoConfirmar());
		builder.append(criarBotaoCancelar());
		layout.setColumnGroups(new int[][] { { 3, 5 } });
		builder.border(Borders.DLU4);
		return builder.getPanel();
	}

	private JButton criarBotaoConfirmar() {
		JButton botao = new JButton(R.get("telaajusterapido.botaoconfirmar"));
		botao.setMnemonic(R.getChar("telaajusterapido.botaoconfirmar_key"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/confirmar.png")));
		// Enter on the focused Confirm button also confirms, queued to run after the current key
		// event.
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
		JButton botao = new JButton(R.get("telaajusterapido.botaocancelar"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/cancelar.png")));
		// Cancel goes through fechar, so abrir returns false unless confirmar ran.
		botao.addActionListener(e -> SwingUtilities.invokeLater(() -> fechar()));
		return botao;
	}

	private JLabel criarLabelCabecalho() {
		JLabel label = new JLabel(R.get("telaajusterapido.cabecalho"));
		Font f = label.getFont();
		label.setFont(new Font(f.getName(), Font.BOLD, 16));
		label.setForeground(Color.WHITE);
		return label;
	}

	@SuppressWarnings("unused")
	private void tratarEnterRadio(JRadioButton radio) {
		radio.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					FocusManager focusManager = FocusManager.getCurrentManager();
					focusManager.focusNextComponent();
				}
			}
		});
	}

	/**
	 * Creation order fixes the option numbers confirmar uses for injection: 1 is percentage, 2 is
	 * fixed offset, 3 is overwrite.
	 */
	private JPanel criarPanelTemposInjecao() {
		FormLayout layout = new FormLayout("pref, 4dlu, pref, 4dlu, pref");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		builder.append(criarToggleOpcao(R.get("telaajusterapido.tempo.corrigir"), txtCorrigir, "%"));
		builder.append(criarToggleOpcao(R.get("telaajusterapido.tempo.corrigirfixo"), txtCorrigirFixo, "ms"));
		builder.append(criarToggleOpcao(R.get("telaajusterapido.tempo.sobreporvalor"), txtSobreporValor, "ms"));
		layout.setColumnGroups(new int[][] { { 1, 3, 5 } });
		return builder.getPanel();
	}

	@SuppressWarnings("unused")
	private JPanel criarPanelPorcentagem() {
		FormLayout layout = new FormLayout("pref, 4dlu, pref");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		builder.append(criarToggleOpcao(R.get("telaajusterapido.porc.corrigirfixo"), txtCorrigir, "%"));
		builder.append(criarToggleOpcao(R.get("telaajusterapido.porc.sobreporvalor"), txtSobreporValor, "%"));
		layout.setColumnGroups(new int[][] { { 1, 3 } });
		return builder.getPanel();
	}

	/**
	 * Two toggles, so for ignition option 1 is fixed offset and option 2 is overwrite.
	 */
	private JPanel criarPanelGrausApms() {
		FormLayout layout = new FormLayout("pref, 4dlu, pref");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		builder.append(criarToggleOpcao(R.get("telaajusterapido.graus.corrigirfixo"), txtCorrigirFixo, "ºAPMS"));
		builder.append(criarToggleOpcao(R.get("telaajusterapido.graus.sobreporvalor"), txtSobreporValor, "ºAPMS"));
		layout.setColumnGroups(new int[][] { { 1, 3 } });
		return builder.getPanel();
	}

	/**
	 * Builds a toggle whose face is a panel showing the title above the field and its unit. The
	 * field stays read-only and unfocusable until the toggle is selected.
	 */
	private JToggleButton criarToggleOpcao(String titulo, TxtCampo componente, String un) {
		JLabel lblTitulo = criarLabelTituloOpcao(titulo);
		JLabel lblUnidadeMedida = new JLabel(un);
		DefaultFormBuilder builderControle = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref"));
		builderControle.append(componente, lblUnidadeMedida);
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("center:pref:grow", "pref, 10dlu, pref, 3dlu"));
		builder.append(lblTitulo);
		builder.nextRow();
		builder.append(builderControle.getPanel());
		builder.border(Borders.DLU14);
		componente.setFocusable(false);
		componente.setEditable(false);
		JToggleButton tbotao = new JToggleButton();
		tbotao.add(builder.getPanel());
		// Overrides the Plastic look's select color, so a selected toggle is painted blue.
		tbotao.setUI(new PlasticToggleButtonUI() {
			protected Color getSelectColor() {
				return new Color(100, 149, 237);
			}
		});
		grupoOpcao.add(tbotao);
		tbotao.addActionListener(e -> componente.requestFocus());
		tbotao.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Enter on an unselected toggle moves focus on rather than selecting it.
				if (e.getKeyCode() == KeyEvent.VK_ENTER && !tbotao.isSelected()) {
					FocusManager focusManager = FocusManager.getCurrentManager();
					focusManager.focusNextComponent();
				}
			}
		});
		tbotao.addFocusListener(new FocusAdapter() {
			// When focus reaches an already selected toggle, it is passed to that toggle's field,
			// so typing goes straight into the value.
			public void focusGained(FocusEvent e) {
				if (tbotao.isSelected()) {
					componente.requestFocus();
				}
			}
		});
		tbotao.addItemListener(e -> {
			// Selection turns the labels white and unlocks the field. Deselection restores the
			// default colors and locks the field again.
			if (e.getStateChange() == ItemEvent.SELECTED) {
				lblTitulo.setForeground(Color.WHITE);
				lblUnidadeMedida.setForeground(Color.WHITE);
				componente.setFocusable(true);
				componente.setEditable(true);
			} else {
				tbotao.setBackground(UIManager.getColor("ToggleButton.background"));
				lblTitulo.setForeground(Color.DARK_GRAY);
				lblUnidadeMedida.setForeground(UIManager.getColor("Label.foreground"));
				componente.setFocusable(false);
				componente.setEditable(false);
				// The inactive background is set on a later event cycle, after the other changes
				// made for this event.
				SwingUtilities.invokeLater(
						() -> componente.setBackground(UIManager.getColor("TextField.inactiveBackground")));
			}
		});
		componente.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Clicking a locked field selects its toggle, and the item listener then unlocks
				// the field before it takes focus.
				if (!tbotao.isSelected()) {
					SwingUtilities.invokeLater(() -> {
						tbotao.setSelected(true);
						componente.requestFocus();
					});
				}
			}
		});
		// Each toggle queues this at construction, so the runnables run in creation order after
		// the panels exist. The first toggle created becomes selected and sets the flag, and the
		// later ones do nothing.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (!selecionouPrimeiraOpcao) {
					tbotao.setSelected(true);
					selecionouPrimeiraOpcao = true;
				}
			}
		});
		return tbotao;
	}

	private JLabel criarLabelTituloOpcao(String titulo) {
		JLabel label = new JLabel(titulo);
		Font f = label.getFont();
		// Bold, and two points larger than the default label font.
		label.setFont(new Font(f.getName(), Font.BOLD, f.getSize() + 2));
		label.setForeground(Color.DARK_GRAY);
		label.setHorizontalTextPosition(SwingConstants.CENTER);
		return label;
	}

	/**
	 * Sets the ranges per type. Injection fixed offsets run -10..10 in steps of 0.04, and
	 * overwrites 0..30. Ignition fields use quarter-degree steps. For ignition, txtCorrigir has no
	 * range because no panel shows it, but it must still exist because the clearing triggers and
	 * confirmar read it.
	 */
	private void criarInstanciaDosCampos() {
		switch (tipoAjuste) {
		case INJ_BANCADA_A:
		case INJ_BANCADA_B:
			txtCorrigir = new TxtInt(3).minMax(-100, 100).setIncrDescr(1).setValorInicial(0).setValue(0);
			txtCorrigirFixo = new TxtDouble(2, 2).minMax(-10.0, 10.0).setIncrDescr(0.04).format("0.00").setValorInicial(0.0).setValue(0.0);
			txtSobreporValor = new TxtDouble(2, 2).minMax(0.0, 30.0).setIncrDescr(0.04).format("0.00").setValorInicial(0.0).setValue(0.0);
			txtCalculo = new TxtDouble(2, 3).minMax(0.0, 30.0).setIncrDescr(0.001);
			break;
		case IGNICAO:
			txtCorrigir = new TxtInt(3);
			txtCorrigirFixo = new TxtDouble(2, 2).minMax(-20.0, 43.75).setIncrDescr(0.25).format("0.00").setValorInicial(0.0).setValue(0.0);
			txtSobreporValor = new TxtDouble(2, 2).minMax(-15.0, 48.75).setIncrDescr(0.25).format("0.00").setValorInicial(0.0).setValue(0.0);
			txtCalculo = new TxtDouble(2, 2).minMax(-15.0, 48.75).setIncrDescr(0.25);
			break;
		default:
			break;
		}
		adicionarEventoDeLimparOutros();
	}

	private void adicionarEventoDeLimparOutros() {
		// A nonzero value in any field resets the other two to zero, e.g. 5 in txtCorrigir makes
		// both others 0.0. Should a reset fire the other field's trigger, the zero fails its
		// nonzero check, so the clearing never cascades.
		txtCorrigir.setGatilhoAteracaoValor(() -> {
			if (txtCorrigir.getValue() != 0) {
				txtCorrigirFixo.setValue(0d);
				txtSobreporValor.setValue(0d);
			}
		});
		txtCorrigirFixo.setGatilhoAteracaoValor(() -> {
			if (txtCorrigirFixo.getValue() != 0) {
				txtCorrigir.setValue(0);
				txtSobreporValor.setValue(0d);
			}
		});
		txtSobreporValor.setGatilhoAteracaoValor(() -> {
			if (txtSobreporValor.getValue() != 0) {
				txtCorrigir.setValue(0);
				txtCorrigirFixo.setValue(0d);
			}
		});
	}

	private void confirmar() {
		// All three fields are read regardless of the option; only the selected option's value is
		// applied.
		int opcao = pesquisarOpcaoSelecionada();
		double valorCorrigir = txtCorrigir.getValue();
		double valorCorrigirFixo = txtCorrigirFixo.getValue();
		double valorSobrepor = txtSobreporValor.getValue();
		// Injection maps option 1 to percentage, 2 to fixed offset and anything else to overwrite.
		// Ignition maps 1 to fixed offset and anything else to overwrite.
		if (tipoAjuste == TipoAjusteRapido3dEnum.INJ_BANCADA_A || tipoAjuste == TipoAjusteRapido3dEnum.INJ_BANCADA_B) {
			if (opcao == 1) {
				processarPorcentagem(valorCorrigir);
			} else if (opcao == 2) {
				processarCorrecaoFixa(valorCorrigirFixo);
			} else {
				processarSobreporValor(valorSobrepor);
			}
		} else {
			if (opcao == 1) {
				processarCorrecaoFixa(valorCorrigirFixo);
			} else {
				processarSobreporValor(valorSobrepor);
			}
		}
		// The flag is set before hiding, so abrir returns true.
		selecionouConfirmar = true;
		tela.setVisible(false);
	}

	/**
	 * Returns the 1-based position of the selected button in group order. For example, if the
	 * second button is selected, the loop increments once and returns 2. With none selected it
	 * returns the button count plus one, which confirmar sends to the overwrite branch.
	 */
	private int pesquisarOpcaoSelecionada() {
		int opcao = 1;
		Enumeration<AbstractButton> opcoes = grupoOpcao.getElements();
		while (opcoes.hasMoreElements()) {
			if (opcoes.nextElement().isSelected()) {
				break;
			} else {
				opcao++;
			}
		}
		return opcao;
	}

	/**
	 * Scales each listed cell by 1 + valor/100. For example, 2.00 ms with valor 10 gives 2.20 ms,
	 * and valor -100 gives 0. Results are clamped to txtCalculo's 0..30, and ignition falls to the
	 * default, changing nothing.
	 */
	private void processarPorcentagem(double valor) {
		switch (tipoAjuste) {
		case INJ_BANCADA_A:
			for (int i : posicoes) {
				// The getter's result is cast to Double, so it must hold a Double for this to run.
				double v = (Double) MotorMapa3d.getValorInj3dA(i);
				v *= (1 + (valor / 100));
				MotorMapa3d.setValorInj3dA(i, txtCalculo.tratarMinMax(v));
			}
			break;
		case INJ_BANCADA_B:
			for (int i : posicoes) {
				double v = (Double) MotorMapa3d.getValorInj3dB(i);
				v *= (1 + (valor / 100));
				MotorMapa3d.setValorInj3dB(i, txtCalculo.tratarMinMax(v));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Adds valor to each listed cell, e.g. an ignition cell at 10.0 with valor 2.5 becomes 12.5,
	 * then clamps it to txtCalculo's range.
	 */
	private void processarCorrecaoFixa(double valor) {
		switch (tipoAjuste) {
		case INJ_BANCADA_A:
			for (int i : posicoes) {
				double v = (Double) MotorMapa3d.getValorInj3dA(i);
				v += valor;
				MotorMapa3d.setValorInj3dA(i, txtCalculo.tratarMinMax(v));
			}
			break;
		case INJ_BANCADA_B:
			for (int i : posicoes) {
				double v = (Double) MotorMapa3d.getValorInj3dB(i);
				v += valor;
				MotorMapa3d.setValorInj3dB(i, txtCalculo.tratarMinMax(v));
			}
			break;
		case IGNICAO:
			for (int i : posicoes) {
				double v = (Double) MotorMapa3d.getValorIgn3d(i);
				v += valor;
				MotorMapa3d.setValorIgn3d(i, txtCalculo.tratarMinMax(v));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Writes the same clamped value into every listed cell, ignoring what each cell held before.
	 */
	private void processarSobreporValor(double valor) {
		switch (tipoAjuste) {
		case INJ_BANCADA_A:
			for (int i : posicoes) {
				MotorMapa3d.setValorInj3dA(i, txtCalculo.tratarMinMax(valor));
			}
			break;
		case INJ_BANCADA_B:
			for (int i : posicoes) {
				MotorMapa3d.setValorInj3dB(i, txtCalculo.tratarMinMax(valor));
			}
			break;
		case IGNICAO:
			for (int i : posicoes) {
				MotorMapa3d.setValorIgn3d(i, txtCalculo.tratarMinMax(valor));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Hides without changing selecionouConfirmar, so abrir reports whatever that flag already
	 * holds.
	 */
	private void fechar() {
		tela.setVisible(false);
	}

}
