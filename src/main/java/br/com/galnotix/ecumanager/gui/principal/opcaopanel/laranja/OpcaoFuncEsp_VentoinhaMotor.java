/*
 * Lets the user set the engine fan's switch-on and switch-off temperatures, an RPM value tied to
 * the fan, and the same pair of temperatures for an auxiliary fan whose reference input is picked
 * from a combo. Each field is bound to a MapaEnum entry through setCampoMapa. Change triggers
 * cross-link each on/off pair, so whichever value the user edits wins and the other is pushed to
 * keep off below on. The combo's choices are built with the panel content and filtered again on
 * each eventoCarregar, based on the ECU model.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.EntradaEnum;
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

/**
 * Ventoinha do motor / ventoinha auxiliar
 *
 */
public class OpcaoFuncEsp_VentoinhaMotor extends PanelOpcao {

    /**
     * Main fan fields. They are created by the criar* methods during criarPanelConteudo and stay
     * null until then.
     */
    private TxtInt txtVentoinha_LigarCom;
    private TxtInt txtVentoinha_DesligarCom;
    private TxtInt txtVentoinha_CorrigirRpm;

    /**
     * Auxiliary fan fields. The combo and the filter arrays below are also set only in
     * criarPanelConteudo.
     */
    private ComboCampo cboVentoinhaAuxReferencia;
    private TxtInt txtVentoinhaAux_LigarCom;
    private TxtInt txtVentoinhaAux_DesligarCom;

    public OpcaoFuncEsp_VentoinhaMotor() {
        super(R.get("op.laranja.ventoinhamotoraxu.caminho"), R.get("op.laranja.ventoinhamotoraxu.title"), ItemOpcaoCor.LARANJA);
    }

