/*
 * Shows a modal dialog for editing the axes of a 3D map in three scrolled tabs: RPM axis, MAP/TPS
 * axis and options. Each tab panel loads its data from the map when it is built. The constructor
 * creates an AjusteMapa3d and loads its axis backup before the panels are built, and abrir can
 * preselect the tab and the position given at construction. Confirmar saves all three panels back
 * into the map data and then runs processarMapa, after which abrir returns true; Cancelar and
 * Escape only hide the dialog.
 */
package br.com.galnotix.ecumanager.gui.principal;

import br.com.galnotix.ecumanager.data.mapa3d.AjusteMapa3d;
import br.com.galnotix.ecumanager.data.mapa3d.ConfigEixoMapaEnum;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.violeta.OpcaoConfigMod_EixoMapTps3d;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.violeta.OpcaoConfigMod_EixoOpcoes3d;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.violeta.OpcaoConfigMod_EixoRpm3d;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.Sizes;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class TelaConfigEixoMapa3d {

	private JDialog tela;
	private OpcaoConfigMod_EixoRpm3d panelRpm;
	private OpcaoConfigMod_EixoMapTps3d panelMapTps;
	private OpcaoConfigMod_EixoOpcoes3d panelOpcoes;
	private JTabbedPane tabs;
	private AjusteMapa3d ajusteMapa3d;

	/**
	 * Position passed to the RPM or MAP/TPS panel's setarNoControle when abrir opens that axis.
	 */
	private int posicao;
	private ConfigEixoMapaEnum eixo;

	/**
	 * Flag que indica se o usuário clicou em "Confirmar" e processou o mapa
	 */
	private boolean selecionouConfirmar = false;

	public TelaConfigEixoMapa3d(Frame parent, ConfigEixoMapaEnum eixo, int posicao) {
		this.posicao = posicao;
		this.eixo = eixo;
		this.ajusteMapa3d = new AjusteMapa3d();
		// Called before the tab panels are built and load their map data.
		ajusteMapa3d.carregarBackupEixos();
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow", "fill:min:grow, pref"));
		builder.append(criarPanelDados());
		builder.append(criarPanelBotoes());
		tela = new JDialog(parent);
		tela.add(builder.getPanel());
		tela.setTitle("Configurar eixo RPM 3D");
		tela.setModal(true);
		tela.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		tela.setResizable(false);
		tela.pack();
		// Adds 10 pixels to the packed width and replaces the packed height with the
		// screen-limited height from calcularAlturaJanela.
		tela.setSize(tela.getWidth() + 10, calcularAlturaJanela());
		tela.setLocationRelativeTo(parent);
		tratarEscFechar();
	}

	/**
	 * Removes tab 1 before tab 0 so that index 0 still points to the RPM tab; removing 0 first
	 * would shift MAP/TPS to 0, and the second call would remove Opções instead. Only the options
	 * tab remains, so abrir then skips axis selection because the tab count is 1. Call this before
	 * abrir.
	 */
	public void ocultarEixos3d() {
		tabs.remove(1);
		tabs.remove(0);
		tabs.setTitleAt(0, ""+tabs.getTitleAt(0));
		panelOpcoes.ocultarGrafico();
	}

	/**
	 * Calcula a altura máxima que a tela poderá ter, de acordo com o tamanho da
	 * tela do usuário
	 */
	private int calcularAlturaJanela() {
		// Example: if 405 dialog units come to 700 pixels and the usable screen height is 650, the
		// method returns 645; on a taller screen it returns 700.
		int size = Sizes.dialogUnitYAsPixel(405, tela);
		// se a altura da janela ficar maior que o tamanho da tela
		// é atribuída a altura da tela para a janela
		Rectangle winSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		if (winSize.height < size) {
			return winSize.height - 5;
		}
		return size;
	}

	/**
	 * Seta ação no ESC para fechar a tela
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
	 * @return true caso tenha selecionado e processado o mapa
	 */
	public boolean abrir() {
		// With a single tab, as after ocultarEixos3d, nothing is preselected. Any eixo other than
		// the two axes leaves the panels untouched but still selects its tab by ordinal.
		if (tabs.getTabCount() > 1) {
			switch (eixo) {
				case EIXO_RPM:
					panelRpm.setarNoControle(posicao);
					break;
				case EIXO_MAP_TPS:
					panelMapTps.setarNoControle(posicao);
					break;
			}
			// Relies on the declaration order of ConfigEixoMapaEnum matching the tab order RPM,
			// MAP/TPS, options; the options-tab change listener makes the same assumption.
			tabs.setSelectedIndex(eixo.ordinal());
		}
		tela.setVisible(true);
		return selecionouConfirmar;
	}

	private JTabbedPane criarPanelDados() {
		JTabbedPane tabPanel = new JTabbedPane();
		// Tabs are created in this order so that panelRpm and panelMapTps are assigned before the
		// options panel is built, because its value callbacks read those fields.
		tabPanel.addTab("Eixo RPM", criarPanelRpm());
		tabPanel.addTab("Eixo MAP/TPS", criarPanelMapTps());
		tabPanel.addTab("Opções", criarPanelOpcoes());
		// Listeners are added only after all tabs exist, so the selection change from the first
		// addTab does not reach them before the tabs field is set.
		tabPanel.addChangeListener(e -> atualizarTituloTabs());
		tabPanel.addChangeListener(e -> {
			if (tabs.getSelectedIndex() == ConfigEixoMapaEnum.EIXO_OPCOES.ordinal()) {
				// Reloads the options panel each time its tab is selected; its callbacks read the
				// current RPM and MAP/TPS panel values at call time.
				panelOpcoes.eventoCarregar();
			}
		});
		this.tabs = tabPanel;
		atualizarTituloTabs();
		return tabPanel;
	}

	private JScrollPane criarPanelRpm() {
		OpcaoConfigMod_EixoRpm3d panel = new OpcaoConfigMod_EixoRpm3d();
		panel.carregarDadosDoMapa();
		panel.eventoCarregar();
		JScrollPane scrollPane = new JScrollPane(panel.getPanel(), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		scrollPane.getVerticalScrollBar().setUnitIncrement(10);
		scrollPane.getHorizontalScrollBar().setUnitIncrement(10);

		panelRpm = panel;
		return scrollPane;
	}

	private JScrollPane criarPanelMapTps() {
		OpcaoConfigMod_EixoMapTps3d panel = new OpcaoConfigMod_EixoMapTps3d();
		panel.carregarDadosDoMapa();
		panel.eventoCarregar();
		JScrollPane scrollPane = new JScrollPane(panel.getPanel(), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		scrollPane.getVerticalScrollBar().setUnitIncrement(10);
		scrollPane.getHorizontalScrollBar().setUnitIncrement(10);

		panelMapTps = panel;
		return scrollPane;
	}

	private JScrollPane criarPanelOpcoes() {
		OpcaoConfigMod_EixoOpcoes3d panel = new OpcaoConfigMod_EixoOpcoes3d();
		panel.setValoresPanel(new OpcaoConfigMod_EixoOpcoes3d.GetInformacaoValoresPanel() {
			@Override
			public List<Integer> getRpmValores() {
				return panelRpm.getValores();
			}
			
			@Override
			public List<Double> getMapTpsValores() {
				return panelMapTps.getValores();
			}
		});
		panel.carregarDadosDoMapa();
		panel.eventoCarregar();
		JScrollPane scrollPane = new JScrollPane(panel.getPanel(), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		scrollPane.getVerticalScrollBar().setUnitIncrement(10);
		scrollPane.getHorizontalScrollBar().setUnitIncrement(10);

		panelOpcoes = panel;
		return scrollPane;
	}

	private JPanel criarPanelBotoes() {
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
		JButton botao = new JButton("Confirmar");
		botao.setMnemonic('C');
		botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/confirmar.png")));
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
		botao.addActionListener(e -> SwingUtilities.invokeLater(() -> fechar()));
		return botao;
	}

	/**
	 * Example: with 'Eixo RPM' selected, its title becomes <html><b>Eixo RPM</b></html>, and when
	 * another tab is selected the tags are stripped back to 'Eixo RPM'. The startsWith check keeps
	 * an already bold title from being wrapped twice.
	 */
	private void atualizarTituloTabs() {
		int qtdTabs = tabs.getTabCount();
		int selectedIndex = tabs.getSelectedIndex();
		for (int i = 0; i < qtdTabs; i++) {
			String titulo = tabs.getTitleAt(i);
			if (i == selectedIndex) {
				// adiciona o <html> para poder mudar o estilo da tab selecionada
				if (!titulo.startsWith("<html><b>")) {
					titulo = "<html><b>" + titulo + "</b></html>";
					tabs.setTitleAt(i, titulo);
				}
			}
			else {
				titulo = titulo.replaceAll("<html><b>", "").replaceAll("</b></html>", "");
				tabs.setTitleAt(i, titulo);
			}
		}
	}

	private void confirmar() {
		SwingUtilities.invokeLater(() -> {
			// Each panel writes its edits into the map data before processarMapa runs. The flag is
			// set and the dialog hidden only after processing returns, which releases the blocked
			// abrir.
			panelRpm.salvarDadosDoMapa();
			panelMapTps.salvarDadosDoMapa();
			panelOpcoes.salvarDadosDoMapa();
			ajusteMapa3d.processarMapa();
			selecionouConfirmar = true;
			tela.setVisible(false);
		});
	}

	/**
	 * Hides the dialog without calling any salvarDadosDoMapa or processarMapa, so abrir returns
	 * false.
	 */
	private void fechar() {
		tela.setVisible(false);
	}
}
