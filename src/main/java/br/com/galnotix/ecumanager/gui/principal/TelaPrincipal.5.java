package br.com.galnotix.ecumanager.gui.principal;

import br.com.galnotix.ecumanager.data.ChangeEventMotorMapa;
import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.checkvaloresoperacionais.ValoresOperacionais;
import br.com.galnotix.ecumanager.data.checkvaloresoperacionais.alteracao.EventoAlteracaoItem;
import br.com.galnotix.ecumanager.data.enuns.ModoBancadaBEnum;
import br.com.galnotix.ecumanager.data.enuns.ModoMapaInjecaoIgnicao;
import br.com.galnotix.ecumanager.data.enuns.ModoOperacaoEnum;
import br.com.galnotix.ecumanager.data.enuns.PassosAssistenteProgramacaoEnum;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.gui.control.TreeArvore;
import br.com.galnotix.ecumanager.gui.principal.assistente.TelaAssistenteProgramacao;
import br.com.galnotix.ecumanager.gui.principal.email.TelaEnvioConteudo;
import br.com.galnotix.ecumanager.gui.principal.mapaconvertido.TelaMapaConvertido;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.FocusManager;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeSelectionModel;

import net.java.balloontip.BalloonTip;
import net.java.balloontip.utils.TimingUtils;

public class TelaPrincipal {
	private JFrame tela;

	private JPanel panelConteudo;
	private PanelOpcao panelOpcaoAberto;
	private JToggleButton botaoTempoReal;
	private JTree arvore;

	private ItemOpcao galhoRoot;

	private JLabel lblStatusConectado;

	private boolean leuEcuSemMapaAberto = false;
	private boolean bloquearSelecaoPanelArvore = false;
	private boolean novoMapaAssistenteProg = false;

	private String enderecoMapa = "";
	private boolean mapaAberto = false;

