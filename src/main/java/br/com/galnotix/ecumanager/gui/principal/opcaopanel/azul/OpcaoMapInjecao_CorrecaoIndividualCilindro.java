/*
 * Builds an option panel for editing each cylinder's injection correction against RPM in one line
 * chart, with one series per cylinder and at most five. criarPanelConteudo stacks three warning
 * panels above a data panel that holds an on/off check and the chart. eventoAntesCarregarMapa
 * rebuilds the RPM points when the RPM map limit changes. It also remaps cylinders to series when
 * the firing order or cylinder count changes. eventoCarregar reads the same configuration to
 * choose which warnings or data to show, and the check then shows or hides the chart. The ultimo*
 * fields keep the last values seen, so unchanged settings cause no rework.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul;

import br.com.galnotix.ecumanager.data.FiringOrderTratamento;
import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.FiringOrderEnum;
import br.com.galnotix.ecumanager.data.limiter.LimiterBase;
import br.com.galnotix.ecumanager.data.limiter.LimiterItem;
import br.com.galnotix.ecumanager.data.limiter.RpmAjusteIndividualLimiter;
import br.com.galnotix.ecumanager.gui.chart.linha.GraficoLinha;
import br.com.galnotix.ecumanager.gui.chart.linha.ItemGraficoLinha;
import br.com.galnotix.ecumanager.gui.chart.linha.ajusterapido.TipoAjusteRapidoEnum;
import br.com.galnotix.ecumanager.gui.control.CheckCampo;
import br.com.galnotix.ecumanager.gui.control.TxtDouble;
import br.com.galnotix.ecumanager.gui.control.TxtPorcentagem;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Opção de painel: Correção individual por cilindro
 */
public class OpcaoMapInjecao_CorrecaoIndividualCilindro extends PanelOpcao {
    /**
     * Shown whenever the chart cannot be used, that is, when either individual injectors or a
     * firing order is missing.
     */
    private JPanel panelAviso;
    private JPanel panelAvisoSemInjetores;
    private JPanel panelAvisoSemOrdemIgnicao;
    private JPanel panelDados;
    private JPanel panelGrafico;
    private CheckCampo chkAtivado;
    private GraficoLinha grafico;
    private List<ItemGraficoLinha> itens;
    private MapaEnum[] camposMapa;
    /**
     * Starts at -1, so the first call to eventoAntesCarregarMapa fills the chart points unless the
     * map limit itself reads -1.
     */
    private int ultimoLimiteMapaRpm = -1;
    private int ultimoNumCilindros;
    /**
     * The chart is only remapped when a firing order is configured, so this starting value always
     * differs on the first remap and forces it.
     */
    private FiringOrderEnum ultimaOrdemIgnicao = FiringOrderEnum.FIRING_ORDER_NAO_CONFIGURADA;
    /**
     * Turns a position in the firing order into the cylinder number fired at that position.
     */
    private FiringOrderTratamento firingOrderTratamento;

    /**
     * Construtor
     */
    public OpcaoMapInjecao_CorrecaoIndividualCilindro() {
        super(R.get("op.azul.correcaoindividualcilindro.caminho"), R.get("op.azul.correcaoindividualcilindro.title"), ItemOpcaoCor.AZUL);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected JPanel criarPanelConteudo() {
        firingOrderTratamento = new FiringOrderTratamento();
        // Must be set before criarPanelDados runs, because criarGrafico passes this array to the
        // chart; its five entries are the largest number of series.
        camposMapa = new MapaEnum[] {MapaEnum.B2_INJ_CORR_INDIVIDUAL_1, MapaEnum.B2_INJ_CORR_INDIVIDUAL_2,
            MapaEnum.B2_INJ_CORR_INDIVIDUAL_3, MapaEnum.B2_INJ_CORR_INDIVIDUAL_4, MapaEnum.B2_INJ_CORR_INDIVIDUAL_5};

        // Three pref rows take the warnings in the order they are appended below, and the last row
        // grows to hold the data panel.
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow", 
                "pref, pref, pref,fill:pref:grow"));

        builder.append(criarPanelAviso());
        builder.append(criarPanelAvisoSemInjetoresIndividuais());
        builder.append(criarPanelAvisoSemOrdemIgnicao());
        builder.append(criarPanelDados());

