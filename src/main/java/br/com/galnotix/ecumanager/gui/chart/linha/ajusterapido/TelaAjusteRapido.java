/*
 * Shows a modal dialog that changes the Y values of a list of chart points in place. The
 * constructor first creates the three value fields with limits for the adjustment type, then
 * builds a header, the range and option panels, and the buttons. abrir shows the dialog and blocks
 * until it is hidden, then reports whether confirm was used. When the user confirms, confirmar
 * works out an index range, picks the selected option toggle and rewrites each point's Y in that
 * range. Each new Y is clamped through campoGrafico.tratarMinMax. A nonzero entry in one value
 * field resets the other two to zero.
 */
package br.com.galnotix.ecumanager.gui.chart.linha.ajusterapido;

import br.com.galnotix.ecumanager.gui.chart.linha.ItemGraficoLinha;
import br.com.galnotix.ecumanager.gui.control.TxtCampo;
import br.com.galnotix.ecumanager.gui.control.TxtDouble;
import br.com.galnotix.ecumanager.gui.control.TxtInt;
import br.com.galnotix.ecumanager.gui.control.TxtPorcentagem;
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

public class TelaAjusteRapido {

	private JDialog tela;
	private TipoAjusteRapidoEnum tipoAjuste;
	private TxtDouble campoGrafico;
	/**
	 * Index into itens that the range starts or ends at, depending on the chosen range.
	 */
	private int posicao;
	/**
	 * Number of selected points counted from posicao; above 1 it fixes the range and adds an
	 * interpolation option.
	 */
	private int qtdSelecionados;
	private String unidadeMedida;

	private JRadioButton radParaTras;
	private JRadioButton radTodoMapa;
	private JRadioButton radParaFrente;
	private ButtonGroup grupoRad = new ButtonGroup();
	/**
	 * Lets only the first option toggle created be selected by the deferred runnables queued in
	 * criarToggleOpcao.
	 */
	private boolean selecionouPrimeiraOpcao;
	/**
	 * Add order matters: pesquisarOpcaoSelecionada turns the selected toggle's position here into
	 * the option number that confirmar uses.
	 */
	private ButtonGroup grupoOpcao = new ButtonGroup();

	private TxtInt txtCorrigir;
	private TxtDouble txtCorrigirFixo;
	private TxtDouble txtSobreporValor;

	/**
	 * Only confirmar sets this, so closing any other way leaves abrir returning false.
	 */
	private boolean selecionouConfirmar = false;
	private List<ItemGraficoLinha> itens;

	public TelaAjusteRapido(Frame parent, TipoAjusteRapidoEnum tipoAjuste, TxtDouble campoGrafico, List<ItemGraficoLinha> itens, int posicao, int qtdSelecionados, String unidadeMedida) {
		this.tipoAjuste = tipoAjuste;
		this.campoGrafico = campoGrafico;
		this.itens = itens;
		this.posicao = posicao;
		this.qtdSelecionados = qtdSelecionados;
		this.unidadeMedida = unidadeMedida;

		// The fields must exist before the panels are built, because the option toggles embed them
		// and the clear triggers link them.
		criarInstanciaDosCampos();

		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow"));
		builder.append(criarPanelCabecalho());
		builder.append(criarPanelDados());
		builder.append(criarPanelBotoes());

		tela = new JDialog(parent);
		tela.setTitle(R.get("telaajusterapido.title"));
		tela.add(builder.getPanel());

		// configurações da tela
		tela.setModal(true);
		tela.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		tela.setResizable(false);
		// Sizes the dialog to the panels just added, before it is centred on the parent.
		tela.pack();
		tela.setLocationRelativeTo(parent);

		tratarEscFechar();
	}

