/*
 * Presents the battery-voltage injection correction as an editable line chart bound to map field
 * B1_INJ_CORR_BAT, with voltage on one axis and injection time on the other. The chart, its value
 * field and its item list are created once in criarPanelConteudo. Before each map load,
 * eventoAntesCarregarMapa reads the edit mode from the MotorMapa singleton and sets interpolation
 * handling from it. When the mode differs from the previous load, it sets the value field's
 * setIncrDescr value for that mode, rebuilds the points from TensaoBateriaLimiter and refreshes
 * the dataset.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.ModoEdicaoEnum;
import br.com.galnotix.ecumanager.data.limiter.LimiterBase;
import br.com.galnotix.ecumanager.data.limiter.LimiterItem;
import br.com.galnotix.ecumanager.data.limiter.TensaoBateriaLimiter;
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

public class OpcaoMapInjecao_CorrecaoTensaoBateria extends PanelOpcao {

    private GraficoLinha grafico;
    private List<ItemGraficoLinha> itens;
    /**
     * Kept as a field because popularItensGrafico changes its setIncrDescr value each time the
     * edit mode changes.
     */
    private TxtDouble txtCampo;
    private ModoEdicaoEnum ultimoModoEdicao;

    public OpcaoMapInjecao_CorrecaoTensaoBateria() {
        super(R.get("op.azul.correcaotensaobat.caminho"),
                R.get("op.azul.correcaotensaobat.title"),
                ItemOpcaoCor.AZUL);
    }

    @Override
    protected JPanel criarPanelConteudo() {
        DefaultFormBuilder builder = new DefaultFormBuilder(
                new FormLayout("fill:pref:grow", "fill:pref:grow"));

        builder.add(criarGrafico());

        grafico.selecionarPrimeiroItem();

        // Margem
        builder.border(Borders.DIALOG);

        // Constroi
        return builder.getPanel();
    }

    private JPanel criarGrafico() {
        itens = new ArrayList<>();
        // The minMax call limits the field to -0.55..2.0, shown with two decimals by format
        // "0.00". The setIncrDescr value of 0.01 set here is overwritten on the first load, since
        // popularItensGrafico always sets it again.
        txtCampo = new TxtDouble(2, 2).minMax(-0.55, 2.0).setIncrDescr(0.01).format("0.00").fixedSignal().setUsoGrade();

        grafico = new GraficoLinha(
                R.get("op.azul.correcaotensaobat.grafico.tensaobat"),
                R.get("op.azul.correcaotensaobat.grafico.tempoinj"),
                txtCampo,
                itens,
                -0.10, 0.50,
                TipoAjusteRapidoEnum.NENHUM);

        // The "0.00" pattern matches the two decimals of the value field above.
        grafico.definirValoresY(false, "0.00", true);
        grafico.definirUnidadesTitulo("V", "ms");

        grafico.setCampoMapa(MapaEnum.B1_INJ_CORR_BAT);

        return grafico.getPanel();
    }

    private void popularItensGrafico(ModoEdicaoEnum modoEdicao) {
        // Clearing keeps the list object passed to the chart but drops the previous points, so a
        // mode change never leaves duplicates.
        itens.clear();

        LimiterBase limiter = new TensaoBateriaLimiter();
        List<LimiterItem> limiterItens = limiter.getItens();

        // The value passed to setIncrDescr is 0.05 in MODO_SIMPLES and 0.01 in any other mode, so
        // it changes together with the interpolation setting.
        if (modoEdicao == ModoEdicaoEnum.MODO_SIMPLES) {
            txtCampo.setIncrDescr(0.05);
        } else {
            txtCampo.setIncrDescr(0.01);
        }

        // Each point takes the limiter item's formatted value as its label and its position, and
        // starts at 0.0.
        for (LimiterItem limiterItem : limiterItens) {
            itens.add(new ItemGraficoLinha(limiterItem.getValorFormatado(),
                    0.0, limiterItem.getPosicao()));
        }
    }

    @Override
    public void eventoAntesCarregarMapa() {
        MotorMapa motorMapa = MotorMapaFactory.getInstance();

        // The config value is used as an ordinal index; anything outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        ModoEdicaoEnum modoEdicao = ModoEdicaoEnum.values()[(Integer) motorMapa.get(MapaEnum.B0_CONFIG_MODO_EDICAO)];

        // ultimoModoEdicao starts null, so the first load always counts as a change and populates
        // the chart.
        boolean atualizarMapa = false;
        if (modoEdicao != ultimoModoEdicao) {
            atualizarMapa = true;
        }
        ultimoModoEdicao = modoEdicao;

        // Interpolation handling is set on every load, even when the items are not rebuilt.
        grafico.setTratarInterpolacao(modoEdicao == ModoEdicaoEnum.MODO_SIMPLES);

        if (atualizarMapa) {
            // The mode is passed in so the setIncrDescr value is chosen before the points are
            // created and before the dataset is refreshed.
            popularItensGrafico(modoEdicao);
            grafico.atualizarDataset();
        }
    }

    @Override
    public void eventoFechar() {
        grafico.selecionarPrimeiroItem();
    }
}
