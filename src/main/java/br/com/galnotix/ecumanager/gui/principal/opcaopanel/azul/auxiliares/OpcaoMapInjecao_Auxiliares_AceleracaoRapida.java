/*
 * Builds the quick-acceleration panel for auxiliary injection: a form of checkboxes, numeric
 * fields and combos, each bound to one engine map entry through setCampoMapa. criarPanelConteudo
 * lays the rows out, calling one creator method per control, and each creator also stores its
 * control in a field. eventoCarregar uses one of those fields, the bank combo, so it relies on
 * criarPanelConteudo having already run. On load it reads the bank-B mode from the shared
 * MotorMapa instance and, unless bank B is independent, narrows the bank combo to the single "A"
 * option and writes it back to the map.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul.auxiliares;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.ModoBancadaBEnum;
import br.com.galnotix.ecumanager.gui.control.CheckCampo;
import br.com.galnotix.ecumanager.gui.control.TxtDouble;
import br.com.galnotix.ecumanager.gui.control.TxtInt;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampo;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampoModel;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class OpcaoMapInjecao_Auxiliares_AceleracaoRapida extends PanelOpcao {

    /**
     * These control fields stay null until their creator methods run from criarPanelConteudo.
     */
    private CheckCampo chkAceleracaoRapida_Ativado;
    private TxtDouble txtAceleracaoRapida_MotorFrio;
    private TxtDouble txtAceleracaoRapida_MotorQuente;
    private ComboCampo cboAceleracaoRapida_AceleracaoRapidaPor;
    private TxtInt txtAceleracaoRapida_QuandoVariar;
    private TxtInt txtAceleracaoRapida_AbaixoDe;
    private TxtInt txtAceleracaoRapida_DuracaoMotorFrio;
    private TxtInt txtAceleracaoRapida_DuracaoMotorQuente;
    private TxtInt txtAceleracaoRapida_ReducaoFrio;
    private TxtInt txtAceleracaoRapida_ReducaoQuente;
    private CheckCampo chkAceleracaoRapida_ProporcionalPosInicial;
    private CheckCampo chkAceleracaoRapida_AtrasarIgnicao;
    private TxtDouble txtAceleracaoRapida_AvancoMinimo;
    private TxtDouble txtAceleracaoRapida_SuavizarPor;
    private ComboCampo cboAceleracaoRapida_Bancada;

    /**
     * The five columns are the right-aligned label, a gap, the control, a gap and the unit label;
     * controls appended with a span of 3 cover the control, gap and unit columns.
     */
    private final String LAYOUT_POSITION = "right:140, 4dlu, pref, 4dlu, 185dlu";

    /**
     * Path and title text come from resource keys, and the panel is tagged with the blue option
     * colour.
     */
    public OpcaoMapInjecao_Auxiliares_AceleracaoRapida() {
        super(R.get("op.azul.auxiliares.aceleracaorapida.caminho"), R
                .get("op.azul.auxiliares.aceleracaorapida.title"),
                ItemOpcaoCor.AZUL);
    }

    @Override
    protected JPanel criarPanelConteudo() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(
                LAYOUT_POSITION));

        builder.appendSeparator(R.get("op.azul.auxiliares.sep.aceleracaorapida"));
        // An empty label plus a span of 3 lets the checkbox use the width of the control and unit
        // columns.
        builder.append("", criarCheckAceleracaoRapida_Ativado(), 3);
        builder.append(R.get("op.azul.auxiliares.motorfrio"), criarCampoAceleracaoRapida_MotorFrio(),
                new JLabel("ms"));
        builder.append(R.get("op.azul.auxiliares.motorquente"),
                criarCampoAceleracaoRapida_MotorQuente(), new JLabel("ms"));
        // The empty JLabel fills the unit cell so this row keeps the same three cells as the rows
        // that show a unit.
        builder.append(R.get("op.azul.auxiliares.aceleracaorapidapor"),
                criarComboAceleracaoRapida_AceleracaoRapidaPor(), new JLabel());
        builder.append(R.get("op.azul.auxiliares.quandovariar"), criarCampoAceleracaoRapida_QuandoVariar(),
                new JLabel("%"));
        builder.append(R.get("op.azul.auxiliares.rpmabaixode"), criarCampoAceleracaoRapida_AbaixoDe(),
                new JLabel("rpm"));
        // Sub-section headings are panels built by criarPanelTitulo, placed with an empty label
        // and a span of 3 like the checkboxes.
        builder.append("", criarPanelTitulo(R.get("op.azul.auxiliares.sep.duracaodurantedesacel")), 3);
        builder.append(R.get("op.azul.auxiliares.motorfrio"),
                criarCampoAceleracaoRapida_DuracaoMotorFrio(),
                new JLabel(R.get("op.azul.auxiliares.nivel")));
        builder.append(R.get("op.azul.auxiliares.motorquente"),
                criarCampoAceleracaoRapida_DuracaoMotorQuente(),
                new JLabel(R.get("op.azul.auxiliares.nivel")));
        builder.append("", criarPanelTitulo(R.get("op.azul.auxiliares.sep.reducaodurantedesacel")), 3);
        builder.append(R.get("op.azul.auxiliares.motorfrio"), criarCampoDesaceleracaoRapida_ReducaoFrio(),
                new JLabel("%"));
        builder.append(R.get("op.azul.auxiliares.motorquente"), criarCampoDesaceleracaoRapida_ReducaoQuente(),
                new JLabel("%"));
        builder.append("", criarCheckDeceleracaoRapida_ProporcionalPosInicial(), 3);
        builder.append("", criarPanelTitulo(R.get("op.azul.auxiliares.atrasoign")), 3);
        builder.append("", criarCheckAceleracaoRapida_AtrasarIgnicao(), 3);
        builder.append(R.get("op.azul.auxiliares.avancomin"), criarCampoAceleracaoRapida_AvancoMin(),
                new JLabel("ºAPMS"));
        builder.append(R.get("op.azul.auxiliares.suavizarpor"), criarCampoAceleracaoRapida_SuavizarPor(),
                new JLabel("s"));
        builder.append(R.get("op.azul.auxiliares.acionarbancada"), criarComboAceleracaoRapida_Bancada(),
                new JLabel());

        // The dialog border is set only after every row is appended, and getPanel then returns the
        // finished form.
        builder.border(Borders.DIALOG);
        return builder.getPanel();
    }

    /**
     * Builds a one-column panel that holds only a title, so a heading can sit inside a single cell
     * of the main form.
     */
    private JPanel criarPanelTitulo(String texto) {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(
                "fill:pref:grow"));
        builder.appendTitle(texto);
        return builder.getPanel();
    }

    private CheckCampo criarCheckAceleracaoRapida_Ativado() {
        chkAceleracaoRapida_Ativado = new CheckCampo();
        chkAceleracaoRapida_Ativado.setText(R.get("op.azul.auxiliares.ativado"));
        chkAceleracaoRapida_Ativado.setCampoMapa(MapaEnum.B1_FLAG_ACC_LIG_DESLIG);
        return chkAceleracaoRapida_Ativado;
    }

    private TxtDouble criarCampoAceleracaoRapida_MotorFrio() {
        // The range 0 to 40.92 with steps of 0.04 gives exactly 1023 steps above zero, shown with
        // two decimals.
        txtAceleracaoRapida_MotorFrio = new TxtDouble(2, 2).minMax(0, 40.92)
                .setIncrDescr(0.04).format("0.00").fixedSignal();
        txtAceleracaoRapida_MotorFrio.setCampoMapa(MapaEnum.B1_INJ_AUX_ACC_TI_FRIO);
        return txtAceleracaoRapida_MotorFrio;
    }

    private TxtDouble criarCampoAceleracaoRapida_MotorQuente() {
        txtAceleracaoRapida_MotorQuente = new TxtDouble(2, 2).minMax(0, 40.92)
                .setIncrDescr(0.04).format("0.00").fixedSignal();
        txtAceleracaoRapida_MotorQuente.setCampoMapa(MapaEnum.B1_INJ_AUX_ACC_TI_QUENTE);
        return txtAceleracaoRapida_MotorQuente;
    }

    private ComboCampo criarComboAceleracaoRapida_AceleracaoRapidaPor() {
        cboAceleracaoRapida_AceleracaoRapidaPor = new ComboCampo();
        // The option order sets the indices: 0 is the MAP option and 1 is the TPS option.
        cboAceleracaoRapida_AceleracaoRapidaPor.setModel(new ComboCampoModel(new String[] {
            R.get("op.azul.auxiliares.aceleracaorapidapor.map"),
            R.get("op.azul.auxiliares.aceleracaorapidapor.tps") }));
        cboAceleracaoRapida_AceleracaoRapidaPor.setCampoMapa(MapaEnum.B1_FLAG_ACC_TPS_MAP);
        return cboAceleracaoRapida_AceleracaoRapidaPor;
    }

    private TxtInt criarCampoAceleracaoRapida_QuandoVariar() {
        // The allowed variation runs from 5 to 95 in steps of 1.
        txtAceleracaoRapida_QuandoVariar = new TxtInt(2).minMax(5, 95).setIncrDescr(1);
        txtAceleracaoRapida_QuandoVariar.setCampoMapa(MapaEnum.B1_INJ_AUX_ACC_VARIACAO);
        return txtAceleracaoRapida_QuandoVariar;
    }

    private TxtInt criarCampoAceleracaoRapida_AbaixoDe() {
        // The RPM limit runs from 0 to 16000 in steps of 100, which is 160 steps.
        txtAceleracaoRapida_AbaixoDe = new TxtInt(5).minMax(0, 16000).setIncrDescr(100)
                .format("#,##0");
        txtAceleracaoRapida_AbaixoDe.setCampoMapa(MapaEnum.B1_INJ_AUX_ACC_RPM_MAX);
        return txtAceleracaoRapida_AbaixoDe;
    }

    private TxtInt criarCampoAceleracaoRapida_DuracaoMotorFrio() {
        // The cold and hot duration fields share the range 0 to 20 in steps of 1, with the level
        // unit shown beside them.
        txtAceleracaoRapida_DuracaoMotorFrio = new TxtInt(5).minMax(0, 20).setIncrDescr(1);
        txtAceleracaoRapida_DuracaoMotorFrio.setCampoMapa(MapaEnum.B2_ACC_DECAIMENTO_FRIO);
        return txtAceleracaoRapida_DuracaoMotorFrio;
    }

    private TxtInt criarCampoAceleracaoRapida_DuracaoMotorQuente() {
        txtAceleracaoRapida_DuracaoMotorQuente = new TxtInt(5).minMax(0, 20).setIncrDescr(1);
        txtAceleracaoRapida_DuracaoMotorQuente.setCampoMapa(MapaEnum.B2_ACC_DECAIMENTO_QUENTE);
        return txtAceleracaoRapida_DuracaoMotorQuente;
    }

    private TxtInt criarCampoDesaceleracaoRapida_ReducaoFrio() {
        // The cold and hot reduction fields share the range 0 to 500 in steps of 5, which is 100
        // steps.
        txtAceleracaoRapida_ReducaoFrio = new TxtInt(5).minMax(0, 500).setIncrDescr(5)
                .format("#,##0");
        txtAceleracaoRapida_ReducaoFrio.setCampoMapa(MapaEnum.B2_ACC_RAPIDA2_ACC_DESACELERACAO_FRIO);
        return txtAceleracaoRapida_ReducaoFrio;
    }

    private TxtInt criarCampoDesaceleracaoRapida_ReducaoQuente() {
        txtAceleracaoRapida_ReducaoQuente = new TxtInt(5).minMax(0, 500).setIncrDescr(5)
                .format("#,##0");
        txtAceleracaoRapida_ReducaoQuente.setCampoMapa(MapaEnum.B2_ACC_RAPIDA2_ACC_DESACELERACAO_QUENTE);
        return txtAceleracaoRapida_ReducaoQuente;
    }

    private CheckCampo criarCheckDeceleracaoRapida_ProporcionalPosInicial() {
        chkAceleracaoRapida_ProporcionalPosInicial = new CheckCampo();
        chkAceleracaoRapida_ProporcionalPosInicial.setText(R
                .get("op.azul.auxiliares.proporcionalposinicial"));
        chkAceleracaoRapida_ProporcionalPosInicial
                .setCampoMapa(MapaEnum.B2_ACC_RAPIDA2_ACC_SUAVIZACAO_LIG_DESLIG);
        return chkAceleracaoRapida_ProporcionalPosInicial;
    }

    private CheckCampo criarCheckAceleracaoRapida_AtrasarIgnicao() {
        chkAceleracaoRapida_AtrasarIgnicao = new CheckCampo();
        chkAceleracaoRapida_AtrasarIgnicao.setText(R
                .get("op.azul.auxiliares.atrasarigndesacel"));
        chkAceleracaoRapida_AtrasarIgnicao
                .setCampoMapa(MapaEnum.B2_ACC_RAPIDA2_ACC_DESACELERACAO_IGN_LIG_DESLIG);
        return chkAceleracaoRapida_AtrasarIgnicao;
    }

    private TxtDouble criarCampoAceleracaoRapida_AvancoMin() {
        // This field, unlike the injection-time fields, accepts negatives: -10 to 25 in steps of
        // 0.25, which is 140 steps.
        txtAceleracaoRapida_AvancoMinimo = new TxtDouble(2, 2).minMax(-10, 25)
                .setIncrDescr(0.25).format("0.00");
        txtAceleracaoRapida_AvancoMinimo.setCampoMapa(MapaEnum.B2_ACC_RAPIDA2_ACC_DESACELERACAO_AVANCO_IGN);
        return txtAceleracaoRapida_AvancoMinimo;
    }

    private TxtDouble criarCampoAceleracaoRapida_SuavizarPor() {
        // The range 0.1 to 2.5 in steps of 0.1 gives 25 values; zero is excluded by the minimum.
        txtAceleracaoRapida_SuavizarPor = new TxtDouble(1, 1).minMax(0.1, 2.5)
                .setIncrDescr(0.1).format("0.0");
        txtAceleracaoRapida_SuavizarPor.setCampoMapa(MapaEnum.B2_ACC_RAPIDA2_ACC_DESACELERACAO_IGN_TEMPO);
        return txtAceleracaoRapida_SuavizarPor;
    }

    private ComboCampo criarComboAceleracaoRapida_Bancada() {
        cboAceleracaoRapida_Bancada = new ComboCampo();
        // The indices are 0 for "A+B", 1 for "A" and 2 for "B"; tratarComboBancadaSimultanea
        // filters by these indices.
        cboAceleracaoRapida_Bancada.setModel(new ComboCampoModel(new String[] {
            "A+B", "A", "B" }));
        cboAceleracaoRapida_Bancada.setCampoMapa(MapaEnum.B1_INJ_AUX_ACC_BANCADAS);
        return cboAceleracaoRapida_Bancada;
    }

    @Override
    public void eventoCarregar() {
        // The shared MotorMapa comes from the factory, so the mode read here is whatever is
        // currently loaded into that instance.
        MotorMapa motorMapa = MotorMapaFactory.getInstance();

        // The stored mode is used as an ordinal into ModoBancadaBEnum, so the map value must be an
        // Integer from 0 to values().length - 1; any other value throws before the combo is
        // touched.
        ModoBancadaBEnum modoBancadaB = ModoBancadaBEnum.values()[((Integer) motorMapa
                .get(MapaEnum.B0_CONFIG_MODO_BANCADA_B)).intValue()];

        // Every mode except B_INDEPENDENTE turns filtering on.
        boolean filtrarBancada = (modoBancadaB != ModoBancadaBEnum.B_INDEPENDENTE);

        // The bank combo field must already be built here, so this only works after
        // criarPanelConteudo has run.
        tratarComboBancadaSimultanea(cboAceleracaoRapida_Bancada, filtrarBancada);

    }

    // When filtering, only option "A" remains and is written back to the map
    public void tratarComboBancadaSimultanea(ComboCampo combo, boolean filtrar) {
        // The cast needs a combo whose model is a ComboCampoModel, as the bank combo's creator
        // sets up.
        ComboCampoModel model = (ComboCampoModel) combo.getModel();
        if (filtrar) {
            // Index 1 is the "A" entry in the array given to the model in
            // criarComboAceleracaoRapida_Bancada.
            model.filtrarEOrdenar(new int[] { 1 });
            // The value 1 matches the only index left after filtering, so the shown value agrees
            // with the filtered list.
            combo.setValue(1);
            // Writing back after setValue makes the map hold the forced value even if the user
            // never touches the combo.
            combo.gravarValorMapa();
        } else {
            // Passing all three indices in their original order brings back every option; the
            // current value is not changed or written here.
            model.filtrarEOrdenar(new int[] { 0, 1, 2 });
        }
        // updateUI refreshes the combo's look after its model has changed its list of options.
        combo.updateUI();
    }
}
