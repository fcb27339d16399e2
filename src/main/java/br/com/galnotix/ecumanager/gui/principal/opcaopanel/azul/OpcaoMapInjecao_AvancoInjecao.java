/*
 * Builds the injection-advance panel: a check to enable the feature, a combo choosing the
 * reference point, and a line chart of advance degrees per RPM point. Visibility is layered: on
 * load, either the sequential-injection warning or the data panel is shown. Inside the data panel,
 * the combo and chart appear only while the check is selected. Before a map loads, the chart
 * points are rebuilt from RpmAjusteIndividualLimiter whenever the map's RPM limit has changed
 * since the last load. A non-BOX_INJECT ECU sends the user back to the welcome screen. Every
 * visibility change is queued onto the Swing event thread.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.ModoInjecaoEnum;
import br.com.galnotix.ecumanager.data.limiter.LimiterBase;
import br.com.galnotix.ecumanager.data.limiter.LimiterItem;
import br.com.galnotix.ecumanager.data.limiter.RpmAjusteIndividualLimiter;
import br.com.galnotix.ecumanager.gui.chart.linha.GraficoLinha;
import br.com.galnotix.ecumanager.gui.chart.linha.ItemGraficoLinha;
import br.com.galnotix.ecumanager.gui.chart.linha.ajusterapido.TipoAjusteRapidoEnum;
import br.com.galnotix.ecumanager.gui.control.CheckCampo;
import br.com.galnotix.ecumanager.gui.control.TxtDouble;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampo;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampoModel;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class OpcaoMapInjecao_AvancoInjecao extends PanelOpcao
{
	/**
	 * These three panels are created hidden; eventoCarregar and tratarCampoAtivado switch them on
	 * and off.
	 */
	private JPanel panelAvisoSomenteInjSequencial;
	private JPanel panelDados;
	private JPanel panelCamposEGrafico;
	
	private CheckCampo chkAtivado;
	private ComboCampo cboReferencia;
	
	private GraficoLinha grafico;
	/**
	 * This same list instance is handed to GraficoLinha; popularItensGrafico refills it in place,
	 * so assigning a new list here would leave the chart reading the old one.
	 */
	private List<ItemGraficoLinha> itens;
	/**
	 * -1 is a sentinel, so the first eventoAntesCarregarMapa always populates the chart unless the
	 * map's RPM limit reads as -1.
	 */
	private int ultimoLimiteMapaRpm = -1;
	
// CONSTRUCTORS
	
	public OpcaoMapInjecao_AvancoInjecao()
	{
		super(	R.get("op.azul.avancoinjecao.caminho"),
				R.get("op.azul.avancoinjecao.title"),
				ItemOpcaoCor.AZUL);
	}

// OVERRIDES
	
	@Override
	protected JPanel criarPanelConteudo()
	{
		// One growing column; the warning row takes its preferred height and the data row takes
		// the remaining space.
		DefaultFormBuilder builder = new DefaultFormBuilder(
			new FormLayout("fill:pref:grow", "pref, fill:pref:grow")
				);
		
		builder.append(criarPanelAvisoSomenteInjSequencial());
		builder.append(criarPanelDados());
		grafico.selecionarPrimeiroItem();
		
		builder.border(Borders.DIALOG);
		return builder.getPanel();
	}

