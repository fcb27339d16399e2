/*
 * Shows coil dwell per rpm as an editable line chart bound to MapaEnum.B1_IGN_DWELL. criarGrafico
 * fills itens from a CargaBobinaLimiter before it creates the chart. The class has no
 * eventoAntesCarregarMapa override, so the items are built once when the panel is created and then
 * kept. Each item carries its own minimum, maximum and increment, chosen by the item's position in
 * the limiter's list, and the chart is told to honour per-item limits.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.vermelho;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.limiter.CargaBobinaLimiter;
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

// Cargas de Bobina
public class OpcaoMapIgnicao_CargasBobina extends PanelOpcao
{
    private GraficoLinha grafico;
    /**
     * Filled in popularItensGrafico before it is handed to the GraficoLinha constructor, so the
     * chart starts out with its items.
     */
    private List<ItemGraficoLinha> itens;

    public OpcaoMapIgnicao_CargasBobina()
    {
        super(R.get("op.vermelho.cargabobina.caminho"),
              R.get("op.vermelho.cargabobina.title"),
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
        popularItensGrafico();

        // The shared editor range of 1 to 51 covers every per-item range set in
        // popularItensGrafico, from the lowest minimum (1) to the highest maximum (51).
        TxtDouble txtCampo = new TxtDouble(2, 2).minMax(1, 51)
                                                .format("0.00")
                                                .setUsoGrade();

        grafico = new GraficoLinha(R.get("op.vermelho.cargabobina.grafico.rpm"),
                                   R.get("op.vermelho.cargabobina.grafico.dwell"),
                                   txtCampo,
                                   itens,
                                   0, 5,
                                   TipoAjusteRapidoEnum.NENHUM);
        grafico.definirValoresY(false, "0.00", false);
        grafico.definirUnidadesTitulo("rpm", "ms");
        // Enabled to go with the per-item minimum, maximum and increment passed to each
        // ItemGraficoLinha.
        grafico.setTrataMinMaxIndividual(true);
        grafico.setCampoMapa(MapaEnum.B1_IGN_DWELL);
        return grafico.getPanel();
    }

    private void popularItensGrafico()
    {
        itens.clear();
        LimiterBase limiter = new CargaBobinaLimiter();
        List<LimiterItem> limiterItens = limiter.getItens();

        // pos counts items in limiter order. Only positions 0 and 1 get their own ranges, and
        // every later item shares the third range.
        int pos = 0;
        for (LimiterItem limiterItem : limiterItens)
        {
            double minValue, maxValue, incremento;

            // Each tier halves the previous one and keeps 235 steps: (51 - 4) / 0.2, (25.5 - 2) /
            // 0.1 and (12.75 - 1) / 0.05 all equal 235. An empty limiter list leaves itens empty.
            if (pos == 0)
            {
                minValue = 4;
                maxValue = 51;
                incremento = 0.2;
            }
            else if (pos == 1)
            {
                minValue = 2;
                maxValue = 25.5;
                incremento = 0.1;
            }
            else
            {
                minValue = 1;
                maxValue = 12.75;
                incremento = 0.05;
            }
            // Incremented after the range is picked, so the first item gets the pos 0 tier and the
            // second the pos 1 tier.
            pos++;

            itens.add(new ItemGraficoLinha(limiterItem.getValorFormatado(), 0,
                                           limiterItem.getPosicao(),
                                           minValue, maxValue, incremento));
        }
    }

    @Override
    public void eventoFechar()
    {
        // Runs when the panel is closed.
        grafico.selecionarPrimeiroItem();
    }
}
