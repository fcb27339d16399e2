/*
 * Builds a two-column Swing form for the PowerGear settings of a PowerGrip engine map. Most
 * controls are bound to a MapaEnum entry with setCampoMapa. The four cut/rearm thresholds are
 * different: each is edited by both an integer force field and a volts field that share one map
 * entry, and this class converts, loads and writes those values itself. Change triggers keep each
 * cut value on the correct side of its rearm value. tratarAmostragem, tratarCamposTroca and
 * tratarLimitacaoModulo show or hide parts of the form from the sampling mode, the shift count,
 * the two enable checks and the ECU model, and they run when the panel loads.
 */
package br.com.galnotix.ecumanager.gui.powergrip.opcaopanel.powergrip.powergear;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaPowerGripFactory;
import br.com.galnotix.ecumanager.data.enuns.GearPrimeiraTrocaEnum;
import br.com.galnotix.ecumanager.gui.control.CheckCampo;
import br.com.galnotix.ecumanager.gui.control.TxtDouble;
import br.com.galnotix.ecumanager.gui.control.TxtInt;
import br.com.galnotix.ecumanager.gui.control.TxtSensibilidadeGear;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampo;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampoModel;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.Sizes;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class OpcaoRedeCan_PowerGrip_PowerGear_Setup extends PanelOpcao {

    /**
     * Read by tratarCamposTroca to decide whether the cut-level panel of each shift is shown.
     */
    private CheckCampo chkHabilitarCorte;
    /**
     * Read by tratarCamposTroca to decide whether the fixed-advance and exit-ramp panel of each
     * shift is shown.
     */
    private CheckCampo chkHabilitarAvancoFixo;
    private CheckCampo chkDeteccaoMarcha;
    /**
     * Holds 1 to 4, the number of shift panels left visible.
     */
    private TxtInt txtQtdTrocas;
    
    /**
     * Threshold fields in force units, shown when sampling is by force and direction; each pairs
     * with a volts field below on the same map entry.
     */
    private TxtInt txtCorteParaTras_Forca;
    private TxtInt txtRearmeParaTras_Forca;
    private TxtInt txtCorteParaFrente_Forca;
    private TxtInt txtRearmeParaFrente_Forca;
    
    /**
     * Threshold fields in volts, shown when sampling is by volts; each writes the same map entry
     * as its force counterpart.
     */
    private TxtDouble txtCorteParaTras_Volts;
    private TxtDouble txtRearmeParaTras_Volts;
    private TxtDouble txtCorteParaFrente_Volts;
    private TxtDouble txtRearmeParaFrente_Volts;
    
    /**
     * Unit labels beside the back and forward thresholds (cut at index 0, rearm at index 1),
     * retitled by tratarAmostragem.
     */
    private JLabel[] lblUnidadeTras;
    private JLabel[] lblUnidadeFrente;
    
    /**
     * Choosing the first shift direction relabels cboModoTroca and enables or disables it with
     * lblModoTroca.
     */
    private ComboCampo cboPrimeiraTroca;
    private ComboCampo cboModoTroca;
    private ComboCampo cboAmostragem;
    private JLabel lblModoTroca;
    
   
    private JPanel panelAvancoFixo;
    /**
     * Each array is indexed by shift number minus one, for shifts 1 to 4, and is filled while the
     * shift panels are built.
     */
    private JPanel[] panelTrocas;
    private JPanel[] panelNivelCorte;
    private JPanel[] panelPonto;
    private ComboCampo[] cboNivelCorte;

    /**
     * Label column, gap, field column, gap, unit column; appends that span 3 cover field plus
     * unit, and appends that span 5 cover the full row.
     */
    private static final String COL_SPECS1 = "right:80dlu, 4dlu, pref, 4dlu, 100dlu";
    private static final String COL_SPECS2 = "right:100dlu, 4dlu, pref, 4dlu, 45dlu";
    
    public OpcaoRedeCan_PowerGrip_PowerGear_Setup() {
        super(R.get("powergrip.op.powergear.setup.caminho"), R.get("powergrip.op.powergear.setup.title"), ItemOpcaoCor.VERDE);
    }

    /**
     * Allocates the arrays and unit labels first, because the column builders below store into
     * them and place them; creating either column earlier would hit nulls.
     */
    @Override
    protected JPanel criarPanelConteudo() {
        panelTrocas = new JPanel[4];
        panelNivelCorte = new JPanel[4];
        panelPonto = new JPanel[4];
        cboNivelCorte = new ComboCampo[4];
        lblUnidadeTras = new JLabel[2];
        lblUnidadeFrente = new JLabel[2];
        for(int i=0; i < lblUnidadeTras.length; i++) {
            lblUnidadeTras[i] = new JLabel();
        }
        for(int i=0; i < lblUnidadeFrente.length; i++) {
            lblUnidadeFrente[i] = new JLabel();
        }
        
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 10dlu, pref", "top:pref"));
        builder.append(criarPanelColuna1());
        builder.append(criarPanelColuna2());
        builder.border(Borders.DIALOG);
        return builder.getPanel();
    }

    /**
     * Left column: general switches, the cut and fixed-advance checks, the shift count with four
     * stacked shift panels, and the interval between cuts.
     */
    private JPanel criarPanelColuna1() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(COL_SPECS1));
        builder.append("", criarCheckAtivado(), 3);
        builder.append(R.get("powergrip.op.powergear.setup.rpmacidade"), criarCampoRotacaoAcimaDe(), new JLabel("rpm"));
        builder.append(R.get("powergrip.op.powergear.setup.tpsmin"), criarCampoTpsMinimo(), new JLabel("%"));
        builder.append("", criarCheckDuranteBurnout(), 3);
        
        builder.appendSeparator(R.get("powergrip.op.powergear.setup.sep.configuracao"));
        builder.append("", criarCheckHabilitarCorte(), 3);
        builder.append(criarPanelAvancoFixo(), 5);
        
        // Line gaps are zero around the stacked shift panels because each panel brings its own
        // 3dlu padding rows; the default gap returns before the separator.
        builder.lineGapSize(Sizes.ZERO);
        builder.append(R.get("powergrip.op.powergear.setup.qtdtrocas"), criarCampoQuantidadeTrocas(), new JLabel());
        builder.lineGapSize(Sizes.DLUX3);
        builder.append(criarPanelTroca(1), 5);
        builder.lineGapSize(Sizes.ZERO);
        builder.append(criarPanelTroca(2), 5);
        builder.append(criarPanelTroca(3), 5);
        builder.append(criarPanelTroca(4), 5);
        builder.lineGapSize(Sizes.DLUX3);
        builder.appendSeparator();
        builder.append(R.get("powergrip.op.powergear.setup.tempoentretrocas"), criarCampoTempoEntreCortes(), new JLabel("s"));
        builder.append("", criarCheckDetecaoMarcha(), 3);
        return builder.getPanel();
    }

    /**
     * Right column: back and forward thresholds, each row holding a force field and a volts field
     * of which only one is visible, then the lever settings.
     */
    private JPanel criarPanelColuna2() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(COL_SPECS2));
        builder.appendSeparator(R.get("powergrip.op.powergear.setup.sep.paratras"));
        builder.append(R.get("powergrip.op.powergear.setup.corteabaixode"), criarPanelCorteParaTras(), this.lblUnidadeTras[0]);
        builder.append(R.get("powergrip.op.powergear.setup.rearmeacimade"), criarPanelRearmeParaTras(), this.lblUnidadeTras[1]);
        builder.appendSeparator(R.get("powergrip.op.powergear.setup.sep.parafrente"));
        builder.append(R.get("powergrip.op.powergear.setup.corteacimade"), criarPanelCorteParaFrente(), this.lblUnidadeFrente[0]);
        builder.append(R.get("powergrip.op.powergear.setup.rearmeabaixode"), criarPanelRearmeParaFrente(), this.lblUnidadeFrente[1]);
        builder.appendSeparator(R.get("powergrip.op.powergear.setup.sep.alavanca"));
        builder.append("", criarCheckAlavancaInvertida(), 3);
        builder.append(R.get("powergrip.op.powergear.setup.ajustesensibilidade"), criarCampoAjusteSensibilidade(), new JLabel(R.get("powergrip.op.powergear.setup.nivel")));
        builder.append(R.get("powergrip.op.powergear.setup.primeiratroca"), criarComboPrimeiraTroca(), 3);
        // lblModoTroca is stored here because the first-shift trigger enables and disables it
        // along with the mode combo.
        builder.append(lblModoTroca = new JLabel((R.get("powergrip.op.powergear.setup.modotroca"))));
        builder.append(criarComboModoTroca(), 3);
        builder.append(R.get("powergrip.op.powergear.setup.amostragem"), criarComboAmostragem(), 3);
        return builder.getPanel();
    }

    private CheckCampo criarCheckAtivado() {
        CheckCampo chk = new CheckCampo(R.get("powergrip.op.powergear.setup.ativado"));
        chk.setCampoMapa(MapaEnum.GERAL_POWER_GEAR_LIG_DESLIG);
        return chk;
    }

    /**
     * Toggling the check re-runs tratarCamposTroca, so each shift's cut-level panel appears or
     * disappears at once.
     */
    private CheckCampo criarCheckHabilitarCorte() {
        CheckCampo chk = new CheckCampo(R.get("powergrip.op.powergear.setup.habilitarcorte"));
        chk.setCampoMapa(MapaEnum.GERAL_POWER_GEAR_CORTE_LIG_DESLIG);
        chk.addItemListener(e -> tratarCamposTroca());
        chkHabilitarCorte = chk;
        return chk;
    }
    
    /**
     * Same as the cut check, but for the fixed-advance and exit-ramp panel of each shift.
     */
    private CheckCampo criarCheckHabilitarAvancoFixo() {
        CheckCampo chk = new CheckCampo(R.get("powergrip.op.powergear.setup.habilitaravancofixo"));
        chk.setCampoMapa(MapaEnum.GERAL_POWER_GEAR_IGN_LIG_DESLIG);
        chk.addItemListener(e -> tratarCamposTroca());
        chkHabilitarAvancoFixo = chk;
        return chk;
    }

    private CheckCampo criarCheckDetecaoMarcha() {
        CheckCampo chk = new CheckCampo(R.get("powergrip.op.powergear.setup.deteccaomarcha"));
        chk.setCampoMapa(MapaEnum.GERAL_POWER_GEAR_DETECCAO_MARCHA);
        chkDeteccaoMarcha = chk;
        return chk;
    }

    private TxtInt criarCampoRotacaoAcimaDe() {
        TxtInt txt = new TxtInt(5).minMax(1000, 16000).setIncrDescr(100).setCampoMapa(MapaEnum.GERAL_POWER_GEAR_RPM_CORTE);
        return txt;
    }

    private TxtInt criarCampoTpsMinimo() {
        TxtInt txt = new TxtInt(3).minMax(0, 100).setIncrDescr(1).format("#0.0").setCampoMapa(MapaEnum.GERAL_POWER_GEAR_TPS_MIN);
        return txt;
    }

    private CheckCampo criarCheckDuranteBurnout() {
        CheckCampo chk = new CheckCampo(R.get("powergrip.op.powergear.setup.duranteburnout"));
        chk.setCampoMapa(MapaEnum.GERAL_POWER_GEAR_DURANTE_BURNOUT);
        return chk;
    }
    
    /**
     * Accepts 1 to 4 in steps of 1; any change re-runs tratarCamposTroca, so shifts above the
     * count are hidden.
     */
    private TxtInt criarCampoQuantidadeTrocas() {
        TxtInt txt = new TxtInt(1).minMax(1, 4).setIncrDescr(1).setCampoMapa(MapaEnum.GERAL_POWER_GEAR_QTDE_TROCAS);
        this.txtQtdTrocas = txt;
        txt.setGatilhoAteracaoValor(this::tratarCamposTroca);
        return txt;
    }
    
    /**
     * Builds one shift block: a separator titled with the shift number followed by the text, a
     * duration row, the cut-level sub-panel and the ignition sub-panel. Rows are padding,
     * separator, padding, duration, padding, then three pref rows. nextRow steps over the padding
     * rows so each append lands on a pref row.
     */
    private JPanel criarPanelTroca(int pos) {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(COL_SPECS1, "3dlu, pref, 3dlu, pref, 3dlu, pref,"
                                                                                      +    " pref, pref, 3dlu"));
        builder.nextRow();
        builder.addSeparator(pos + R.get("powergrip.op.powergear.setup.troca"));
        builder.nextRow();
        builder.nextRow();
        builder.append(R.get("powergrip.op.powergear.setup.duracao"), criarCampoTempoTroca(pos), new JLabel("ms"));
        builder.nextRow();
        builder.append(criarPanelNiveCorte(pos), 5);
        builder.append(criarPanelPonto(pos), 5);  
        JPanel panel = builder.getPanel();
        // Stored at pos - 1 so tratarCamposTroca can hide whole shifts; pos must be 1 to 4.
        panelTrocas[pos - 1] = panel;
        return panel;
    }
    
    /**
     * Stored so tratarLimitacaoModulo can hide the fixed-advance switch on ECU models other than
     * BOX_INJECT.
     */
    private JPanel criarPanelAvancoFixo() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(COL_SPECS1, "pref, 3dlu"));
        builder.append("", criarCheckHabilitarAvancoFixo(), 3);
        JPanel panel = builder.getPanel();
        this.panelAvancoFixo = panel;
        return panel;
    }
    
    private JPanel criarPanelNiveCorte(int pos) {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(COL_SPECS1, "pref, 3dlu"));
        builder.append(R.get("powergrip.op.powergear.setup.nivelcorte"), criarComboNivelCorte(pos), 3);
        JPanel panel = builder.getPanel();
        this.panelNivelCorte[pos-1] = panel;
        return panel;
    }
    
    private JPanel criarPanelPonto(int pos) {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(COL_SPECS1, "pref, 3dlu, pref, 3dlu"));
        builder.append(R.get("powergrip.op.powergear.setup.avancofixo"), criarCampoAvancoFixo(pos), new JLabel("ºAPMS"));
        builder.nextRow();
        builder.append(R.get("powergrip.op.powergear.setup.rampasaida"), criarCampoRampaSaida(pos), new JLabel("ms"));
        JPanel panel = builder.getPanel();
        this.panelPonto[pos-1] = panel;
        return panel;
    }
    
    /**
     * The map key is built from the shift number, for example GERAL_POWER_GEAR_T3 for pos 3;
     * Enum.valueOf throws IllegalArgumentException when no constant has that name. The value runs
     * from 2 to 510 ms in steps of 2.
     */
    private TxtInt criarCampoTempoTroca(int pos) {
        TxtInt txt = new TxtInt(3).minMax(2, 510).setIncrDescr(2).setCampoMapa(MapaEnum.valueOf("GERAL_POWER_GEAR_T" + pos));
        return txt;
    }
    
    /**
     * The model lists level 0 to 10 and then a max entry, twelve positions in all. Position 0 is
     * disabled, so it cannot be chosen, and tratarLimitacaoModulo later narrows the list by ECU
     * model.
     */
    private ComboCampo criarComboNivelCorte(int pos) {
        ComboCampo cbo = new ComboCampo();
        ComboCampoModel model = new ComboCampoModel(new String[] {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", R.get("powergrip.op.powergear.setup.max")});
        model.disableItem(0);
        cbo.setModel(model);
        cbo.setCampoMapa(MapaEnum.valueOf("GERAL_POWER_GEAR_GEAR_NIVEL_CORTE_" + pos));
        this.cboNivelCorte[pos - 1] = cbo;
        return cbo;
    }
    
    /**
     * Fixed advance per shift, from -15 to 48.75 in steps of 0.25, keyed
     * GERAL_POWER_GEAR_IGN_TROCA_ plus the shift number.
     */
    private TxtDouble criarCampoAvancoFixo(int pos) {
        TxtDouble txt = new TxtDouble(2, 2).minMax(-15., 48.75).setIncrDescr(0.25).format("#0.00").setCampoMapa(MapaEnum.valueOf("GERAL_POWER_GEAR_IGN_TROCA_" + pos));
        return txt;
    }
    
    /**
     * Exit ramp per shift, from 0 to 2550 ms in steps of 10.
     */
    private TxtInt criarCampoRampaSaida(int pos) {
        TxtInt txt = new TxtInt(4).minMax(0, 2550).setIncrDescr(10).setCampoMapa(MapaEnum.valueOf("GERAL_POWER_GEAR_RETORNO_TROCA_" + pos));
        return txt;
    }
    
    private TxtDouble criarCampoTempoEntreCortes() {
        TxtDouble txt = new TxtDouble(1, 2).minMax(.1, 5.).setIncrDescr(.1).format("#0.00").setCampoMapa(MapaEnum.GERAL_POWER_GEAR_INVERVALO);
        return txt;
    }
    
    /**
     * Places the back cut force and volts fields side by side with no gap; tratarAmostragem keeps
     * only one of the two visible.
     */
    private JPanel criarPanelCorteParaTras() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 0dlu, pref"));
        builder.append(criarCampoCorteParaTras_Forca());
        builder.append(criarCampoCorteParaTras_Volts());
        return builder.getPanel();
    }
    
    /**
     * Force -123..-3 is map 2..122 after the +125 offset, the same map range as the volts field's
     * .04..2.44. The back cut must stay below the back rearm. If the user sets cut -40 while rearm
     * is -45, rearm becomes -39. Rearm's own trigger is switched off while it is set, so the two
     * fields cannot push each other in a loop. Both are then written to the map.
     */
    private TxtInt criarCampoCorteParaTras_Forca() {
        TxtInt txt = new TxtInt(3).minMax(-123, -3).setIncrDescr(1);
        txt.setGatilhoAteracaoValor(() -> {
            if(BLOQUEAR_GRAVACAO_SET_VALUE)
                return;
            int corte = txtCorteParaTras_Forca.getValue();
            int rearme = txtRearmeParaTras_Forca.getValue();
            if(rearme <= corte) {
                rearme = corte + 1;
            }
            try {
                txtRearmeParaTras_Forca.setExecutarGatilhoAlteracaoValores(false);
                txtRearmeParaTras_Forca.setValue(rearme);
            } finally {
                txtRearmeParaTras_Forca.setExecutarGatilhoAlteracaoValores(true);
            }
            // The volts fields for the same entries are not refreshed here; tratarAmostragem
            // reloads them from the map when sampling switches back to volts.
            gravarCampoForca(txtCorteParaTras_Forca, MapaEnum.GERAL_POWER_GEAR_CORTE_TRAS);
            gravarCampoForca(txtRearmeParaTras_Forca, MapaEnum.GERAL_POWER_GEAR_REARME_TRAS);
        });
        this.txtCorteParaTras_Forca = txt;
        return txt;
    }
    
    /**
     * Volts .04..2.44 is map 2..122 (.04 × 100 / 2 = 2). The rule matches the force field: rearm
     * is pushed to cut + .02 when it is not above cut, for example cut 1.50 with rearm 1.40 gives
     * rearm 1.52.
     */
    private TxtDouble criarCampoCorteParaTras_Volts() {
        TxtDouble txt = new TxtDouble(1, 2).minMax(.04, 2.44).setIncrDescr(.02);
        txt.setGatilhoAteracaoValor(() -> {
            if(BLOQUEAR_GRAVACAO_SET_VALUE)
                return;
            double corte = txtCorteParaTras_Volts.getValue();
            double rearme = txtRearmeParaTras_Volts.getValue();
            if(rearme <= corte) {
                rearme = corte + .02;
            }
            try {
                txtRearmeParaTras_Volts.setExecutarGatilhoAlteracaoValores(false);
                txtRearmeParaTras_Volts.setValue(rearme);
            } finally {
                txtRearmeParaTras_Volts.setExecutarGatilhoAlteracaoValores(true);
            }
            gravarCampoVolts(txtCorteParaTras_Volts, MapaEnum.GERAL_POWER_GEAR_CORTE_TRAS);
            gravarCampoVolts(txtRearmeParaTras_Volts, MapaEnum.GERAL_POWER_GEAR_REARME_TRAS);
        });
        this.txtCorteParaTras_Volts = txt;
        return txt;
    }
    
    private JPanel criarPanelRearmeParaTras() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 0dlu, pref"));
        builder.append(criarCampoRearmeParaTras_Forca());
        builder.append(criarCampoRearmeParaTras_Volts());
        return builder.getPanel();
    }
    
    /**
     * Rearm -122..-2 is map 3..123, one step above the cut range, so a valid cut always exists one
     * unit below. When rearm is moved to or below cut, cut follows to rearm - 1. For example,
     * rearm -60 with cut -50 gives cut -61.
     */
    private TxtInt criarCampoRearmeParaTras_Forca() {
        TxtInt txt = new TxtInt(3).minMax(-122, -2).setIncrDescr(1);
        txt.setGatilhoAteracaoValor(() -> {
            if(BLOQUEAR_GRAVACAO_SET_VALUE)
                return;
            int corte = txtCorteParaTras_Forca.getValue();
            int rearme = txtRearmeParaTras_Forca.getValue();
            if(corte >= rearme) {
                corte = rearme - 1;
            }
            try {
                txtCorteParaTras_Forca.setExecutarGatilhoAlteracaoValores(false);
                txtCorteParaTras_Forca.setValue(corte);
            } finally {
                txtCorteParaTras_Forca.setExecutarGatilhoAlteracaoValores(true);
            }
            gravarCampoForca(txtCorteParaTras_Forca, MapaEnum.GERAL_POWER_GEAR_CORTE_TRAS);
            gravarCampoForca(txtRearmeParaTras_Forca, MapaEnum.GERAL_POWER_GEAR_REARME_TRAS);
        });
        this.txtRearmeParaTras_Forca = txt;
        return txt;
    }
    
    /**
     * Volts counterpart of the back rearm: .06..2.46 is map 3..123. A cut at or above rearm is
     * pulled to rearm - .02.
     */
    private TxtDouble criarCampoRearmeParaTras_Volts() {
        TxtDouble txt = new TxtDouble(1, 2).minMax(.06, 2.46).setIncrDescr(.02);
        txt.setGatilhoAteracaoValor(() -> {
            if(BLOQUEAR_GRAVACAO_SET_VALUE)
                return;
            double corte = txtCorteParaTras_Volts.getValue();
            double rearme = txtRearmeParaTras_Volts.getValue();
            if(corte >= rearme) {
                corte = rearme - .02;
            }
            try {
                txtCorteParaTras_Volts.setExecutarGatilhoAlteracaoValores(false);
                txtCorteParaTras_Volts.setValue(corte);
            } finally {
                txtCorteParaTras_Volts.setExecutarGatilhoAlteracaoValores(true);
            }
            gravarCampoVolts(txtCorteParaTras_Volts, MapaEnum.GERAL_POWER_GEAR_CORTE_TRAS);
            gravarCampoVolts(txtRearmeParaTras_Volts, MapaEnum.GERAL_POWER_GEAR_REARME_TRAS);
        });
        this.txtRearmeParaTras_Volts = txt;
        return txt;
    }
    
    private JPanel criarPanelCorteParaFrente() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 0dlu, pref"));
        builder.append(criarCampoCorteParaFrente_Forca());
        builder.append(criarCampoCorteParaFrente_Volts());
        return builder.getPanel();
    }
    
    /**
     * The forward cut lies above its rearm, the reverse of the back pair. 3..123 is map 128..248,
     * matching volts 2.56..4.96. If rearm is not below cut, rearm becomes cut - 1. For example,
     * cut 50 with rearm 60 gives rearm 49.
     */
    private TxtInt criarCampoCorteParaFrente_Forca() {
        TxtInt txt = new TxtInt(3).minMax(3, 123).setIncrDescr(1).format("#0").fixedSignal();
        txt.setGatilhoAteracaoValor(() -> {
            if(BLOQUEAR_GRAVACAO_SET_VALUE)
                return;
            int corte = txtCorteParaFrente_Forca.getValue();
            int rearme = txtRearmeParaFrente_Forca.getValue();
            if(rearme >= corte) {
                rearme = corte - 1;
            }
            try {
                txtRearmeParaFrente_Forca.setExecutarGatilhoAlteracaoValores(false);
                txtRearmeParaFrente_Forca.setValue(rearme);
            } finally {
                txtRearmeParaFrente_Forca.setExecutarGatilhoAlteracaoValores(true);
            }
            gravarCampoForca(txtCorteParaFrente_Forca, MapaEnum.GERAL_POWER_GEAR_CORTE_FRENTE);
            gravarCampoForca(txtRearmeParaFrente_Forca, MapaEnum.GERAL_POWER_GEAR_REARME_FRENTE);
        });
        this.txtCorteParaFrente_Forca = txt;
        return txt;
    }
    
    /**
     * Volts forward cut, map 128..248. Rearm is pulled to cut - .02 when it is not below cut.
     */
    private TxtDouble criarCampoCorteParaFrente_Volts() {
        TxtDouble txt = new TxtDouble(1, 2).minMax(2.56, 4.96).setIncrDescr(.02);
        txt.setGatilhoAteracaoValor(() -> {
            if(BLOQUEAR_GRAVACAO_SET_VALUE)
                return;
            double corte = txtCorteParaFrente_Volts.getValue();
            double rearme = txtRearmeParaFrente_Volts.getValue();
            if(rearme >= corte) {
                rearme = corte - .02;
            }
            try {
                txtRearmeParaFrente_Volts.setExecutarGatilhoAlteracaoValores(false);
                txtRearmeParaFrente_Volts.setValue(rearme);
            } finally {
                txtRearmeParaFrente_Volts.setExecutarGatilhoAlteracaoValores(true);
            }
            gravarCampoVolts(txtCorteParaFrente_Volts, MapaEnum.GERAL_POWER_GEAR_CORTE_FRENTE);
            gravarCampoVolts(txtRearmeParaFrente_Volts, MapaEnum.GERAL_POWER_GEAR_REARME_FRENTE);
        });
        this.txtCorteParaFrente_Volts = txt;
        return txt;
    }
    
    private JPanel criarPanelRearmeParaFrente() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 0dlu, pref"));
        builder.append(criarCampoRearmeParaFrente_Forca());
        builder.append(criarCampoRearmeParaFrente_Volts());
        return builder.getPanel();
    }
    
    /**
     * Forward rearm 2..122 is map 127..247, one step under the cut range. If cut is not above
     * rearm, cut becomes rearm + 1. For example, rearm 80 with cut 70 gives cut 81.
     */
    private TxtInt criarCampoRearmeParaFrente_Forca() {
        TxtInt txt = new TxtInt(3).minMax(2, 122).setIncrDescr(1).format("#0").fixedSignal();
        txt.setGatilhoAteracaoValor(() -> {
            if(BLOQUEAR_GRAVACAO_SET_VALUE)
                return;
            int corte = txtCorteParaFrente_Forca.getValue();
            int rearme = txtRearmeParaFrente_Forca.getValue();
            if(corte <= rearme) {
                corte = rearme + 1;
            }
            try {
                txtCorteParaFrente_Forca.setExecutarGatilhoAlteracaoValores(false);
                txtCorteParaFrente_Forca.setValue(corte);
                txtCorteParaFrente_Forca.gravarValorMapa();
            } finally {
                txtCorteParaFrente_Forca.setExecutarGatilhoAlteracaoValores(true);
            }
            gravarCampoForca(txtCorteParaFrente_Forca, MapaEnum.GERAL_POWER_GEAR_CORTE_FRENTE);
            gravarCampoForca(txtRearmeParaFrente_Forca, MapaEnum.GERAL_POWER_GEAR_REARME_FRENTE);
        });
        this.txtRearmeParaFrente_Forca = txt;
        return txt;
    }
    
    /**
     * Volts forward rearm 2.54..4.94 is map 127..247. A cut not above rearm is raised to rearm +
     * .02.
     */
    private TxtDouble criarCampoRearmeParaFrente_Volts() {
        TxtDouble txt = new TxtDouble(1, 2).minMax(2.54, 4.94).setIncrDescr(.02);
        txt.setGatilhoAteracaoValor(() -> {
            if(BLOQUEAR_GRAVACAO_SET_VALUE)
                return;
            double corte = txtCorteParaFrente_Volts.getValue();
            double rearme = txtRearmeParaFrente_Volts.getValue();
            if(corte <= rearme) {
                corte = rearme + .02;
            }
            try {
                txtCorteParaFrente_Volts.setExecutarGatilhoAlteracaoValores(false);
                txtCorteParaFrente_Volts.setValue(corte);
                txtCorteParaFrente_Volts.gravarValorMapa();
            } finally {
                txtCorteParaFrente_Volts.setExecutarGatilhoAlteracaoValores(true);
            }
            gravarCampoVolts(txtCorteParaFrente_Volts, MapaEnum.GERAL_POWER_GEAR_CORTE_FRENTE);
            gravarCampoVolts(txtRearmeParaFrente_Volts, MapaEnum.GERAL_POWER_GEAR_REARME_FRENTE);
        });
        this.txtRearmeParaFrente_Volts = txt;
        return txt;
    }
    
    private CheckCampo criarCheckAlavancaInvertida() {
        CheckCampo chk = new CheckCampo(R.get("powergrip.op.powergear.setup.alavancainvertida"));
        chk.setCampoMapa(MapaEnum.GERAL_POWER_GEAR_INVERTIDO);
        return chk;
    }
    
    /**
     * Uses TxtSensibilidadeGear, bound to GERAL_POWER_GEAR_SENSIBILIDADE, in place of a plain
     * TxtInt.
     */
    private TxtInt criarCampoAjusteSensibilidade() {
        TxtSensibilidadeGear txt = new TxtSensibilidadeGear();
        txt.setCampoMapa(MapaEnum.GERAL_POWER_GEAR_SENSIBILIDADE);
        return txt;
    }
    
    /**
     * The three entries are in the same order as the constants of GearPrimeiraTrocaEnum, because
     * the trigger turns the combo index into a constant through values().
     */
    private ComboCampo criarComboPrimeiraTroca() {
        ComboCampo cbo = new ComboCampo();
        cbo.setModel(new ComboCampoModel(new String[] {
            R.get("powergrip.op.powergear.setup.primeiratroca.puxa"),
            R.get("powergrip.op.powergear.setup.primeiratroca.empurra"),
            R.get("powergrip.op.powergear.setup.primeiratroca.qualquersentido")
        }));
        cbo.setCampoMapa(MapaEnum.GERAL_POWER_GEAR_PRIMEIRA_TROCA);
        // Uses cboModoTroca and lblModoTroca, which are assigned only after this combo is created
        // in criarPanelColuna2, so the trigger must not run before that column is built.
        cbo.setGatilhoAteracaoValor(() -> {
            GearPrimeiraTrocaEnum primeiraTroca = GearPrimeiraTrocaEnum.values()[cboPrimeiraTroca.getValue()];
            boolean modoTrocaHabilitado = true;
            switch (primeiraTroca) {
                case PUXA:
                    // Only the two option texts change; the selected index and the mapped value of
                    // the mode combo stay as they were.
                    cboModoTroca.getModel().getElementAt(0).setTexto(R.get("powergrip.op.powergear.setup.modotroca.puxaempurra"));
                    cboModoTroca.getModel().getElementAt(1).setTexto(R.get("powergrip.op.powergear.setup.modotroca.todaspuxando"));
                    break;
                case EMPURRA:
                    cboModoTroca.getModel().getElementAt(0).setTexto(R.get("powergrip.op.powergear.setup.modotroca.empurrapuxa"));
                    cboModoTroca.getModel().getElementAt(1).setTexto(R.get("powergrip.op.powergear.setup.modotroca.todasempurrando"));
                    break;
                case QUALQUER_SENTIDO:
                    // When either direction is allowed, the mode choice does not apply; the combo
                    // and its label are greyed out but keep their texts.
                    modoTrocaHabilitado = false;
                    break;
                default:
                    break;
            }
            cboModoTroca.setEnabled(modoTrocaHabilitado);
            lblModoTroca.setEnabled(modoTrocaHabilitado);
        });
        this.cboPrimeiraTroca = cbo;
        return cbo;
    }
    
    private ComboCampo criarComboModoTroca() {
        ComboCampo cbo = new ComboCampo();
        cbo.setModel(new ComboCampoModel(new String[] {
            R.get("powergrip.op.powergear.setup.modotroca.puxaempurra"),
            R.get("powergrip.op.powergear.setup.modotroca.todaspuxando")
        }));
        cbo.setCampoMapa(MapaEnum.GERAL_POWER_GEAR_SENTIDO);
        this.cboModoTroca = cbo;
        return cbo;
    }
    
    /**
     * Index 0 means sampling in volts and index 1 means force and direction; any change re-runs
     * tratarAmostragem.
     */
    private ComboCampo criarComboAmostragem() {
        ComboCampo cbo = new ComboCampo();
        cbo.setModel(new ComboCampoModel(new String[] {
            R.get("powergrip.op.powergear.setup.amostragem.vols"),
            R.get("powergrip.op.powergear.setup.amostragem.sentidoforca")
        }));
        cbo.setCampoMapa(MapaEnum.GERAL_POWER_GEAR_FORCA_VOLTS);
        cbo.setGatilhoAteracaoValor(this::tratarAmostragem);
        this.cboAmostragem = cbo;
        return cbo;
    }
    
    /**
     * Switches the four threshold rows between the volts fields and the force fields. It then
     * reloads the visible set from the map, because these eight fields have no setCampoMapa
     * binding, and it retitles the unit labels. The hidden set is not updated.
     */
    private void tratarAmostragem() {
        boolean emForcaESentido = cboAmostragem.getValue() == 1;
        txtCorteParaTras_Volts.setVisible(!emForcaESentido);
        txtRearmeParaTras_Volts.setVisible(!emForcaESentido);
        txtCorteParaFrente_Volts.setVisible(!emForcaESentido);
        txtRearmeParaFrente_Volts.setVisible(!emForcaESentido);
        
        txtCorteParaTras_Forca.setVisible(emForcaESentido);
        txtRearmeParaTras_Forca.setVisible(emForcaESentido);
        txtCorteParaFrente_Forca.setVisible(emForcaESentido);
        txtRearmeParaFrente_Forca.setVisible(emForcaESentido);
        
        if(emForcaESentido) {
            popularCampoForca(txtCorteParaTras_Forca, MapaEnum.GERAL_POWER_GEAR_CORTE_TRAS);
            popularCampoForca(txtRearmeParaTras_Forca, MapaEnum.GERAL_POWER_GEAR_REARME_TRAS);
            popularCampoForca(txtCorteParaFrente_Forca, MapaEnum.GERAL_POWER_GEAR_CORTE_FRENTE);
            popularCampoForca(txtRearmeParaFrente_Forca, MapaEnum.GERAL_POWER_GEAR_REARME_FRENTE);
            for(JLabel lbl : lblUnidadeTras) {
                lbl.setText("↓ " + R.get("powergrip.op.powergear.setup.forca"));
            }
            for(JLabel lbl : lblUnidadeFrente) {
                lbl.setText("↑ " + R.get("powergrip.op.powergear.setup.forca"));
            }
        } else {
            popularCampoVolts(txtCorteParaTras_Volts, MapaEnum.GERAL_POWER_GEAR_CORTE_TRAS);
            popularCampoVolts(txtRearmeParaTras_Volts, MapaEnum.GERAL_POWER_GEAR_REARME_TRAS);
            popularCampoVolts(txtCorteParaFrente_Volts, MapaEnum.GERAL_POWER_GEAR_CORTE_FRENTE);
            popularCampoVolts(txtRearmeParaFrente_Volts, MapaEnum.GERAL_POWER_GEAR_REARME_FRENTE);
            for(JLabel lbl : lblUnidadeTras) {
                lbl.setText("V");
            }
            for(JLabel lbl : lblUnidadeFrente) {
                lbl.setText("V");
            }
        }
    }
    
    /**
     * Loads one force field with map value minus 125, for both the base map (as its initial value)
     * and the current map (as its value). For example, map 85 gives -40 and map 175 gives +50.
     * Triggers are off during the load so filling the field does not move its partner or write
     * back. The entry must hold an Integer, or the cast fails.
     */
    private void popularCampoForca(TxtInt txt, MapaEnum campo) {
        MotorMapa motorMapa = MotorMapaPowerGripFactory.getInstance();
        MotorMapa motorBasedMapa = MotorMapaPowerGripFactory.getBasedMapa();
        try {
            txt.setExecutarGatilhoAlteracaoValores(false);
            int valorMapaInicial = (Integer) motorBasedMapa.get(campo);
            int valorInicial = valorMapaInicial - 125;
            txt.setValorInicial(valorInicial);
            int valorMapa = (Integer) motorMapa.get(campo);
            int valor = valorMapa - 125;
            txt.setValue(valor);
        } finally {
            txt.setExecutarGatilhoAlteracaoValores(true);
        }
    }
    
    /**
     * Inverse of popularCampoForca: field -40 writes 85 to the current map. Nothing is written
     * while BLOQUEAR_GRAVACAO_SET_VALUE is set.
     */
    private void gravarCampoForca(TxtInt txt, MapaEnum campo) {
        if(BLOQUEAR_GRAVACAO_SET_VALUE)
            return;
        int valor = txt.getValue();
        int valorMapa = valor + 125;
        MotorMapa motorMapa = MotorMapaPowerGripFactory.getInstance();
        motorMapa.set(campo, valorMapa);
    }
    
    /**
     * Map value times 2 divided by 100 gives volts, so map 75 shows 1.50 V. The base map supplies
     * the initial value and the current map the shown value. Triggers stay off while both are set.
     */
    private void popularCampoVolts(TxtDouble txt, MapaEnum campo) {
        MotorMapa motorMapa = MotorMapaPowerGripFactory.getInstance();
        MotorMapa motorBasedMapa = MotorMapaPowerGripFactory.getBasedMapa();
        try {
            txt.setExecutarGatilhoAlteracaoValores(false);
            int valorMapaInicial = (Integer) motorBasedMapa.get(campo);
            double valorInicial = ((valorMapaInicial * 2)) / 100.;
            txt.setValorInicial(valorInicial);
            int valorMapa = (Integer) motorMapa.get(campo);
            double valor = ((valorMapa * 2)) / 100.;
            txt.setValue(valor);
        } finally {
            txt.setExecutarGatilhoAlteracaoValores(true);
        }
    }

    /**
     * Volts are rounded to hundredths, then halved with integer division. For example, 1.50 gives
     * 150 and then 75. An odd hundredth such as 1.51 gives 151 and then 75, so it is read back as
     * 1.50.
     */
    private void gravarCampoVolts(TxtDouble txt, MapaEnum campo) {
        if(BLOQUEAR_GRAVACAO_SET_VALUE)
            return;
        double valor = txt.getValue();
        int valorMapa = (int) Math.round(valor * 100);
        valorMapa /= 2;
        MotorMapa motorMapa = MotorMapaPowerGripFactory.getInstance();
        motorMapa.set(campo, valorMapa);
    }
    
    /**
     * Shows shift i+1 only while i is below the shift count. For example, a count of 2 shows
     * shifts 1 and 2 and hides 3 and 4. Cut-level and ignition sub-panels also need their check
     * selected and a BOX_INJECT ECU. They sit inside the shift panels, so they stay hidden with a
     * hidden shift.
     */
    private void tratarCamposTroca() {
        MotorMapa motorMapa = MotorMapaPowerGripFactory.getInstance();
        ModeloECU modeloECU = motorMapa.getModeloECU();
        boolean isBoxInject = modeloECU == ModeloECU.BOX_INJECT;
        int qtdTrocas = this.txtQtdTrocas.getValue();
        boolean visivelCorte = this.chkHabilitarCorte.isSelected() && isBoxInject;
        boolean visivelAvanco = this.chkHabilitarAvancoFixo.isSelected() && isBoxInject;
        for(int i=0; i < 4; i++) {
            boolean visivel = i < qtdTrocas;
            this.panelTrocas[i].setVisible(visivel);
            this.panelNivelCorte[i].setVisible(visivelCorte);
            this.panelPonto[i].setVisible(visivelAvanco);
        }
    }
    
    /**
     * Limits the panel by ECU model. BOX_INJECT keeps cut levels at positions 1 to 11 and shows
     * the fixed-advance switch. Any other model keeps only position 11, the max entry, and hides
     * the switch.
     */
    private void tratarLimitacaoModulo() {
        MotorMapa motorMapa = MotorMapaPowerGripFactory.getInstance();
        ModeloECU modeloECU = motorMapa.getModeloECU();
        boolean avancoFixoVisivel;
        int[] niveisCorte;
        if(modeloECU == ModeloECU.BOX_INJECT) {
            avancoFixoVisivel = true;
            niveisCorte = new int[] {1,2,3,4,5,6,7,8,9,10,11};
        } else {
            avancoFixoVisivel = false;
            niveisCorte = new int[] {11};
        }
        for(ComboCampo cbo : cboNivelCorte) {
            ((ComboCampoModel)cbo.getModel()).filtrarEOrdenar(niveisCorte);
            // updateUI is called after the model is narrowed so each combo redraws with the
            // filtered list.
            cbo.updateUI();
        }
        this.panelAvancoFixo.setVisible(avancoFixoVisivel);
    }
    
    /**
     * After the base class loads the bound fields, the threshold fields are reloaded here, because
     * they are converted from the map by this class.
     */
    @Override
    public void carregarDadosDoMapa() {
        super.carregarDadosDoMapa();
        tratarAmostragem();
    }
    
    /**
     * The three refreshes are queued on the Swing event thread and run in this order after the
     * events already pending, so sampling mode, shift visibility and ECU limits are applied after
     * the current load finishes.
     */
    @Override
    public void eventoCarregar() {
        SwingUtilities.invokeLater(this::tratarAmostragem);
        SwingUtilities.invokeLater(this::tratarCamposTroca);
        SwingUtilities.invokeLater(this::tratarLimitacaoModulo);
    }
}
