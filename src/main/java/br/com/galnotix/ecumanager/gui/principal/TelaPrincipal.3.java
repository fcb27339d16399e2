package br.com.galnotix.ecumanager.gui.principal;

import br.com.galnotix.ecumanager.data.enuns.PartidaMotorEnum;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.ecu.EcuDataloggerComandoRapido;
import br.com.galnotix.ecumanager.ecu.exception.EcuErrorResultException;
import br.com.galnotix.ecumanager.ecu.exception.EcuException;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.monitoramento.MonitoramentoPanel;
import br.com.galnotix.ecumanager.gui.principal.email.TelaEnvioErro;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.OpcaoBarra;
import br.com.galnotix.ecumanager.internacionalizacao.R;
import br.com.galnotix.ecumanager.util.WebBrowserUtil;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.FocusManager;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicSplitPaneUI;

public class TelaPrincipal {

	private JFrame tela;
	
	private JPanel panelConteudo;
	private JToggleButton botaoTempoReal;
	private JButton botaoSalvar;
	private JButton botaoSalvarComo;
	private JButton botaoEnviarEcu;
	private JButton botaoConfigModulo;
	private JButton botaoMapaBasico;
	private JButton botaoCalibrar;
	private JButton botaoEnviarPorEmail;
	private JButton botaoZerarMinMax;
	private JButton botaoPinheirinho;
	private JButton botaoDatalogger;
	
	private JPanel containerMonitoramento;
	private JToolBar barra;
	private MonitoramentoPanel monitoramentoPanel;
	
	private JTree arvore;
	private JMenu menuOpcaoBarra;
	private JPanel panelOpcaoBarra;
	private JSplitPane splitCentral;
	private boolean arvoreRecolhida;
	private JLabel lblLogoBarra;
	private JPanel panelMonitoramento;
	private Map<JComponent, OpcaoBarra> opcoesOcultas = new HashMap<JComponent, OpcaoBarra>();
	
	public boolean isEcuConectada = false;
	
	private static final Color COR_BARRA_PROGRESSO = new Color(126, 192, 238);
	
	/**
	 * Turns a button into a press-and-hold control. A thin progress bar, 90% of the button's width
	 * and 20% of its height, fills at the bottom, and only a full hold sends the engine start
	 * command.
	 */
	private void tratarBotaoPartida(final JButton botao) {
		Dimension dim = botao.getPreferredSize();
		int width = Math.round(dim.width * 0.9f);
		int height = Math.round(dim.height * 0.2f);
		final JProgressBar progressBar = new JProgressBar();
		progressBar.setPreferredSize(new Dimension(width, height));
		progressBar.setVisible(false);

		botao.setLayout(new BorderLayout());
		botao.add(progressBar, BorderLayout.PAGE_END);

		botao.addMouseListener(new MouseAdapter() {

			private boolean isPressionado;
			@Override
			public void mousePressed(MouseEvent e) {
				if(botao.isEnabled())
					iniciar();
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (botao.isEnabled()){
					isPressionado = false;
					voltarAoPadrao();
					System.out.println("Botão solto");
				}
			}

			// isPressionado keeps a second press from starting another thread while one is
			// running. It is a plain field shared between the event thread and the worker, without
			// synchronization.
			private void iniciar() {
				if (isPressionado)
					return;
				isPressionado = true;
				// The hold runs on its own thread, so the sleeps and the ECU call never block the
				// event thread; every Swing change inside it goes through invokeLater.
				new Thread(() -> {
					try {
						SwingUtilities.invokeLater(() -> {
							progressBar.setValue(0);
							progressBar.setVisible(true);
							botao.setText("-");
						});
						int progresso = 0;
						// The loop ends only when mouseReleased clears isPressionado, or when an
						// exception breaks out. After the bar fills, the ECU is asked again every
						// 50 ms for as long as the button is held.
						while (isPressionado) {
							// The fill takes about 10 steps of 33 ms, roughly 330 ms, before the
							// first partidaNoMotor call. A short click is released before the bar
							// fills and never reaches the ECU.
							if (progresso < 100) {
								Thread.sleep(33);
								progresso += 10;
								final int finalProgresso = progresso;
								SwingUtilities.invokeLater(() -> progressBar.setValue(finalProgresso));
							} else {
								Thread.sleep(50);
								ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
								PartidaMotorEnum retorno = comunicadorEcu.partidaNoMotor();
								switch (retorno) {
									case SEM_ACAO:
										alterarCorBarra(COR_BARRA_PROGRESSO);
										break;
									case LIGANDO:
										alterarCorBarra(Color.GREEN);
										break;
									case DESLIGANDO:
										alterarCorBarra(Color.RED);
										break;
									case SEM_SAIDA_CONFIG:
										// An error result leaves the loop through the catch below,
										// so the holding thread stops even while the button is
										// still pressed.
										throw new EcuErrorResultException(R.get("telaprincipal.msgpartidasemsaida"));
									case AUX_PARTIDA_DESABILITADO:
										throw new EcuErrorResultException(R.get("telaprincipal.msgpartidasemauxpartida"));
									default:
										break;
								}
							}
						}
					} catch (Exception ex) {
						// The Robot releases button 1 on the event thread, so the button no longer
						// acts as if the error dialog kept it held. The 100 ms pause lets that
						// release be handled before the error is shown.
						SwingUtilities.invokeLater(() -> {
							// Força a liberação do botão esquerdo do mouse
							Robot robot;
							try {
								robot = new Robot();
								robot.mouseRelease(InputEvent.BUTTON1_MASK);
							} catch (AWTException e1) {
								e1.printStackTrace();
							}
						});
						
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						// Only EcuException goes to TrataErro; any other failure is just printed.
						if (ex instanceof EcuException) {
							TrataErro.tratar(ex);
						} else {
							ex.printStackTrace();
						}
					} finally {
						// This runs on every exit path, so the text, colour and visibility of the
						// bar are always restored, even after an exception.
						voltarAoPadrao();
					}
					
				}).start();
			}

			private void alterarCorBarra(final Color cor) {
				SwingUtilities.invokeLater(() -> progressBar.setForeground(cor));
			}
			
			private void voltarAoPadrao() {
				SwingUtilities.invokeLater(() -> {
					botao.setText(R.get("telaprincipal.botaopartidamotor"));
					progressBar.setForeground(COR_BARRA_PROGRESSO);
					progressBar.setIndeterminate(false);
					progressBar.setVisible(false);
				});
			}
		});
	}
	
