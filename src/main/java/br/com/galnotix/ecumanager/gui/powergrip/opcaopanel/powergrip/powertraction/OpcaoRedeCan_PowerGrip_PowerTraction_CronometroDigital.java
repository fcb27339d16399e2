/*
 * Builds the options panel for the PowerTraction digital timer, with a timer field and a checkbox
 * that are each bound to their own map field. `criarPanelConteudo` lays out a 60dlu right-aligned
 * label column, a value column and an 85dlu column, then adds the timer row and the checkbox row.
 */
package br.com.galnotix.ecumanager.gui.powergrip.opcaopanel.powergrip.powertraction;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.gui.control.CheckCampo;
import br.com.galnotix.ecumanager.gui.control.TxtDouble;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class OpcaoRedeCan_PowerGrip_PowerTraction_CronometroDigital extends PanelOpcao {

    private TxtDouble txtCronometro;
    private CheckCampo chkPinheirinho;

    public OpcaoRedeCan_PowerGrip_PowerTraction_CronometroDigital() {
        super(
                R.get("powergrip.op.powertraction.cronometrodigital.caminho"),
                R.get("powergrip.op.powertraction.cronometrodigital.title"),
                ItemOpcaoCor.VERDE
        );
    }

    @Override
    protected JPanel criarPanelConteudo() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(
                "right:60dlu, " + "4dlu, " +
                "pref, " + "4dlu, " +
                "85dlu"
        ));

        // The timer row puts the label, the field and a plain "s" unit label across the three
        // columns.
        builder.append(R.get("powergrip.op.powertraction.cronometrodigital.cronometro"), criarCampoCronometro(), new JLabel("s"));
        // The empty label leaves the first column blank, and the span of 3 lets the checkbox fill
        // the value column, the gap and the last column.
        builder.append("", criarCheckPinheirinho(), 3);

        builder.border(Borders.DIALOG);
        return builder.getPanel();
    }

    private TxtDouble criarCampoCronometro() {
        // The range is 0.2 to 5.0 in steps of 0.1, shown with one decimal, for example "1.5".
        TxtDouble txt = new TxtDouble(1, 1)
                .minMax(0.2, 5.0)
                .setIncrDescr(0.1)
                .format("#0.0")
                .setCampoMapa(MapaEnum.GERAL_POWER_TRACTION_CRONOMETRO)
        ;
        this.txtCronometro = txt;
        return txt;
    }

    private CheckCampo criarCheckPinheirinho() {
        CheckCampo chk = new CheckCampo(R.get("powergrip.op.powertraction.cronometrodigital.pinheirinho"));
        chk.setCampoMapa(MapaEnum.GERAL_POWER_TRACTION_PINHEIRINHO);
        return chk;
    }

}