        builder.border(Borders.DIALOG);
        return builder.getPanel();
    }

    /**
     * Painel de aviso
     */
    private JPanel criarPanelAviso() {
        ImageIcon img = new ImageIcon(getClass().getResource("/images/aviso.png"));

        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref"));
        builder.append(new JLabel(img));
        builder.appendTitle(R.get("op.azul.correcaoindividualcilindro.msgaviso"));

        JPanel panel = builder.getPanel();
        // Visibility is decided later in eventoCarregar from the engine configuration.
        panel.setVisible(false); // inicia invisível

        this.panelAviso = panel;
        return panel;
    }

    /**
     * Painel de aviso de sem saídas individuais
     */
    private JPanel criarPanelAvisoSemInjetoresIndividuais() {
        ImageIcon img = new ImageIcon(getClass().getResource("/images/info.png"));

        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref", "6dlu, pref"));
        builder.nextRow();
        builder.append(new JLabel(img));
        builder.appendTitle(R.get("op.azul.correcaoindividualcilindro.msgsemsaidasindividuais"));

        JPanel panel = builder.getPanel();
        panel.setVisible(false); // inicia invisível

        this.panelAvisoSemInjetores = panel;
        return panel;
    }

    /**
     * Painel de aviso de sem ordem de ignição
     */
    private JPanel criarPanelAvisoSemOrdemIgnicao() {
        ImageIcon img = new ImageIcon(getClass().getResource("/images/info.png"));

        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref", "6dlu, pref"));
        builder.nextRow();
        builder.append(new JLabel(img));
        builder.appendTitle(R.get("op.azul.correcaoindividualcilindro.msgsemordemignicao"));

        JPanel panel = builder.getPanel();
        panel.setVisible(false); // inicia invisível

        this.panelAvisoSemOrdemIgnicao = panel;
        return panel;
    }

    /**
     * Painel de dados
     */
    private JPanel criarPanelDados() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow", "pref, 4dlu, fill:pref:grow"));
        builder.append(criarCheckAtivado());
        builder.nextRow();
        builder.append(criarPanelGrafico());
        // Only valid after criarPanelGrafico, because grafico is created inside it.
        grafico.selecionarPrimeiroItem();

        JPanel panel = builder.getPanel();
        this.panelDados = panel;
        return panel;
    }

    /**
     * Painel com o gráfico
     */
    private JPanel criarPanelGrafico() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow", "pref, 4dlu, fill:pref:grow"));
        builder.appendSeparator();
        builder.nextRow();
        builder.append(criarGrafico());

        JPanel panel = builder.getPanel();
        // Shown only while the activation check is selected, via tratarCampoAtivado.
        panel.setVisible(false); // inicia invisível

        this.panelGrafico = panel;
        return panel;
    }

    /**
     * Check se está ou não ativado
     */
    private CheckCampo criarCheckAtivado() {
        CheckCampo chk = new CheckCampo(R.get("op.azul.correcaoindividualcilindro.ativado")).setCampoMapa(MapaEnum.B2_INJ_CORR_INDIVIDUAL_LIG_DESLIG);
        // Every change of the check re-evaluates whether the chart is visible.
        chk.addChangeListener(e -> tratarCampoAtivado());
        this.chkAtivado = chk;
        return chk;
    }

    /**
     * Gráfico
     */
    private JPanel criarGrafico() {
        itens = new ArrayList<>();

        TxtDouble txtCampo = new TxtPorcentagem().fixedSignal().setUsoGrade();
        // Typed values in the grid are limited to -30 % to +30 %, wider than the chart's initial
        // -10 to 10 range.
        txtCampo.minMax(-30d, 30d);

        // The itens list handed over here is later cleared and refilled in place by
        // popularItensGrafico, so the field is never reassigned.
        grafico = new GraficoLinha(R.get("op.azul.correcaorpm.grafico.rpm"), R.get("op.azul.correcaorpm.grafico.correcaoinj"), txtCampo, itens, -10d, 10d, TipoAjusteRapidoEnum.PORCENTAGEM);
        grafico.setHabilitarRangeMinMax(true);
        grafico.definirValoresY(false, "0.0", true);
        grafico.definirUnidadesTitulo("rpm", "%");
        grafico.setCamposMapa(camposMapa);
        // One colour per series, in the same order as the five map fields in camposMapa.
        grafico.setCoresSeries(new Color[]{Color.YELLOW, Color.WHITE, new Color(30, 144, 255), new Color(0, 128, 0), new Color(207, 57, 58)});
        return grafico.getPanel();
    }

    /**
     * Popular dados do gráfico
     */
    private void popularItensGrafico() {
        // Cleared first so that repeated calls replace the points instead of appending duplicates.
        itens.clear();

        LimiterBase limiter = new RpmAjusteIndividualLimiter();
        List<LimiterItem> limiterItens = limiter.getItens();

        for (LimiterItem limiterItem : limiterItens) {
            // Each limiter item becomes one chart point labelled with its formatted RPM, a
            // starting value of 0 and its position.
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
        int numCilindros = (int) motorMapa.get(MapaEnum.B0_CONFIG_CILINDROS);
        int qtdInjectoresBancadaA = (int) motorMapa.get(MapaEnum.B2_CONFIG2_QTDE_SAIDAS_BANCADA_A);
        FiringOrderEnum ordemIgnicao = FiringOrderEnum.getByCodigo((int) motorMapa.get(MapaEnum.B2_CONFIG2_ORDEM_IGNICAO));
        // Individual injection means bank A has exactly one output per cylinder; for example, 4
        // cylinders with 4 outputs qualifies, while 4 cylinders with 2 outputs hides the chart.
        boolean injetoresIndividuais = numCilindros == qtdInjectoresBancadaA;
        boolean semOrdemIgnicao = ordemIgnicao == FiringOrderEnum.FIRING_ORDER_NAO_CONFIGURADA;
        boolean exibir = injetoresIndividuais & !semOrdemIgnicao;
        int limiteMapaRpm = (int) motorMapa.get(MapaEnum.B0_CONFIG_LIMITE_MAPA_RPM);
        // The points are rebuilt whenever the RPM limit changes, even while the chart is hidden,
        // so they are already current when it is shown.
        if (limiteMapaRpm != ultimoLimiteMapaRpm) {
            ultimoLimiteMapaRpm = limiteMapaRpm;
            popularItensGrafico();
            grafico.atualizarDataset();
        }

        // Remapping is skipped when the chart cannot be shown, so ultimaOrdemIgnicao and
        // ultimoNumCilindros only record states that were actually displayed.
        if (exibir && (ordemIgnicao != ultimaOrdemIgnicao || numCilindros != ultimoNumCilindros)) {
            // Verificar se tipos motor e ordem ignição foram alteradas
            ultimaOrdemIgnicao = ordemIgnicao;
            ultimoNumCilindros = numCilindros;

            // Associa cada cilindro da ordem de ignição ao índice do campo do mapa
            HashMap<Integer, Integer> mapCilindros = new HashMap<>();
            // Keeps only the first numCilindros of the five fields, so the chart gets one series
            // per cylinder.
            MapaEnum[] campos = new MapaEnum[numCilindros];

            for (int i = 0; i < numCilindros; i++) {
                // Maps firing position i+1 to its cylinder, then records cylinder to series index;
                // for example, if position 2 fires cylinder 3, the entry is 3 to 1 and series 1
                // edits camposMapa[1].
                int cilindro = firingOrderTratamento.retornaFiringOrderPosicao(ordemIgnicao.getCodigo(), i + 1);
                mapCilindros.put(cilindro, i);
                campos[i] = camposMapa[i];
            }

            grafico.setCamposMapa(campos);
            grafico.setMapCilindros(mapCilindros);
            // After remapping, the view goes back to the first series, cylinder 1 and the first
            // point, the same reset that eventoFechar does.
            grafico.alterarSerieGrafico(0);
            grafico.setarNumeroCilindro(1);
            grafico.selecionarPrimeiroItem();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void eventoCarregar() {
        ModeloECU modeloEcu = MotorMapaFactory.getInstance().getModeloECU();
        // Other ECU models leave this option for the welcome panel, and no panel visibility is
        // changed.
        if (modeloEcu != ModeloECU.BOX_INJECT) {
            TelaPrincipal.instance.abrirPanelWelcome();
            return;
        }

        MotorMapa motorMapa = MotorMapaFactory.getInstance();
        // Same derivation as in eventoAntesCarregarMapa, repeated so the warnings match the
        // configuration just loaded.
        int numCilindros = (int) motorMapa.get(MapaEnum.B0_CONFIG_CILINDROS);
        int qtdInjectoresBancadaA = (int) motorMapa.get(MapaEnum.B2_CONFIG2_QTDE_SAIDAS_BANCADA_A);
        FiringOrderEnum ordemIgnicao = FiringOrderEnum.getByCodigo((int) motorMapa.get(MapaEnum.B2_CONFIG2_ORDEM_IGNICAO));
        boolean injetoresIndividuais = numCilindros == qtdInjectoresBancadaA;
        boolean semOrdemIgnicao = ordemIgnicao == FiringOrderEnum.FIRING_ORDER_NAO_CONFIGURADA;
        boolean exibir = injetoresIndividuais & !semOrdemIgnicao;
        // Visibility changes are posted to the Swing event thread, using values computed before
        // posting.
        SwingUtilities.invokeLater(() -> {
            // Both conditions can fail at once; for example, with no individual injectors and no
            // firing order, the general warning and both specific warnings all show.
            panelAviso.setVisible(!exibir);
            panelAvisoSemInjetores.setVisible(!injetoresIndividuais);
            panelAvisoSemOrdemIgnicao.setVisible(semOrdemIgnicao);
            panelDados.setVisible(exibir);
        });

        if (exibir) {
            // Reapplies the check's state so the chart's visibility matches it when the data panel
            // appears.
            tratarCampoAtivado();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void eventoFechar() {
        // Closing resets the chart to its first series, cylinder 1 and the first point.
        grafico.alterarSerieGrafico(0);
        grafico.setarNumeroCilindro(1);
        grafico.selecionarPrimeiroItem();
    }

    /**
     * Tratar alterações no campo ativado
     */
    private void tratarCampoAtivado() {
        // The selection is read immediately and captured by the lambda, so the later event-thread
        // update uses this value.
        boolean isAtivado = chkAtivado.isSelected();
        SwingUtilities.invokeLater(() -> {
            panelGrafico.setVisible(isAtivado);
        });
    }
}
