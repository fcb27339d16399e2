/*
 * Shows ignition correction per MAP pressure in bar as an editable line chart bound to
 * MapaEnum.B1_IGN_CORR_MAP. The chart is created around an empty list. Before each map load,
 * eventoAntesCarregarMapa reads the edit mode and the MAP limit from the MotorMapa instance. If
 * either differs from the last values seen, it refills the list from a BarLimiter and has the
 * chart rebuild its dataset. The interpolation flag is updated on every load. criarPanelConteudo
 * must run before the event methods, which use grafico.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.vermelho;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.ModoEdicaoEnum;
import br.com.galnotix.ecumanager.data.limiter.BarLimiter;
import br.com.galnotix.ecumanager.data.limiter.LimiterBase;
import br.com.galnotix.ecumanager.data.limiter.LimiterItem;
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

// Correção de Ignição por MAP
public class OpcaoMapIgnicao_CorrecaoMap extends PanelOpcao
{
    private GraficoLinha grafico;
    /**
     * Handed to grafico by reference; popularItensGrafico clears and refills it rather than
     * replacing it, so the chart sees the new items after atualizarDataset.
     */
    private List<ItemGraficoLinha> itens;

    // Controla o atualizar o mapa
    private ModoEdicaoEnum ultimoModoEdicao;
    /**
     * Compared with exact double equality, so any change in the stored Double value, however
     * small, triggers a rebuild.
     */
    private double ultimoLimiteMapaMap;

    public OpcaoMapIgnicao_CorrecaoMap()
    {
        super(R.get("op.vermelho.correcaomap.caminho"),
              R.get("op.vermelho.correcaomap.title"),
              ItemOpcaoCor.VERMELHO);
    }

    @Override
    protected JPanel criarPanelConteudo()
    {
        FormLayout layout = new FormLayout("fill:pref:grow",
                                           "fill:pref:grow");
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);

        builder.add(criarGrafico());

        grafico.selecionarPrimeiroItem();

        builder.border(Borders.DIALOG);

        return builder.getPanel();
    }

    private JPanel criarGrafico()
    {
        itens = new ArrayList<>();

        // The correction may be negative: -20 to 43.75 in 0.25 steps spans (43.75 + 20) / 0.25 =
        // 255 steps. The value is shown with a fixed sign.
        TxtDouble txtCampo = new TxtDouble(2, 2).minMax(-20, 43.75)
                                                .setIncrDescr(0.25)
                                                .format("0.00")
                                                .fixedSignal()
                                                .setUsoGrade();

        grafico = new GraficoLinha(R.get("op.vermelho.correcaomap.grafico.map"),
                                   R.get("op.vermelho.correcaomap.grafico.correcaoign"),
                                   txtCampo,
                                   itens,
                                   -5, 5,
                                   TipoAjusteRapidoEnum.GRAUS_APMS_CORRECAO);
        grafico.definirValoresY(false, "0.00", true);
        grafico.definirUnidadesTitulo("bar", "ºAPMS");
        grafico.setCampoMapa(MapaEnum.B1_IGN_CORR_MAP);
        return grafico.getPanel();
    }

    private void popularItensGrafico()
    {
        itens.clear();
        LimiterBase limiter = new BarLimiter();
        List<LimiterItem> limiterItens = limiter.getItens();
        for (LimiterItem limiterItem : limiterItens)
            itens.add(new ItemGraficoLinha(limiterItem.getValorFormatado(), 0, limiterItem.getPosicao()));
    }

    @Override
    public void eventoAntesCarregarMapa()
    {
        MotorMapa motorMapa = MotorMapaFactory.getInstance();

        // The stored edit mode is an ordinal index into ModoEdicaoEnum. An out-of-range value
        // throws ArrayIndexOutOfBoundsException, and a value that is not an Integer throws
        // ClassCastException.
        ModoEdicaoEnum modoEdicao = ModoEdicaoEnum.values()[((Integer) motorMapa.get(MapaEnum.B0_CONFIG_MODO_EDICAO))];
        // Read as a Double, so the cast fails with ClassCastException if the map stores another
        // type under this key.
        double limiteMapaMap = (Double) motorMapa.get(MapaEnum.B0_CONFIG_LIMITE_MAPA_MAP_FLASH);

        boolean atualizarMapa = false;
        // On the first call ultimoModoEdicao is null, so the mode differs and the items get built;
        // after that, only a changed mode or MAP limit causes a rebuild.
        if (modoEdicao != ultimoModoEdicao)
            atualizarMapa = true;
        else if (limiteMapaMap != ultimoLimiteMapaMap)
            atualizarMapa = true;

        ultimoModoEdicao = modoEdicao;
        ultimoLimiteMapaMap = limiteMapaMap;

        // Set on every load, independent of the rebuild decision, so it always matches the current
        // mode.
        grafico.setTratarInterpolacao(modoEdicao == ModoEdicaoEnum.MODO_SIMPLES);

        if (atualizarMapa)
        {
            // The list is refilled first so that atualizarDataset builds from the new items.
            popularItensGrafico();
            grafico.atualizarDataset();
        }
    }

    @Override
    public void eventoFechar()
    {
        // Runs when the panel is closed.
        grafico.selecionarPrimeiroItem();
    }
}
