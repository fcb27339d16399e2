/*
 * Builds the Swing form for the traction boost settings: an on/off checkbox, a
 * reset-on-stage-change checkbox, two entry thresholds, and two groups of fields for pressure
 * increment and pressure relief. Each control comes from its own factory method, which sets the
 * input limits, binds the control to a GERAL_POWER_TRACTION_MAPA_1 constant of MapaEnum through
 * setCampoMapa, keeps it in a field and returns it. criarPanelConteudo calls these factories in
 * display order while a JGoodies form builder lays the controls out row by row.
 */
package br.com.galnotix.ecumanager.gui.powergrip.opcaopanel.powergrip.powertraction;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.gui.control.CheckCampo;
import br.com.galnotix.ecumanager.gui.control.TxtDouble;
import br.com.galnotix.ecumanager.gui.control.TxtInt;
import br.com.galnotix.ecumanager.gui.control.TxtVelocidade;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class OpcaoRedeCan_PowerGrip_PowerTraction_TractionBoost extends PanelOpcao {

    /**
     * Each factory method fills its field while the form is built, so these fields stay null until
     * criarPanelConteudo has run.
     */
    private CheckCampo chkAtivado;
    private CheckCampo chkZerarTrocaEstagio;
    private TxtVelocidade txtVelocidadeMinima;
    private TxtInt txtTpsMin;
    private TxtInt txtDestracionamentoMenorQue;
    private TxtDouble txtIncrementoPressaoVelocidade;
    private TxtDouble txtIncrementoPressaoMaximo;
    private TxtInt txtDestracionamentoMaiorQue;
    private TxtDouble txtAlivioPressaoVelocidade;
    private TxtDouble txtAlivioPressaoMaximo;

    /**
     * Hands the localized navigation path, the title and the green colour to PanelOpcao; the form
     * content comes from criarPanelConteudo.
     */
    public OpcaoRedeCan_PowerGrip_PowerTraction_TractionBoost() {
        super(R.get("powergrip.op.powertraction.tractionboost.caminho"),
            R.get("powergrip.op.powertraction.tractionboost.title"),
            ItemOpcaoCor.VERDE);
    }

    @Override
    protected JPanel criarPanelConteudo() {
        // Five columns: labels right-aligned in 110dlu, a 4dlu gap, the input at its preferred
        // width, another gap, and a 60dlu column for the unit text.
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("right:110dlu, 4dlu, pref, 4dlu, 60dlu"));

        // The empty label leaves the label column blank, and a span of 3 lets the checkbox cover
        // the input, gap and unit columns.
        builder.append("", criarCheckAtivado(), 3);
        builder.append("", criarCheckZerarTrocaEstagio(), 3);
        // Each three-argument append fills one row with the localized label, the input and its
        // unit label, and the builder then wraps to the next row.
        builder.append(R.get("powergrip.op.powertraction.tractionboost.velocidademin"), criarCampoVelocidadeMinima(), new JLabel("km/h"));
        builder.append(R.get("powergrip.op.powertraction.tractionboost.tpsmin"), criarCampoTpsMin(), new JLabel("%"));

        // Separators run across the full width. Both groups reuse the same label keys for speed
        // and maximum, so only the separator title tells the increment rows from the relief rows.
        builder.appendSeparator(R.get("powergrip.op.powertraction.tractionboost.sep.incrementopressao"));
        builder.append(R.get("powergrip.op.powertraction.tractionboost.destracmenorque"), criarCampoDestracionamentoMenorQue(), new JLabel("%"));
        builder.append(R.get("powergrip.op.powertraction.tractionboost.velocidade"), criarCampoIncrementoPressaoVelocidade(), new JLabel("bar/s"));
        builder.append(R.get("powergrip.op.powertraction.tractionboost.maximo"), criarCampoIncrementoPressaoMaximo(), new JLabel("bar"));

        builder.appendSeparator(R.get("powergrip.op.powertraction.tractionboost.aliviopressao"));
        builder.append(R.get("powergrip.op.powertraction.tractionboost.destracmaiorque"), criarCampoDestracionamentoMaiorQue(), new JLabel("%"));
        builder.append(R.get("powergrip.op.powertraction.tractionboost.velocidade"), criarCampoAlivioPressaoVelocidade(), new JLabel("bar/s"));
        builder.append(R.get("powergrip.op.powertraction.tractionboost.maximo"), criarCampoAlivioPressaoMaximo(), new JLabel("bar"));

        builder.border(Borders.DIALOG);

        return builder.getPanel();
    }

    private CheckCampo criarCheckAtivado() {
        CheckCampo chk = new CheckCampo(R.get("powergrip.op.powertraction.tractionboost.ativado"));
        chk.setCampoMapa(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_TRACTION_BOOST_LIG_DESLIG);
        chkAtivado = chk;
        return chk;
    }

    private CheckCampo criarCheckZerarTrocaEstagio() {
        CheckCampo chk = new CheckCampo(R.get("powergrip.op.powertraction.tractionboost.zerartrocaestagio"));
        chk.setCampoMapa(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_BOOST_ZERAR_TROCA_ESTAGIO);
        chkZerarTrocaEstagio = chk;
        return chk;
    }

    private TxtVelocidade criarCampoVelocidadeMinima() {
        TxtVelocidade txt = new TxtVelocidade();
        // Accepts speeds from 20 to 410; the label placed next to it shows km/h.
        txt.minMax(20, 410);
        txt.setCampoMapa(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_BOOST_VELOCIDADE_MIN);
        txtVelocidadeMinima = txt;
        return txt;
    }

    private TxtInt criarCampoTpsMin() {
        // A three-digit integer from 10 to 100 in steps of 1. The other factories follow the same
        // order: configure the limits, bind the map field, store the control, return it.
        TxtInt txt = new TxtInt(3).minMax(10, 100).setIncrDescr(1);
        txt.setCampoMapa(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_BOOST_TPS_MIN);
        txtTpsMin = txt;
        return txt;
    }

    private TxtInt criarCampoDestracionamentoMenorQue() {
        // Range 0 to 250 in steps of 1, the same limits as the greater-than threshold built in
        // criarCampoDestracionamentoMaiorQue.
        TxtInt txt = new TxtInt(3).minMax(0, 250).setIncrDescr(1);
        txt.setCampoMapa(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_BOOST_DESTR_MIN);
        txtDestracionamentoMenorQue = txt;
        return txt;
    }

    private TxtDouble criarCampoIncrementoPressaoVelocidade() {
        // Rate from 0.1 to 6 in steps of 0.1, shown with the #0.00 pattern; the relief rate in
        // criarCampoAlivioPressaoVelocidade uses identical limits.
        TxtDouble txt = new TxtDouble(1, 2).minMax(0.1, 6).setIncrDescr(0.1).format("#0.00");
        txt.setCampoMapa(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_BOOST_INC);
        txtIncrementoPressaoVelocidade = txt;
        return txt;
    }

    private TxtDouble criarCampoIncrementoPressaoMaximo() {
        // Maximum from 0 to 2.5 in steps of 0.05, so a value such as 2.45 fits the two decimals of
        // #0.00; the relief maximum in criarCampoAlivioPressaoMaximo mirrors these limits.
        TxtDouble txt = new TxtDouble(1, 2).minMax(0, 2.5).setIncrDescr(0.05).format("#0.00");
        txt.setCampoMapa(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_BOOST_INC_MAX);
        txtIncrementoPressaoMaximo = txt;
        return txt;
    }

    private TxtDouble criarCampoAlivioPressaoVelocidade() {
        TxtDouble txt = new TxtDouble(1, 2).minMax(0.1, 6).setIncrDescr(0.1).format("#0.00");
        txt.setCampoMapa(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_BOOST_DEC);
        txtAlivioPressaoVelocidade = txt;
        return txt;
    }

    private TxtDouble criarCampoAlivioPressaoMaximo() {
        TxtDouble txt = new TxtDouble(1, 2).minMax(0, 2.5).setIncrDescr(0.05).format("#0.00");
        txt.setCampoMapa(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_BOOST_DEC_MAX);
        txtAlivioPressaoMaximo = txt;
        return txt;
    }

    private TxtInt criarCampoDestracionamentoMaiorQue() {
        TxtInt txt = new TxtInt(3).minMax(0, 250).setIncrDescr(1);
        // Bound to the BOOST_DESTR_MAX field, while its less-than counterpart binds
        // BOOST_DESTR_MIN.
        txt.setCampoMapa(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_BOOST_DESTR_MAX);
        txtDestracionamentoMaiorQue = txt;
        return txt;
    }

    @Override
    public void eventoCarregar() {
    }

    private MapaEnum tratarNomeMapa(MapaEnum campo, int mapaAtual) {
        String nomeCampo = campo.name();
        char mapaAtualChar = String.valueOf(mapaAtual + 1).charAt(0);
        nomeCampo = nomeCampo.replace('1', mapaAtualChar);
        return MapaEnum.valueOf(nomeCampo);
    }

    private class CampoDefinicao {
        public CampoDefinicao(MapaEnum campo) {
            this.campo = campo;
        }

        public CampoDefinicao(MapaEnum campo, int index) {
            this.campo = campo;
            this.index = index;
        }

        public MapaEnum campo = MapaEnum.VAZIO;
        public int index = 0;
    }
}