	private JTree criarArvore() {

		arvore = new TreeArvore(getArvoreModelFilter(""));

		arvore.setCellRenderer(new ArvoreCellRenderer());
		arvore.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		arvore.setRootVisible(false);
		// A toggle click count of zero stops clicks from expanding or collapsing nodes; selection
		// alone drives navigation.
		arvore.setToggleClickCount(0);

		arvore.addTreeWillExpandListener(new TreeWillExpandListener() {
			public void treeWillExpand(TreeExpansionEvent e) {
			};

			public void treeWillCollapse(TreeExpansionEvent e) throws ExpandVetoException {
				// Vetoing every collapse keeps the tree permanently expanded, so the row indexes
				// used by expandirArvore and setSelectionRow stay stable.
				throw new ExpandVetoException(e);
			}
		});

		expandirArvore();

		// The handler is deferred with invokeLater so the selection change finishes before the
		// content panel is swapped. While bloquearSelecaoPanelArvore is set, selection changes
		// never open a panel.
		arvore.addTreeSelectionListener((TreeSelectionEvent e) -> {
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
					// Enter on these two items opens a dialog instead of a panel, since their
					// entries act as commands rather than content screens.
					if (verificarOpcaoArvore(R.get("telaprincipal.opcao.config.configinicial"))) {
						abrirConfiguracoesIniciais();
					} else if (verificarOpcaoArvore(R.get("telaprincipal.opcao.assistenteprog"))) {
						abrirAssistenteProgramacao(true);
					} else {
						// Move o foco para o proximo componente
						FocusManager.getCurrentManager().focusNextComponent();
					}
				} else if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
					// Move o foco para o proximo componente
					FocusManager.getCurrentManager().focusNextComponent();
				}
			}
		});

		arvore.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1) {
					if (verificarOpcaoArvore(R.get("telaprincipal.opcao.config.configinicial"))) {
						SwingUtilities.invokeLater(() -> {
							abrirConfiguracoesIniciais();
						});
					} else if (verificarOpcaoArvore(R.get("telaprincipal.opcao.assistenteprog"))) {
						SwingUtilities.invokeLater(() -> {
							abrirAssistenteProgramacao(true);
						});
					} else {
						// Move o foco para o proximo componente
						FocusManager.getCurrentManager().focusNextComponent();
					}
				}
			}
		});

		// Row 0 is the first visible child because the root is hidden; selecting it fires the
		// selection listener and loads the first panel.
		arvore.setSelectionRow(0);
		return arvore;
	}

	private boolean verificarOpcaoArvore(String texto) {
		// Assumes a selection exists; with no selected path, getSelectionPath returns null and
		// this throws.
		ItemOpcao opcao = (ItemOpcao) arvore.getSelectionPath().getLastPathComponent();
		return opcao.getTitulo().equals(texto);
	}

	private ArvoreModel getArvoreModelFilter(String filtro) {
		String criterio = "";

		if (filtro != null) {
			criterio = filtro.trim().toUpperCase();
		}

		// The master tree is cloned, so the filtering and retitling below never alter galhoRoot
		// and each call starts from the full option set.
		ItemOpcao root = galhoRoot.clonar();

		if (!mapaAberto) {
			// With no map open, only children with id 0 or 1 stay visible.
			root.getFilhos().removeIf(i -> i.getId() > 1);
		} else {
			filtrarOpcaoBancadasMapTps(root);

			// A null or blank filter leaves the tree unfiltered. The text is trimmed and
			// uppercased before matching, e.g. " rpm " becomes "RPM".
			if (!criterio.equals("")) {
				root.filtrarFilhos(criterio);
			}
		}

		return new ArvoreModel(root);
	}

	private void filtrarOpcaoBancadasMapTps(ItemOpcao root) {
		MotorMapa motorMapa = MotorMapaFactory.getInstance();
		// Each configuration byte is read as an ordinal into its enum. A stored value outside the
		// enum range throws ArrayIndexOutOfBoundsException.
		ModoBancadaBEnum modoBancadaB = ModoBancadaBEnum.values()[(int) motorMapa.get(MapaEnum.B0_CONFIG_MODO_BANCADA_B)];
		ModoOperacaoEnum modoOperacao = ModoOperacaoEnum.values()[(int) motorMapa.get(MapaEnum.B0_CONFIG_MODO_OPERACAO)];

		ModoMapaInjecaoIgnicao modoMapaInj = ModoMapaInjecaoIgnicao.values()[(int) motorMapa
				.get(MapaEnum.B2_CONFIG2_MAPA_INJ_3D_2D)];
		ModoMapaInjecaoIgnicao modoMapaIgn = ModoMapaInjecaoIgnicao.values()[(int) motorMapa
				.get(MapaEnum.B2_CONFIG2_MAPA_IGN_3D_2D)];

		// Items are found by their translated titles. Titles changed below change how later
		// lookups match, so the order of these steps matters.
		ItemOpcao opcaoMapasInjecao = root.getFilho(R.get("telaprincipal.opcao.mapasinjecao"));
		ItemOpcao opcaoMapasIgnicao = root.getFilho(R.get("telaprincipal.opcao.mapasigncao"));

		if (modoMapaInj == ModoMapaInjecaoIgnicao.MAPA_3D) {
			// Remove as opcoes de mapa de injecao por bancada e a correcao por rotacao
			ItemOpcao opcaoMapaInjecao = opcaoMapasInjecao.getFilho(R.get("telaprincipal.opcao.inj.mapasinjecao"));
			ItemOpcao opcaoBancadaAxRpm3d = opcaoMapasInjecao.getFilho(R.get("telaprincipal.opcao.inj.bancadaarpm"));
			ItemOpcao opcaoBancadaBxRpm3d = opcaoMapasInjecao.getFilho(R.get("telaprincipal.opcao.inj.bancadabrpm"));
			ItemOpcao opcaoBancadaxRpm3d = opcaoMapasInjecao.getFilho(R.get("telaprincipal.opcao.inj.bancadarpm"));

			ItemOpcao opcaoCorrecaoRpm = opcaoMapasInjecao.getFilho(R.get("telaprincipal.opcao.inj.correcaorotacao"));

			if (opcaoMapaInjecao != null)
				opcaoMapasInjecao.getFilhos().remove(opcaoMapaInjecao);

			if (opcaoBancadaAxRpm3d != null)
				opcaoMapasInjecao.getFilhos().remove(opcaoBancadaAxRpm3d);

			if (opcaoBancadaBxRpm3d != null)
				opcaoMapasInjecao.getFilhos().remove(opcaoBancadaBxRpm3d);

			if (opcaoBancadaxRpm3d != null)
				opcaoMapasInjecao.getFilhos().remove(opcaoBancadaxRpm3d);

			if (opcaoCorrecaoRpm != null)
				opcaoMapasInjecao.getFilhos().remove(opcaoCorrecaoRpm);
		} else {
			// Remove a opcao de mapa 3D e ajusta as opcoes de bancada conforme o modo da
			// bancada B

			ItemOpcao opcaoMapa3d = opcaoMapasInjecao.getFilho(R.get("telaprincipal.opcao.inj.mapa3d"));
			if (opcaoMapa3d != null)
				opcaoMapasInjecao.getFilhos().remove(opcaoMapa3d);

			// With independent banks, the single bank item is renamed to the bank A title.
			// Otherwise the bank B item is dropped and bank A takes the single bank title.
			if (modoBancadaB == ModoBancadaBEnum.B_INDEPENDENTE) {
				ItemOpcao opcaoBancadaAxRpm3d = opcaoMapasInjecao.getFilho(R.get("telaprincipal.opcao.inj.bancadarpm"));
				if (opcaoBancadaAxRpm3d != null)
					opcaoBancadaAxRpm3d.setTitulo(R.get("telaprincipal.opcao.inj.bancadaarpm"));
			} else {
				// Remove campo de Bpulso quando for bancada unica
				ItemOpcao opcaoBancadaBxRpm3d = opcaoMapasInjecao.getFilho(R.get("telaprincipal.opcao.inj.bancadabrpm"));
				opcaoMapasInjecao.getFilhos().remove(opcaoBancadaBxRpm3d);

				ItemOpcao opcaoBancadaAxRpm3d = opcaoMapasInjecao.getFilho(R.get("telaprincipal.opcao.inj.bancadaarpm"));
				if (opcaoBancadaAxRpm3d != null)
					opcaoBancadaAxRpm3d.setTitulo(R.get("telaprincipal.opcao.inj.bancadarpm"));
			}
		}

		// Ajusta o titulo da correcao por TPS/MAP conforme o modo de operacao
		if (modoOperacao == ModoOperacaoEnum.ASPIRADO_TPS) {
			ItemOpcao opcaoTps = opcaoMapasInjecao.getFilho(R.get("telaprincipal.opcao.inj.correcaotps"));
			if (opcaoTps != null)
				opcaoTps.setTitulo(R.get("telaprincipal.opcao.inj.correcaomap"));
		} else {
			ItemOpcao opcaoMap = opcaoMapasInjecao.getFilho(R.get("telaprincipal.opcao.inj.correcaomap"));
			if (opcaoMap != null)
				opcaoMap.setTitulo(R.get("telaprincipal.opcao.inj.correcaotps"));
		}

		// Remover campos quando for modo mapa 3D
		if (modoMapaIgn == ModoMapaInjecaoIgnicao.MAPA_3D) {
			ItemOpcao opcaoMapaPrincipalMap3d = opcaoMapasIgnicao
					.getFilho(R.get("telaprincipal.opcao.ign.mapaprincipalrpmmap"));
			ItemOpcao opcaoAvancoRpm = opcaoMapasIgnicao.getFilho(R.get("telaprincipal.opcao.ign.avancorpm"));

			if (opcaoMapaPrincipalMap3d != null)
				opcaoMapasIgnicao.getFilhos().remove(opcaoMapaPrincipalMap3d);

			if (opcaoAvancoRpm != null)
				opcaoMapasIgnicao.getFilhos().remove(opcaoAvancoRpm);

			// In ignition 3D mode the correction item that does not match the operating mode is
			// removed.
			if (modoOperacao == ModoOperacaoEnum.ASPIRADO_TPS) {
				ItemOpcao opcaoCorrecaoTps = opcaoMapasIgnicao.getFilho(R.get("telaprincipal.opcao.ign.correcaotps"));
				if (opcaoCorrecaoTps != null)
					opcaoMapasIgnicao.getFilhos().remove(opcaoCorrecaoTps);
			} else {
				ItemOpcao opcaoCorrecaoMap = opcaoMapasIgnicao.getFilho(R.get("telaprincipal.opcao.ign.correcaomap"));
				if (opcaoCorrecaoMap != null)
					opcaoMapasIgnicao.getFilhos().remove(opcaoCorrecaoMap);
			}
		} else {
			ItemOpcao opcaoMapa3d = opcaoMapasIgnicao.getFilho(R.get("telaprincipal.opcao.ign.mapa3d"));
			if (opcaoMapa3d != null)
				opcaoMapasIgnicao.getFilhos().remove(opcaoMapa3d);
		}

		// Sonda learn, per-cylinder correction and injection advance are kept only for BOX_INJECT.
		if (MotorMapaFactory.getInstance().getModeloECU() != ModeloECU.BOX_INJECT) {
			ItemOpcao opcaosondaLearn = opcaoMapasInjecao.getFilho(R.get("telaprincipal.opcao.inj.sondalearn"));
			if (opcaosondaLearn != null)
				opcaoMapasInjecao.getFilhos().remove(opcaosondaLearn);

			ItemOpcao opcaoCorrIndividualCilindro = opcaoMapasInjecao
					.getFilho(R.get("telaprincipal.opcao.inj.correcaoindividualcilindro"));
			opcaoMapasInjecao.getFilhos().remove(opcaoCorrIndividualCilindro);

			ItemOpcao opcaoAvancoInjecao = opcaoMapasInjecao.getFilho(R.get("telaprincipal.opcao.inj.avancoinjecao"));
			opcaoMapasInjecao.getFilhos().remove(opcaoAvancoInjecao);
		}

		if (MotorMapaFactory.getInstance().getModeloECU() == ModeloECU.FUEL_INJECT
				|| MotorMapaFactory.getInstance().getModeloECU() == ModeloECU.POWER_INJECT
				|| MotorMapaFactory.getInstance().getModeloECU() == ModeloECU.POWER_INJECT_LCD) {
			ItemOpcao opcaoProtecaoMotor = root.getFilho(R.get("telaprincipal.opcao.protecoesmotor"));
			ItemOpcao opcaoValet = opcaoProtecaoMotor
					.getFilho(R.get("telaprincipal.opcao.protecoesmotor.valetlimiter"));
			opcaoProtecaoMotor.getFilhos().remove(opcaoValet);

			ItemOpcao opcaoFuncoesEsp = root.getFilho(R.get("telaprincipal.opcao.funcoesespeciais"));
			ItemOpcao opcaoOdometro = opcaoFuncoesEsp.getFilho(R.get("telaprincipal.opcao.esp.odometro"));
			if (opcaoOdometro != null)
				opcaoFuncoesEsp.getFilhos().remove(opcaoOdometro);

		}

		// The map data item title gets the current map name appended, e.g. "<title>: <name>".
		root.getFilho(R.get("telaprincipal.opcao.dadosmapa"))
				.setTitulo(R.get("telaprincipal.opcao.dadosmapa") + ": " + MotorMapaFactory.getInstance().getNomeMapa());
	}

	private void expandirArvore() {
		// getRowCount grows as rows expand, so the loop also reaches children of rows expanded
		// earlier in the same pass.
		for (int i = 0; i < arvore.getRowCount(); i++)
			arvore.expandRow(i);
	}

	private void tratarMudancaItemArvore(ItemOpcao opcao) {
		PanelOpcao opcaoPanel = opcao.getPanel();
		if (opcaoPanel != null) {
			if (panelConteudo.getComponents().length > 0) {
				// Reselecting the panel already shown does nothing, which avoids rebuilding the
				// scroll pane and firing the close event.
				if (panelConteudo.getComponent(0) == opcaoPanel.getPanel())
					return;

				panelConteudo.remove(0);
			}

			CellConstraints cc = new CellConstraints();

			JScrollPane scrollPanel = new JScrollPane(opcaoPanel.getPanel());
			scrollPanel.getVerticalScrollBar().setUnitIncrement(10);
			scrollPanel.getHorizontalScrollBar().setUnitIncrement(10);

			// These actions are replaced with no-ops so arrow keys do not scroll the pane and the
			// content panel can use them.
			String[] keys = new String[] { "unitScrollUp", "unitScrollDown", "unitScrollRight", "unitScrollLeft" };
			for (String key : keys) {
				scrollPanel.getActionMap().put(key, new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent e) {
					}
				});
			}

			panelConteudo.add(scrollPanel, cc.xy(1, 1));
			panelConteudo.scrollRectToVisible(new Rectangle(0, 0, 1, 1));

			panelConteudo.revalidate();
			panelConteudo.updateUI();

			// The previous panel is closed only after the new one is in place, then replaced as
			// the open panel.
			if (panelOpcaoAberto != null)
				panelOpcaoAberto.eventoFechar();

			panelOpcaoAberto = opcaoPanel;

			// In real-time mode the flash confirmation runs on a separate thread so the EDT is not
			// blocked.
			if (ComunicadorEcu.getCurrentInstance().isModoTempoReal())
				new Thread(() -> confirmarAlteracoesMemoriaFlash(true)).start();

			if (!bloquearSelecaoPanelArvore)
				SwingUtilities.invokeLater(this::atualizarPanelOpcoesAberto);
		}
	}

	private JPanel criarPanelConteudo() {
		FormLayout layout = new FormLayout("fill:min:grow", "fill:min:grow");
		return new JPanel(layout);
	}

	public void escreverMensagemBalao(String msg) {
		BalloonTip balao = new BalloonTip(lblStatusConectado, msg);
		TimingUtils.showTimedBalloon(balao, 1000);
	}

	private void abrirAssistenteProgramacao(boolean iniciarDoComeco) {
		new TelaAssistenteProgramacao(tela, iniciarDoComeco);
	}

	private void verificarAssistenteProgramacao() {
		ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();

		MotorMapa motorMapa = MotorMapaFactory.getInstance();
		MotorMapa motorBasedMapa = MotorMapaFactory.getBasedMapa();

		boolean mapasIguais = Arrays.equals(motorMapa.getMapa(), motorBasedMapa.getMapa());

		int checkMapaConfig = (int) motorMapa.get(MapaEnum.B0_CHECK_MAPA_CONFIGURADO);
		int stepConfigProduto = (int) motorMapa.get(MapaEnum.B2_STEP_CONFIG_PRODUTO);

		boolean passosEmAberto;
		// Pending steps from CALIBRAR_TPS onward need a connected ECU in real-time mode; earlier
		// steps are pending regardless, and CONCLUIDO means none are pending.
		if (stepConfigProduto != PassosAssistenteProgramacaoEnum.CONCLUIDO.ordinal()) {
			if (stepConfigProduto >= PassosAssistenteProgramacaoEnum.CALIBRAR_TPS.ordinal()) {
				if (comunicadorEcu.isEcuConectada() && comunicadorEcu.isModoTempoReal()) {
					passosEmAberto = true;
				} else {
					// Aguarda conexão com a ECU para executar assistente de programacao
					passosEmAberto = false;
				}
			} else {
				passosEmAberto = true;
			}
		} else {
			passosEmAberto = false;
		}

		new Thread(() -> SwingUtilities.invokeLater(() -> {
			// If the map differs from the base map, the list of converted items is shown, unless a
			// new map came from the wizard.
			if (!mapasIguais && !novoMapaAssistenteProg) {
				List<EventoAlteracaoItem> listaAlteracoes = ValoresOperacionais.eventoAleracao.getLista();
				new TelaMapaConvertido(tela, listaAlteracoes).abrir();
			}

			// 0b110011 (51) marks a configured map; any other value opens the initial setup when
			// no wizard steps are pending.
			if (checkMapaConfig != 0b110011 && !passosEmAberto) {
				abrirConfiguracoesIniciais();
			} else if (passosEmAberto) {
				// After reading the ECU with no map open, real-time mode is turned on first
				// instead of opening the wizard.
				if (leuEcuSemMapaAberto && comunicadorEcu.isEcuConectada() && !isModoTempoReal()
						&& !novoMapaAssistenteProg) {
					botaoTempoReal.doClick();
				} else {
					SwingUtilities.invokeLater(() -> abrirAssistenteProgramacao(false));

					// The flag is cleared so only one check after the wizard skips the conversion
					// list.
					novoMapaAssistenteProg = false;
				}
			}
		})).start();

	}

	private static void exibirDebugConsole() {
		// Every map field change is printed as name, address, old and new value. The listener
		// always returns true.
		MotorMapaFactory.getInstance().getListenersGlobais().add((ChangeEventMotorMapa) (campo, oldValue, newValue, endereco) -> {
			Thread processo = new Thread(() -> {
				SwingUtilities.invokeLater(() -> {
					System.out.printf("%-30s   %2d   %5s   %5s%n", campo.name(), endereco, oldValue, newValue);
				});
			});
			processo.start();
			return true;
		});
	}

	private void abrirConfiguracoesIniciais() {
		// Pending flash changes are confirmed before the dialog can regenerate the map.
		confirmarAlteracoesMemoriaFlash(false);

		TelaConfigModulo telaConfigModulo = new TelaConfigModulo(tela);
		boolean gerouMapa = telaConfigModulo.abrir();
		if (gerouMapa) {
			// Aguarda a execucao
			SwingUtilities.invokeLater(this::atualizarDadosControles);
		}
	}

	private void abrirGerarMapaBasico() {
		confirmarAlteracoesMemoriaFlash(false);

		MotorMapa motorMapa = MotorMapaFactory.getInstance();
		int mapaConfigurado = (int) motorMapa.get(MapaEnum.B0_CHECK_MAPA_CONFIGURADO);

		// Without the configured marker (51), a basic map cannot be generated, so the user is
		// offered the initial setup instead.
		if (mapaConfigurado != 0b110011) {
			int opcao = JOptionPane.showConfirmDialog(tela, R.get("telaprincipal.msgexecuteconfiginicial"),
					R.get("msg.atencao"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			if (opcao == JOptionPane.OK_OPTION) {
				abrirConfiguracoesIniciais();
			}

			return;
		}

		TelaMapaBasico telaMapaBasico = new TelaMapaBasico(tela);
		boolean gerouMapa = telaMapaBasico.abrir();
		if (gerouMapa) {
			// Aguarda a execucao
			SwingUtilities.invokeLater(() -> {
				if (verificarOpcaoGrafico3D()) {
					// When the 3D chart option is shown, the first row is reselected so its panel
					// reloads; otherwise the open panel is refreshed.
					arvore.setSelectionInterval(0, 0);
				} else {
					atualizarPanelOpcoesAberto();
				}
			});
		}
	}

	private void abrirPinheirinho() {
		new TelaPinheirinho(tela).abrir();
	}

	private void enviarPorEmail() {
		confirmarAlteracoesMemoriaFlash(false);

		// Sends the file at enderecoMapa only when the unsaved-edit check passes.
		if (verificarMapaEmEdicaoNaoSalvo(false)) {
			new TelaEnvioConteudo(tela, new File(enderecoMapa),
					R.get("envioemail.mapa") + " " + MotorMapaFactory.getInstance().getModeloECU().getNome());
		}
	}
}
