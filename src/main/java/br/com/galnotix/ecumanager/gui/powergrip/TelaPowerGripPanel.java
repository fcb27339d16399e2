package br.com.galnotix.ecumanager.gui.powergrip;

import br.com.galnotix.ecumanager.App;
import br.com.galnotix.ecumanager.config.ArquivoRecenteItem;
import br.com.galnotix.ecumanager.config.GerenciadorConfiguracao;
import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaPowerGripFactory;
import br.com.galnotix.ecumanager.data.enuns.PowerBoostTrocaEnum;
import br.com.galnotix.ecumanager.data.enuns.PowerTractionControleEnum;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcuListener;
import br.com.galnotix.ecumanager.ecu.TipoConexaoEcu;
import br.com.galnotix.ecumanager.ecu.exception.EcuException;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.control.TreeArvore;
import br.com.galnotix.ecumanager.gui.powergrip.calibracao.TelaCalibracaoPowerGrip;
import br.com.galnotix.ecumanager.gui.powergrip.opcaopanel.OpcaoInicioPowerGrip;
import br.com.galnotix.ecumanager.gui.powergrip.opcaopanel.powergrip.OpcaoRedeCan_PowerGrip_DiagramaEntradasSaidas;
import br.com.galnotix.ecumanager.gui.powergrip.opcaopanel.powergrip.OpcaoRedeCan_PowerGrip_Entradas;
import br.com.galnotix.ecumanager.gui.powergrip.opcaopanel.powergrip.OpcaoRedeCan_PowerGrip_Saidas;
import br.com.galnotix.ecumanager.gui.powergrip.opcaopanel.powergrip.OpcaoRedeCan_PowerGrip_Setup;
import br.com.galnotix.ecumanager.gui.powergrip.opcaopanel.powergrip.powerboost.OpcaoRedeCan_PowerGrip_PowerBoost_Setup;
import br.com.galnotix.ecumanager.gui.powergrip.opcaopanel.powergrip.powerboost.OpcaoRedeCan_PowerGrip_PowerBoost_Setup_PorMarchaERotacao;
import br.com.galnotix.ecumanager.gui.powergrip.opcaopanel.powergrip.powerboost.OpcaoRedeCan_PowerGrip_PowerBoost_Setup_PorMarchaETempo;
import br.com.galnotix.ecumanager.gui.powergrip.opcaopanel.powergrip.powerboost.OpcaoRedeCan_PowerGrip_PowerBoost_Setup_PorTempo;
import br.com.galnotix.ecumanager.gui.powergrip.opcaopanel.powergrip.powergear.OpcaoRedeCan_PowerGrip_PowerGear_Setup;
import br.com.galnotix.ecumanager.gui.powergrip.opcaopanel.powergrip.powertraction.OpcaoRedeCan_PowerGrip_PowerTraction_CronometroDigital;
import br.com.galnotix.ecumanager.gui.powergrip.opcaopanel.powergrip.powertraction.OpcaoRedeCan_PowerGrip_PowerTraction_DeteccaoMarcha;
import br.com.galnotix.ecumanager.gui.powergrip.opcaopanel.powergrip.powertraction.OpcaoRedeCan_PowerGrip_PowerTraction_PneusRodas;
import br.com.galnotix.ecumanager.gui.powergrip.opcaopanel.powergrip.powertraction.OpcaoRedeCan_PowerGrip_PowerTraction_Setup;
import br.com.galnotix.ecumanager.gui.powergrip.opcaopanel.powergrip.powertraction.OpcaoRedeCan_PowerGrip_PowerTraction_SetupPorMarcha;
import br.com.galnotix.ecumanager.gui.powergrip.opcaopanel.powergrip.powertraction.OpcaoRedeCan_PowerGrip_PowerTraction_SetupPorVelocidade;
import br.com.galnotix.ecumanager.gui.powergrip.opcaopanel.powergrip.powertraction.OpcaoRedeCan_PowerGrip_PowerTraction_TractionBoost;
import br.com.galnotix.ecumanager.gui.principal.ArvoreCellRenderer;
import br.com.galnotix.ecumanager.gui.principal.ArvoreModel;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcao;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.ModuloEnum;
import br.com.galnotix.ecumanager.gui.principal.TelaCarregandoEcu;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.gui.principal.email.TelaEnvioConteudo;
import br.com.galnotix.ecumanager.gui.principal.email.TelaEnvioErro;
import br.com.galnotix.ecumanager.gui.principal.modulo.TelaModeloEcu;
import br.com.galnotix.ecumanager.gui.principal.modulo.TelaModeloMapaConversao;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;
import br.com.galnotix.ecumanager.mapa.GravadorMapaFormatoPowerGrip;
import br.com.galnotix.ecumanager.mapa.MapaFormato;
import br.com.galnotix.ecumanager.util.WebBrowserUtil;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.looks.plastic.PlasticTreeUI;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.FocusManager;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeSelectionModel;

public class TelaPowerGripPanel {

	private JPanel						panel;
	private JToggleButton				botaoTempoReal;
	private JButton						botaoNovoMapa;
	private JButton						botaoAbrir;
	private JButton						botaoSalvar;
	private JButton						botaoSalvarComo;
	private JButton						botaoCancelar;
	private JButton						botaoLerEcu;
	private JButton						botaoEnviarEcu;
	private JButton						botaoCalibrar;
	private JButton						botaoEnviarPorEmail;
	private JButton						botaoFecharMapa;
	private JToggleButton				botaoMonitoramento;

	private JPanel						containerMonitoramento;

	private JToolBar					barra;

	private JTree						arvore;

	private ItemOpcao					galhoRoot;

	private ItemOpcao					galhoPowerBoostSetup;

	private ItemOpcao					galhoPowerTractionSetup;

	private JSplitPane					splitCentral;

	private boolean						arvoreRecolhida;

	private JPanel						panelConteudo;

	private PanelOpcao					panelOpcaoAberto;

	private JLabel						lblLogoBarra;

	private boolean						bloquearSelecaoPanelArvore		= false;

	private boolean						emProcessoAtualizarAmbiente		= false;

	private boolean						lendoMapaEcu					= false;
	private boolean						ocorreuAutoSaveTemporizado		= false;
	private boolean						finalizarTempoRealLerMapa		= false;

	private boolean						mapaAberto						= false;

	private String						enderecoMapa					= "";

	public TelaPowerGripPanel() {
		// The option tree has to exist before criarBarraSuperior and criarPanelCentral, because
		// criarArvore builds its model from galhoRoot.
		criarModulosOpcoes();
		iniciarMapaEmBranco();

		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout("fill:min:grow", "pref, fill:min:grow"));
		builder.append(criarBarraSuperior());
		builder.append(criarPanelCentral());

		// inserir evento de verificar se ECU foi conectada ou desconectada.
		ComunicadorEcu.getCurrentInstance().getListeners()
				.add(new ComunicadorEcuListener() {
					@Override
					public void dispositivoConectado(
							TipoConexaoEcu tipoConexaoEcu) {
						// The read and send buttons are enabled only when a non-FUEL_INJECT ECU is
						// connected. Real-time mode is available for any connected ECU.
						if (tipoConexaoEcu == TipoConexaoEcu.ECU
								&& TelaPrincipal.instance.isEcuConectada) {
							boolean modeloEcuFuelInject = ComunicadorEcu
									.getCurrentInstance().getModeloECU() == ModeloECU.FUEL_INJECT;
							if (!modeloEcuFuelInject) {
								botaoLerEcu.setEnabled(true);
								botaoEnviarEcu.setEnabled(isMapaAberto());
								exibirBotoesTempoReal();
							}
							botaoTempoReal.setEnabled(true);
						}
					}

					@Override
					public void dispositivoDesconectado(
							TipoConexaoEcu tipoConexaoEcu) {
						exibirBotoesTempoReal();
						botaoTempoReal.setEnabled(false);
						botaoTempoReal.setSelected(false);
						botaoLerEcu.setEnabled(false);
						botaoEnviarEcu.setEnabled(false);
					}
				});

		// mostrar botões de tempo real se necessário
		exibirBotoesTempoReal();

