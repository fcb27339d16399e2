/*
 * Edits an injection correction curve as a line chart whose points change with the operating mode.
 * In the MAP modes it edits the TPS correction with TPS breakpoints; in the TPS-only mode it edits
 * the MAP correction with bar breakpoints. Before each map load, eventoAntesCarregarMapa compares
 * the edit mode, operating mode and MAP limit with the values from the previous call and rebuilds
 * the points only when one differs. eventoCarregar only adjusts the title to match the curve being
 * edited.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.ModoEdicaoEnum;
import br.com.galnotix.ecumanager.data.enuns.ModoOperacaoEnum;
import br.com.galnotix.ecumanager.data.limiter.BarLimiter;
import br.com.galnotix.ecumanager.data.limiter.LimiterBase;
import br.com.galnotix.ecumanager.data.limiter.LimiterItem;
import br.com.galnotix.ecumanager.data.limiter.TpsLimiter;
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

public class OpcaoMapInjecao_CorrecaMapTps extends PanelOpcao {

    private GraficoLinha grafico;
    /**
     * Point list given to GraficoLinha at construction; it is cleared and refilled in place
     * instead of being replaced.
     */
    private List<ItemGraficoLinha> itens;
    /**
     * Values seen on the previous load, used to detect changes; both enums start null, so the
     * first eventoAntesCarregarMapa always rebuilds the points.
     */
    private ModoEdicaoEnum ultimoModoEdicao;
    private ModoOperacaoEnum ultimoModoOperacao;
    private double ultimoLimiteMapaMap;

    public OpcaoMapInjecao_CorrecaMapTps() {
        super(R.get("op.azul.correcaomaptps.caminho"), //
                R.get("op.azul.correcaomaptps.title"), //
                ItemOpcaoCor.AZUL);
    }

    @Override
    protected JPanel criarPanelConteudo() {
        itens = new ArrayList<>();

        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow", "fill:pref:grow"));
        builder.add(criarGrafico());
        
        grafico.selecionarPrimeiroItem();
        builder.border(Borders.DIALOG);

        return builder.getPanel();
    }

    private JPanel criarGrafico() {
        TxtDouble txtCampo = new TxtPorcentagem().fixedSignal().setUsoGrade();
        // The curve is limited to corrections between -5 and 5 percent, matching the range passed
        // again on each rebuild.
        grafico = new GraficoLinha("", "", txtCampo, itens, -5d, 5d, TipoAjusteRapidoEnum.PORCENTAGEM);
        grafico.definirValoresY(false, "0.0", true);
        grafico.definirUnidadesTitulo("%", "%");
        grafico.setCampoMapa(MapaEnum.B0_INJ_CORR_TPS);

        return grafico.getPanel();
    }

    /**
     * Chooses the breakpoint source and map field from the operating mode, then adds one point per
     * breakpoint, labelled with its formatted value and starting at 0.
     */
    private void popularItensGrafico(ModoOperacaoEnum modoOperacao) {
        itens.clear();
        String rotuloDominio = "";
        
        LimiterBase limiter = null;
        // Only these three modes set a limiter; the map field and units change with it so edits go
        // to the matching correction table.
        switch (modoOperacao) {
            case ASPIRADO_MAP:
            case TURBO_MAP:
                limiter = new TpsLimiter();
                rotuloDominio = R.get("op.azul.correcaomaptps.grafico.tps");
                grafico.setCampoMapa(MapaEnum.B0_INJ_CORR_TPS);
                grafico.definirUnidadesTitulo("%", "%");
                break;
            case ASPIRADO_TPS:
                limiter = new BarLimiter();
                grafico.setCampoMapa(MapaEnum.B0_INJ_CORR_MAP);
                grafico.definirUnidadesTitulo("bar", "%");
                rotuloDominio = R.get("op.azul.correcaomaptps.grafico.map");
                break;
        }

        List<LimiterItem> limiterItens = limiter.getItens();
        for (LimiterItem limiterItem : limiterItens) {
            // Each point carries the breakpoint's map position, tying it to that entry of the
            // selected correction field.
            itens.add(new ItemGraficoLinha(limiterItem.getValorFormatado(), 0d, limiterItem.getPosicao()));
        }

        grafico.recriarGrafico(rotuloDominio, R.get("op.azul.correcaomaptps.grafico.correcaoinj"),-5d, 5d);
    }

    @Override
    public void eventoAntesCarregarMapa() {
        MotorMapa motorMapa = MotorMapaFactory.getInstance();
        
        ModoEdicaoEnum modoEdicao = ModoEdicaoEnum.values()[(int) motorMapa.get(MapaEnum.B0_CONFIG_MODO_EDICAO)];
        ModoOperacaoEnum modoOperacao = ModoOperacaoEnum.values()[(int) motorMapa.get(MapaEnum.B0_CONFIG_MODO_OPERACAO)];
        double limiteMapaMap = (double) motorMapa.get(MapaEnum.B0_CONFIG_LIMITE_MAPA_MAP_FLASH);
        
        boolean atualizarMapa = false;
        // A change in any one of the three values is enough to rebuild; the order of the checks
        // does not alter the result.
        if (modoEdicao != ultimoModoEdicao) {
            atualizarMapa = true;
        } else if (modoOperacao != ultimoModoOperacao) {
            atualizarMapa = true;
        } else if (limiteMapaMap != ultimoLimiteMapaMap) {
            atualizarMapa = true;
        }
        
        ultimoModoEdicao = modoEdicao;
        ultimoModoOperacao = modoOperacao;
        ultimoLimiteMapaMap = limiteMapaMap;
        
        // Interpolation handling is set on every load, even when the points are kept, and is on
        // only in simple edit mode.
        grafico.setTratarInterpolacao(modoEdicao == ModoEdicaoEnum.MODO_SIMPLES);
        
        if (atualizarMapa) {
            popularItensGrafico(modoOperacao);
        }
    }

    @Override
    public void eventoFechar() {
        // Closing resets the selection to the first point, so the next opening starts there.
        grafico.selecionarPrimeiroItem();
    }

    @Override
    public void eventoCarregar() {
        MotorMapa motorMapa = MotorMapaFactory.getInstance();
        ModoOperacaoEnum modoOperacao = ModoOperacaoEnum.values()[(int) motorMapa.get(MapaEnum.B0_CONFIG_MODO_OPERACAO)];

        // The title follows the curve chosen in popularItensGrafico: MAP correction for the
        // TPS-only mode, TPS correction for the rest.
        if (modoOperacao == ModoOperacaoEnum.ASPIRADO_TPS) {
            setTitulo(R.get("op.azul.correcaomaptps.correcaomap"));
        } else {
            setTitulo(R.get("op.azul.correcaomaptps.correcaotps"));
        }
    }

}