// METHODS
	
	private JPanel criarPanelAvisoSomenteInjSequencial()
	{
		ImageIcon img = new ImageIcon(getClass().getResource("/images/info.png"));
		
		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout(	"pref, 4dlu, pref", //col
								"6dlu, pref" //row
							)
		);
		
		// Skips the 6dlu spacer row so the icon and message sit on the second row.
		builder.nextRow();
		builder.append(new JLabel(img));
		builder.appendTitle(R.get("op.azul.avancoinjecao.msgsomenteinjsequencial"));
		
		JPanel panel = builder.getPanel();
		panel.setVisible(false);
		
		panelAvisoSomenteInjSequencial = panel;
		return panel;
	}
	
	private JPanel criarPanelDados()
	{
		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout(	"fill:pref:grow", //col
								"pref, 4dlu, fill:pref:grow" //row
							)
		);
		// Row 1 holds the check, nextRow skips the 4dlu gap, and row 3 grows with the fields and
		// chart.
		builder.append(criarCheckAtivado());
		builder.nextRow();
		builder.append(criarPanelCamposEGrafico());
		
		JPanel panel = builder.getPanel();
		panel.setVisible(false);
		
		panelDados = panel;
		return panel;
	}
	
	private JPanel criarPanelCamposEGrafico()
	{
		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout(	"fill:pref:grow", //col
								"pref, 4dlu, pref, 4dlu, fill:pref:grow" //row
							)
		);
		// An untitled separator draws a line above the fields; nextRow then skips the 4dlu gap.
		builder.appendSeparator();
		builder.nextRow();
		builder.append(criarPanelCampos());
		builder.nextRow();
		builder.append(criarGrafico());
		
		JPanel panel = builder.getPanel();
		panel.setVisible(false);
		
		panelCamposEGrafico = panel;
		return panel;
	}
	
	private CheckCampo criarCheckAtivado()
	{
		CheckCampo chk = new CheckCampo(R.get("op.azul.avancoinjecao.ativado")).setCampoMapa(MapaEnum.B2_INJ_AVANCO_LIG_DESLIG);
		// A button ChangeListener can fire for many state changes, not only selection.
		// tratarCampoAtivado just copies the current selection into visibility, so repeated calls
		// give the same result.
		chk.addChangeListener(e -> tratarCampoAtivado());
		
		chkAtivado = chk;
		return chk;
	}

	private JPanel criarPanelCampos()
	{
		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout(	"pref, 4dlu, pref" //col
							)
		);
		
		builder.append(R.get("op.azul.avancoinjecao.referencia"), criarComboReferencia());
		
		return builder.getPanel();
	}
	
	private ComboCampo criarComboReferencia()
	{
		// campo combo
		ComboCampoModel model = new ComboCampoModel(
				new String[] {
						R.get("op.azul.avancoinjecao.referencia.fechamento"),
						R.get("op.azul.avancoinjecao.referencia.abertura")
						});
		// The index array lists 1 before 0, the reverse of the string array order (fechamento at
		// 0, abertura at 1).
		model.filtrarEOrdenar(new int[] { 1, 0 });
		
		ComboCampo cbo = new ComboCampo();
		cbo.setModel(model);
		cbo.setCampoMapa(MapaEnum.B2_INJ_AVANCO_ABERTURA_FECHAMENTO);
		
		cboReferencia = cbo;
		return cbo;
	}

	private JPanel criarGrafico()
	{
		itens = new ArrayList<>();
		
		// campo de acerto
		TxtDouble txtCampo =
				new TxtDouble(4, 0)
					.minMax(0, 720)
					.setIncrDescr(1)
					.format("#,##0")
					.setUsoGrade();
		
		// Axis titles, the edit field, the shared itens list and the quick-adjust type for
		// injection advance are passed in; items are added later by popularItensGrafico.
		grafico = new GraficoLinha(
				R.get("op.azul.avancoinjecao.grafico.rpm"),
				R.get("op.azul.avancoinjecao.grafico.avanco"),
				txtCampo,
				itens,
				300,
				400,
				TipoAjusteRapidoEnum.GRAUS_APMS_AVANCO_INJ);
		
		grafico.setHabilitarRangeMinMax(true);
		grafico.definirValoresY(true, "#,##0", false);
		grafico.definirUnidadesTitulo("rpm", "ºAPMS");
		grafico.setCampoMapa(MapaEnum.B3_INJ_AVANCO_GRAUS);
		grafico.setCoresSeries(new Color[]{ new Color(30,144,255) });
		
		return grafico.getPanel();
	}

	private void popularItensGrafico()
	{
		itens.clear();
		
		// A new limiter each time; each of its items becomes one chart point labelled with the
		// item's formatted value, with Y starting at 0 and the item's position kept.
		LimiterBase limiter = new RpmAjusteIndividualLimiter();
		List<LimiterItem> limiterItens = limiter.getItens();
		
		for (LimiterItem limiterItem 	: limiterItens) 
		{
			itens.add(new ItemGraficoLinha(limiterItem.getValorFormatado(), 0, limiterItem.getPosicao()));
		}
	}
	
	@Override
	public void eventoAntesCarregarMapa()
	{
		MotorMapa motorMapa = MotorMapaFactory.getInstance();
		// Reads the map's RPM limit; the double returned by get is truncated to int.
		int limiteMapaRpm = (int) motorMapa.get(MapaEnum.B0_CONFIG_LIMITE_MAPA_RPM);
		
		// Rebuilds only when the limit differs from the previous load, so reloading with the same
		// limit keeps the current dataset.
		if (limiteMapaRpm != ultimoLimiteMapaRpm)
		{
			ultimoLimiteMapaRpm = limiteMapaRpm;
			popularItensGrafico();
			grafico.atualizarDataset();
		}
	}

	@Override
	public void eventoCarregar()
	{
		// box inject
		ModeloECU modeloEcu = MotorMapaFactory.getInstance().getModeloECU();
		// Any ECU model other than BOX_INJECT returns to the welcome screen before any visibility
		// changes, so the panels keep their previous state.
		if (modeloEcu != ModeloECU.BOX_INJECT)
		{
			// volta para a tela welcome
			TelaPrincipal.instance.abrirPanelWelcome();
			return;
		}

		// somente injecao sequencial	
		MotorMapa motorMapa = MotorMapaFactory.getInstance();
		// The stored mode is used as an ordinal into ModoInjecaoEnum.values(); a value outside the
		// enum's range throws ArrayIndexOutOfBoundsException.
		ModoInjecaoEnum modoInjecaoBancadaA = ModoInjecaoEnum.values()[(int) motorMapa.get(MapaEnum.B0_CONFIG_MODO_INJECAO)];
		final boolean exibir = (modoInjecaoBancadaA == ModoInjecaoEnum.INJ_SEQUENCIAL);
		
		// The warning is visible exactly when the data panel is hidden.
		SwingUtilities.invokeLater(() ->
		{
			panelAvisoSomenteInjSequencial.setVisible(!exibir);
			panelDados.setVisible(exibir);
		});
		
		// Only in sequential mode is the inner panel synced with the check; otherwise it keeps its
		// last state, hidden inside the hidden data panel.
		if (exibir)
		{
			tratarCampoAtivado();
		}
	}
	
	@Override
	public void eventoFechar()
	{
		// Resets the chart selection to its first item when the panel closes.
		grafico.selecionarPrimeiroItem();
	}

	private void tratarCampoAtivado()
	{
		boolean isAtivado = chkAtivado.isSelected();
		// The selection is read on the calling thread, and the captured value is applied later on
		// the event thread.
		SwingUtilities.invokeLater(() -> panelCamposEGrafico.setVisible(isAtivado));
	}
}