		// ajustar ocultação do logo na barra de botoes dependendo do tamanho da janela.
		final JPanel panel = builder.getPanel();
		panel.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				double larguraTela = panel.getSize().getWidth();
				// The logo is shown only when the panel is at least as wide as all toolbar
				// controls plus the logo.
				if (larguraTela >= getSizeControlesBarra(lblLogoBarra)) {
					lblLogoBarra.setVisible(true);
				} else {
					lblLogoBarra.setVisible(false);
				}
			}
		});

		if (App.MODO_DEBUG_CONSOLE) {
			exibirDebugConsole();
		}

		this.panel = panel;
	}

	/**
	 * Width needed by the toolbar. It adds the preferred widths of the visible components except
	 * Box glue. Each component passed in is added only while it is hidden, so the hidden logo is
	 * counted when deciding whether it would fit. 15 px is added for the borders.
	 */
	private int getSizeControlesBarra(JComponent... comps) {
		int tamanho = 0;
		for (int i = 0; i < barra.getComponentCount(); i++) {
			JComponent compBarra = (JComponent) barra.getComponent(i);
			if (!(compBarra instanceof Box) && compBarra.isVisible()) {
				tamanho += compBarra.getPreferredSize().getWidth();
			}
		}
		for (JComponent comp : comps) {
			if (!comp.isVisible()) {
				tamanho += comp.getPreferredSize().getWidth();
			}
		}
		return tamanho + 15; // margem para as bordas
	}

	private static void exibirDebugConsole() {
		MotorMapaPowerGripFactory.getInstance().getListenersGlobais()
				.add((campo, oldValue, newValue, index) -> {

					// Each change is printed on the event thread, so the map listener returns at
					// once. Returning true lets the change go ahead.
					Thread processo = new Thread(() -> {
						SwingUtilities.invokeLater(() -> {
							System.out.println(String.format(
									"%-30s   %2d   %5s   %5s", campo.name(),
									index, oldValue, newValue));
						});
					});
					processo.start();

					return true;
				});
	}

	private JToolBar criarBarraSuperior() {

		// criação dos botões
		JToggleButton botaoTempoReal = criarBotaoBarra2Niveis(
				"/images/tempo_real_off.png",
				R.get("telaprincipal.botaotemporeal"),
				R.getChar("telaprincipal.botaotemporeal_key"),
				R.get("telaprincipal.botaotemporeal_tip"));
		JButton botaoNovoMapa = criarBotaoBarra("/images/novo_redecan.png",
				R.get("telapowergrip.botaonovomapa"),
				R.getChar("telapowergrip.botaonovomapa_key"),
				R.get("telapowergrip.botaonovomapa_tip"));
		JButton botaoAbrir = criarBotaoBarra("/images/abrir.png",
				R.get("telapowergrip.botaoabrir"),
				R.getChar("telapowergrip.botaoabrir_key"),
				R.get("telapowergrip.botaoabrir_tip"));
		JButton botaoSalvar = criarBotaoBarra("/images/salvar.png",
				R.get("telapowergrip.botaosalvar"),
				R.getChar("telapowergrip.botaosalvar_key"),
				R.get("telapowergrip.botaosalvar_tip"));
		JButton botaoSalvarComo = criarBotaoBarra("/images/salvar_como.png",
				R.get("telapowergrip.botaosalvarcomo"),
				R.getChar("telapowergrip.botaosalvarcomo_key"),
				R.get("telapowergrip.botaosalvarcomo_tip"));
		JButton botaoCancelar = criarBotaoBarra("/images/cancelar.png",
				R.get("telaprincipal.botaocancelar"),
				R.getChar("telaprincipal.botaocancelar_key"),
				R.get("telaprincipal.botaocancelar_tip"));
		JButton botaoLerEcu = criarBotaoBarra("/images/ler_powergrip.png",
				R.get("telapowergrip.botaolerecu"),
				R.getChar("telapowergrip.botaolerecu_key"),
				R.get("telapowergrip.botaolerecu_tip"));
		JButton botaoEnviarEcu = criarBotaoBarra("/images/enviar_powergrip.png",
				R.get("telapowergrip.botaosalvarecu") + " (00s)",
				R.getChar("telapowergrip.botaoenviarecu_key"),
				R.get("telapowergrip.botaoenviarecu_tip"));
		JButton botaoCalibrar = criarBotaoBarra("/images/opcao/azul_claro.png",
				R.get("telaprincipal.botaocalibrar"),
				R.getChar("telaprincipal.botaocalibrar_key"),
				R.get("telaprincipal.botaocalibrar_tip"));
		JButton botaoEnviarPorEmail = criarBotaoBarra("/images/enviar_email.png",
				R.get("telapowergrip.botaoenviaremail"),
				R.getChar("telapowergrip.botaoenviaremail_key"),
				R.get("telapowergrip.botaoenviaremail_tip"));
		JButton botaoFecharMapa = criarBotaoBarra("/images/fechar_mapa.png",
				R.get("telapowergrip.botaofechar"),
				R.getChar("telapowergrip.botaofechar_key"),
				R.get("telapowergrip.botaofechar_tip"));
		JToggleButton botaoMonitoramento = criarBotaoBarra2Niveis("/images/gauges.png",
				R.get("telaprincipal.botaomonitoramento"),
				R.getChar("telaprincipal.botaomonitoramento_key"),
				R.get("telaprincipal.botaomonitoramento_tip"));

		// salvando botões nas váriaveis globais.
		this.botaoTempoReal = botaoTempoReal;
		this.botaoNovoMapa = botaoNovoMapa;
		this.botaoAbrir = botaoAbrir;
		this.botaoSalvar = botaoSalvar;
		this.botaoSalvarComo = botaoSalvarComo;
		this.botaoCancelar = botaoCancelar;
		this.botaoLerEcu = botaoLerEcu;
		this.botaoEnviarEcu = botaoEnviarEcu;
		this.botaoCalibrar = botaoCalibrar;
		this.botaoEnviarPorEmail = botaoEnviarPorEmail;
		this.botaoMonitoramento = botaoMonitoramento;
		this.botaoFecharMapa = botaoFecharMapa;

		// habilitar / desabilitar botões por padrão
		botaoTempoReal.setEnabled(false);
		botaoLerEcu.setEnabled(false);
		botaoEnviarEcu.setEnabled(false);
		botaoCalibrar.setVisible(false);
		botaoCancelar.setVisible(false);
		habilitarControlesMapaAberto(false);

		botaoTempoReal.setSelectedIcon(new ImageIcon(
				getClass().getResource("/images/tempo_real_on.png")));

		// criação da barra
		JToolBar barra = new JToolBar();
		barra.add(botaoTempoReal);
		barra.add(botaoNovoMapa);
		barra.add(botaoAbrir);
		barra.add(botaoSalvar);
		barra.add(botaoSalvarComo);
		barra.add(botaoLerEcu);
		barra.add(botaoCancelar);
		barra.add(botaoEnviarEcu);
		barra.add(botaoCalibrar);
		barra.add(botaoEnviarPorEmail);
		barra.add(botaoFecharMapa);
		barra.add(Box.createHorizontalGlue());
		barra.add(botaoMonitoramento);
		barra.add(criarLogoBarra());
		barra.setFloatable(false);
		barra.setRollover(true);
		barra.setBorder(new EmptyBorder(1, 1, 1, 1));

		// inserir eventos dos botões
		botaoTempoReal.addActionListener(e -> {

			// performance trick
			SwingUtilities.invokeLater(() -> {

				// desabilitar botão para não permitir clique até terminar operação assincrona
				botaoTempoReal.setEnabled(false);

				// código executado após evento do botão no modo assincrono para permitir debugar evento 
				// sem enviar as telas para trás
				SwingUtilities.invokeLater(() -> {
					if (verificarMapaEmEdicaoNaoSalvo(true)) {
						TelaPrincipal.instance.executarBotaoTempoReal();
					} else {
						// If the user aborts the unsaved-map check, the toggle is unselected again
						// so it matches the real mode.
						botaoTempoReal.setSelected(false);
						botaoTempoReal.setEnabled(TelaPrincipal.instance.isEcuConectada);
					}
				});

			});
		});
		botaoNovoMapa.addActionListener(e -> {

			// performance trick
			SwingUtilities.invokeLater(() -> {
				if (!verificarMapaEmEdicaoNaoSalvo(true)) {
					return;
				}
				// Row 0 is selected first, so the current panel is closed before the map is
				// replaced.
				arvore.setSelectionRow(0);
				gerarNovoMapa();
			});
		});
		botaoAbrir.addActionListener(e -> {
			// performance trick
			SwingUtilities.invokeLater(() -> {
				if (!verificarMapaEmEdicaoNaoSalvo(true)) {
					return;
				}
				if (abrirMapaArquvio()) {
					atualizarPanelOpcoesAberto();
				}
			});
		});
		botaoLerEcu.addActionListener(e -> {
			// performance trick
			SwingUtilities.invokeLater(() -> {
				if (!verificarMapaEmEdicaoNaoSalvo(true)) {
					return;
				}
				lerPowerGrip();
			});
		});
		botaoCancelar.addActionListener(e -> {
			cancelarAlteracoes();
		});
		botaoEnviarEcu.addActionListener(e -> SwingUtilities.invokeLater(this::enviarPowerGrip));
		botaoSalvar.addActionListener(e -> salvarMapa());
		botaoSalvarComo.addActionListener(e -> salvarMapaComo());
		botaoCalibrar.addActionListener(e -> {
			calibrar();
		});
		botaoEnviarPorEmail.addActionListener(e -> SwingUtilities.invokeLater(this::enviarPorEmail));
		botaoFecharMapa.addActionListener(e -> {
			fechar();
		});
		botaoMonitoramento.addActionListener(e -> SwingUtilities.invokeLater(() -> {
			TelaPrincipal.instance.executarBotaoMonitoramento();
		}));

		aplicarStyloToogleButtons();

		this.barra = barra;

		return barra;
	}

	private void aplicarStyloToogleButtons() {
		botaoTempoReal.setContentAreaFilled(false);
		botaoMonitoramento.setContentAreaFilled(false);
	}

	private JToggleButton criarBotaoBarra2Niveis(final String icon, final String texto, char mnemonic, String toolTipText) {
		// criar e setar dados básicos do botão
		JToggleButton botao = new JToggleButton(texto);
		botao.setMnemonic(mnemonic);
		botao.setFocusable(false);
		URL urlIcon = getClass().getResource(icon);
		if (urlIcon != null) {
			botao.setIcon(new ImageIcon(urlIcon));
		}
		botao.setToolTipText(toolTipText);
		botao.setVerticalTextPosition(SwingConstants.BOTTOM);
		botao.setHorizontalTextPosition(SwingConstants.CENTER);

		// amortecer largura de acordo com tamanho do texto
		Dimension d = botao.getPreferredSize();
		// Buttons are at least 90 px wide and always 60 px tall, which keeps the icon-over-text
		// layout uniform. Wider text keeps its own width.
		if (d.width < 90) {
			d.width = 90;
		}
		d.height = 60;
		botao.setPreferredSize(d);

		// adicionar evento para redirecionar o focus após o botão ter sido clicado.
		botao.addActionListener(e -> {
			// Moving focus to the tree and then back to the focused control makes a pending edit
			// commit before the button action runs.
			Component component = FocusManager.getCurrentManager().getFocusOwner();
			if (component != null) {
				arvore.requestFocus();
				component.requestFocus();
			}
		});

		return botao;
	}

	private JButton criarBotaoBarra(final String icon, final String texto, char mnemonic, String toolTipText) {
		// criar e setar dados básicos do botão
		JButton botao = new JButton(texto);
		botao.setMnemonic(mnemonic);
		botao.setFocusable(false);
		URL urlIcon = getClass().getResource(icon);
		if (urlIcon != null) {
			botao.setIcon(new ImageIcon(urlIcon));
		}
		botao.setToolTipText(toolTipText);
		botao.setVerticalTextPosition(SwingConstants.BOTTOM);
		botao.setHorizontalTextPosition(SwingConstants.CENTER);

		// amortecer largura de acordo com tamanho do texto
		Dimension d = botao.getPreferredSize();
		if (d.width < 90) {
			d.width = 90;
		}
		d.height = 60;
		botao.setPreferredSize(d);

		// adicionar evento para redirecionar o focus após o botão ter sido clicado.
		botao.addActionListener(e -> {
			Component component = FocusManager.getCurrentManager().getFocusOwner();
			if (component != null) {
				arvore.requestFocus();
				component.requestFocus();
			}
		});

		return botao;
	}

	/**
	 * Habilita / desabilita os botões dependendo se existe mapa aberto ou não.
	 * @param isAberto
	 */
	private void habilitarControlesMapaAberto(boolean isAberto) {

		ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
		boolean isFuelInject = comunicadorEcu.getModeloECU() == ModeloECU.FUEL_INJECT;

		botaoSalvar.setEnabled(isAberto);
		botaoSalvarComo.setEnabled(isAberto);
		botaoEnviarPorEmail.setEnabled(isAberto);
		// Sending needs an open map and a connected non-FUEL_INJECT ECU.
		botaoEnviarEcu.setEnabled(isAberto && TelaPrincipal.instance.isEcuConectada && !isFuelInject);
	}

	/**
	 * Criar logo da empresa para exibir no canto da barra.
	 * @return
	 */
	private JLabel criarLogoBarra() {
		JLabel label = new JLabel(new ImageIcon(getClass().getResource("/images/logo_barra.jpg")));
		label.setCursor(new Cursor(Cursor.HAND_CURSOR));
		label.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == 1) {
					WebBrowserUtil.openWebpage("http://shop.example/");
				}
			}
		});
		label.setToolTipText(R.get("logo.tip"));
		label.setVisible(false);

		label.setComponentPopupMenu(criarMenuLogoBarra());

		this.lblLogoBarra = label;

		return label;
	}

	private JPopupMenu criarMenuLogoBarra() {
		JPopupMenu menuPopup = new JPopupMenu();

		// enviar erro
		JMenuItem menuEnviarErro = new JMenuItem(R.get("logo.menuenviarerro"));
		menuEnviarErro.addActionListener(e -> {
			new TelaEnvioErro(TelaPrincipal.instance.getTela());
		});
		menuPopup.add(menuEnviarErro);

		return menuPopup;
	}

	private void criarModulosOpcoes() {

		ItemOpcao root;
		// Panel constructors may set control values. The flag is raised while they are built so
		// that those values are not written into the map, and lowered again at the end.
		PanelOpcao.BLOQUEAR_GRAVACAO_SET_VALUE = true;
		// Ids restart at 0 on every build. getArvoreModelFilter depends on these ids when no map
		// is open.
		ItemOpcao.ID_GENERATOR = 0;

		root = new ItemOpcao(R.get("telapowergrip.opcao.opcoessistema"));
		root.add(new ItemOpcao(R.get("telapowergrip.opcao.inicio"), ItemOpcaoCor.CINZA, true, new OpcaoInicioPowerGrip()));
		root.add(new ItemOpcao(R.get("telapowergrip.opcao.powergrip"), ItemOpcaoCor.VERDE, null)
			.add(new ItemOpcao(R.get("telapowergrip.opcao.setup"), ItemOpcaoCor.VERDE,
			  new OpcaoRedeCan_PowerGrip_Setup()))
			.add(new ItemOpcao(R.get("telapowergrip.opcao.entradas"), ItemOpcaoCor.VERDE,
			  new OpcaoRedeCan_PowerGrip_Entradas()))
			.add(new ItemOpcao(R.get("telapowergrip.opcao.saidas"), ItemOpcaoCor.VERDE,
			  new OpcaoRedeCan_PowerGrip_Saidas()))
			.add(new ItemOpcao(R.get("telapowergrip.opcao.diagramaentradassaidas"), ItemOpcaoCor.VERDE,
			  new OpcaoRedeCan_PowerGrip_DiagramaEntradasSaidas()))

			.add(new ItemOpcao(R.get("telapowergrip.opcao.powerboost"), ItemOpcaoCor.VERDE, null)
			 .add(galhoPowerBoostSetup = new ItemOpcao(R.get("telapowergrip.opcao.powerboost.setup"), ItemOpcaoCor.VERDE, false, true,
			  new OpcaoRedeCan_PowerGrip_PowerBoost_Setup()
			 )
			  .add(new ItemOpcao(R.get("telapowergrip.opcao.powergear.automaticoportempo"), ItemOpcaoCor.VERDE,
			   new OpcaoRedeCan_PowerGrip_PowerBoost_Setup_PorTempo()))
			  .add(new ItemOpcao(R.get("telapowergrip.opcao.powergear.portempomarcha") + " 1", ItemOpcaoCor.VERDE,
			   new OpcaoRedeCan_PowerGrip_PowerBoost_Setup_PorMarchaETempo(1)))
			  .add(new ItemOpcao(R.get("telapowergrip.opcao.powergear.portempomarcha") + " 2", ItemOpcaoCor.VERDE,
			   new OpcaoRedeCan_PowerGrip_PowerBoost_Setup_PorMarchaETempo(2)))
			  .add(new ItemOpcao(R.get("telapowergrip.opcao.powergear.portempomarcha") + " 3", ItemOpcaoCor.VERDE,
			   new OpcaoRedeCan_PowerGrip_PowerBoost_Setup_PorMarchaETempo(3)))
			  .add(new ItemOpcao(R.get("telapowergrip.opcao.powergear.portempomarcha") + " 4", ItemOpcaoCor.VERDE,
			   new OpcaoRedeCan_PowerGrip_PowerBoost_Setup_PorMarchaETempo(4)))
			  .add(new ItemOpcao(R.get("telapowergrip.opcao.powergear.portempomarcha") + " 5", ItemOpcaoCor.VERDE,
			   new OpcaoRedeCan_PowerGrip_PowerBoost_Setup_PorMarchaETempo(5)))
			  .add(new ItemOpcao(R.get("telapowergrip.opcao.powergear.portempomarcha") + " 6", ItemOpcaoCor.VERDE,
			   new OpcaoRedeCan_PowerGrip_PowerBoost_Setup_PorMarchaETempo(6)))
			  .add(new ItemOpcao(R.get("telapowergrip.opcao.powergear.porrotacaomarcha") + " 1", ItemOpcaoCor.VERDE,
			   new OpcaoRedeCan_PowerGrip_PowerBoost_Setup_PorMarchaERotacao(1)))
			  .add(new ItemOpcao(R.get("telapowergrip.opcao.powergear.porrotacaomarcha") + " 2", ItemOpcaoCor.VERDE,
			   new OpcaoRedeCan_PowerGrip_PowerBoost_Setup_PorMarchaERotacao(2)))
			  .add(new ItemOpcao(R.get("telapowergrip.opcao.powergear.porrotacaomarcha") + " 3", ItemOpcaoCor.VERDE,
			   new OpcaoRedeCan_PowerGrip_PowerBoost_Setup_PorMarchaERotacao(3)))
			  .add(new ItemOpcao(R.get("telapowergrip.opcao.powergear.porrotacaomarcha") + " 4", ItemOpcaoCor.VERDE,
			   new OpcaoRedeCan_PowerGrip_PowerBoost_Setup_PorMarchaERotacao(4)))
			  .add(new ItemOpcao(R.get("telapowergrip.opcao.powergear.porrotacaomarcha") + " 5", ItemOpcaoCor.VERDE,
			   new OpcaoRedeCan_PowerGrip_PowerBoost_Setup_PorMarchaERotacao(5)))
			  .add(new ItemOpcao(R.get("telapowergrip.opcao.powergear.porrotacaomarcha") + " 6", ItemOpcaoCor.VERDE,
			   new OpcaoRedeCan_PowerGrip_PowerBoost_Setup_PorMarchaERotacao(6)))
			 ))
			.add(new ItemOpcao(R.get("telapowergrip.opcao.powergear"), ItemOpcaoCor.VERDE, null)
			 .add(new ItemOpcao(R.get("telapowergrip.opcao.powergear.setup"), ItemOpcaoCor.VERDE,
			  new OpcaoRedeCan_PowerGrip_PowerGear_Setup()))
			)
			.add(new ItemOpcao(R.get("telapowergrip.opcao.powertraction"), ItemOpcaoCor.VERDE, null)
			 .add(galhoPowerTractionSetup = new ItemOpcao(R.get("telapowergrip.opcao.powertraction.setup"), ItemOpcaoCor.VERDE, false, true,
			  new OpcaoRedeCan_PowerGrip_PowerTraction_Setup()
			 )
			  .add(new ItemOpcao(R.get("telapowergrip.opcao.powertraction.porvelocidade"), ItemOpcaoCor.VERDE,
			   new OpcaoRedeCan_PowerGrip_PowerTraction_SetupPorVelocidade()))
			  .add(new ItemOpcao(R.get("telapowergrip.opcao.powertraction.pormarcha") + " 1", ItemOpcaoCor.VERDE,
			   new OpcaoRedeCan_PowerGrip_PowerTraction_SetupPorMarcha(1)))
			  .add(new ItemOpcao(R.get("telapowergrip.opcao.powertraction.pormarcha") + " 2", ItemOpcaoCor.VERDE,
			   new OpcaoRedeCan_PowerGrip_PowerTraction_SetupPorMarcha(2)))
			  .add(new ItemOpcao(R.get("telapowergrip.opcao.powertraction.pormarcha") + " 3", ItemOpcaoCor.VERDE,
			   new OpcaoRedeCan_PowerGrip_PowerTraction_SetupPorMarcha(3)))
			  .add(new ItemOpcao(R.get("telapowergrip.opcao.powertraction.pormarcha") + " 4", ItemOpcaoCor.VERDE,
			   new OpcaoRedeCan_PowerGrip_PowerTraction_SetupPorMarcha(4)))
			 )
			 .add(new ItemOpcao(R.get("telapowergrip.opcao.powertraction.pwnewsrodas"), ItemOpcaoCor.VERDE,
			  new OpcaoRedeCan_PowerGrip_PowerTraction_PneusRodas()))
			 .add(new ItemOpcao(R.get("telapowergrip.opcao.powertraction.tractionboost"), ItemOpcaoCor.VERDE,
			  new OpcaoRedeCan_PowerGrip_PowerTraction_TractionBoost()))
			 .add(new ItemOpcao(R.get("telapowergrip.opcao.powertraction.deteccaomarcha"), ItemOpcaoCor.VERDE,
			  new OpcaoRedeCan_PowerGrip_PowerTraction_DeteccaoMarcha()))
			 .add(new ItemOpcao(R.get("telapowergrip.opcao.powertraction.cronometrodigital"), ItemOpcaoCor.VERDE,
			  new OpcaoRedeCan_PowerGrip_PowerTraction_CronometroDigital()))
			)
		);

		PanelOpcao.BLOQUEAR_GRAVACAO_SET_VALUE = false;
		this.galhoRoot = root;

	}

	private JPanel criarPanelCentral() {
		// criar uma vez para acesso rápido global
		this.panelConteudo = criarPanelConteudo();

		splitCentral = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, criarPanelArvore(), panelConteudo);
		// The divider cannot be dragged. The tree is shown or hidden only through
		// expandirRecolherArvore.
		splitCentral.setEnabled(false);
		splitCentral.setDividerLocation(300);
		splitCentral.setOneTouchExpandable(true);

		// correção manual devido um detalhe no evento do divider do split.
		MouseListener eventoClique = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// While the tree is collapsed, a click on the split or the divider expands it
				// again, since the default one-touch buttons are hidden.
				if (!arvoreRecolhida) return;
				expandirRecolherArvore();
			}
		};
		splitCentral.addMouseListener(eventoClique);
		BasicSplitPaneUI ui = (BasicSplitPaneUI) splitCentral.getUI();
		ui.getDivider().addMouseListener(eventoClique);

		deixarInvisivelBotaoExpansorPadrao();

		// adicionar na tela principal
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:min:grow, 0dlu, pref", "fill:min:grow"));
		builder.append(splitCentral, criarContainerMonitoramento());

		return builder.getPanel();
	}

	/**
	 * Criar o panel monitoramento, como não adicionaremos nenhum componente aqui, 
	 * o módulo de datalog irá inserir somente quando necessário. Isto graças ao formlayout, 
	 * mas é necessário deixa visible false por padrão.
	 * @return
	 */
	private JPanel criarContainerMonitoramento() {
		JPanel panel = new JPanel(new FormLayout("pref", "fill:min:grow"));
		panel.setVisible(false);
		this.containerMonitoramento = panel;
		return panel;
	}

	/**
	 * Substitui o conteúdo do container de monitoramento pelo panel informado.
	 * @param panel
	 */
	public void adicionarPanelMonitoramento(JPanel panel) {
		CellConstraints cc = new CellConstraints();
		// The container holds at most one monitoring panel, so any earlier one is removed first.
		containerMonitoramento.removeAll();
		containerMonitoramento.add(panel, cc.xy(1, 1));
		SwingUtilities.invokeLater(() -> containerMonitoramento.updateUI());
	}

	private void deixarInvisivelBotaoExpansorPadrao() {
		BasicSplitPaneUI ui = (BasicSplitPaneUI) splitCentral.getUI();
		// Components 0 and 1 of the divider are the one-touch buttons. They stay hidden here, but
		// expandirRecolherArvore still clicks them programmatically.
		ui.getDivider().getComponent(0).setVisible(false);
		ui.getDivider().getComponent(1).setVisible(false);
	}

	/**
	 * Expandir ou recolher o painel da árvore do mapa.
	 */
	public void expandirRecolherArvore() {

		BasicSplitPaneUI ui = (BasicSplitPaneUI) splitCentral.getUI();
		JButton oneClick;

		if (!arvoreRecolhida) {
			// Component 0 collapses the tree and component 1 restores it. The flag is flipped
			// before the click so that the mouse listener sees the new state.
			oneClick = (JButton) ui.getDivider().getComponent(0);
			arvoreRecolhida = true;
		} else {
			oneClick = (JButton) ui.getDivider().getComponent(1);
			arvoreRecolhida = false;
		}

		oneClick.doClick();
	}

	private JPanel criarPanelArvore() {
		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout("fill:min:grow", "fill:min:grow"));
		builder.append(new JScrollPane(criarArvore()));
		return builder.getPanel();
	}

	private JTree criarArvore() {

		arvore = new TreeArvore(getArvoreModelFilter(""));
		// renderizador customizado
		arvore.setCellRenderer(new ArvoreCellRenderer());
		// configurar
		arvore.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		// root invísivel
		arvore.setRootVisible(false);
		// evento organizador dos nós.
		arvore.setToggleClickCount(0);

		// impedir que os nós sejam recolhidos
		arvore.addTreeWillExpandListener(new TreeWillExpandListener() {
			@Override
			public void treeWillExpand(TreeExpansionEvent event) {
			}

			@Override
			public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
				throw new ExpandVetoException(event);
			}
		});

		// removendo ícones padrão
		if (arvore.getUI() instanceof PlasticTreeUI) {
			PlasticTreeUI treeUI = (PlasticTreeUI) arvore.getUI();
			treeUI.setCollapsedIcon(null);
			treeUI.setExpandedIcon(null);
		}

		expandirArvore();

		// abrir o panel do item selecionado
		arvore.addTreeSelectionListener(e -> {
			// Evitar que ao filtrar módulos abriram indevidamente.
			if (!bloquearSelecaoPanelArvore) {
				SwingUtilities.invokeLater(() -> {
					ItemOpcao opcao = (ItemOpcao) e.getPath().getLastPathComponent();
					tratarMudancaItemArvore(opcao);
				});
			}
		});

		arvore.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					FocusManager.getCurrentManager().focusNextComponent();
				} else if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
					FocusManager.getCurrentManager().focusNextComponent();
				}
			}
		});

		arvore.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1) {
					FocusManager.getCurrentManager().focusNextComponent();
				}
			}
		});

		arvore.setSelectionRow(0);

		return arvore;
	}

	private void expandirArvore() {
		for (int i = 0; i < arvore.getRowCount(); i++) {
			arvore.expandRow(i);
		}
	}

	private void tratarMudancaItemArvore(ItemOpcao opcao) {

		PanelOpcao opcaoPanel = opcao.getPanel();
		if (opcaoPanel != null) {

			// The content panel holds at most one component, the scroll pane of the open option,
			// so it is replaced rather than stacked.
			if (panelConteudo.getComponents().length > 0) {
				panelConteudo.remove(0);
			}
			CellConstraints cc = new CellConstraints();

			JScrollPane scrollPanel = new JScrollPane(opcaoPanel.getPanel());

			// aumentar world heigth para funcionar melhor com cursor setas
			scrollPanel.getVerticalScrollBar().setUnitIncrement(10);
			scrollPanel.getHorizontalScrollBar().setUnitIncrement(10);

			// remover ação padrão das teclas de setas, para que possamos enviar foco para o Tree ou componentes.
			String[] keys = new String[]{
					"unitScrollUp",
					"unitScrollDown",
					"unitScrollRight",
					"unitScrollLeft"
			};
			for (String key : keys) {
				// Empty actions turn off arrow-key scrolling, so the arrow keys can move focus
				// between the tree and the controls instead.
				scrollPanel.getActionMap().put(key, new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent e) {
					}
				});
			}

			panelConteudo.add(scrollPanel, cc.xy(1, 1));
			panelConteudo.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
			panelConteudo.updateUI();

			// notificar o panel anterior que ele está sendo fechado
			if (panelOpcaoAberto != null) {
				panelOpcaoAberto.eventoFechar();
			}

			panelOpcaoAberto = opcaoPanel;

			// se for modo tempo real então verificar se o mapa foi alterado e gravá-lo na ram se necessário.
			// Usaremos thread aqui para não interferir no evento de seleção do item no tree
			if (ComunicadorEcu.getCurrentInstance().isModoTempoReal()) {
				// In real-time mode, switching options flushes and moves the base forward, on a
				// separate thread so the selection event is not held up.
				new Thread(() -> {
					confirmarAlteracoesMemoriaFlash(true);
				}).start();
			}

			if (!bloquearSelecaoPanelArvore) {
				SwingUtilities.invokeLater(this::atualizarPanelOpcoesAberto);
			}

		}
	}

	private JPanel criarPanelConteudo() {
		// criar logo iremos inserir o panel dentro dele.
		FormLayout layout = new FormLayout("fill:min:grow", "fill:min:grow");
		return new JPanel(layout);
	}

	/**
	 * Instanciar um arvoreModel a partir de uma cópia da árvore de opções, filtrada pelo critério informado.
	 * Sem mapa aberto, somente o primeiro item é mantido.
	 * @param filtro
	 */
	private ArvoreModel getArvoreModelFilter(String filtro) {
		String criterio = "";
		if (filtro != null) {
			criterio = filtro.trim().toUpperCase();
		}
		// The filters below remove children from what clonar returns. galhoRoot is only read here,
		// so every refresh starts again from the full option tree.
		ItemOpcao root = galhoRoot.clonar();

		// filtrar arvore
		if (!mapaAberto) {
			// With no map open, only the children whose id is 1 or less are kept. Ids come from
			// ItemOpcao.ID_GENERATOR, which criarModulosOpcoes resets to 0 before building the
			// tree, so the ids depend on the order in which the items are created there.
			root.getFilhos().removeIf(i -> i.getId() > 1);
		} else {

			// Filtragens especiais podem ser feitas nos itens filhos abaixo dependendo de alguma configuração do mapa.

			filtrarOpcaoPowerBoost(root);
			filtrarOpcaoPowerTraction(root);

			if (!criterio.equals("")) {
				root.filtrarFilhos(criterio);
			}

		}

		return new ArvoreModel(root);
	}

	private void filtrarOpcaoPowerBoost(ItemOpcao root) {
		MotorMapa motorMapa = MotorMapaPowerGripFactory.getInstance();
		int opcaoTroca = (int) motorMapa.get(MapaEnum.GERAL_POWER_BOOST_TROCA_ESTAGIO);
		int numEstagio = (int) motorMapa.get(MapaEnum.GERAL_POWER_BOOST_QTDE_ESTAGIOS);

		ItemOpcao opcaoPowerGrip = root.getFilho(R.get("telapowergrip.opcao.powergrip"));
		ItemOpcao opcaoPowerBoost = opcaoPowerGrip.getFilho(R.get("telapowergrip.opcao.powerboost"));
		ItemOpcao opcaoSetup = opcaoPowerBoost.getFilho(R.get("telapowergrip.opcao.powerboost.setup"));

		// filhos do setup: 0 = por tempo, 1..6 = por tempo e marcha, 7..12 = por rotação e marcha
		PowerBoostTrocaEnum opcaoTrocaEnum = PowerBoostTrocaEnum.values()[opcaoTroca];
		switch (opcaoTrocaEnum) {
			case POR_TEMPO:
				// remover todas as opções por marcha
				// 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1
				for (int i = 12; i >= 1; i--) {
					opcaoSetup.getFilhos().remove(i);
				}
				break;

			case POR_GEAR_E_TEMPO:
			case POR_MARCHA_E_TEMPO:
			case POR_BOTAO_E_TEMPO: {
				// remover as opções por rotação e as marchas acima da qtd de estágios
				int limite = 6 - (6 - numEstagio);
				for (int i = 12; i > limite; i--) {
					opcaoSetup.getFilhos().remove(i);
				}

				// remover por tempo
				opcaoSetup.getFilhos().remove(0);

				break;
			}

			case POR_GEAR_E_ROTACAO:
			case POR_MARCHA_E_ROTACAO:
			case POR_BOTAO_E_ROTACAO: {
				// remover as marchas por rotação acima da qtd de estágios
				int limite = 12 - (6 - numEstagio);
				for (int i = 12; i > limite; i--) {
					opcaoSetup.getFilhos().remove(i);
				}

				// remover por tempo e por tempo e marcha.
				for (int i = 6; i >= 0; i--) {
					opcaoSetup.getFilhos().remove(i);
				}

				break;
			}

			default:
				break;
		}
	}

	private void filtrarOpcaoPowerTraction(ItemOpcao root) {
		MotorMapa motorMapa = MotorMapaPowerGripFactory.getInstance();
		int qtdMarcha = (int) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_QTDE_MARCHA);
		// The map value is used as an ordinal of PowerTractionControleEnum, so it must lie in 0 to
		// values().length - 1.
		PowerTractionControleEnum modoControle = PowerTractionControleEnum.values()[(int) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_MARCHA_VELOCIDADE)];

		ItemOpcao opcaoPowerGrip = root.getFilho(R.get("telapowergrip.opcao.powergrip"));
		ItemOpcao opcaoPowerTraction = opcaoPowerGrip.getFilho(R.get("telapowergrip.opcao.powertraction"));
		ItemOpcao opcaoSetup = opcaoPowerTraction.getFilho(R.get("telapowergrip.opcao.powertraction.setup"));

		// filhos do setup: 0 = por velocidade, 1..4 = por marcha
		switch (modoControle) {
			case POR_VELOCIDADE:
				// remover as opções por marcha (4 - 3 - 2 - 1)
				for (int i = 4; i >= 1; i--) {
					opcaoSetup.getFilhos().remove(i);
				}
				break;

			case POR_GEAR:
			case POR_MARCHA: {
				// remover as marchas acima da qtd de marchas
				int limite = 4 - (4 - qtdMarcha);
				for (int i = 4; i > limite; i--) {
					opcaoSetup.getFilhos().remove(i);
				}
				// remoção por velocidade.
				opcaoSetup.getFilhos().remove(0);

				break;
			}

			default:
				break;
		}
	}

	public void atualizarPanelOpcoesAberto() {

		try {
			// ativar flag que todo processo de set value em panel será ignorado.
			PanelOpcao.BLOQUEAR_GRAVACAO_SET_VALUE = true;

			// notificar evento antes de carregar panel para o panel pegar um estado que ele precise antes de carregar
			panelOpcaoAberto.eventoAntesCarregarMapa();

			// atualizar dados do mapa no panel
			panelOpcaoAberto.carregarDadosDoMapa();

			// notificar evento quando todo processo de sincronização com mapa for finalizado
			panelOpcaoAberto.eventoCarregar();
		} finally {
			// liberar a gravação depois de 500 ms em uma nova thread, pois alguns componentes podem demorar
			// um pouco para executar o seu processo de carregar
			new Thread(() -> {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				if (!emProcessoAtualizarAmbiente) {
					PanelOpcao.BLOQUEAR_GRAVACAO_SET_VALUE = false;
				}
			}).start();
		}
	}

	public void atualizarArvoreMantendoPosicao() {

		// salvar posição selecionada atualmente.
		ItemOpcao opcao = (ItemOpcao) arvore.getSelectionPath().getLastPathComponent();

		try {
			// bloquear eventos de seleção enquanto a árvore é recriada.
			bloquearSelecaoPanelArvore = true;

			// atualizar arvore.
			executarFiltragemOpcoes("");
			expandirArvore();

			// tentar reposicionar menu na opção selecionada
			boolean opcaoLocalizada = false;
			int qtdItens = arvore.getRowCount();
			for (int i = 0; i < qtdItens; i++) {
				ItemOpcao opcaoPos = (ItemOpcao) arvore.getPathForRow(i).getLastPathComponent();
				if (opcaoPos.equals(opcao)) {
					arvore.setSelectionRow(i);
					opcaoLocalizada = true;
				}
			}

			// If the previous option no longer exists in the filtered tree, the first option is
			// opened.
			if (!opcaoLocalizada) {
				tratarMudancaItemArvore(galhoRoot.getFilhos().get(0));
			}
		} finally {
			bloquearSelecaoPanelArvore = false;
		}

	}

	public void setarItemArvorePowerBoost() {
		// instancia para fazer buscas
		int qtdItens = arvore.getRowCount();
		for (int i = 0; i < qtdItens; i++) {
			ItemOpcao opcaoPos = (ItemOpcao) arvore.getPathForRow(i).getLastPathComponent();
			if (opcaoPos.equals(galhoPowerBoostSetup)) {
				// Selects the row right below the setup branch, which is its first visible child
				// after filtering.
				arvore.setSelectionRow(i + 1); // abrir o primeiro item do menu
			}
		}
	}

	public void setarItemArvorePowerTraction() {

		// instancia para fazer buscas
		int qtdItens = arvore.getRowCount();
		for (int i = 0; i < qtdItens; i++) {
			ItemOpcao opcaoPos = (ItemOpcao) arvore.getPathForRow(i).getLastPathComponent();
			if (opcaoPos.equals(galhoPowerTractionSetup)) {
				arvore.setSelectionRow(i + 1); // abrir o primeiro item do menu
			}
		}

	}

	private void executarFiltragemOpcoes(String filtro) {
		arvore.setModel(getArvoreModelFilter(filtro));
		expandirArvore();
		// Row 0 is selected after every rebuild, so a selection always exists for
		// atualizarArvoreMantendoPosicao.
		arvore.setSelectionRow(0);
	}

	public void lerPowerGrip() {
		ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
		boolean isFuelInject = comunicadorEcu.getModeloECU() == ModeloECU.FUEL_INJECT;

		if (isFuelInject) {
			// A FUEL_INJECT ECU is never read here. The screen is reset to a blank map instead.
			mapaAberto = false;
			iniciarMapaEmBranco();
			atualizarAmbiente();
			return;
		}

		// finalizarTempoRealLerMapa is set before the read and cleared only after a successful
		// read. The finally block uses it to leave real-time mode when the read failed.
		lendoMapaEcu = true;
		finalizarTempoRealLerMapa = true;

		// expandir a árvore se estiver recolhida.
		if (arvoreRecolhida) {
			expandirRecolherArvore();
		}
		// Deixar árvore em foco.
		arvore.requestFocus(); // evitar scroll problema os focos para a tabela do mapa

		// desabilitar controles para evitar erros
		botaoLerEcu.setEnabled(false);
		botaoEnviarEcu.setEnabled(false);

		TelaCarregandoEcu telaCarregandoEcu = new TelaCarregandoEcu(TelaPrincipal.instance.getTela());

		// abrir tela de carregando exibindo ao usuário que estamos aguardando a ECU enviar os dados.
		if (!TelaPrincipal.instance.isModoTempoReal()) {
			TelaPrincipal.instance.setarTabModulo(ModuloEnum.POWERGRIP);
			telaCarregandoEcu.abrir();
		}

		// executar o método em uma thread
		Thread thread = new Thread(() -> {

			try {

				// Ler o mapa na ECU
				byte[] mapa = comunicadorEcu.lerMapaPowergrip();

				// Atualizar o modelo do mapa nas instancias globais.
				MotorMapaPowerGripFactory.getBasedMapa().setModeloECU(comunicadorEcu.getModeloECU());
				MotorMapaPowerGripFactory.getInstance().setModeloECU(comunicadorEcu.getModeloECU());

				// atualizar as instancias globais de controle do mapa.
				MotorMapaPowerGripFactory.getBasedMapa().setMapa(mapa, true);
				MotorMapaPowerGripFactory.getInstance().setMapa(mapa, true);
				// numSerieOrigem
				MotorMapaPowerGripFactory.getBasedMapa().setNumSerieOrigem(comunicadorEcu.getNumSerie());
				MotorMapaPowerGripFactory.getInstance().setNumSerieOrigem(comunicadorEcu.getNumSerie());

				// atualizar o endereçoMapa para vazio uma vez que é um carregamento da ecu, 
				// e isso obrigará o uso do salvar como
				enderecoMapa = "";

				// atualizar dados dos controles gráficos para manter em sincronia todos os módulos do mapa.
				boolean ultimoEstadoMapaAberto = mapaAberto;
				mapaAberto = true;

				SwingUtilities.invokeLater(() -> {
					if (ultimoEstadoMapaAberto) {
						atualizarArvoreMantendoPosicao();
					} else {
						atualizarAmbiente();
					}
					atualizarPanelOpcoesAberto();

					// Exibir balão amigável confirmação
					if (!TelaPrincipal.instance.isNaoNotificarTempoReal()) {
						String msg = "";
						if (TelaPrincipal.instance.isModoTempoReal()) {
							msg = R.get("telaprincipal.msgtemporealativado");
						} else {
							msg = R.get("telapowergrip.msgdadoscarregadosecu");
						}
						TelaPrincipal.instance.escreverMensagemBalao(msg);
					}
					// The "don't notify" request is a one-shot: it is reset after every successful
					// read.
					TelaPrincipal.instance.setNaoNotificarTempoReal(false);
				});

				// ao final do processo finalizaremos seu estado como falso
				finalizarTempoRealLerMapa = false;
			} catch (EcuException e) {
				TrataErro.tratar(e);
			} catch (Exception ex) {
				TrataErro.gravarLog(ex);
			} finally {
				// This finally block runs on the reader thread. lendoMapaEcu going false is what
				// the waits in calibrar, entrarModuloTempoReal and sairModuloTempoReal poll for.
				lendoMapaEcu = false;
				telaCarregandoEcu.fechar();
				if (TelaPrincipal.instance.isEcuConectada) {
					botaoLerEcu.setEnabled(true);
					botaoEnviarEcu.setEnabled(mapaAberto);
					// Se a leitura falhou no tempo real então deve sair do tempo real automaticamente
					if (TelaPrincipal.instance.isModoTempoReal() && finalizarTempoRealLerMapa) {
						TelaPrincipal.instance.sairDoTempoReal();
					}
				}
			}

		});
		thread.start();
	}

	private void enviarPowerGrip() {
		// Evitar scroll problema os focos para a tabela do mapa
		Component component = FocusManager.getCurrentManager().getFocusOwner();
		if (component != null) {
			arvore.requestFocus();
			SwingUtilities.invokeLater(component::requestFocus);
		}

		// desabilitar controles para evitar erros
		botaoLerEcu.setEnabled(false);
		botaoEnviarEcu.setEnabled(false);

		// verificar modelo ECU destino compativeis
		ModeloECU modeloMapa = MotorMapaPowerGripFactory.getInstance().getModeloECU();
		ModeloECU modeloConectado = ComunicadorEcu.getCurrentInstance().getModeloECU();

		// validar num série origem do mapa
		if (!ComunicadorEcu.getCurrentInstance().validarNumSerieOrigem(MotorMapaPowerGripFactory.getInstance())) {
			if (TelaPrincipal.instance.isEcuConectada) {
				botaoLerEcu.setEnabled(true);
				botaoEnviarEcu.setEnabled(mapaAberto);
			}
			return;
		}

		// definir o numero serie destino no mapa
		byte[] numSerieOrigem = ComunicadorEcu.getCurrentInstance().getNumSerie();
		MotorMapaPowerGripFactory.getInstance().setNumSerieOrigem(numSerieOrigem);

		// converter o mapa carregado se necessário
		if (modeloMapa != modeloConectado) {
			// POWER_INJECT and POWER_INJECT_LCD share the same map layout, so switching between
			// them needs no conversion.
			if ((modeloMapa == ModeloECU.POWER_INJECT || modeloMapa == ModeloECU.POWER_INJECT_LCD)
					&& (modeloConectado == ModeloECU.POWER_INJECT || modeloConectado == ModeloECU.POWER_INJECT_LCD)) {
				// nada a converter, pois apenas o modelo está diferente, os mapas são iguais.
			} else {
				// se for diferente então perguntar para o usuário se deve converter o mapa
				// para o modelo sendo gravado ou descartar esta operação.
				TelaModeloMapaConversao telaConversao = new TelaModeloMapaConversao(TelaPrincipal.instance.getTela(),
						modeloMapa,
						modeloConectado,
						true);
				if (!telaConversao.abrir()) {
					if (TelaPrincipal.instance.isEcuConectada) {
						botaoLerEcu.setEnabled(true);
						botaoEnviarEcu.setEnabled(mapaAberto);
					}
					return;
				}
				// converteu o modelo satisfatoriamente, entao atualizar a estrutura interna em memória
				MotorMapaPowerGripFactory.getInstance().setModeloECU(modeloConectado);
				byte[] mapa = MotorMapaPowerGripFactory.getInstance().getMapa();
				// The bytes are set again after the model change, presumably so the map is
				// reinterpreted for the new model. The false flag is passed here, unlike the true
				// used when loading.
				MotorMapaPowerGripFactory.getInstance().setMapa(mapa, false);
				atualizarPanelOpcoesAberto();
				TelaPrincipal.instance.atualizarArvorePowerGrip();
			}
		}

		// enviar o mapa para a ECU em outra thread
		Thread thread = new Thread(() -> {

			ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
			byte[] mapa = MotorMapaPowerGripFactory.getInstance().getMapa();

			try {

				comunicadorEcu.enviarMapaPowergripEcu(mapa, MotorMapaPowerGripFactory.getInstance().getNumSerieOrigem());
				comunicadorEcu.gravarMapaRamPowerGrip();

				// atualizar o mapa base para este mapa atual que foi enviado.
				MotorMapaPowerGripFactory.getBasedMapa().setMapa(mapa, false);

				SwingUtilities.invokeLater(() -> {
					panelOpcaoAberto.carregarDadosDoMapa();
					TelaPrincipal.instance.escreverMensagemBalao(R.get("telapowergrip.msgenviadodadosecu"));
				});

			} catch (EcuException e) {
				TrataErro.tratar(e);
			} catch (Exception ex) {
				TrataErro.gravarLog(ex);
			} finally {
				// reabilitar controles
				if (TelaPrincipal.instance.isEcuConectada) {
					botaoLerEcu.setEnabled(true);
					botaoEnviarEcu.setEnabled(mapaAberto);
				}
			}

		});
		thread.start();
	}

	/**
	 * Atualizar dados da árvore e dos panels de acordo com o mapa carregado.
	 */
	public void atualizarAmbiente() {
		try {
			// recriar a árvore sem disparar a abertura de panels.
			bloquearSelecaoPanelArvore = true;
			executarFiltragemOpcoes("");
		} finally {
			bloquearSelecaoPanelArvore = false;
		}

		// dados da arvore
		ArvoreModel model = (ArvoreModel) arvore.getModel();
		ItemOpcao root = (ItemOpcao) model.getRoot();

		// imitar um click do usuário para carregar corretamente o valor dos componentes do primeiro painel e também o painel em si 
		SwingUtilities.invokeLater(() -> tratarMudancaItemArvore(root.getFilhos().get(0)));

		// exibir nome do mapa no título
		TelaPrincipal.instance.exibirNomeMapaTitulo();

		// atualizar dados dos componentes do panel com segurança de não gravar valores indevidamente.
		Thread processo = new Thread(() -> {
			try {
				PanelOpcao.BLOQUEAR_GRAVACAO_SET_VALUE = true;
				emProcessoAtualizarAmbiente = true;
				sincronizarMapaNosControles(root);
			} finally {

				// Executar em um outra thread. esperaremos 3 segundos antes de desbloquear o set value
				new Thread(() -> {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					emProcessoAtualizarAmbiente = false;
					PanelOpcao.BLOQUEAR_GRAVACAO_SET_VALUE = false;
				}).start();
			}
		});

		habilitarControlesMapaAberto(mapaAberto);

		processo.start();

	}

	private void sincronizarMapaNosControles(ItemOpcao opcao) {
		PanelOpcao panel = opcao.getPanel();
		if (panel != null) {
			opcao.getPanel().carregarDadosDoMapa();
		}
		// Walks the whole tree depth-first, so every panel, not only the open one, is loaded with
		// the map.
		opcao.getFilhos().forEach(this::sincronizarMapaNosControles);
	}

	/**
	 * Se o mapa aberto tiver alteração não salva, pergunta ao usuário se deve salvar.
	 * 
	 * @return true se o processo que chamou pode continuar.
	 */
	public boolean verificarMapaEmEdicaoNaoSalvo(boolean exibirBotaoCancelar) {
		// se um mapa não tiver aberto, não irá ter nada para perguntar.
		if (!mapaAberto) {
			return true;
		}

		// verificar alterações de array de bytes, modelo e numSerie.
		byte[] mapaBased = MotorMapaPowerGripFactory.getBasedMapa().getMapa();
		byte[] mapa = MotorMapaPowerGripFactory.getInstance().getMapa();
		byte[] numSerieOrigem = MotorMapaPowerGripFactory.getInstance().getNumSerieOrigem();
		byte[] numSerieOrigemBased = MotorMapaPowerGripFactory.getBasedMapa().getNumSerieOrigem();
		boolean mapasIguais = true;

		if (MotorMapaPowerGripFactory.getInstance().getModeloECU() != MotorMapaPowerGripFactory.getBasedMapa().getModeloECU()) {
			// A different ECU model always counts as unsaved. If the models match, the serial
			// numbers are compared first, and only equal serial numbers lead to a byte-by-byte
			// comparison.
			mapasIguais = false;
		} else if (Arrays.equals(numSerieOrigem, numSerieOrigemBased)) {
			// Loops over the length of the working map and indexes the base map with the same
			// index, so both arrays are expected to have the same length.
			for (int i = 0; i < mapa.length; i++) {
				if (mapa[i] != mapaBased[i]) {
					mapasIguais = false;
					break;
				}
			}
		} else {
			mapasIguais = false;
		}

		// sem botão cancelar e sem arquivo salvo, considerar que mapas são diferentes
		if (!exibirBotaoCancelar && enderecoMapa.equals("")) {
			mapasIguais = false;
		}

		if (mapasIguais) {
			return true;
		} else {

			TelaPrincipal.instance.setarTabModulo(ModuloEnum.POWERGRIP);

			// perguntar se deseja salvar
			boolean abortarProcesso = false;
			// Returns true (continue) for a saved or unchanged map, and for "No" when Cancel was
			// offered. Closing the dialog, Cancel, a save that failed or was declined, or "No"
			// without a Cancel option all abort the caller.
			int opcao = JOptionPane.showConfirmDialog(TelaPrincipal.instance.getTela(),
					R.get("telapowergrip.msgsalvarmapaatual"),
					R.get("msg.atencao"), exibirBotaoCancelar ? JOptionPane.YES_NO_CANCEL_OPTION : JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE);

			// tratar cada item selecionado
			switch (opcao) {
				case JOptionPane.CLOSED_OPTION:
				case JOptionPane.CANCEL_OPTION:
					// se cancelar ou fechar então cancela todo o processo
					abortarProcesso = true;
					break;

				case JOptionPane.YES_OPTION:
					// abortar se cancelar a caixa de dialogo de salvar
					abortarProcesso = !salvarMapa();
					break;

				case JOptionPane.NO_OPTION:
					// sem a opção cancelar, não salvar aborta o processo
					if (!exibirBotaoCancelar) {
						abortarProcesso = true;
					}
					break;

				default:
					break;
			}

			// converter o abortar processo em boolean de continuar
			return !abortarProcesso;
		}
	}

	public void fechar() {
		Thread processo = new Thread(() -> {

			// executar no modo assincrono para não travar componentes antes de executar a ação
			SwingUtilities.invokeLater(() -> {
				TelaPrincipal telaPrincipal = TelaPrincipal.instance;
				if (telaPrincipal.isModoTempoReal()) {
					telaPrincipal.sairDoTempoReal();
				} else {
					if (!verificarMapaEmEdicaoNaoSalvo(true)) {
						return;
					}

					// Row 0 is selected first, so the open panel is switched away before the map
					// is reset.
					arvore.setSelectionRow(0);

					if (mapaAberto) {
						// notificar o panel aberto que ele está sendo fechado.
						if (panelOpcaoAberto != null) {
							try {
								panelOpcaoAberto.eventoFechar();
							} catch (Exception ex) {
								ex.printStackTrace();
								TrataErro.gravarLog(ex);
							}
						}

						// gerar um novo mapa em branco em memória.
						this.mapaAberto = false;
						iniciarMapaEmBranco();

						// atualizar o ambiente
						atualizarAmbiente();

					} else if (TelaPrincipal.instance.isMapaAberto()) {
						// mudar do modulo se outro alternativo está aberto
						TelaPrincipal.instance.setarTabModulo(ModuloEnum.ECUMANAGER);
					} else if (TelaPrincipal.instance.isDatalogLogAberto()) {
						// mudar do modulo se outro alternativo está aberto
						TelaPrincipal.instance.setarTabModulo(ModuloEnum.DATALOGGER);
					} else {

						SwingUtilities.invokeLater(() -> {
							// The close button stays disabled and the cursor busy until the
							// opening screen returns, which prevents a second close.
							botaoFecharMapa.setEnabled(false);
							panel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

							// mostrando a tela de abertura para o usuário escolher um arquivo de mapa
							SwingUtilities.invokeLater(() -> {
								try {
									TelaPrincipal.instance.abrirTelaAbertura();
								} finally {
									panel.setCursor(Cursor.getDefaultCursor());
									botaoFecharMapa.setEnabled(true);
								}

							});
						});
					}

				}
			});

		});
		processo.start();
	}

	/**
	 * Criar em memória um mapa em branco, vazio.
	 */
	public void iniciarMapaEmBranco() {
		byte[] mapa = lerMapaPowerGripEmBranco();
		// Base and working copy receive the same blank bytes, so the blank map never counts as
		// unsaved.
		MotorMapaPowerGripFactory.getInstance().setMapa(mapa, true);
		MotorMapaPowerGripFactory.getInstance().setNomeMapa("PowerGRIP");
		MotorMapaPowerGripFactory.getBasedMapa().setMapa(mapa, true);
		MotorMapaPowerGripFactory.getBasedMapa().setNomeMapa("PowerGRIP");
		enderecoMapa = "";
	}

	/**
	 * Ler dos recursos da aplicação o mapa padrão usado na criação de um novo mapa em branco.
	 * 
	 * @return
	 */
	private byte[] lerMapaPowerGripEmBranco() {
		byte[] mapa = new byte[512];
		try (InputStream input = getClass().getResourceAsStream("/mapa_novo_powergrip.bin")) {
			int qtd = input.read(mapa);
			// A single read must fill all 512 bytes. A shorter read is reported as an error, and
			// the buffer is still returned.
			if (qtd != 512) {
				throw new IOException(R.get("telapowergrip.msgerrolermapabranco"));
			}
		} catch (IOException e) {
			TrataErro.tratar(TelaPrincipal.instance.getTela(), e);
		}
		return mapa;
	}

	private void enviarPorEmail() {
		// Pending real-time edits are flushed first. The check then forces a saved file to exist
		// before it is attached.
		confirmarAlteracoesMemoriaFlash(false);
		if (verificarMapaEmEdicaoNaoSalvo(false)) {
			new TelaEnvioConteudo(TelaPrincipal.instance.getTela(), new File(enderecoMapa), R.get("envioemail.mapapowergrip"));
		}
	}

	/**
	 * Função que abre uma caixa de seleção de arquivos para o usuário selecionar o local que queira persistir o arquivo de mapa.
	 */
	public void salvarMapaComo() {
		try {

			// Evitar scroll problema os focos para a tabela do mapa
			arvore.requestFocus();

			JFileChooser chooser = new JFileChooser(GerenciadorConfiguracao.getCurrentInstance().getUltimoLocalPowerGripAberto());
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			chooser.setDialogTitle(R.get("telapowergrip.dlgsalvarcomo.title"));
			chooser.setMultiSelectionEnabled(false);
			chooser.setFileFilter(new FileNameExtensionFilter(R.get("telapowergrip.dlgsalvarcomo.filtro") + " (*.ppandoo)", "ppandoo"));
			// Preselecting the current path makes the chooser show the current file. An empty path
			// preselects nothing useful.
			chooser.setSelectedFile(new File(enderecoMapa)); // para selecionar item da listagem corretamente
			if (chooser.showSaveDialog(TelaPrincipal.instance.getTela()) != JFileChooser.APPROVE_OPTION) {
				return;
			}

			File enderecoArquivo = chooser.getSelectedFile();
			GerenciadorConfiguracao.getCurrentInstance().setUltimoLocalPowerGripAberto(chooser.getSelectedFile().getParentFile().getAbsolutePath());

			// executa o salvar como
			executarGravacaoMapa(enderecoArquivo, true);

			panelOpcaoAberto.carregarDadosDoMapa();

		} catch (Exception e) {
			TrataErro.tratar(TelaPrincipal.instance.getTela(), R.get("telapowergrip.msgerrosalvar"), e);
		}
	}

	/**
	 *  Evento do botão para gerar um novo mapa.
	 *  
	 * @return
	 */
	public boolean gerarNovoMapa() {

		if (arvoreRecolhida) {
			expandirRecolherArvore();
		}

		TelaPrincipal.instance.setarTabModulo(ModuloEnum.POWERGRIP);

		// selecionar o modelo da ECU do novo mapa
		TelaModeloEcu telaModeloEcu = new TelaModeloEcu(TelaPrincipal.instance.getTela(), false);
		if (!telaModeloEcu.abrir()) {
			return false;
		}

		// The model is set on both instances before the blank bytes are loaded. mapaAberto becomes
		// true only after the user has picked a model.
		MotorMapaPowerGripFactory.getInstance().setModeloECU(telaModeloEcu.getModeloECU());
		MotorMapaPowerGripFactory.getBasedMapa().setModeloECU(telaModeloEcu.getModeloECU());
		byte[] mapa = lerMapaPowerGripEmBranco();
		MotorMapaPowerGripFactory.getBasedMapa().setMapa(mapa, true);
		MotorMapaPowerGripFactory.getInstance().setMapa(mapa, true);
		MotorMapaPowerGripFactory.getInstance().setNomeMapa("PowerGRIP");
		enderecoMapa = "";
		mapaAberto = true;

		SwingUtilities.invokeLater(() -> {
			atualizarAmbiente();
			TelaPrincipal.instance.escreverMensagemBalao(R.get("telapowergrip.msgnovomapagerado"));
		});

		return true;
	}

	private void calibrar() {

		// This first call, without updating the base, flushes pending edits while real-time mode
		// is on.
		confirmarAlteracoesMemoriaFlash(false);

		SwingUtilities.invokeLater(() -> {

			confirmarAlteracoesMemoriaFlash(true);

			new TelaCalibracaoPowerGrip(TelaPrincipal.instance.getTela()).abrir();

			//após fechar a tela, ler o mapa da ecu para atualizar valores das opções. (só se a ecu estiver conectada).
			new Thread(() -> {
				// criar a tela de carregando no inicio para evitar cliques enquanto ela já está pronto para fechar
				TelaCarregandoEcu telaCarregandoEcu = new TelaCarregandoEcu(TelaPrincipal.instance.getTela());
				// The loading screen is shown before the wait, so no clicks are accepted until the
				// post-calibration read has finished.
				telaCarregandoEcu.abrir();
				try {
					if (TelaPrincipal.instance.isEcuConectada) {
						// aguardar 1s qualquer uma operação que estiver rodando na ecu finalizar .
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						// notificar ao sistema para não exibir a caixa de msg dados carregados com sucesso..
						TelaPrincipal.instance.setNaoNotificarTempoReal(true);
						// efetuar leitura do mapa
						lerPowerGrip();

						if (lendoMapaEcu) {
							try {
								// lerPowerGrip returns right after starting its thread, so this
								// waits until the read has finished before closing the loading
								// screen.
								while (lendoMapaEcu) {
									Thread.sleep(100);
								}
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
						}
					}
				} finally {
					telaCarregandoEcu.fechar();
				}
			}).start();
		});
	}

	private boolean tratarVersaoMapaArquivo(MapaFormato mapa) {
		// Version 0 has no ECU model stored, so the user must choose one. The map is then marked
		// as version 30 so it is no longer treated as version 0. Cancelling the dialog cancels the
		// whole open.
		if (mapa.getVersaoMapa() == 0) {
			TelaModeloEcu telaModeloEcu = new TelaModeloEcu(TelaPrincipal.instance.getTela(), false);
			if (!telaModeloEcu.abrir()) {
				return false;
			}
			mapa.setModeloECU(telaModeloEcu.getModeloECU());
			mapa.setVersaoMapa(30);
		}
		return true;
	}

	private boolean abrirMapaArquvio() {

		try {
			JFileChooser chooser = new JFileChooser(GerenciadorConfiguracao.getCurrentInstance().getUltimoLocalPowerGripAberto());
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			chooser.setMultiSelectionEnabled(false);
			chooser.setFileFilter(new FileNameExtensionFilter(R.get("telapowergrip.dlgabrir.filtro") + " (*.ppandoo)", "ppandoo"));
			if (chooser.showOpenDialog(TelaPrincipal.instance.getTela()) != JFileChooser.APPROVE_OPTION) {
				return false;
			}

			// pegar arquivo selecionado
			File arqSelecionado = chooser.getSelectedFile();

			abrirMapaArquivo(arqSelecionado);
			return true;

		} catch (Exception e) {
			TrataErro.tratar(TelaPrincipal.instance.getTela(), e);
			return false;
		}
	}

	/**
	 * Abrir um mapa diretamente sem passar pela seleção de arquivo, caso já se tenha uma instancia do mapa em seu endereço físico.
	 * @param arq
	 * @throws Exception
	 */
	public void abrirMapaArquivo(File arq) throws Exception {
		MapaFormato mapa = GravadorMapaFormatoPowerGrip.lerMapa(arq);
		// The recent-files list and the last folder are updated only when the open was not
		// cancelled in the version dialog.
		if (!abrirMapaArquivo(mapa, arq.getAbsolutePath())) {
			return;
		}

		TelaPrincipal.instance.setarTabModulo(ModuloEnum.POWERGRIP);

		// inserir no arquivos recentes.
		GerenciadorConfiguracao.getCurrentInstance().inserirArquivoRecente(new ArquivoRecenteItem(
				MotorMapaPowerGripFactory.getInstance().getNomeMapa(),
				new Date(),
				enderecoMapa,
				"P"));

		// definir o último local aberto.
		GerenciadorConfiguracao.getCurrentInstance().setUltimoLocalPowerGripAberto(arq.getParentFile().getAbsolutePath());
	}

	/**
	 * Abrir um mapa diretamente sem passar pela seleção de arquivo, caso já se tenha uma instancia do mapa em memória.
	 * @param mapa
	 * @param enderecoMapa
	 * @return
	 * @throws Exception
	 */
	public boolean abrirMapaArquivo(MapaFormato mapa, String enderecoMapa) throws Exception {

		if (arvoreRecolhida) {
			expandirRecolherArvore();
		}

		if (!tratarVersaoMapaArquivo(mapa)) {
			return false;
		}

		MotorMapaPowerGripFactory.getBasedMapa().setModeloECU(mapa.getModeloECU());
		MotorMapaPowerGripFactory.getInstance().setModeloECU(mapa.getModeloECU());
		// Base and working copy receive the same bytes and serial number, so a freshly opened map
		// is unchanged.
		MotorMapaPowerGripFactory.getBasedMapa().setMapa(mapa.getMapa(), true);
		MotorMapaPowerGripFactory.getInstance().setMapa(mapa.getMapa(), true);
		// numSerieOrigem
		MotorMapaPowerGripFactory.getBasedMapa().setNumSerieOrigem(mapa.getNumSerieOrigem());
		MotorMapaPowerGripFactory.getInstance().setNumSerieOrigem(mapa.getNumSerieOrigem());

		MotorMapaPowerGripFactory.getInstance().setNomeMapa("PowerGRIP");
		this.enderecoMapa = enderecoMapa;
		mapaAberto = true;

		// agora atualizar o ambiente com o mapa carregado.
		atualizarAmbiente();

		return true;
	}

	/**
	 * Função que irá gravar o mapa atual no arquivo já aberto, ou pedir ao usuário um arquivo novo.
	 * PowerGRIP: [nomeMapa].ppandoo
	 */
	public boolean salvarMapa() {
		boolean sucesso = true;
		try {

			// Evitar gravar sem aplicar os focos dos controles.
			Component component = FocusManager.getCurrentManager().getFocusOwner();
			if (component != null) {
				arvore.requestFocus();
				SwingUtilities.invokeLater(component::requestFocus);
			}

			File enderecoArquivo;
			if (enderecoMapa.equals("")) {

				// para usar este salvar o usuário deve selecionar um arquivo
				JFileChooser chooser = new JFileChooser(GerenciadorConfiguracao.getCurrentInstance().getUltimoLocalPowerGripAberto());
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				chooser.setDialogTitle(R.get("telapowergrip.dlgsalvar.title"));
				chooser.setMultiSelectionEnabled(false);
				chooser.setFileFilter(new FileNameExtensionFilter(R.get("telapowergrip.dlgsalvar.filtro") + " (*.ppandoo)", "ppandoo"));
				// The name is preset with the extension so that the filter matches it.
				chooser.setSelectedFile(new File(MotorMapaPowerGripFactory.getInstance().getNomeMapa() + ".ppandoo")); // para aplicar filtro corretamente
				if (chooser.showSaveDialog(TelaPrincipal.instance.getTela()) != JFileChooser.APPROVE_OPTION) {
					return false;
				}

				// pegar arquivo selecionado
				enderecoArquivo = chooser.getSelectedFile();
				GerenciadorConfiguracao.getCurrentInstance().setUltimoLocalPowerGripAberto(chooser.getSelectedFile().getParentFile().getAbsolutePath());

			} else {
				// Definir endereço do arquivo existente
				enderecoArquivo = new File(enderecoMapa);
			}

			// salvar mapa neste arquivo.
			sucesso = executarGravacaoMapa(enderecoArquivo, false);

			panelOpcaoAberto.carregarDadosDoMapa();

		} catch (Exception e) {
			sucesso = false;
			TrataErro.tratar(TelaPrincipal.instance.getTela(), R.get("telapowergrip.msgerrosalvar"), e);
		}
		return sucesso;
	}

	private boolean executarGravacaoMapa(File enderecoArquivo, boolean salvarComo) throws IOException, ClassNotFoundException {
		// verificar a terminação do nome do arquivo
		if (!enderecoArquivo.getName().endsWith(".ppandoo")) {
			enderecoArquivo = new File(enderecoArquivo.getAbsolutePath() + ".ppandoo");
		}

		// formar arquivo formato
		MapaFormato mapa = new MapaFormato();
		mapa.setMapa(MotorMapaPowerGripFactory.getInstance().getMapa());
		mapa.setModeloECU(MotorMapaPowerGripFactory.getInstance().getModeloECU());
		mapa.setNumSerieOrigem(MotorMapaPowerGripFactory.getInstance().getNumSerieOrigem());

		// perguntar se deseja sobrescrever se o arquivo já existir,
		// apenas para mapa sem endereço ou quando chamado pelo salvar como
		if (enderecoMapa.equals("") || salvarComo) {
			// criar pasta se necessário
			File dirEndereco = GerenciadorConfiguracao.getCurrentInstance().getLocalMapas();
			if (!dirEndereco.exists() && !dirEndereco.mkdir()) {
				throw new IOException(String.format(R.get("telapowergrip.msgerrocriarpasta"), dirEndereco.getAbsolutePath()));
			}

			// confirmar sobre o salvamento do arquivo se o arquivo existir e o mapa for diferente.
			if (enderecoArquivo.exists()) {
				// ler mapa existente para confirmar se é diferente.
				if (!verificarMapasIguais(enderecoArquivo, mapa.getMapa())) {
					int resp = JOptionPane.showConfirmDialog(TelaPrincipal.instance.getTela(),
							R.get("telapowergrip.msgarquivoexiste"),
							R.get("msg.atencao"),
							JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
					if (resp != JOptionPane.YES_OPTION) {
						return false;
					}
				}
			}
		}

		try {
			GravadorMapaFormatoPowerGrip.gravarMapa(mapa, enderecoArquivo);
		} catch (Exception e) {
			TrataErro.tratar(TelaPrincipal.instance.getTela(), R.get("telapowergrip.msgerrosalvar"), e);
			return false;
		}

		// Definir o modelo da ecu do mapa base
		MotorMapaPowerGripFactory.getBasedMapa().setModeloECU(mapa.getModeloECU());

		// atualizar o mapa base ao mapa salvo
		MotorMapaPowerGripFactory.getBasedMapa().setMapa(mapa.getMapa(), true);
		MotorMapaPowerGripFactory.getBasedMapa().setNumSerieOrigem(mapa.getNumSerieOrigem());

		// ao finalizar tudo então setar o endereco final onde o arquivo gravado
		enderecoMapa = enderecoArquivo.getAbsolutePath();

		// inserir no arquivos recentes.
		GerenciadorConfiguracao.getCurrentInstance().inserirArquivoRecente(new ArquivoRecenteItem(
				MotorMapaPowerGripFactory.getInstance().getNomeMapa(),
				new Date(),
				enderecoMapa,
				"P"));

		// exibir nome no mapa no título
		TelaPrincipal.instance.exibirNomeMapaTitulo();

		// Exibir balão amigável confirmação
		TelaPrincipal.instance.escreverMensagemBalao(R.get("telapowergrip.msgmapasalvosucesso"));
		return true;
	}

	/**
	 * Verificar se o mapa gravado no arquivo é igual ao mapa informado.
	 * @param arq
	 * @param mapa
	 * @return
	 */
	private boolean verificarMapasIguais(File arq, byte[] mapa) {
		byte[] mapaArquivo = new byte[512];
		try {
			mapaArquivo = GravadorMapaFormatoPowerGrip.lerMapa(arq).getMapa();
		} catch (Exception e) {
			TrataErro.gravarLog(e);
		}

		boolean mapasIguais = true;
		// Compares exactly 512 bytes. Both the given map and the map read from the file must be at
		// least that long.
		for (int i = 0; i < 512; i++) {
			if (mapa[i] != mapaArquivo[i]) {
				mapasIguais = false;
				break;
			}
		}

		return mapasIguais;
	}

	/**
	 * Aguardar uma leitura de mapa em andamento e iniciar as rotinas automáticas do modo tempo real.
	 */
	public boolean entrarModuloTempoReal() {

		// Busy-waits in 100 ms steps until any ECU read in progress has finished, so the timers
		// never start on top of a half-loaded map.
		if (lendoMapaEcu) {
			try {
				while (lendoMapaEcu) {
					Thread.sleep(100);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();

		// Modo automático
		new Thread(() -> {

			// Dados da seção
			int timer = 0;

			// Enquanto tempo real estiver ativo.
			while (comunicadorEcu.isModoTempoReal()) {

				// Intervalo de 1000 ms para automatizar os processos abaixo
				if (timer >= 1000) {

					try {

						// contagem regressiva até gravar as alterações dos controles na memória
						int contadorAlteracoes = comunicadorEcu.getContadorAlteracoesPowerGrip();
						if (contadorAlteracoes > 0) {
							int valorExibir = contadorAlteracoes;
							SwingUtilities.invokeLater(() -> botaoEnviarEcu.setText(String.format("%s (%02d s)", R.get("telapowergrip.botaosalvarecu"), valorExibir)));
							contadorAlteracoes--;
							comunicadorEcu.setContadorAlteracoesPowerGrip(contadorAlteracoes);
						} else if (contadorAlteracoes == 0) {
							confirmarAlteracoesMemoriaFlash(false);
						} else {
							SwingUtilities.invokeLater(() -> botaoEnviarEcu.setText(R.get("telapowergrip.botaosalvarecu")));
						}

					} catch (Exception ex) {
						ex.printStackTrace();
					}

					// If the toggle was turned off from the UI, real-time mode is left from this
					// polling loop.
					if (!botaoTempoReal.isSelected()) {
						TelaPrincipal.instance.sairDoTempoReal();
					}

					// zerar o timer.
					timer = 0;
				}

				// atualizar o contador de 100 em 100 ms
				try {
					// Sleeps in 100 ms steps and acts once timer reaches 1000, so the loop exits
					// within about 100 ms after real-time mode ends.
					Thread.sleep(100);
					timer += 100;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();

		// Modo automático
		new Thread(() -> {

			// Dados da seção
			int timer = 0;

			// Enquanto tempo real estiver ativo.
			while (comunicadorEcu.isModoTempoReal()) {

				// Intervalo de 500 ms para automatizar os processos abaixo
				if (timer >= 500) {

					try {

						// verificar se houve alteração em algum controle.
						byte[] mapa = MotorMapaPowerGripFactory.getInstance().getMapa();
						byte[] basedMapa = MotorMapaPowerGripFactory.getBasedMapa().getMapa();
						// Once the working map equals the base again, the countdown is switched
						// off (-1) so no flush gets scheduled.
						boolean mapasIguais = Arrays.equals(mapa, basedMapa);

						// caso os mapas sejam diferentes o botão cancelar fica habilitado para alterações não salva na ram.
						SwingUtilities.invokeLater(() -> {
							botaoCancelar.setEnabled(!mapasIguais);
							if (mapasIguais) {
								ComunicadorEcu.getCurrentInstance().setContadorAlteracoesPowerGrip(-1);
							}
						});

					} catch (Exception ex) {
						ex.printStackTrace();
					}

					// zerar o timer.
					timer = 0;
				}

				// atualizar o contador de 100 em 100 ms
				try {
					Thread.sleep(100);
					timer += 100;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// ao sair do tempo real sempre desabilitar o botão cancelar
			SwingUtilities.invokeLater(() -> botaoCancelar.setEnabled(false));
		}).start();

		return true;
	}

	public void sairAmbienteTempoReal() {
		SwingUtilities.invokeLater(() -> {
			// Returning to normal mode always discards the map and shows a blank, closed tree.
			botaoTempoReal.setSelected(false);
			exibirBotoesTempoReal();
			arvore.setSelectionRow(0);
			this.iniciarMapaEmBranco();
			this.mapaAberto = false;
			atualizarAmbiente();
		});
	}

	private void exibirBotoesTempoReal() {
		TelaPrincipal telaPrincipal = TelaPrincipal.instance;
		ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
		boolean isEcuConectada = telaPrincipal.isEcuConectada;
		boolean isFuelInject = comunicadorEcu.getModeloECU() == ModeloECU.FUEL_INJECT;
		boolean modoTempoReal = telaPrincipal.isModoTempoReal();

		// In real-time mode, new, open and read are hidden and cancel is shown. Calibrate appears
		// only in real-time mode and never for FUEL_INJECT.
		botaoNovoMapa.setVisible(!modoTempoReal);
		botaoAbrir.setVisible(!modoTempoReal);
		botaoLerEcu.setVisible(!modoTempoReal);
		botaoCancelar.setVisible(modoTempoReal);
		botaoCalibrar.setVisible(modoTempoReal && !isFuelInject); // o botão só aparece se não for fuel inject
		botaoTempoReal.setEnabled(isEcuConectada);
		if (modoTempoReal) {
			botaoEnviarEcu.setText(R.get("telapowergrip.botaosalvarecu"));
			botaoEnviarEcu.setToolTipText(R.get("telapowergrip.botaosalvarecu_tip"));
		} else {
			botaoEnviarEcu.setText(R.get("telapowergrip.botaoenviarecu"));
			botaoEnviarEcu.setToolTipText(R.get("telapowergrip.botaoenviarecu_tip"));
		}
	}

	public void sairModuloTempoReal() {

		if (lendoMapaEcu) {
			try {
				while (lendoMapaEcu) {
					Thread.sleep(100);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
		try {
			// Potencialmente terá um mapa alterado na ram, esta função irá acionar o agendamento de gravação.
			comunicadorEcu.setAgendarGravacaoNaRamPowerGrip(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Verificar se o mapa base é diferente do atual e agendar a gravação do mapa na ECU sem mostrar os dados para o usuário.
	 * Este processo não é o load ou envio ecu visível. É apenas um processo sem alardes.
	 * @param atualizarBasedMapa
	 */
	public void confirmarAlteracoesMemoriaFlash(boolean atualizarBasedMapa) {
		TelaPrincipal telaPrincipal = TelaPrincipal.instance;
		ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();

		// se não estiver no modo tempo real então permanecer sem ação.
		if (!comunicadorEcu.isModoTempoReal()) {
			return;
		}

		try {
			// verificar se houve alteração em algum controle.
			boolean mapasIguais = true;
			byte[] mapa = MotorMapaPowerGripFactory.getInstance().getMapa();
			byte[] mapaBased = MotorMapaPowerGripFactory.getBasedMapa().getMapa();
			// Compares exactly 512 bytes, the same size as the blank map, so both arrays must be
			// at least that long.
			for (int i = 0; i < 512; i++) {
				if (mapa[i] != mapaBased[i]) {
					mapasIguais = false;
					break;
				}
			}

			// desativar o contador de alterações.
			comunicadorEcu.setContadorAlteracoesPowerGrip(-1);

			// executar o comando para descarregar os dados na memória abaixo.
			if (!mapasIguais) {

				// agendar a gravação do mapa na memória ram
				comunicadorEcu.setAgendarGravacaoNaRamPowerGrip(true);

				// atualizar o mapa base para este mapa atual.
				if (atualizarBasedMapa) {
					MotorMapaPowerGripFactory.getBasedMapa().setMapa(mapa, false);
					ocorreuAutoSaveTemporizado = false;
				} else {
					ocorreuAutoSaveTemporizado = true;
				}

				// notificar usuário sobre o smartSave
				telaPrincipal.escreverMensagemBalao(R.get("telaprincipal.msgsmartsaveexecutado"));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void cancelarAlteracoes() {

		// desabilitar botão para não acontecer dois cliques juntos.
		botaoCancelar.setEnabled(false);
		// desabilitar controles para evitar erros
		botaoLerEcu.setEnabled(false);
		botaoEnviarEcu.setEnabled(false);
		// Evitar scroll problema os focos para a tabela do mapa
		arvore.requestFocus();

		// restaurar o mapa base em outra thread
		Thread thread = new Thread(() -> {

			ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
			byte[] mapaBased = MotorMapaPowerGripFactory.getBasedMapa().getMapa();

			// atualizar mapa em memória
			MotorMapaPowerGripFactory.getInstance().setMapa(mapaBased, false);

			try {

				// atualizar os dados do mapa na ECU.
				comunicadorEcu.gravarMapaPowerGrip(mapaBased);
				comunicadorEcu.setContadorAlteracoes(-1);

			} catch (Exception e) {
				TrataErro.tratar(e);
			}

			// se houve gravação automática temporizada, agendar nova gravação na ram
			if (ocorreuAutoSaveTemporizado) {
				try {
					comunicadorEcu.setAgendarGravacaoNaRamPowerGrip(true);
				} catch (Exception e) {
					TrataErro.tratar(e);
				}
				ocorreuAutoSaveTemporizado = false;
			}

			// aguardar em outra thread antes de atualizar os controles
			new Thread(() -> {

				// esperar um pouco a ecu sincronizar os dados enviados
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				// atualizar as instancias de dados dos controles
				if (!TrataErro.EM_ERRO) {
					SwingUtilities.invokeLater(this::atualizarPanelOpcoesAberto);
					// mostrar balão de notificação
					TelaPrincipal.instance.escreverMensagemBalao(R.get("telaprincipal.msgalteracoescanceladas"));
				}

				SwingUtilities.invokeLater(() -> {
					//reabilitar controles
					botaoLerEcu.setEnabled(true);
					botaoEnviarEcu.setEnabled(true);
				});

			}).start();
		});
		thread.start();

	}

	public void setBotaoTempoRealSelected(boolean selected) {
		botaoTempoReal.setSelected(selected);
		exibirBotoesTempoReal();
	}

	public void setBotaoTempoRealEnabled(boolean enabled) {
		botaoTempoReal.setEnabled(enabled);
	}

	public void setExibeMonitoramento(boolean exibir) {
		this.botaoMonitoramento.setSelected(exibir);
		// The container is only made visible here. Its content is supplied through
		// adicionarPanelMonitoramento.
		this.containerMonitoramento.setVisible(exibir);
	}

	/* GETERS */

	public boolean isMapaAberto() {
		return mapaAberto;
	}

	public boolean isLendoMapaEcu() {
		return lendoMapaEcu;
	}

	public boolean isFinalizarTempoRealLerMapa() {
		return finalizarTempoRealLerMapa;
	}

	public String getEnderecoMapa() {
		return enderecoMapa;
	}

	public JPanel getPanel() {
		return panel;
	}

}
