/*
 * Builds an option panel for editing the injection time correction against air temperature as a
 * single line chart bound to one map field. The chart is created once around an empty list of
 * points. eventoAntesCarregarMapa runs before a map is loaded and rebuilds the temperature points
 * from TemperaturaLimiter only when the edit mode has changed since the last call. Interpolation
 * is enabled only in simple edit mode, and that setting is reapplied on every call.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul;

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
import br.com.galnotix.ecumanager.gui.control.TxtPorcentagem;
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
 * Opção de painel: Correção de tempo de injeção em relação à temperatura do ar
 */
public class OpcaoMapInjecao_CorrecaoTempAr extends PanelOpcao {
    private GraficoLinha grafico;
    private List<ItemGraficoLinha> itens;
    /**
     * Starts as null and values() never yields null, so the first call always fills the chart
     * points.
     */
    private ModoEdicaoEnum ultimoModoEdicao;

    /**
     * Construtor
     */
    public OpcaoMapInjecao_CorrecaoTempAr() {
        super(R.get("op.azul.correcaotempar.caminho"), R.get("op.azul.correcaotempar.title"), ItemOpcaoCor.AZUL);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected JPanel criarPanelConteudo() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow", "fill:pref:grow"));
        builder.add(criarGrafico());
        // Only valid after criarGrafico, which creates grafico.
        grafico.selecionarPrimeiroItem();

        builder.border(Borders.DIALOG);
        return builder.getPanel();
    }

    /**
     * Gráfico
     */
    private JPanel criarGrafico() {
        itens = new ArrayList<>();

        TxtDouble txtCampo = new TxtPorcentagem().fixedSignal().setUsoGrade();
        // Temperature is shown on the horizontal axis in ºC, with an initial vertical range of -5
        // % to +5 %.
        grafico = new GraficoLinha(R.get("op.azul.correcaotempar.grafico.tempar"), R.get("op.azul.correcaotempar.grafico.correcaoinj"), txtCampo, itens, -5d, 5d, TipoAjusteRapidoEnum.PORCENTAGEM);
        grafico.definirValoresY(false, "0.0", true);
        grafico.definirUnidadesTitulo("ºC", "%");
        grafico.setCampoMapa(MapaEnum.B0_INJ_CORR_TEMP_AR);
        return grafico.getPanel();
    }

    /**
     * Popular dados do gráfico
     */
    private void popularItensGrafico() {
        // Cleared and refilled in place, so the same list object stays with the chart.
        itens.clear();

        LimiterBase limiter = new TemperaturaLimiter();
        List<LimiterItem> limiterItens = limiter.getItens();

        for (LimiterItem limiterItem : limiterItens) {
            itens.add(new ItemGraficoLinha(limiterItem.getValorFormatado(), 0d, limiterItem.getPosicao()));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void eventoAntesCarregarMapa() {
        // Verificar se o modo de edição foi alterado
        MotorMapa motorMapa = MotorMapaFactory.getInstance();
        // The map stores the edit mode as an ordinal, which is used as an index into values().
        ModoEdicaoEnum modoEdicao = ModoEdicaoEnum.values()[(int) motorMapa.get(MapaEnum.B0_CONFIG_MODO_EDICAO)];

        boolean atualizarMapa = false;
        // Only a change of edit mode triggers a rebuild here, because the RPM map limit does not
        // affect a temperature axis.
        if (modoEdicao != ultimoModoEdicao) {
            atualizarMapa = true;
        }

        ultimoModoEdicao = modoEdicao;
        // Reapplied on every call; it is true only in MODO_SIMPLES.
        grafico.setTratarInterpolacao(modoEdicao == ModoEdicaoEnum.MODO_SIMPLES);

        if (atualizarMapa) {
            popularItensGrafico();
            grafico.atualizarDataset();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void eventoFechar() {
        // Closing moves the selection back to the first point.
        grafico.selecionarPrimeiroItem();
    }
}