	/**
	 * Define a tecla ESC como fechar a janela
	 */
	private void tratarEscFechar() {
		// WHEN_IN_FOCUSED_WINDOW makes ESC work whichever component inside the dialog has focus.
		tela.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Fechar");
		tela.getRootPane().getActionMap().put("Fechar", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				fechar();
			}
		});
	}

	/**
	 * The dialog is modal, so setVisible returns only after confirmar or fechar hides it; the flag
	 * is read after that.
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
		panel.setOpaque(true);
		return panel;
	}

	private JPanel criarPanelDados() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow"));
		// The three range radios appear only for a single selection; with several points the range
		// comes from the selection, and confirmar never reads the radios.
		if (qtdSelecionados <= 1) {
			builder.appendSeparator(R.get("telaajusterapido.tipoajuste"));
			builder.append(criarPanelOpcaoTipoAjuste());
		}
		builder.appendSeparator(R.get("telaajusterapido.opcoes"));

		DefaultFormBuilder builderPanels = new DefaultFormBuilder(new FormLayout("center:pref:grow"));
		switch (tipoAjuste) {
			case TEMPOS_INJ:
				builderPanels.append(criarPanelTemposInjecao());
				break;
			case PORCENTAGEM:
				builderPanels.append(criarPanelPorcentagem());
				break;
			// The three degree types share one panel; they differ only in the limits and format
			// given to the fields in criarInstanciaDosCampos.
			case GRAUS_APMS:
				builderPanels.append(criarPanelGrausApms());
				break;
			case GRAUS_APMS_CORRECAO:
				builderPanels.append(criarPanelGrausApms());
				break;
			case GRAUS_APMS_AVANCO_INJ:
				builderPanels.append(criarPanelGrausApms());
				break;
		}
		builder.append(builderPanels.getPanel());

		builder.border(Borders.DIALOG);
		return builder.getPanel();
	}

	private JPanel criarPanelOpcaoTipoAjuste() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow, 10dlu, fill:pref:grow, 10dlu, fill:pref:grow"));
		builder.append(criarRadParaTras(), criarRadTodoMapa(), criarRadParaFrente());
		return builder.getPanel();
	}

	private JPanel criarPanelBotoes() {
		FormLayout layout = new FormLayout("fill:pref:grow, 4dlu, pref, 4dlu, pref");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		builder.append("");
		builder.append(criarBotaoConfirmar());
		builder.append(criarBotaoCancelar());
		// Grouping columns 3 and 5 gives both buttons the same width, and the empty growing first
		// column pushes them right.
		layout.setColumnGroups(new int[][]{{3, 5}});
		builder.border(Borders.DLU4);
		return builder.getPanel();
	}

	private JButton criarBotaoConfirmar() {
		JButton botao = new JButton(R.get("telaajusterapido.botaoconfirmar"));
		botao.setMnemonic(R.getChar("telaajusterapido.botaoconfirmar_key"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/confirmar.png")));
		botao.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					// Deferred so that confirm runs after the key event has been handled, like the
					// action listener below.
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

	private JRadioButton criarRadParaTras() {
		radParaTras = new JRadioButton();
		// Label arguments are the first point's X, the unit, the X at posicao and the unit again,
		// describing the range 0..posicao.
		radParaTras.setText(String.format(R.get("telaajusterapido.opcaoparatras"), itens.get(0).getValorX(), unidadeMedida, itens.get(posicao).getValorX(), unidadeMedida));
		radParaTras.setOpaque(false);
		tratarEnterRadio(radParaTras);

		grupoRad.add(radParaTras);
		return radParaTras;
	}

	private JRadioButton criarRadTodoMapa() {
		radTodoMapa = new JRadioButton();
		radTodoMapa.setText(String.format(R.get("telaajusterapido.opcaotudo"), itens.get(0).getValorX(), unidadeMedida, itens.get(itens.size() - 1).getValorX(), unidadeMedida));
		radTodoMapa.setOpaque(false);
		tratarEnterRadio(radTodoMapa);

		grupoRad.add(radTodoMapa);
		// Whole map is the default, which matches confirmar's default range of 0 to the last
		// index.
		radTodoMapa.setSelected(true);
		return radTodoMapa;
	}

	private JRadioButton criarRadParaFrente() {
		radParaFrente = new JRadioButton();
		radParaFrente.setText(String.format(R.get("telaajusterapido.opcaoparafrente"), itens.get(posicao).getValorX(), unidadeMedida, itens.get(itens.size() - 1).getValorX(), unidadeMedida));
		radParaFrente.setOpaque(false);
		tratarEnterRadio(radParaFrente);

		grupoRad.add(radParaFrente);
		return radParaFrente;
	}

	private void tratarEnterRadio(JRadioButton radio) {
		radio.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					FocusManager focusManager = FocusManager.getCurrentManager();
					// Enter moves focus on like Tab instead of changing the selection.
					focusManager.focusNextComponent();
				}
			}
		});
	}

	private JPanel criarPanelTemposInjecao() {
		String colSpec = "";
		if (qtdSelecionados > 1)
			colSpec = "pref, 4dlu, pref, 4dlu, pref, 4dlu, pref";
		else
			colSpec = "pref, 4dlu, pref, 4dlu, pref";
		FormLayout layout = new FormLayout(colSpec, "fill:pref");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		// Append order fixes the option numbers 1 percent, 2 fixed, 3 override and 4 interpolate,
		// which the TEMPOS_INJ branch of confirmar expects.
		builder.append(criarToggleOpcao(R.get("telaajusterapido.tempo.corrigir"), txtCorrigir, "%"));
		builder.append(criarToggleOpcao(R.get("telaajusterapido.tempo.corrigirfixo"), txtCorrigirFixo, "ms"));
		builder.append(criarToggleOpcao(R.get("telaajusterapido.tempo.sobreporvalor"), txtSobreporValor, "ms"));
		if (qtdSelecionados > 1) {
			builder.append(criarToggleOpcao(R.get("telaajusterapido.tempo.interpolar"), null, ""));
		}

		// Grouping the toggle columns keeps all option boxes the same width.
		if (qtdSelecionados > 1)
			layout.setColumnGroups(new int[][]{{1, 3, 5, 7}});
		else
			layout.setColumnGroups(new int[][]{{1, 3, 5}});

		return builder.getPanel();
	}

	private JPanel criarPanelPorcentagem() {
		String colSpec = "";
		if (qtdSelecionados > 1)
			colSpec = "pref, 4dlu, pref, 4dlu, pref";
		else
			colSpec = "pref, 4dlu, pref";
		FormLayout layout = new FormLayout(colSpec, "fill:pref");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		// Here txtCorrigir sits under the fixed-correction title as option 1; confirmar moves its
		// value into the fixed correction, so it is added to Y rather than applied as a percent.
		builder.append(criarToggleOpcao(R.get("telaajusterapido.porc.corrigirfixo"), txtCorrigir, "%"));
		builder.append(criarToggleOpcao(R.get("telaajusterapido.porc.sobreporvalor"), txtSobreporValor, "%"));
		if (qtdSelecionados > 1) {
			builder.append(criarToggleOpcao(R.get("telaajusterapido.porc.interpolar"), null, ""));
		}

		if (qtdSelecionados > 1)
			layout.setColumnGroups(new int[][]{{1, 3, 5}});
		else
			layout.setColumnGroups(new int[][]{{1, 3}});

		return builder.getPanel();
	}

	private JPanel criarPanelGrausApms() {
		String colSpec = "";
		if (qtdSelecionados > 1)
			colSpec = "pref, 4dlu, pref, 4dlu, pref";
		else
			colSpec = "pref, 4dlu, pref";
		FormLayout layout = new FormLayout(colSpec, "fill:pref");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		// Options are 1 fixed, 2 override and, for several points, 3 interpolate; txtCorrigir is
		// not shown for these types.
		builder.append(criarToggleOpcao(R.get("telaajusterapido.graus.corrigirfixo"), txtCorrigirFixo, "ºAPMS"));
		builder.append(criarToggleOpcao(R.get("telaajusterapido.graus.sobreporvalor"), txtSobreporValor, "ºAPMS"));
		if (qtdSelecionados > 1) {
			builder.append(criarToggleOpcao(R.get("telaajusterapido.graus.interpolar"), null, ""));
		}

		if (qtdSelecionados > 1)
			layout.setColumnGroups(new int[][]{{1, 3, 5}});
		else
			layout.setColumnGroups(new int[][]{{1, 3}});

		return builder.getPanel();
	}

	/**
	 * Builds one selectable option box holding a title, the field and its unit, or an
	 * interpolation image when componente is null. The field can be edited and focused only while
	 * its toggle is selected.
	 */
	private JToggleButton criarToggleOpcao(String titulo, TxtCampo componente, String un) {
		JLabel lblTitulo = criarLabelTituloOpcao(titulo);

		JLabel lblUnidadeMedida = new JLabel(un);
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("center:pref:grow", "pref, 10dlu, pref, 3dlu"));
		builder.append(lblTitulo);
		builder.nextRow();

		if (componente != null) {
			DefaultFormBuilder builderControle = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref"));
			builderControle.append(componente, lblUnidadeMedida);
			builder.append(builderControle.getPanel());
			// The field starts inert; the item listener below enables it when its toggle is
			// selected.
			componente.setFocusable(false);
			componente.setEditable(false);
		} else {
			builder.append(new JLabel(new ImageIcon(getClass().getResource("/images/interpolar.png"))));
		}
		builder.border(Borders.DLU14);

		// cria o toggle button
		JToggleButton tbotao = new JToggleButton();
		tbotao.add(builder.getPanel());
		tbotao.setUI(new PlasticToggleButtonUI() {
			protected Color getSelectColor() {
				return new Color(100, 149, 237);
			}
		});
		// The group makes the option toggles mutually exclusive.
		grupoOpcao.add(tbotao);

		if (componente != null) {
			// Clicking a toggle sends focus straight to its field.
			tbotao.addActionListener(e -> componente.requestFocus());
		}

		// adiciona um key listener
		tbotao.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					// Enter on an unselected toggle moves focus on; on a selected one it does
					// nothing here.
					if (!tbotao.isSelected()) {
						// passa o foco para o próximo campo
						FocusManager focusManager = FocusManager.getCurrentManager();
						focusManager.focusNextComponent();
					}
				}
			}
		});

		if (componente != null) {
			tbotao.addFocusListener(new FocusAdapter() {
				@Override
				public void focusGained(FocusEvent e) {
					// Tabbing onto a selected toggle passes focus to its field so typing goes into
					// it.
					if (tbotao.isSelected()) {
						componente.requestFocus();
					}
				}
			});
		}

		tbotao.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				// destaca a opção selecionada e habilita o campo
				lblTitulo.setForeground(Color.WHITE);
				lblUnidadeMedida.setForeground(Color.WHITE);
				if (componente != null) {
					componente.setFocusable(true);
					componente.setEditable(true);
				}
			} else {
				// restaura a aparência de opção não selecionada
				tbotao.setBackground(UIManager.getColor("ToggleButton.background"));
				lblTitulo.setForeground(Color.DARK_GRAY);
				lblUnidadeMedida.setForeground(UIManager.getColor("Label.foreground"));
				if (componente != null) {
					componente.setFocusable(false);
					componente.setEditable(false);
					// Deferred so the inactive background is applied after events already queued.
					SwingUtilities.invokeLater(() -> componente.setBackground(UIManager.getColor("TextField.inactiveBackground")));
				}
			}
		});

		if (componente != null) {
			componente.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// A click on an inactive field selects its toggle first and then focuses the
					// field, both deferred to run after the click.
					if (!tbotao.isSelected()) {
						SwingUtilities.invokeLater(() -> {
							tbotao.setSelected(true);
							componente.requestFocus();
						});
					}
				}
			});
		}

		// Every toggle queues this, but invokeLater runs them in order, so only the first toggle
		// created is selected and the rest see the flag set.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (!selecionouPrimeiraOpcao) {
					tbotao.setSelected(true);
					selecionouPrimeiraOpcao = true;
				}
			}
		});

		// retorna o botão com o painel customizado
		return tbotao;
	}

	private JLabel criarLabelTituloOpcao(String titulo) {
		JLabel label = new JLabel(titulo);
		Font f = label.getFont();
		// Bold and two points larger than the default label font.
		label.setFont(new Font(f.getName(), Font.BOLD, f.getSize() + 2));
		label.setForeground(Color.DARK_GRAY);
		label.setHorizontalTextPosition(SwingConstants.CENTER);

		return label;
	}

	private void criarInstanciaDosCampos() {
		switch (tipoAjuste) {
			case TEMPOS_INJ:
				// Injection times: percent from -100 to 100 in steps of 1, fixed correction from
				// -10 to 10 ms in steps of 0.04, override from 0 to 30 ms.
				txtCorrigir = new TxtInt(3).minMax(-100, 100).setIncrDescr(1).setValorInicial(0).setValue(0);
				txtCorrigirFixo = new TxtDouble(2, 2).minMax(-10.0, 10.0).setIncrDescr(0.04).format("0.00").setValorInicial(0.0).setValue(0.0);
				txtSobreporValor = new TxtDouble(2, 2).minMax(0.0, 30.0).setIncrDescr(0.04).format("0.00").setValorInicial(0.0).setValue(0.0);
				break;
			case PORCENTAGEM:
				// Percent type: txtCorrigir is the visible correction, from -100 to 155;
				// txtCorrigirFixo is left unconfigured and not shown, yet confirmar still reads
				// it.
				txtCorrigir = new TxtInt(3).minMax(-100, 155).setIncrDescr(1).setValorInicial(0).setValue(0);
				txtCorrigirFixo = new TxtDouble(2, 2);
				txtSobreporValor = new TxtPorcentagem().setValorInicial(0.0).setValue(0.0);
				break;
			case GRAUS_APMS:
				// Not shown for degree types; created so that the clear triggers and confirmar
				// have a field to work with.
				txtCorrigir = new TxtInt(3);
				txtCorrigirFixo = new TxtDouble(2, 2).minMax(-20.0, 43.75).setIncrDescr(0.25).format("0.00").setValorInicial(0.0).setValue(0.0);
				txtSobreporValor = new TxtDouble(2, 2).minMax(-15.0, 48.75).setIncrDescr(0.25).format("0.00").setValorInicial(0.0).setValue(0.0);
				break;
			case GRAUS_APMS_CORRECAO:
				txtCorrigir = new TxtInt(3);
				txtCorrigirFixo = new TxtDouble(2, 2).minMax(-20.0, 43.75).setIncrDescr(0.25).format("0.00").setValorInicial(0.0).setValue(0.0);
				txtSobreporValor = new TxtDouble(2, 2).minMax(-20.0, 43.75).setIncrDescr(0.25).format("0.00").setValorInicial(0.0).setValue(0.0);
				break;
			case GRAUS_APMS_AVANCO_INJ:
				txtCorrigir = new TxtInt(3);
				txtCorrigirFixo = new TxtDouble(4, 0).minMax(-200.0, 200.0).setIncrDescr(1.0).format("#,##0").setValorInicial(0.0).setValue(0.0);
				// Override for this type runs from 200 to 600 and starts at 330, so it does not
				// start at zero like the other fields.
				txtSobreporValor = new TxtDouble(4, 0).minMax(200.0, 600.0).setIncrDescr(1.0).format("#,##0").setValorInicial(330.0).setValue(330.0);
				break;
		}
		adicionarEventoDeLimparOutros();
	}

	/**
	 * A nonzero value in one field zeroes the other two; each trigger checks for nonzero, so
	 * setting a field to zero never clears the others in turn.
	 */
	private void adicionarEventoDeLimparOutros() {
		txtCorrigir.setGatilhoAteracaoValor(() -> {
			if (txtCorrigir.getValue() != 0) {
				txtCorrigirFixo.setValue(0.0);
				txtSobreporValor.setValue(0.0);
			}
		});

		txtCorrigirFixo.setGatilhoAteracaoValor(() -> {
			if (txtCorrigirFixo.getValue() != 0.0) {
				txtCorrigir.setValue(0);
				txtSobreporValor.setValue(0.0);
			}
		});

		txtSobreporValor.setGatilhoAteracaoValor(() -> {
			if (txtSobreporValor.getValue() != 0.0) {
				txtCorrigir.setValue(0);
				txtCorrigirFixo.setValue(0.0);
			}
		});
	}

	private void confirmar() {

		int opcao = pesquisarOpcaoSelecionada();
		double valorCorrigir = txtCorrigir.getValue();
		double valorCorrigirFixo = txtCorrigirFixo.getValue();
		double valorSobrepor = txtSobreporValor.getValue();

		// Example: the percent type with txtCorrigir at 5 gives valorCorrigirFixo 5, and option 1
		// then adds 5 to each Y.
		if ((valorCorrigir != 0) && (tipoAjuste == TipoAjusteRapidoEnum.PORCENTAGEM)) {
			valorCorrigirFixo = valorCorrigir;
			valorCorrigir = 0.0;
		}

		// alterar os itens de acordo com a opção do usuário
		int posInicial = 0;
		int posFinal = itens.size() - 1;

		// With several points the range is contiguous from posicao, e.g. posicao 3 and 4 selected
		// gives items 3..6. Otherwise forward is posicao..last, backward is 0..posicao, and whole
		// map keeps 0..last.
		if (qtdSelecionados > 1) {
			posInicial = posicao;
			posFinal = posInicial + (qtdSelecionados - 1);
		} else {
			if (radParaFrente.isSelected()) {
				posInicial = posicao;
			} else if (radParaTras.isSelected()) {
				posFinal = posicao;
			}
		}

		// Only injection times has a percent option, so its numbers run one higher than the other
		// types.
		if (tipoAjuste == TipoAjusteRapidoEnum.TEMPOS_INJ) {
			if (opcao == 1) {
				processarPorcentagem(valorCorrigir, posInicial, posFinal);
			} else if (opcao == 2) {
				processarCorrecaoFixa(valorCorrigirFixo, posInicial, posFinal);
			} else if (opcao == 3) {
				processarSobreporValor(valorSobrepor, posInicial, posFinal);
			} else {
				processarInterpolacao(posInicial, posFinal);
			}
		} else {
			if (opcao == 1) {
				processarCorrecaoFixa(valorCorrigirFixo, posInicial, posFinal);
			} else if (opcao == 2) {
				processarSobreporValor(valorSobrepor, posInicial, posFinal);
			} else {
				processarInterpolacao(posInicial, posFinal);
			}
		}

		// fechar a janela e indicar que selecionou confirmar
		selecionouConfirmar = true;
		tela.setVisible(false);
	}

	/**
	 * Returns the 1-based position of the selected toggle, e.g. 2 when the second is selected.
	 * With none selected it returns the count plus one, which reaches the interpolation branch.
	 */
	private int pesquisarOpcaoSelecionada() {
		int opcao = 1;
		Enumeration<AbstractButton> opcoes = grupoOpcao.getElements();
		while (opcoes.hasMoreElements()) {
			if (opcoes.nextElement().isSelected()) {
				break;
			}
			opcao++;
		}
		return opcao;
	}

	private void processarPorcentagem(double valor, int posInicial, int posFinal) {
		for (int i = posInicial; i <= posFinal; i++) {
			ItemGraficoLinha item = itens.get(i);
			// Example: Y 10 with valor 20 gives 10 + 10 * 0.2 = 12, before clamping.
			double valorCalculado = item.getValorY() + ((item.getValorY()) * (valor / 100));
			item.setValorY(campoGrafico.tratarMinMax(valorCalculado));
		}
	}

	private void processarCorrecaoFixa(double valor, int posInicial, int posFinal) {
		for (int i = posInicial; i <= posFinal; i++) {
			ItemGraficoLinha item = itens.get(i);
			// Adds the value to Y, so Y 10 with valor -1.5 becomes 8.5, then clamped.
			double valorCalculado = item.getValorY() + valor;
			item.setValorY(campoGrafico.tratarMinMax(valorCalculado));
		}
	}

	private void processarSobreporValor(double valor, int posInicial, int posFinal) {
		for (int i = posInicial; i <= posFinal; i++) {
			ItemGraficoLinha item = itens.get(i);
			// Every point in the range gets the same clamped value.
			item.setValorY(campoGrafico.tratarMinMax(valor));
		}
	}

	/**
	 * Draws a straight line between the Y values of the two end points, using getPosMapa as X. The
	 * end points come out at their own values apart from clamping.
	 */
	private void processarInterpolacao(int posInicial, int posFinal) {
		ItemGraficoLinha itemInicial = itens.get(posInicial);
		ItemGraficoLinha itemFinal = itens.get(posFinal);

		// obter as coordenadas dos itens das extremidades
		double x0 = itemInicial.getPosMapa();
		double x1 = itemFinal.getPosMapa();
		double y0 = itemInicial.getValorY();
		double y1 = itemFinal.getValorY();

		// interpolação linear entre o primeiro e o último item
		for (int i = posInicial; i <= posFinal; i++) {
			ItemGraficoLinha item = itens.get(i);
			double x = item.getPosMapa();
			// Example: x0 0, x1 4, y0 10, y1 30 and x 1 give 10 + 20 * 0.25 = 15.
			double y = y0 + ((y1 - y0) * ((x - x0) / (x1 - x0)));
			item.setValorY(campoGrafico.tratarMinMax(y));
		}
	}

	/**
	 * Hides the dialog without setting selecionouConfirmar, so abrir returns false.
	 */
	private void fechar() {
		tela.setVisible(false);
	}
}
