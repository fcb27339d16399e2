/*
 * Shows a single line chart for editing the ignition correction map against air temperature
 * (MapaEnum.B1_IGN_CORR_TEMP_AR). criarPanelConteudo builds the chart through criarGrafico, which
 * stores the chart and its item list in fields that the event methods use later. Before each map
 * load, eventoAntesCarregarMapa reads the edit mode, turns interpolation on only for the simple
 * mode, and rebuilds the X points only when the mode has changed.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.vermelho;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.ModoEdicaoEnum;
import br.com.galnotix.ecumanager.data.limiter.LimiterBase;
import br.com.galnotix.ecumanager.data.limiter.LimiterItem;
import br.com.galnotix.ecumanager.data.limiter.TemperaturaLimiter;
import br.com.galnotix.ecumanager.gui.chart.linha.GraficoLinha;
import br.com.galnotix.ecumanager.gui.chart.linha.ItemGraficoLinha;
import br.com.galnotix.ecumanager.gui.chart.linha.ajusterapido.TipoAjusteRapidoEnum;
import br.com.galnotix.ecumanager.gui.control.TxtDouble;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * Opção de controle do mapa "Tabela B1 - Correção da ignição por temperatura do ar"
 */
public class OpcaoMapIgnicao_CorrecaoTempAr extends PanelOpcao {

    private GraficoLinha grafico;

    /**
     * Handed to the chart's constructor; popularItensGrafico clears and refills this same object
     * rather than replacing it.
     */
    private List<ItemGraficoLinha> itens;

    /**
     * Null until the first eventoAntesCarregarMapa, so that first call always rebuilds the points.
     */
    private ModoEdicaoEnum ultimoModoEdicao;

    /**
     * Construtor
     */
    public OpcaoMapIgnicao_CorrecaoTempAr() {
	super(R.get("op.vermelho.correcaotempar.caminho"), R.get("op.vermelho.correcaotempar.title"), ItemOpcaoCor.VERMELHO);
    }

    /**
     * Cria o painel com o conteúdo principal
     */
    @Override
    protected JPanel criarPanelConteudo() {
	// Criar formulário
	DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow", "fill:pref:grow"));

	builder.add(criarGrafico());
	// Must follow criarGrafico, which is where grafico is assigned.
	grafico.selecionarPrimeiroItem();

	// Montar painel principal
	builder.border(Borders.DIALOG);

	return builder.getPanel();
    }

    /**
     * Cria o gráfico dos mapas
     */
    private JPanel criarGrafico() {
	// Montar itens do gráfico
	itens = new ArrayList<>();

	// Criar campo de incremento/decremento rápido
	TxtDouble txtCampo = new TxtDouble(2, 2).minMax(-20, 43.75).setIncrDescr(0.25).format("0.00").fixedSignal().setUsoGrade();

	// Criar gráfico
	grafico = new GraficoLinha(R.get("op.vermelho.correcaotempar.grafico.tempmotor"), R.get("op.vermelho.correcaotempar.grafico.correcaoign"), txtCampo, itens, -5, 5,
		TipoAjusteRapidoEnum.GRAUS_APMS_CORRECAO);
	grafico.definirValoresY(false, "0.00", true);
	grafico.definirUnidadesTitulo("ºC", "ºAPMS");
	grafico.setCampoMapa(MapaEnum.B1_IGN_CORR_TEMP_AR);

	return grafico.getPanel();
    }

    /**
     * Popula os valores do gráfico com parâmetros de temperatura
     */
    private void popularItensGrafico() {
	itens.clear();

	LimiterBase limiter = new TemperaturaLimiter();

	List<LimiterItem> limiterItens = limiter.getItens();
	for (LimiterItem limiterItem : limiterItens) {
	    // Each limiter entry becomes one X point, labelled with its formatted value and placed at
	    // its position, with Y starting at 0.
	    itens.add(new ItemGraficoLinha(limiterItem.getValorFormatado(), 0, limiterItem.getPosicao()));
	}
    }

    @Override
    public void eventoAntesCarregarMapa() {
	// Needs criarPanelConteudo to have run first. The stored mode is cast to int and used as a
	// ModoEdicaoEnum ordinal, so an out-of-range value throws ArrayIndexOutOfBoundsException here.
	MotorMapa motorMapa = MotorMapaFactory.getInstance();

	// Obter modo de edição atual e trocar interpolação
	ModoEdicaoEnum modoEdicao = ModoEdicaoEnum.values()[(int) motorMapa.get(MapaEnum.B0_CONFIG_MODO_EDICAO)];
	boolean atualizarMapa = false;
	if (modoEdicao != ultimoModoEdicao) {
	    atualizarMapa = true;
	}
	ultimoModoEdicao = modoEdicao;
	// Set on every call, even when the mode is unchanged.
	grafico.setTratarInterpolacao(modoEdicao == ModoEdicaoEnum.MODO_SIMPLES);

	// Atualizar mapa com dados do motor
	if (atualizarMapa) {
	    popularItensGrafico();
	    // The points are refilled first, and then the chart reloads its dataset from them.
	    grafico.atualizarDataset();
	}
    }

    @Override
    public void eventoFechar() {
	// The next opening starts with the first point selected.
	grafico.selecionarPrimeiroItem();
    }
}
