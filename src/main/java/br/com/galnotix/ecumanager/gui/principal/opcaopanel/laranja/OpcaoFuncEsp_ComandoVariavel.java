/*
 * Builds the variable-cam form: an enable check, an rpm threshold above which the cam is driven,
 * and an inverted-drive combo, each bound to its own map field through setCampoMapa.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.gui.control.CheckCampo;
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
 * Painel do comando variavel.
 */
public class OpcaoFuncEsp_ComandoVariavel extends PanelOpcao {

    private CheckCampo chkComandoVariavel_Habilitado;
    private TxtInt txtComandoVariavel_AcionarComandoAcimaDe;
    private ComboCampo cboComandoVariavel_AcionamentoInvertido;


    public OpcaoFuncEsp_ComandoVariavel() {
        super(R.get("op.laranja.comandovariavel.caminho"), R.get("op.laranja.comandovariavel.title"), ItemOpcaoCor.LARANJA);
    }


    @Override
    protected JPanel criarPanelConteudo() {
        // Columns are a right-aligned label, the field and a trailing unit label; the empty JLabel
        // appended after the combo gives that row the same three-part shape as the rpm row.
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("right:pref, 4dlu, pref, 4dlu, pref"));
        // The check gets an empty label and spans the field and unit columns.
        builder.append("", criarCheckComandoVariavel_Habilitado(), 3);
        builder.append(R.get("op.laranja.comandovariavel.acionaracimade"), criarCampoComandoVariavel_AcionarComandoAcimaDe(), new JLabel("rpm"));
        builder.append(R.get("op.laranja.comandovariavel.acionamentoinvertido"), criarComboComandoVariavel_AcionamentoInvertido(), new JLabel());
        builder.border(Borders.DIALOG);
        return builder.getPanel();
    }


    private CheckCampo criarCheckComandoVariavel_Habilitado() {
        chkComandoVariavel_Habilitado = new CheckCampo();
        chkComandoVariavel_Habilitado.setText(R.get("op.laranja.comandovariavel.ativado"));
        chkComandoVariavel_Habilitado.setCampoMapa(MapaEnum.B1_FLAG_COMANDO_LIG_DESLIG);
        return chkComandoVariavel_Habilitado;
    }


    private TxtInt criarCampoComandoVariavel_AcionarComandoAcimaDe() {
        // Threshold accepts 100 to 16000 rpm, steps by 100 and shows digit grouping.
        txtComandoVariavel_AcionarComandoAcimaDe = new TxtInt(5).minMax(100, 16000).setIncrDescr(100).format("#,##0")
                .setCampoMapa(MapaEnum.B1_ACIONADOS_COMANDO_RPM_LIG);
        return txtComandoVariavel_AcionarComandoAcimaDe;
    }


    private ComboCampo criarComboComandoVariavel_AcionamentoInvertido() {
        cboComandoVariavel_AcionamentoInvertido = new ComboCampo();
        // Model order sets the index: 0 is "no" and 1 is "yes", held in B1_FLAG_COMANDO_INVERTIDO.
        cboComandoVariavel_AcionamentoInvertido.setModel(
                new ComboCampoModel(new String[]{
                        R.get("op.laranja.comandovariavel.acionamentoinvertido.nao"),
                        R.get("op.laranja.comandovariavel.acionamentoinvertido.sim")
                })
        );
        cboComandoVariavel_AcionamentoInvertido.setCampoMapa(MapaEnum.B1_FLAG_COMANDO_INVERTIDO);
        return cboComandoVariavel_AcionamentoInvertido;
    }
}
