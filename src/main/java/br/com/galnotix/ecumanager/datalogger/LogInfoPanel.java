/*
 * Builds the datalogger's side information panel: a header with the current time position, a
 * selection-distance text and a follow-pointer checkbox, plus tabs for the channel table,
 * launch/traction control, tags and maps. The constructor builds every widget once. setLog then
 * hands the log and controller to the table model and sub-panels, picks the active control panel
 * and syncs the select-all header. Channel and position listeners registered here are notified
 * from table clicks, the min/max dialog, the tag panel and the header checkbox. setPosicao keeps
 * the table values and the title in step with the chart cursor.
 */
package br.com.galnotix.ecumanager.datalogger;

import br.com.galnotix.ecumanager.datalogger.data.Canal;
import br.com.galnotix.ecumanager.datalogger.data.CanalProvider;
import br.com.galnotix.ecumanager.datalogger.data.DataCanal;
import br.com.galnotix.ecumanager.datalogger.data.Log;
import br.com.galnotix.ecumanager.datalogger.data.TempoFrequencia;
import br.com.galnotix.ecumanager.datalogger.draganddrop.RowTransferHandler;
import br.com.galnotix.ecumanager.datalogger.tables.tableinfocanal.BooleanCanalInfoTableRenderer;
import br.com.galnotix.ecumanager.datalogger.tables.tableinfocanal.CanalInfoColumnEnum;
import br.com.galnotix.ecumanager.datalogger.tables.tableinfocanal.CanalInfoDescricaoColumnType;
import br.com.galnotix.ecumanager.datalogger.tables.tableinfocanal.CanalInfoTableModel;
import br.com.galnotix.ecumanager.datalogger.tables.tableinfocanal.CanalInfoTableRenderer;
import br.com.galnotix.ecumanager.datalogger.tables.tableinfocanal.CheckBoxHeader;
import br.com.galnotix.ecumanager.datalogger.tables.tableinfocanal.ColorCanalInfoTableRenderer;
import br.com.galnotix.ecumanager.datalogger.tables.tableinfocanal.DescricaoCanalInfoTableRenderer;
import br.com.galnotix.ecumanager.datalogger.tables.tableinfocanal.ValorCanalInfoTableRenderer;
import br.com.galnotix.ecumanager.datalogger.util.DataloggerEventoSetas;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.DropMode;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableColumnModel;

public class LogInfoPanel {

	private final JPanel panel;
	/**
	 * Starts as an empty Log so the tag and map panels built in the constructor have an object to
	 * hold; setLog replaces it and passes the new one on to them.
	 */
	private Log log=new Log();
	private TempoFrequencia tempoFrequencia;
	private LogController controller;
	/**
	 * Sample index last passed to setPosicao; it is sent along with every channel-selection event
	 * raised by selecionarCanal.
	 */
	private int posicao;
	/**
	 * Mirrors whether the log's control type is "T"; it routes the setSelecaoValores and setValor
	 * calls to the traction or the launch panel.
	 */
	private boolean temControleTracao;
	/**
	 * Records which control panel is currently mounted in panelControle, so the scroll pane is
	 * rebuilt only when the control type changes.
	 */
	private boolean tabControleTracaoCarregada;
	
	private LogTagPanel logTagPanel;
	private LogMapaPanel logMapaPanel;
	private LogControleLargadaPanel logControleLargadaPanel;
	private LogControleTracaoPanel logControleTracaoPanel;

	private JPanel panelControle;
	private JRadioButton radControleLargada;
	private JRadioButton radControleTracao;
	
	private JLabel lblTituloPosicao;
	private JLabel lblDistanciaSelecao;
	private final String msgDistancia = R.get("teladatalogger.info.distancia");
	private JCheckBox chkAcompanharPonteiro;
	private JCheckBox chkSelecionarTodosCanais;
	/**
	 * Set while verificarStatusSelecionarTodos changes the header checkbox from code, so the
	 * header callback does not mark or unmark every channel in response.
	 */
	private boolean processoStatusSelecaoTodosCanais;
	private JTabbedPane panelTabs;

