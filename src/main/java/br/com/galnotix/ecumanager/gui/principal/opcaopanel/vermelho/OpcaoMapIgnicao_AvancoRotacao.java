/*
 * Shows ignition advance per rpm as an editable line chart bound to MapaEnum.B1_IGN_AVANCO_RPM.
 * criarPanelConteudo builds the chart around the list itens, which starts empty. The chart keeps
 * that same list, so eventoAntesCarregarMapa fills it in place from an RpmLimiter and then has the
 * chart rebuild its dataset. Before each map load, the edit mode and rpm limit read from the
 * MotorMapa instance are compared with the last pair seen, and the items are rebuilt only when one
 * of them differs. criarPanelConteudo must run before the two event methods, because both
 * dereference grafico.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.vermelho;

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
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

// Avanço de Ignição por Rotação (Gráfico de linha)
public class OpcaoMapIgnicao_AvancoRotacao extends PanelOpcao
{
    private GraficoLinha grafico;

    /**
     * Handed to grafico by reference and not reassigned after creation: popularItensGrafico clears
     * and refills it, and the chart picks up the new contents when atualizarDataset is called.
     */
    private List<ItemGraficoLinha> itens;

    // Controla o atualizar o mapa
    private ModoEdicaoEnum ultimoModoEdicao;
    /**
     * Held as a double although the limit is read as an Integer; the comparison widens the int, so
     * 6500 and 6500.0 count as equal.
     */
    private double ultimoLimiteMapaRpm;

    public OpcaoMapIgnicao_AvancoRotacao()
    {
        super(R.get("op.vermelho.avancoporrpm.caminho"),
              R.get("op.vermelho.avancoporrpm.title"),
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

        // The cell editor allows -15 to 48.75 in 0.25 steps, which is (48.75 + 15) / 0.25 = 255
        // steps.
        TxtDouble txtCampo = new TxtDouble(2, 2).minMax(-15, 48.75)
                                                .setIncrDescr(0.25)
                                                .format("0.00")
                                                .setUsoGrade();

        grafico = new GraficoLinha(R.get("op.vermelho.avancoporrpm.grafico.rpm"),
                                   R.get("op.vermelho.avancoporrpm.grafico.ign"),
                                   txtCampo,
                                   itens,
                                   -5, 5,
                                   TipoAjusteRapidoEnum.GRAUS_APMS);
        grafico.definirValoresY(false, "0.00", false);
        grafico.definirUnidadesTitulo("rpm", "ºAPMS");
        grafico.setCampoMapa(MapaEnum.B1_IGN_AVANCO_RPM);
        return grafico.getPanel();
    }

    private void popularItensGrafico()
    {
        itens.clear();
        LimiterBase limiter = new RpmLimiter();
        List<LimiterItem> limiterItens = limiter.getItens();
        for (LimiterItem limiterItem : limiterItens)
            itens.add(new ItemGraficoLinha(limiterItem.getValorFormatado(), 0, limiterItem.getPosicao()));
    }

    @Override
    public void eventoAntesCarregarMapa()
    {
        MotorMapa motorMapa = MotorMapaFactory.getInstance();

        // The stored edit mode is used as an ordinal index into ModoEdicaoEnum. A value outside
        // the enum's range throws ArrayIndexOutOfBoundsException, and a stored value that is not
        // an Integer throws ClassCastException.
        ModoEdicaoEnum modoEdicao = ModoEdicaoEnum.values()[((Integer) motorMapa.get(MapaEnum.B0_CONFIG_MODO_EDICAO))];
        int limiteMapaRpm = (Integer) motorMapa.get(MapaEnum.B0_CONFIG_LIMITE_MAPA_RPM);

        boolean atualizarMapa = false;
        // On the first call ultimoModoEdicao is null, so the mode differs and the items get built;
        // later calls rebuild only when the mode or the limit changed since the previous call.
        if (modoEdicao != ultimoModoEdicao)
            atualizarMapa = true;
        else if (limiteMapaRpm != ultimoLimiteMapaRpm)
            atualizarMapa = true;

        ultimoModoEdicao = modoEdicao;
        ultimoLimiteMapaRpm = limiteMapaRpm;

        // Runs on every call, not only on a rebuild, so the interpolation flag follows the current
        // mode even when the items are kept.
        grafico.setTratarInterpolacao(modoEdicao == ModoEdicaoEnum.MODO_SIMPLES);

        if (atualizarMapa)
        {
            // The list is refilled before atualizarDataset so that the dataset is rebuilt from the
            // new items.
            popularItensGrafico();
            grafico.atualizarDataset();
        }
    }

    @Override
    public void eventoFechar()
    {
        grafico.selecionarPrimeiroItem();
    }
}