	private void habilitarControlesMapaAberto(boolean isAberto) {
		botaoSalvar.setEnabled(isAberto);
		botaoSalvarComo.setEnabled(isAberto);
		botaoConfigModulo.setEnabled(isAberto);
		botaoCalibrar.setEnabled(isAberto);
		botaoMapaBasico.setEnabled(isAberto);
		botaoEnviarPorEmail.setEnabled(isAberto);
		// Sending to the ECU needs both an open map and a connected ECU. Real-time mode depends
		// only on the connection, whatever isAberto is.
		botaoEnviarEcu.setEnabled(isAberto && isEcuConectada);
		botaoTempoReal.setEnabled(isEcuConectada);
	}
	
	private JToggleButton criarBotaoBarra2Niveis(String icon, String texto, char mnemonic, String toolTipText) {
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
		Dimension d = botao.getPreferredSize();
		// Buttons keep their natural width but never go below 90 px; the height is always fixed at
		// 60 px.
		if (d.width < 90)
			d.width = 90;
		d.height = 60;
		botao.setPreferredSize(d);
		// Devolve o foco ao componente que o tinha antes do clique
		botao.addActionListener(e -> {
			Component component = FocusManager.getCurrentManager().getFocusOwner();
			if (component != null){
				arvore.requestFocus();
				component.requestFocus();
			}
		});
		return botao;
	}
	
	private JButton criarBotaoBarra(String icon, String texto, char mnemonic, String toolTipText) {
		return criarBotaoBarra(icon, texto, mnemonic, toolTipText, false);
	}
	
	/**
	 * With fixarTamanho the minimum and maximum sizes follow the preferred size, so the toolbar
	 * layout cannot stretch or shrink the button.
	 */
	private JButton criarBotaoBarra(String icon, String texto, char mnemonic, String toolTipText, boolean fixarTamanho) {
		JButton botao;
		if (fixarTamanho) {
			botao = new JButton(texto) {
				@Override
				public Dimension getMaximumSize() {
					return getPreferredSize();
				}
				@Override
				public Dimension getMinimumSize() {
					return getPreferredSize();
				}
			};
		} else {
			botao = new JButton(texto);
		}
		// A space means no mnemonic.
		if (mnemonic != ' ')
			botao.setMnemonic(mnemonic);
		botao.setFocusable(false);
		URL urlIcon = getClass().getResource(icon);
		if (urlIcon != null) {
			botao.setIcon(new ImageIcon(urlIcon));
		}
		botao.setToolTipText(toolTipText);
		botao.setVerticalTextPosition(SwingConstants.BOTTOM);
		botao.setHorizontalTextPosition(SwingConstants.CENTER);
		Dimension d = botao.getPreferredSize();
		// Same sizing rule as the two-level buttons, but with an 85 px minimum width.
		if (d.width < 85)
			d.width = 85;
		d.height = 60;
		botao.setPreferredSize(d);
		
		botao.addActionListener(e -> {
			Component component = FocusManager.getCurrentManager().getFocusOwner();
			if (component != null){
				arvore.requestFocus();
				component.requestFocus();
			}
		});
		
		return botao;
	}
	