	private JTable tableCanais;
	private CanalInfoTableModel tableCanaisModel;

	/**
	 * Notified in list order; loops read the list when the event fires, so listeners added after
	 * construction still receive events.
	 */
	private final List<SelecaoCanalEventListener> listaSelecaoCanalEventListenter =new ArrayList<>();
	private final List<SelecaoPosicaoEventListener> listaSelecaoPosicaoEventListener=new ArrayList<>();

	public LogInfoPanel() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:min:grow", "pref, pref, fill:min:grow"));
		builder.append(criarPanelTitulo());
		builder.appendSeparator();
		builder.append(criarPanelTabs());
		// Must run after criarPanelTabs, because tableCanais is only assigned inside
		// criarTableCanais, which that call reaches through criarPanelCanais.
		DataloggerEventoSetas.tratarKeyPressed(tableCanais);
		
		panel = builder.getPanel();
		panel.setOpaque(true);
	}

	private JPanel criarPanelTitulo() {
		DefaultFormBuilder builder=new DefaultFormBuilder(new FormLayout(
				"pref, 6dlu, pref, 8dlu, pref, 4dlu, pref, 4dlu, pref:grow, 4dlu, pref", 
				"4dlu, pref, 1dlu, pref, 4dlu"));
		// Skips the top 4dlu gap row. The empty append fills the first column, and the icon, the
		// three position labels and the follow checkbox take the following columns.
		builder.nextLine();
		builder.append("");
		builder.append(new JLabel(new ImageIcon(getClass().getResource("/images/clock.png"))));
		builder.append(criarLabelRotuloPosicao(), criarLabelTituloPosicao(), criarLabelRotuloPosicaoUnidade());
		builder.append(criarCheckAcompanharPonteiro());
		builder.nextRow();
		builder.append("");
		builder.append("");
		// Placed after two empty cells so it lines up under the position labels, spanning 7 layout
		// columns.
		builder.append(criarPanelDistanciaSelecao(), 7);
		
		JPanel panel= builder.getPanel();
		panel.setBackground(Color.WHITE);
		panel.setOpaque(true);
		return panel;
	}
	
	private JTabbedPane criarPanelTabs() {
		// Tab order matters: index 0 is channels, 1 controls, 2 tags and 3 maps, and
		// selecionarCanal switches tabs by these indices.
		JTabbedPane panel=new JTabbedPane(JTabbedPane.TOP, JTabbedPane.WRAP_TAB_LAYOUT);
		panel.setFocusable(false);
		
		panel.addTab(R.get("teladatalogger.info.tab.canais"), new ImageIcon(getClass().getResource("/images/datalogger_small.png")), criarPanelCanais());
		panel.addTab(R.get("teladatalogger.info.tab.controles"), new ImageIcon(getClass().getResource("/images/controle_largada.png")), criarPanelControle());
		panel.addTab(R.get("teladatalogger.info.tab.tags"), new ImageIcon(getClass().getResource("/images/tag_small.png")), criarPanelTags());
		panel.addTab(R.get("teladatalogger.info.tab.mapas"), new ImageIcon(getClass().getResource("/images/opcao/roxo_mapa_basico_small.png")), criarPanelMapas());

		// The control panels are created here but not added to any container;
		// tratarControleLargadaTracao mounts one of them into panelControle later.
		criarPanelControleLargada();
		criarPanelControleTracao();
		
		panelTabs=panel;
		return panel;
	}
	
	private JPanel criarPanelTags() {
		// tempoFrequencia is still null during construction; setTempoFrequencia forwards the real
		// value to the tag panel later.
		LogTagPanel tagPanel=new LogTagPanel(log, tempoFrequencia);
		// Relays position picks made in the tag panel to every position listener registered on
		// this panel.
		tagPanel.addSelecaoPosicaoEventListenter((posicao)->{
			for (SelecaoPosicaoEventListener eventListener : listaSelecaoPosicaoEventListener) {
				eventListener.eventSelecionaPosicao(posicao);
			}
		});
		logTagPanel=tagPanel;
		return tagPanel.getPanel();
	}
	
	private JPanel criarPanelMapas() {
		LogMapaPanel tagPanel=new LogMapaPanel(log);
		logMapaPanel=tagPanel;
		return tagPanel.getPanel();
	}

	private void criarPanelControleLargada() {
		logControleLargadaPanel=new LogControleLargadaPanel();
	}
	
	private void criarPanelControleTracao() {
		logControleTracaoPanel=new LogControleTracaoPanel();
	}
	
	private JPanel criarPanelControle() {
		FormLayout layout;
		// Single-cell container; tratarControleLargadaTracao puts the active control panel's
		// scroll pane at cell (1,1).
		layout=new FormLayout("fill:min:grow", "fill:min:grow");
		panelControle=new JPanel(layout);
		
		DefaultFormBuilder builder;
		builder=new DefaultFormBuilder(new FormLayout("fill:pref:grow", "pref, 4dlu, fill:min:grow"));
		builder.append(criarPanelControleOpcao());
		builder.nextRow();
		builder.append(panelControle);
		
		JPanel panel=builder.getPanel();
		panel.setOpaque(true);
		return panel;
	}
	
	private JPanel criarPanelControleOpcao() {
		radControleLargada=criarRadioControleLargada();
		radControleTracao=criarRadioControleTracao();

		// The group keeps the two radios mutually exclusive; tratarControleLargadaTracao also sets
		// both explicitly from the log's type.
		ButtonGroup group = new ButtonGroup();
		group.add(radControleLargada);
		group.add(radControleTracao);

		DefaultFormBuilder builderOpcao=new DefaultFormBuilder(new FormLayout("pref, 8dlu, pref"));
		builderOpcao.append(radControleLargada, radControleTracao);
		builderOpcao.border(Borders.DLU7);
		
		return builderOpcao.getPanel();
	}
	
	private JRadioButton criarRadioControleLargada() {
		JRadioButton radio=new JRadioButton();
		radio.setText(R.get("teladatalogger.info.opcao.controlelargada"));
		// Selected before the item listener is attached, so no event fires and controller, still
		// null, is not touched during construction.
		radio.setSelected(true);
		// Both radios stay hidden until a log with at least one channel reaches
		// tratarControleLargadaTracao.
		radio.setVisible(false);
		radio.addItemListener(e->{
			if (e.getStateChange()==ItemEvent.SELECTED) {
				// The type is written to the log first because tratarControleLargadaTracao reads
				// it back from the log.
				log.setTipoControle("L");
				tratarControleLargadaTracao();
			}
		});
		// On focus it enables ECU open-map integration on whichever control panel matches the
		// current selection; only the launch radio has this listener.
		radio.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				if (radControleLargada.isSelected()) {
					logControleLargadaPanel.habilitarIntegracaoMapaAbertoEcu();
				}
				else {
					logControleTracaoPanel.habilitarIntegracaoMapaAbertoEcu();					
				}
			}
		});
		return radio;
	}

	private JRadioButton criarRadioControleTracao() {
		JRadioButton radio=new JRadioButton();
		radio.setText(R.get("teladatalogger.info.opcao.controletracao"));
		radio.setVisible(false);
		radio.addItemListener(e->{
			if (e.getStateChange()==ItemEvent.SELECTED) {
				log.setTipoControle("T");
				tratarControleLargadaTracao();
			}
		});
		return radio;
	}
	
	private JPanel criarPanelCanais() {
		// No horizontal scrollbar, so the table columns are squeezed to the viewport width.
		JScrollPane tableScrollPane = new JScrollPane(criarTableCanais(), ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		tableScrollPane.getViewport().setBackground(Color.WHITE); 
		
		DefaultFormBuilder builderCanais=new DefaultFormBuilder(new FormLayout("fill:pref:grow, 4dlu, fill:pref:grow"));
		builderCanais.append(criarBotaoPropCanais());
		builderCanais.append(criarBotaoMinMax());
		// Grouping columns 1 and 3 gives the two buttons equal widths.
		builderCanais.getLayout().setColumnGroups(new int[][] { { 1, 3 } });	
		
		
		DefaultFormBuilder builder=new DefaultFormBuilder(new FormLayout("fill:340px:grow", "fill:min:grow, 2dlu, pref"));
		builder.append(tableScrollPane);
		builder.nextRow();
		builder.append(builderCanais.getPanel());
		builder.border(Borders.DLU4);

		return builder.getPanel();
	}

	private JButton criarBotaoMinMax() {
		JButton botao=new JButton(R.get("teladatalogger.info.botaominmax"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/min_max_small.png")));
		botao.setToolTipText(R.get("teladatalogger.info.botaominmax_tip"));
		botao.addActionListener((e)->{
			// Deferred with invokeLater so the dialog opens after the button's action event has
			// finished.
			SwingUtilities.invokeLater(this::exibirMinMax);
		});
		return  botao;
	}

	private JButton criarBotaoPropCanais() {
		JButton botao=new JButton(R.get("teladatalogger.info.botaoconfig"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/config_canal_small.png")));
		botao.setToolTipText(R.get("teladatalogger.info.botaoconfig_tip"));
		botao.addActionListener((e)->{
			SwingUtilities.invokeLater(this::abrirPropCanais);
		});
		return botao;
	}

	private JLabel criarLabelRotuloPosicao() {
		JLabel lbl = new JLabel(R.get("teladatalogger.info.posicao"));
		lbl.setFont(lbl.getFont().deriveFont(14f).deriveFont(Font.BOLD));
		return lbl;
	}

	private JLabel criarLabelTituloPosicao() {
		// Placeholder until the first setPosicao, which formats the time with three decimals.
		JLabel lbl = new JLabel("0,00");
		lbl.setFont(lbl.getFont().deriveFont(14f).deriveFont(Font.BOLD));
		lblTituloPosicao = lbl;
		return lbl;
	}

	private JLabel criarLabelRotuloPosicaoUnidade() {
		JLabel lbl = new JLabel(R.get("teladatalogger.info.segundos"));
		lbl.setFont(lbl.getFont().deriveFont(14f).deriveFont(Font.BOLD));
		return lbl;
	}

	private JPanel criarPanelDistanciaSelecao() {
		DefaultFormBuilder builder=new DefaultFormBuilder(new FormLayout("fill:min:grow"));
		builder.append(criarLabelDistanciaPosicao());
		return builder.getPanel();
	}
	
	private JLabel criarLabelDistanciaPosicao() {
		// msgDistancia takes two float arguments, the selected point and the distance, both zero
		// at start.
		JLabel lbl = new JLabel(String.format(msgDistancia, 0f, 0f));
		lblDistanciaSelecao=lbl;
		return lbl;
	}

	private JPanel criarCheckAcompanharPonteiro() {
		String textoAjuda=R.get("teladatalogger.info.acompanharponteiro_tip");
		JCheckBox check = new JCheckBox();
		check.setToolTipText(textoAjuda);
		check.setOpaque(false);
		check.setFocusable(false);
		// A ChangeListener fires on every button-model change (armed, pressed, rollover), not only
		// on selection, so listeners can receive acompanharPonteiro several times with the same
		// value.
		check.addChangeListener(e->{
			for (SelecaoCanalEventListener event : listaSelecaoCanalEventListenter) {
				event.acompanharPonteiro(check.isSelected());
			}
		});
		chkAcompanharPonteiro=check;

		JLabel icon=new JLabel(new ImageIcon(getClass().getResource("/images/mousetrack.png")));
		icon.setToolTipText(textoAjuda);
		// Clicking the icon toggles the checkbox, which in turn fires the change listener above.
		icon.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				chkAcompanharPonteiro.setSelected(!chkAcompanharPonteiro.isSelected());
			}
		});
		
		DefaultFormBuilder builder=new DefaultFormBuilder(new FormLayout("pref, 0dlu, pref"));
		builder.append(check, icon);
		
		return builder.getPanel();
	}
	
	private JTable criarTableCanais() {
		CanalInfoTableModel model=new CanalInfoTableModel();
		JTable table = new JTable();
		table.setModel(model);
		// Single selection with no row sorter (next lines) keeps view row numbers equal to indexes
		// in log.getListaDados(), and the handlers below rely on that.
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setRowSelectionAllowed(true);
		table.setAutoCreateRowSorter(false);
		table.getTableHeader().setReorderingAllowed(false);
		table.getTableHeader().setResizingAllowed(false);
		// Habilitando Drag-and-drop
		table.setDragEnabled(true);
		table.setDropMode(DropMode.ON_OR_INSERT_ROWS);
		// After a row is moved, reads the channel now at toIndex and its neighbours, using 0 where
		// there is none. For example, a drop at index 0 of a 3-row list gives anterior 0 and
		// proximo as the id at index 1. The provider's new version is copied to the controller.
		table.setTransferHandler(new RowTransferHandler(table, model, (fromIndex, toIndex)->{
			int idCanal = log.getListaDados().get(toIndex).getCanal().getId();
			int idCanalAnterior = 0, idCanalProximo = 0;
			if (toIndex > 0) {
				idCanalAnterior = log.getListaDados().get(toIndex - 1).getCanal().getId();
			}
			if (toIndex < log.getListaDados().size()-1) {
				idCanalProximo = log.getListaDados().get(toIndex + 1).getCanal().getId();
			}
			CanalProvider canalProvider = CanalProvider.getInstance();
			canalProvider.alterarOrdem(idCanal, idCanalAnterior, idCanalProximo);				
			controller.setVersao(canalProvider.getVersao());
		}));
		//Tamanho default da linha
		table.setRowHeight(24);
		table.setFillsViewportHeight(true);
		
		// Renderizadores personalizados
		table.setDefaultRenderer(Boolean.class, new BooleanCanalInfoTableRenderer(table.getDefaultRenderer(Boolean.class)));
		table.setDefaultRenderer(CanalInfoDescricaoColumnType.class, new DescricaoCanalInfoTableRenderer());
		table.setDefaultRenderer(Color.class, new ColorCanalInfoTableRenderer());
		table.setDefaultRenderer(Float.class, new ValorCanalInfoTableRenderer());
		table.setDefaultRenderer(String.class, new CanalInfoTableRenderer());

		// Listener para o evento de atualização do checkbox de exibição do canal
		table.getDefaultEditor(Boolean.class).addCellEditorListener(new CellEditorListener() {

			@Override
			public void editingStopped(ChangeEvent e) {
				listaSelecaoCanalEventListenter.forEach(SelecaoCanalEventListener::eventExibeOcultaCanal);
			}

			@Override
			public void editingCanceled(ChangeEvent e) {

			}
		});

		// Clique simples seleciona o canal; clique duplo abre a configuração do canal
		table.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseClicked(MouseEvent e) {
				// Only left clicks inside a real cell count; rowAtPoint and columnAtPoint return
				// -1 outside the rows.
				if (!SwingUtilities.isLeftMouseButton(e)) {
					return;
				}
				int row = table.rowAtPoint(e.getPoint());
				int col = table.columnAtPoint(e.getPoint());
				if (row < 0 || col < 0) {
					return;
				}
				// Uses the table's selected row, not the clicked row; the two match only when the
				// click has already moved the selection.
				int rowIndex = table.getSelectedRow();
				if (rowIndex > -1) {
					if (e.getClickCount() == 2) {
						configurarCanal();
					} else {
						// Maps the row to a channel id so selecionarCanal can switch to the
						// channels tab and notify listeners.
						int idCanal = log.getListaDados().get(rowIndex).getCanal().getId();
						selecionarCanal(idCanal);
					}
				}
			}

		});

		// Columns are looked up by enum ordinal, so CanalInfoColumnEnum order must match the
		// model's column order.
		TableColumnModel columnModel = table.getColumnModel();
		columnModel.getColumn(CanalInfoColumnEnum.SELECIONA.ordinal()).setPreferredWidth(3);
		columnModel.getColumn(CanalInfoColumnEnum.COR.ordinal()).setMaxWidth(20);		
		columnModel.getColumn(CanalInfoColumnEnum.DESCRICAO.ordinal()).setPreferredWidth(125);
		columnModel.getColumn(CanalInfoColumnEnum.VALOR.ordinal()).setPreferredWidth(55);
		columnModel.getColumn(CanalInfoColumnEnum.UNIDADE.ordinal()).setPreferredWidth(25);

		// Ignored while processoStatusSelecaoTodosCanais is set; otherwise it applies the header
		// state to every row and asks listeners to redraw channel visibility.
		CheckBoxHeader checkBoxHeader = new CheckBoxHeader(e -> {
			if (processoStatusSelecaoTodosCanais) {
				return;
			}
			JCheckBox check = (JCheckBox) e.getSource();
			tableCanaisModel.marcarOuDesmarcarTodosChecks(check.isSelected());
			listaSelecaoCanalEventListenter.forEach(SelecaoCanalEventListener::eventExibeOcultaCanal);
		});

		columnModel.getColumn(CanalInfoColumnEnum.SELECIONA.ordinal()).setHeaderRenderer(checkBoxHeader);
		
		chkSelecionarTodosCanais=checkBoxHeader;

		tableCanais=table;
		tableCanaisModel=model;
		
		return table;
	}
	
	/**
	 * An id of -1 only switches to the tags tab (index 2) and notifies no one; any other id
	 * selects the row, shows the channels tab and notifies each listener with the stored posicao.
	 */
	public void selecionarCanal(int idCanal) {
		if (idCanal==-1) {
			panelTabs.setSelectedIndex(2);
			return;
		}
		tableCanaisModel.selecionarCanal(idCanal);
		panelTabs.setSelectedIndex(0);

		for (SelecaoCanalEventListener listener : listaSelecaoCanalEventListenter) {
			listener.eventSelecionaCanal(posicao, idCanal);
		}

	}
	
	/**
	 * Does nothing without a selected row. A non-null result from the dialog means the channel
	 * changed, so listeners reconfigure and the colour cell of the selected row is repainted.
	 */
	public void configurarCanal() {
		int row = tableCanais.getSelectedRow();
		if (row == -1) {
			return;
		}
		Canal canalSelecionado=log.getListaDados().get(row).getCanal();
		TelaConfiguracaoCanalProp telaProp = new TelaConfiguracaoCanalProp(TelaPrincipal.instance.getTela(), canalSelecionado);
		Canal canal=telaProp.abrir();
		if (canal!=null) {
			listaSelecaoCanalEventListenter.forEach(SelecaoCanalEventListener::configurarCanais);
			tableCanaisModel.fireTableCellUpdated(tableCanais.getSelectedRow(), CanalInfoColumnEnum.COR.ordinal());				
		}
	}
	
	/**
	 * Skips an empty log. The dialog's result is read right after it is built; position listeners
	 * are notified before channel listeners, both with the chosen position.
	 */
	private void exibirMinMax() {
		if (log==null || log.getListaDados().size()==0) {
			return;
		}
		TelaValoresMinMax telaValoresMinMax = new TelaValoresMinMax(TelaPrincipal.instance.getTela(), log, tempoFrequencia);
		if (telaValoresMinMax.isIrParaPosicao()) {
			int posicao=telaValoresMinMax.getPosicao();
			int idCanal=telaValoresMinMax.getIdCanal();
			for (SelecaoPosicaoEventListener eventListener : listaSelecaoPosicaoEventListener) {
				eventListener.eventSelecionaPosicao(posicao);
			}
			for (SelecaoCanalEventListener eventListener : listaSelecaoCanalEventListenter) {
				eventListener.eventSelecionaCanal(posicao, idCanal);
			}
		}
	}

	/**
	 * After confirmation the whole table is refreshed and row 0 selected; the empty-log guard
	 * above ensures that row exists.
	 */
	private void abrirPropCanais() {
		if (log==null || log.getListaDados().size()==0) {
			return;
		}
		TelaConfiguracaoCanalTodos telaConfg = new TelaConfiguracaoCanalTodos(TelaPrincipal.instance.getTela(), log);
		if (telaConfg.abrir()) {
			listaSelecaoCanalEventListenter.forEach(SelecaoCanalEventListener::configurarCanais);
			tableCanaisModel.fireTableDataChanged();
			tableCanais.setRowSelectionInterval(0, 0);
		}
	}

	/**
	 * Reads the type from the log each call and always hands the log and controller to the active
	 * panel and redraws its chart.
	 */
	private void tratarControleLargadaTracao() {
		temControleTracao=log.getTipoControle().equals("T");
		
		// When this moves the selection to the traction radio, its item listener re-enters this
		// method once; the inner run mounts the panel and sets the flag, so the outer run does not
		// rebuild again.
		radControleLargada.setSelected(!temControleTracao);
		radControleTracao.setSelected(temControleTracao);

		// The radios are shown only when the log has channels.
		boolean comCanais=log.getListaDados().size()>0;
		radControleLargada.setVisible(comCanais);
		radControleTracao.setVisible(comCanais);
		
		JPanel panel;
		if (temControleTracao) {
			logControleTracaoPanel.setLog(log, controller);
			logControleTracaoPanel.atualizarGrafico();
			panel=logControleTracaoPanel.getPanel();
		}
		else {
			logControleLargadaPanel.setLog(controller);
			logControleLargadaPanel.atualizarGrafico();
			panel=logControleLargadaPanel.getPanel();
		}
		// Rebuilds on the first call (empty container) or when the type differs from the mounted
		// one. For example, first "L": flag false equals type false but count is 0, so it builds;
		// a later "T": true differs from false, so it rebuilds.
		if (temControleTracao!=tabControleTracaoCarregada || panelControle.getComponentCount()==0) {
			panelControle.removeAll();
			
			JScrollPane scrollPane = new JScrollPane(panel);
			scrollPane.getVerticalScrollBar().setUnitIncrement(10);
			scrollPane.getHorizontalScrollBar().setUnitIncrement(10);
			scrollPane.setBorder(new EmptyBorder(0,0,0,0));
			CellConstraints cc = new CellConstraints();
			panelControle.add(scrollPane, cc.xy(1, 1));
			panelControle.revalidate();
			// revalidate recomputes the layout; updateUI reapplies the look and feel to the new
			// components.
			panelControle.updateUI();
			tabControleTracaoCarregada=temControleTracao;
		}
	}
	
	/**
	 * Order matters: the model gets the log before row 0 is selected, and setting the follow
	 * checkbox fires its change listener, so listeners hear the new follow state.
	 */
	public void setLog(Log log, LogController controller, boolean acompanharPonterio) {
		this.log=log;
		this.controller=controller;
		
		// Exibição do canal selecionado no gráfico de barra
		ColorCanalInfoTableRenderer.idCanalExibicao=log.getIdCanalExibicao();
		
		tableCanaisModel.setLog(log);
		if (log.getListaDados().size()>0) {
			tableCanais.setRowSelectionInterval(0, 0);
		}
		chkAcompanharPonteiro.setSelected(acompanharPonterio);
		logTagPanel.setLog(log);
		logMapaPanel.setLog(log);
		tratarControleLargadaTracao();
		verificarStatusSelecionarTodos();
	}

	/**
	 * An empty channel list counts as all visible, because the loop never clears the flag.
	 */
	private void verificarStatusSelecionarTodos() {
		boolean todosSelecionados = true;
		for (DataCanal dataCanal : log.getListaDados()) {
			if (!dataCanal.isVisivel()) {
				todosSelecionados = false;
				break;
			}
		}
		final boolean FINAL_TODOS_SELECIONADOS=todosSelecionados;
		
		// The guard is reset in finally, so an exception while updating the header cannot leave
		// the select-all callback disabled.
		try {
			processoStatusSelecaoTodosCanais = true;
			if (chkSelecionarTodosCanais.isSelected()!=FINAL_TODOS_SELECIONADOS) {
				chkSelecionarTodosCanais.setSelected(FINAL_TODOS_SELECIONADOS);
				// The checkbox is drawn by the header renderer, so the header is repainted to show
				// the new state.
				tableCanais.getTableHeader().repaint();
			}
		} finally {
			processoStatusSelecaoTodosCanais = false;
		}

	}

	/**
	 * Stores posicao for later channel events. The time is shown with three decimals in the
	 * default locale, e.g. 1.5f becomes 1.500 or 1,500. Only point selections move the tag panel's
	 * selected position.
	 */
	public void setPosicao(float tempo, int posicao, boolean selecaoPonto) {
		this.posicao=posicao;
		tableCanaisModel.setPosicao(posicao);
		lblTituloPosicao.setText(String.format("%.3f", tempo));
		if (selecaoPonto) {
			logTagPanel.setPosicaoSelecionada(tempo);
		}
	}

	public void setPosicaoDistancia(float pontoSelecionado, float distancia) {
		lblDistanciaSelecao.setText(String.format(msgDistancia, pontoSelecionado, distancia));		
	}

	public void addSelecaoCanalEventListenter(SelecaoCanalEventListener eventListener) {
		listaSelecaoCanalEventListenter.add(eventListener);
	}
	
	public void addSelecaoPosicaoEventListenter(SelecaoPosicaoEventListener eventListener) {
		listaSelecaoPosicaoEventListener.add(eventListener);
	}

	/**
	 * The listener is not stored here; it is added directly to the tag panel and both control
	 * panels.
	 */
	public void addAtualizaGraficoEventListener(AtualizaGraficoEventListener eventListener) {
		logTagPanel.addAtualizaGraficoEventListener(eventListener);
		logControleLargadaPanel.addAtualizaGraficoEventListener(eventListener);
		logControleTracaoPanel.addAtualizaGraficoEventListener(eventListener);
	}

	public void setTempoFrequencia(TempoFrequencia tempoFrequencia) {
		this.tempoFrequencia=tempoFrequencia;
		logTagPanel.setTempoFrequencia(tempoFrequencia);		
	}

	/**
	 * Goes to whichever control panel temControleTracao marks as active.
	 */
	public void setSelecaoValoresControleLargada(float tempo, int rpm) {
		if (temControleTracao) {
			logControleTracaoPanel.setSelecaoValores(tempo, rpm);
		}
		else {
			logControleLargadaPanel.setSelecaoValores(tempo, rpm);
		}
	}

	public void setValorControleLargada(int pos, float tempo, int velocidade, int rpm) {
		if (temControleTracao) {
			// The traction panel takes no speed value; velocidade is used only by the launch
			// panel.
			logControleTracaoPanel.setValor(pos, tempo, rpm);
		}
		else {
			logControleLargadaPanel.setValor(pos, tempo, velocidade, rpm);
		}
	}

	public void atualizarGradeTags() {
		logTagPanel.atualizarGrade();
	}

	/**
	 * Copies the log's bar-chart channel id into the static renderer field and redraws all rows so
	 * the marker moves.
	 */
	public void atualizarCanalExibicaoGraficoBarra() {
		ColorCanalInfoTableRenderer.idCanalExibicao=log.getIdCanalExibicao();
		tableCanaisModel.fireTableDataChanged();
	}

	/**
	 * Closes both control panels, whichever one is mounted.
	 */
	public void fechar() {
		logControleLargadaPanel.fechar();
		logControleTracaoPanel.fechar();
	}
	
	public JPanel getPanel() {
		return panel;
	}	
	
}
