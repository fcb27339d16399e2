/*
 * Builds an option panel for editing the injection time correction against engine RPM as a single
 * line chart bound to one map field. The chart is created once around an empty list of points.
 * eventoAntesCarregarMapa runs before a map is loaded and rebuilds the RPM points from RpmLimiter
 * when the edit mode or the RPM map limit has changed since the last call. Interpolation is
 * switched on only in simple edit mode, and that setting is reapplied on every call.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.ModoEdicaoEnum;
import br.com.galnotix.ecumanager.data.limiter.LimiterBase;
import br.com.galnotix.ecumanager.data.limiter.LimiterItem;
import br.com.galnotix.ecumanager.data.limiter.RpmLimiter;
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
 * Opção de painel: Correção de tempo de injeção em relação à rotação do motor
 */
public class OpcaoMapInjecao_CorrecaoRotacao extends PanelOpcao {
    private GraficoLinha grafico;
    private List<ItemGraficoLinha> itens;
    /**
     * Starts as null and values() never yields null, so the first call to eventoAntesCarregarMapa
     * always rebuilds the points.
     */
    private ModoEdicaoEnum ultimoModoEdicao;
    /**
     * Stored as a double but compared with the int limit read from the map; it starts at 0.0.
     */
    private double ultimoLimiteMapaRpm;

    /**
     * Construtor
     */
    public OpcaoMapInjecao_CorrecaoRotacao() {
        super(R.get("op.azul.correcaorpm.caminho"), R.get("op.azul.correcaorpm.title"), ItemOpcaoCor.AZUL);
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
        // The chart's initial vertical range is -5 % to +5 %.
        grafico = new GraficoLinha(R.get("op.azul.correcaorpm.grafico.rpm"), R.get("op.azul.correcaorpm.grafico.correcaoinj"), txtCampo, itens, -5d, 5d, TipoAjusteRapidoEnum.PORCENTAGEM);
        grafico.definirValoresY(false, "0.0", true);
        grafico.definirUnidadesTitulo("rpm", "%");
        grafico.setCampoMapa(MapaEnum.B1_INJ_CORR_RPM);
        return grafico.getPanel();
    }

    /**
     * Popular dados do gráfico
     */
    private void popularItensGrafico() {
        itens.clear();

        // A new limiter is used on each rebuild, so the points follow the configuration current at
        // that moment.
        LimiterBase limiter = new RpmLimiter();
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
        // Verificar se mapa de RPM foi alterado
        MotorMapa motorMapa = MotorMapaFactory.getInstance();
        // The map stores the edit mode as an ordinal, which is used directly as an index into
        // values().
        ModoEdicaoEnum modoEdicao = ModoEdicaoEnum.values()[(int) motorMapa.get(MapaEnum.B0_CONFIG_MODO_EDICAO)];

        int limiteMapaRpm = (int) motorMapa.get(MapaEnum.B0_CONFIG_LIMITE_MAPA_RPM);
        boolean atualizarMapa = false;
        if (modoEdicao != ultimoModoEdicao) {
            atualizarMapa = true;
        } else if (limiteMapaRpm != ultimoLimiteMapaRpm) {
            atualizarMapa = true;
        }

        ultimoModoEdicao = modoEdicao;
        ultimoLimiteMapaRpm = limiteMapaRpm;
        // Applied on every call, even when the points are not rebuilt; it is true only in
        // MODO_SIMPLES.
        grafico.setTratarInterpolacao(modoEdicao == ModoEdicaoEnum.MODO_SIMPLES);

        // With both the mode and the limit unchanged, the existing points and dataset are kept as
        // they are.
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