    @Override
    protected JPanel criarPanelConteudo() {
        // Columns: right-aligned label, gap, input field, gap, then a 60dlu column for the unit
        // text (ºC or rpm).
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("right:100dlu, 4dlu, pref, 4dlu, 60dlu"));
        builder.appendSeparator(R.get("op.laranja.ventoinhamotoraxu.sep.ventoinhadomotor"));
        builder.append(R.get("op.laranja.ventoinhamotoraxu.ligarcom"), criarCampoVentoinha_LigarCom(), new JLabel("ºC"));
        builder.append(R.get("op.laranja.ventoinhamotoraxu.desligarcom"), criarCampoVentoinha_DesligarCom(), new JLabel("ºC"));
        builder.append(R.get("op.laranja.ventoinhamotoraxu.antesacionarcorrigir"), criarCampoVentoinha_CorrigirRpm(), new JLabel("rpm"));
        builder.appendSeparator(R.get("op.laranja.ventoinhamotoraxu.sep.ventoinhaaux"));
        // The combo has no unit label, so it spans three columns: field, gap and unit column.
        builder.append(R.get("op.laranja.ventoinhamotoraxu.referencia"), criarComboReferencia(), 3);
        builder.append(R.get("op.laranja.ventoinhamotoraxu.ligarcom"), criarCampoVentoinhaAux_LigarCom(), new JLabel("ºC"));
        builder.append(R.get("op.laranja.ventoinhamotoraxu.desligarcom"), criarCampoVentoinhaAux_DesligarCom(), new JLabel("ºC"));
        builder.border(Borders.DIALOG);
        return builder.getPanel();
    }

    private TxtInt criarCampoVentoinha_LigarCom() {
        // The on range 2..180 is the off range 1..179 shifted by one, so on-1 and off+1 set by the
        // handlers always stay inside the other field's range.
        txtVentoinha_LigarCom = new TxtInt(3).minMax(2, 180).setIncrDescr(1).setCampoMapa(MapaEnum.B1_ACIONADOS_VENTILADOR_LIG);
        // Editing the on temperature runs tratarDesligarCom, which lowers the off temperature if
        // needed.
        txtVentoinha_LigarCom.setGatilhoAteracaoValor(this::tratarDesligarCom);
        return txtVentoinha_LigarCom;
    }

    private TxtInt criarCampoVentoinha_DesligarCom() {
        txtVentoinha_DesligarCom = new TxtInt(3).minMax(1, 179).setIncrDescr(1).setCampoMapa(MapaEnum.B1_ACIONADOS_VENTILADOR_DESLIG);
        // Editing the off temperature runs tratarLigarCom, which raises the on temperature if
        // needed.
        txtVentoinha_DesligarCom.setGatilhoAteracaoValor(this::tratarLigarCom);
        return txtVentoinha_DesligarCom;
    }

    private TxtInt criarCampoVentoinha_CorrigirRpm() {
        // Accepts 0..100 in steps of 10, shown with a grouping pattern and fixedSignal. It has no
        // change trigger because it is not paired with another field.
        txtVentoinha_CorrigirRpm = new TxtInt(5).minMax(0, 100).setIncrDescr(10).format("#,##0")
                .fixedSignal().setCampoMapa(MapaEnum.B1_VENTOINHA2_MOTOR_RPM);
        return txtVentoinha_CorrigirRpm;
    }

    /**
     * Input ordinals offered as auxiliary fan references; eventoCarregar chooses between the two
     * lists by ECU model.
     */
    private int[] opcaoReferencia;
    private int[] opcaoReferenciaFuel;

    private ComboCampo criarComboReferencia() {
        opcaoReferencia = new int[]{EntradaEnum.E_TEMP_MOTOR.ordinal(), EntradaEnum.E_TEMP_AR.ordinal(), EntradaEnum.E_TEMP_OLEO.ordinal(), EntradaEnum.E_TEMP_COOLER.ordinal()};
        opcaoReferenciaFuel = new int[]{EntradaEnum.E_TEMP_MOTOR.ordinal(), EntradaEnum.E_TEMP_AR.ordinal(), EntradaEnum.E_TEMP_OLEO.ordinal(), EntradaEnum.E_TEMP_COOLER.ordinal()};
        cboVentoinhaAuxReferencia = new ComboCampo();
        cboVentoinhaAuxReferencia.setModel(new ComboCampoModel(EntradaEnum.opcaoEntrada));
        cboVentoinhaAuxReferencia.setCampoMapa(MapaEnum.B2_VENTOINHA_AUX_REFERENCIA);
        // Filters once at creation so the combo has a list before the first eventoCarregar.
        filtraComboLista(cboVentoinhaAuxReferencia, opcaoReferencia);
        return cboVentoinhaAuxReferencia;
    }

    /**
     * Assumes the combo's model is the ComboCampoModel set in criarComboReferencia, otherwise the
     * cast fails. It passes the ordinal list to filtrarEOrdenar.
     */
    private void filtraComboLista(ComboCampo comboCampo, int[] criterio) {
        ComboCampoModel model = (ComboCampoModel) comboCampo.getModel();
        model.filtrarEOrdenar(criterio);
    }

    private TxtInt criarCampoVentoinhaAux_LigarCom() {
        txtVentoinhaAux_LigarCom = new TxtInt(3).minMax(2, 180).setIncrDescr(1).setCampoMapa(MapaEnum.B2_VENTOINHA_AUX_LIG);
        txtVentoinhaAux_LigarCom.setGatilhoAteracaoValor(this::tratarAuxDesligarCom);
        return txtVentoinhaAux_LigarCom;
    }

    private TxtInt criarCampoVentoinhaAux_DesligarCom() {
        txtVentoinhaAux_DesligarCom = new TxtInt(3).minMax(1, 179).setIncrDescr(1).setCampoMapa(MapaEnum.B2_VENTOINHA_AUX_DESLIG);
        txtVentoinhaAux_DesligarCom.setGatilhoAteracaoValor(this::tratarAuxLigarCom);
        return txtVentoinhaAux_DesligarCom;
    }

    /**
     * Keeps the off value, raising on to off+1 when off is not below on. Example: on 90, user sets
     * off to 95, so on becomes 96. On is written back even when unchanged.
     */
    private void tratarLigarCom() {
        int tempDesligar = txtVentoinha_DesligarCom.getValue();
        int tempLigar = txtVentoinha_LigarCom.getValue();
        if (tempDesligar >= tempLigar) {
            tempLigar = tempDesligar + 1;
        }
        txtVentoinha_LigarCom.setValue(tempLigar);
    }

    /**
     * Keeps the on value, lowering off to on-1 when off is not below on. Example: off 85, user
     * sets on to 80, so off becomes 79.
     */
    private void tratarDesligarCom() {
        int tempDesligar = txtVentoinha_DesligarCom.getValue();
        int tempLigar = txtVentoinha_LigarCom.getValue();
        if (tempDesligar >= tempLigar) {
            tempDesligar = tempLigar - 1;
        }
        txtVentoinha_DesligarCom.setValue(tempDesligar);
    }

    /**
     * Same rule as tratarLigarCom, applied to the auxiliary fan pair.
     */
    private void tratarAuxLigarCom(){
        int tempDesligar = txtVentoinhaAux_DesligarCom.getValue();
        int tempLigar = txtVentoinhaAux_LigarCom.getValue();
        if (tempDesligar >= tempLigar) {
            tempLigar = tempDesligar + 1;
        }
        txtVentoinhaAux_LigarCom.setValue(tempLigar);
    }

    /**
     * Same rule as tratarDesligarCom, applied to the auxiliary fan pair.
     */
    private void tratarAuxDesligarCom(){
        int tempDesligar = txtVentoinhaAux_DesligarCom.getValue();
        int tempLigar = txtVentoinhaAux_LigarCom.getValue();
        if (tempDesligar >= tempLigar) {
            tempDesligar = tempLigar - 1;
        }
        txtVentoinhaAux_DesligarCom.setValue(tempDesligar);
    }

    /**
     * Must run after criarPanelConteudo, since the combo and both arrays are null before then.
     * FUEL_INJECT gets opcaoReferenciaFuel; every other model gets opcaoReferencia.
     */
    @Override
    public void eventoCarregar() {
        MotorMapa motorMapa = MotorMapaFactory.getInstance();
        if (motorMapa.getModeloECU() == ModeloECU.FUEL_INJECT) {
            filtraComboLista(cboVentoinhaAuxReferencia, opcaoReferenciaFuel);
        } else {
            filtraComboLista(cboVentoinhaAuxReferencia, opcaoReferencia);
        }
    }

}
