/*
 * Presents the engine-temperature injection correction as an editable line chart bound to map
 * field B1_INJ_CORR_TEMP_MOTOR. criarPanelConteudo builds the chart once, over an item list that
 * starts empty. Before each map load, eventoAntesCarregarMapa reads the edit mode from the
 * MotorMapa singleton and sets interpolation handling from it. It refills the points from
 * TemperaturaLimiter only when that mode differs from the one seen on the previous load. Closing
 * the panel selects the first chart item again.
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

public class OpcaoMapInjecao_CorrecaoTempMotor extends PanelOpcao {

    private GraficoLinha grafico;
    private List<ItemGraficoLinha> itens;
    /**
     * Edit mode seen on the previous load; it is null until the first eventoAntesCarregarMapa, so
     * that first call always populates the chart.
     */
    private ModoEdicaoEnum ultimoModoEdicao;

    public OpcaoMapInjecao_CorrecaoTempMotor() {
        super(R.get("op.azul.correcaotempmotor.caminho"),
                R.get("op.azul.correcaotempmotor.title"),
                ItemOpcaoCor.AZUL);
    }

    @Override
    protected JPanel criarPanelConteudo() {
        DefaultFormBuilder builder = new DefaultFormBuilder(
                new FormLayout("fill:pref:grow", "fill:pref:grow"));

        builder.add(criarGrafico());

        // Must come after criarGrafico, because that is where the grafico field is assigned;
        // calling it earlier would throw NullPointerException.
        grafico.selecionarPrimeiroItem();

        // Margem
        builder.border(Borders.DIALOG);

        // Constroi
        return builder.getPanel();
    }

    private JPanel criarGrafico() {
        // This list object is passed to the GraficoLinha constructor below, and
        // popularItensGrafico clears and refills it rather than replacing it, so the same
        // reference stays in use.
        itens = new ArrayList<>();
        TxtDouble txtCampo = new TxtPorcentagem().fixedSignal().setUsoGrade();

        grafico = new GraficoLinha(
                R.get("op.azul.correcaotempmotor.grafico.tempmotor"),
                R.get("op.azul.correcaotempmotor.grafico.correcaoinj"),
                txtCampo,
                itens,
                -5.0, 5.0,
                TipoAjusteRapidoEnum.PORCENTAGEM);

        grafico.definirValoresY(false, "0.0", true);
        grafico.definirUnidadesTitulo("ºC", "%");

        grafico.setCampoMapa(MapaEnum.B1_INJ_CORR_TEMP_MOTOR);

        return grafico.getPanel();
    }

    private void popularItensGrafico() {
        // Clearing first stops a second mode change from appending another full set of points
        // after the old ones.
        itens.clear();

        LimiterBase limiter = new TemperaturaLimiter();
        List<LimiterItem> limiterItens = limiter.getItens();
        for (LimiterItem limiterItem : limiterItens) {
            // One point per limiter item, using its formatted value as the label, 0.0 as the
            // starting y value and its position.
            itens.add(new ItemGraficoLinha(limiterItem.getValorFormatado(),
                    0.0, limiterItem.getPosicao()));
        }
    }

    @Override
    public void eventoAntesCarregarMapa() {
        MotorMapa motorMapa = MotorMapaFactory.getInstance();

        // The stored config value is used as an ordinal index; a value outside
        // 0..values().length-1 throws ArrayIndexOutOfBoundsException.
        ModoEdicaoEnum modoEdicao = ModoEdicaoEnum.values()[(Integer) motorMapa.get(MapaEnum.B0_CONFIG_MODO_EDICAO)];

        boolean atualizarMapa = false;
        if (modoEdicao != ultimoModoEdicao) {
            atualizarMapa = true;
        }
        ultimoModoEdicao = modoEdicao;

        // This runs on every load, not only on a mode change, so interpolation handling always
        // follows the current mode.
        grafico.setTratarInterpolacao(modoEdicao == ModoEdicaoEnum.MODO_SIMPLES);

        // Items are rebuilt only on a mode change, so a load with an unchanged mode does not reset
        // the chart's points.
        if (atualizarMapa) {
            popularItensGrafico();
            grafico.atualizarDataset();
        }
    }

    @Override
    public void eventoFechar() {
        grafico.selecionarPrimeiroItem();
    }
}