	private JLabel criarLogoBarra() {
		JLabel label = new JLabel(new ImageIcon(getClass().getResource("/images/logo_barra.jpg")));
		label.setCursor(new Cursor(Cursor.HAND_CURSOR));
		label.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1) {
					WebBrowserUtil.openWebpage("http://loja.example/");
				}
			}
		});
		label.setToolTipText(R.get("logo.tip"));
		label.setVisible(false);
		
		label.setComponentPopupMenu(criarMenuLogoBarra());
		
		lblLogoBarra = label;
		return label;
	}
	
	private JPanel criarPanelOpcaoBarra() {
		JMenu menu = new JMenu(R.get("telaprincipal.botaomaisopcoes"));
		// A heavyweight popup is used, which keeps the menu visible over heavyweight components.
		menu.getPopupMenu().setLightWeightPopupEnabled(false);
		menu.setIcon(new ImageIcon(getClass().getResource("/images/continua.png")));
		menu.setIconTextGap(5);
		menu.setVerticalTextPosition(SwingConstants.BOTTOM);
		menu.setHorizontalTextPosition(SwingConstants.CENTER);
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(menu);
		menuBar.setBorder(new EmptyBorder(0, 0, 0, 0));
		menu.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				// Hovering opens the menu without a click.
				menu.doClick();
			}
		});
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("90px", "fill:60px"));
		builder.append(menuBar);
		JPanel panel = builder.getPanel();
		panel.setMaximumSize(new Dimension(90, 60));
		panel.setVisible(false);
		// Hidden toolbar options are shown two per row inside the popup.
		menu.setLayout(new GridLayout(0, 2));
		
		menuOpcaoBarra = menu;
		panelOpcaoBarra = panel;
		// getPanel returns the same panel stored in panelOpcaoBarra.
		return builder.getPanel();
	}
	
	/**
	 * Moves a toolbar component into the "more options" menu and remembers its old index so it can
	 * be put back. A component already hidden, or not on the toolbar, is ignored.
	 */
	private synchronized void adicionarOpcaoOculta(JComponent botao) {
		if (opcoesOcultas.containsKey(botao))
			return;
		int indexComponent = barra.getComponentIndex(botao);
		if (indexComponent > -1){
			barra.remove(botao);
			DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow"));
			builder.append(botao);
			JPanel panel = builder.getPanel();
			// Index 0 places the most recently hidden option first in the menu.
			menuOpcaoBarra.add(panel, 0);
			opcoesOcultas.put(botao, new OpcaoBarra(panel, indexComponent));
		} 
	}
	
	/**
	 * Puts the component back at its saved index; this assumes the earlier toolbar positions have
	 * been restored first. The wrapper panel is emptied so it no longer holds the component.
	 */
	private synchronized void removerOpcaoOculta(JComponent botao) {
		if (opcoesOcultas.containsKey(botao)) {
			OpcaoBarra opcao = opcoesOcultas.get(botao);
			JPanel panel = opcao.getPanel();
			int posicao = opcao.getPosicao();
			menuOpcaoBarra.remove(panel);
			panel.removeAll();
			barra.add(botao, posicao);
			opcoesOcultas.remove(botao);
		}
	}

	private JPopupMenu criarMenuLogoBarra() {
		JPopupMenu menuPopup = new JPopupMenu();
		
		JMenuItem menuEnviarErro = new JMenuItem(R.get("logo.menuenviarerro"));
		menuEnviarErro.addActionListener(e -> new TelaEnvioErro(tela));
		
		menuPopup.add(menuEnviarErro);
		
		return menuPopup;
	}
	
	private JPanel criarPanelCentral() {
		/*
		 * O split fica desabilitado; a árvore é recolhida ou expandida
		 * pelos botões do divisor.
		 */ 
		
		panelConteudo = criarPanelConteudo();
		// The split cannot be dragged. Collapsing and expanding go through the hidden one-touch
		// buttons, driven by expandirRecolherArvore.
		splitCentral = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, criarPanelArvore(), panelConteudo);
		splitCentral.setEnabled(false);
		splitCentral.setDividerLocation(285);
		splitCentral.setOneTouchExpandable(true);
		
		MouseListener eventoClique = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// When the tree is collapsed, any click on the split or its divider expands it
				// again.
				if(arvoreRecolhida)
					expandirRecolherArvore();
			}
		};
		
		splitCentral.addMouseListener(eventoClique);
		BasicSplitPaneUI ui = (BasicSplitPaneUI) splitCentral.getUI();
		ui.getDivider().addMouseListener(eventoClique);
		
		deixarInvisivelBotaoExpansorPadrao();
		
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:min:grow, 0dlu, pref", "fill:min:grow"));
		builder.append(splitCentral, criarContainerMonitoramento());
		adicionarPanelMonitoramento(criarPanelMonitoramento()); 
		
		return builder.getPanel();
	}
	
	private JPanel criarContainerMonitoramento(){
		JPanel panel = new JPanel(new FormLayout("pref", "fill:min:grow"));
		panel.setVisible(false);
		containerMonitoramento = panel;
		return panel;
	}
	
	private void adicionarPanelMonitoramento(JPanel panel) {
		CellConstraints cc = new CellConstraints();
		containerMonitoramento.removeAll();
		containerMonitoramento.add(panel, cc.xy(1, 1));
		// updateUI is deferred because this runs while the window is still being built.
		SwingUtilities.invokeLater(() -> containerMonitoramento.updateUI());
	}
	
	private JPanel criarPanelMonitoramento() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref", "pref, 2dlu, fill:min:grow, 2dlu, pref"));
		builder.append(criarPanelBotoesMonitoramento());
		builder.nextRow();
		builder.append(criarPanelItensMonitoramento());
		builder.border(Borders.createEmptyBorder("2dlu, 2dlu, 1dlu, 0dlu"));
		JPanel panel = builder.getPanel();
		panel.setBackground(Color.WHITE);
		panel.setOpaque(true);
		
		panelMonitoramento = panel;
		return panel;
	}
	
	private JScrollPane criarPanelItensMonitoramento() {
		monitoramentoPanel = new MonitoramentoPanel();
		JPanel panel = monitoramentoPanel.getPanel();
		panel.setOpaque(true);
		panel.setBackground(Color.WHITE);
		JScrollPane scrollPane = new JScrollPane(panel, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		scrollPane.getVerticalScrollBar().setUnitIncrement(10);
		scrollPane.getHorizontalScrollBar().setUnitIncrement(10);
		
		// Desabilitando as associações de rolagem por teclado.
		String[] keys = new String[]{"unitScrollUp", "unitScrollDown", "unitScrollRight", "unitScrollLeft"};
		// Empty actions replace the arrow-key scroll bindings, so those keys no longer scroll the
		// monitoring list.
		for (String key : keys)
			scrollPane.getActionMap().put(key, new AbstractAction(){
				@Override
				public void actionPerformed(ActionEvent e) {}
			});
		return scrollPane;
	}
	
	private JPanel criarPanelBotoesMonitoramento() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:min:grow, 2dlu, fill:min:grow, 2dlu, fill:min:grow", "fill:18dlu"));
		builder.append(criarBotaoDatalogger());
		builder.append(criarBotaoPinheirinho());
		builder.append(criarBotaoZerarMinMax());
		return builder.getPanel();
	}
	
	private EcuDataloggerComandoRapido dataloggerStatus = null;
	
	private JButton criarBotaoDatalogger() {
		JButton botao = new JButton();
		botao.setToolTipText(R.get("telaprincipal.botaodatalogger_tip"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/rec_off.png")));
		botao.setDisabledIcon(new ImageIcon(getClass().getResource("/images/rec_gray.png")));
		botao.setIconTextGap(3);
		botao.setVerticalAlignment(SwingConstants.CENTER);
		botao.setOpaque(true);
		botao.setBackground(Color.BLACK);
		botao.setBorderPainted(false);
		botao.setFocusPainted(false);
		botao.setForeground(Color.WHITE);
		botao.setFont(botao.getFont().deriveFont(Font.BOLD));
		botao.setVerticalTextPosition(SwingConstants.BOTTOM);
		botao.setHorizontalTextPosition(SwingConstants.CENTER);
		botao.setFocusable(false);
		botao.addActionListener(e -> SwingUtilities.invokeLater(this::executarComandoRapidoDatalogger));
		
		// Criando thread para consultar o status do datalogger.
		new Thread(() -> {
			while (true) {
				try {
					ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
					if (monitoramentoPanel != null && tela != null) {
						boolean primeiraVez = true;
						// Atualiza o status do datalogger apenas enquanto o botão estiver exibindo.
						while (botao.isShowing() && monitoramentoPanel.getPanel().isDisplayable() && tela.isVisible() && tela.getExtendedState() != JFrame.ICONIFIED) {
							// A 2 s delay is applied whenever polling (re)starts, after a
							// disconnect or an error.
							if (primeiraVez) {
								Thread.sleep(2000);
								primeiraVez = false;
							}
							if (comunicadorEcu.isEcuConectada() && isEcuConectada) {
								try {
									// The query is skipped while the ECU is busy, so the last
									// status is kept.
									if(!comunicadorEcu.isEcuOcupada())
										dataloggerStatus = comunicadorEcu.processarComandoRapidoDatalogger(true);
								} catch (Exception ex) {
									primeiraVez = true;
									dataloggerStatus = null;
									ex.printStackTrace();
									Thread.sleep(2000);
								}
							} else {
								primeiraVez = true;
								dataloggerStatus = null;
							}
							Thread.sleep(1000);
						}
					}
					dataloggerStatus = null;
					Thread.sleep(2000);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}).start();
		
		// Criando thread para atualizar aparência do botão.
		new Thread(() -> {
			while (true) {
				try {
					if (monitoramentoPanel != null && tela != null) {
						// Atualiza a aparência do datalogger apenas enquanto o botão estiver exibindo.
						while (botao.isShowing() && monitoramentoPanel.getPanel().isDisplayable() && tela.isVisible() && tela.getExtendedState() != JFrame.ICONIFIED) {
							atualizarStatusBotaoDatalogger(dataloggerStatus);
							Thread.sleep(500);
						}
					}
					Thread.sleep(2000);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}).start();
		
		botaoDatalogger = botao;
		return botao;
	}
	
	private JButton criarBotaoPinheirinho() {
		JButton botao = new JButton();
		botao.setToolTipText(R.get("telaprincipal.botaopinheirinho_tip"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/bandeira_small.png")));
		botao.setDisabledIcon(new ImageIcon(getClass().getResource("/images/bandeira_small_gray.png")));
		botao.setFocusable(false);
		botao.setOpaque(true);
		botao.setBackground(Color.BLACK);
		botao.setBorderPainted(false);
		botao.setFocusPainted(false);
		botao.setForeground(Color.WHITE);
		botao.setFont(botao.getFont().deriveFont(Font.BOLD));
		botao.addActionListener(e -> SwingUtilities.invokeLater(this::abrirPinheirinho));
		
		botaoPinheirinho = botao;
		return botao;
	}
	
	private JButton criarBotaoZerarMinMax() {
		JButton botao = new JButton(R.get("telaprincipal.botaozerarminmax"));
		botao.setToolTipText(R.get("telaprincipal.botaozerarminmax_tip"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/min_max_small.png")));
		botao.setFocusable(false);
		botao.setOpaque(true);
		botao.setBackground(Color.BLACK);
		botao.setBorderPainted(false);
		botao.setFocusPainted(false);
		botao.setForeground(Color.WHITE);
		botao.setFont(botao.getFont().deriveFont(Font.BOLD));
		botao.addActionListener(e -> SwingUtilities.invokeLater(() -> {
			try {
				ComunicadorEcu.getCurrentInstance().zerarMinimosEMaximos();
			} catch (Exception ex) {
				TrataErro.tratar(ex);
			}
		}));
		
		botaoZerarMinMax = botao;
		return botao;
	}
	
	private void deixarInvisivelBotaoExpansorPadrao(){
		BasicSplitPaneUI ui = (BasicSplitPaneUI) splitCentral.getUI();
		// Components 0 and 1 of the divider are the one-touch arrows, used as left/collapse and
		// right/expand. Hiding them keeps them clickable through code.
		ui.getDivider().getComponent(0).setVisible(false);
		ui.getDivider().getComponent(1).setVisible(false);
	}
	
	/**
	 * Toggles the tree by clicking the matching hidden arrow. arvoreRecolhida is updated before
	 * the click.
	 */
	public void expandirRecolherArvore(){
		JButton oneClick;
		BasicSplitPaneUI ui = (BasicSplitPaneUI) splitCentral.getUI();
		
		if(!arvoreRecolhida){
			oneClick = (JButton) ui.getDivider().getComponent(0);
			arvoreRecolhida = true;
		} else {
			oneClick = (JButton) ui.getDivider().getComponent(1);
			arvoreRecolhida = false;
		}

		oneClick.doClick();
		
	}
	
}
