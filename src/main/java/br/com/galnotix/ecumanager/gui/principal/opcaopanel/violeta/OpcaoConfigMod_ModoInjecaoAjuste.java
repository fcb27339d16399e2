/*
 * Panel that shows the estimated fuel adjustment after the injection mode changes, built from two
 * per-bank multiplier factors. The constructor reads the bank B mode from the engine map and
 * writes a multi-line HTML text into a label that criarPanelConteudo creates and stores in
 * lblAjusteEstimado. executarProcesso passes the same two factors to AjusteModoInjecao.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.violeta;

import br.com.galnotix.ecumanager.data.AjusteModoInjecao;
import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.ModoBancadaBEnum;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.ConstantSize;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Font;
import java.text.DecimalFormat;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class OpcaoConfigMod_ModoInjecaoAjuste extends PanelOpcao {

    /**
     * Has no initializer and is assigned only in criarLabelAjusteEstimado, so the constructor's
     * setText needs that method to have run during the super call.
     */
    private JLabel lblAjusteEstimado;

    /**
     * Multiplier factor, where 1 means no change, for example 1.1 for plus ten percent.
     */
    private float valorAjusteBancadaA;

    private float valorAjusteBancadaB;

    public OpcaoConfigMod_ModoInjecaoAjuste(float valorAjusteBancadaA, float valorAjusteBancadaB) {
        super(R.get("telaajustemodoinj.caminho"),
              R.get("telaajustemodoinj.title"),
              ItemOpcaoCor.VIOLETA);
        this.valorAjusteBancadaA = valorAjusteBancadaA;
        this.valorAjusteBancadaB = valorAjusteBancadaB;

        MotorMapa motorMapa = MotorMapaFactory.getInstance();
        // The map value is used as an ordinal index into ModoBancadaBEnum, so it must be within
        // the range of its constants.
        ModoBancadaBEnum modoBancadaB = ModoBancadaBEnum.values()[(Integer)
                motorMapa.get(MapaEnum.B0_CONFIG_MODO_BANCADA_B)];

        StringBuilder ajusteEstimado = new StringBuilder();
        ajusteEstimado.append("<html>");
        ajusteEstimado.append(R.get("telaajustemodoinj.ajusteestimado"));

        // A bank line appears only when its percentage rounds to a nonzero whole number: 1.004
        // gives 0.4, which rounds to 0 and is hidden, while 1.125 gives 12.5, which rounds to 13
        // and is shown as 12.5 %.
        if (Math.round((valorAjusteBancadaA - 1) * 100) != 0) {
            ajusteEstimado.append("<br/>");
            ajusteEstimado.append(" - ").append(
                    R.get("telaajustemodoinj.bancadaa")).append(" ");
            ajusteEstimado.append(formataValor(valorAjusteBancadaA)).append(" %");
        }

        // Bank B gets its own line only in independent mode; in other modes it is left out of the
        // text.
        if (modoBancadaB == ModoBancadaBEnum.B_INDEPENDENTE) {
            if (Math.round((valorAjusteBancadaB - 1) * 100) != 0) {
                ajusteEstimado.append("<br/>");
                ajusteEstimado.append(" - ").append(
                        R.get("telaajustemodoinj.bancadab")).append(" ");
                ajusteEstimado.append(formataValor(valorAjusteBancadaB)).append(" %");
            }
        }

        ajusteEstimado.append("</html>");

        this.lblAjusteEstimado.setText(ajusteEstimado.toString());
    }

    @Override
    protected JPanel criarPanelConteudo() {
        DefaultFormBuilder builder = new DefaultFormBuilder(
                new FormLayout("fill:pref:grow"));
        builder.lineGapSize(new ConstantSize(8, ConstantSize.DLUY));
        builder.append(criarLabelTitulo());
        builder.append(criarLabelMsg());
        builder.append(criarLabelAjusteEstimado());
        builder.border(Borders.DIALOG);
        return builder.getPanel();
    }

    private JLabel criarLabelTitulo() {
        JLabel lbl = new JLabel();
        lbl.setText(R.get("telaajustemodoinj.modoalterado"));
        lbl.setHorizontalAlignment(JLabel.CENTER);
        Font font = lbl.getFont();
        lbl.setFont(font.deriveFont(font.getSize() + 2f));
        lbl.setForeground(new Color(131, 17, 19));
        return lbl;
    }

    private JLabel criarLabelMsg() {
        JLabel lbl = new JLabel();
        lbl.setText(R.get("telaajustemodoinj.msg"));
        lbl.setHorizontalAlignment(JLabel.CENTER);
        return lbl;
    }

    private JLabel criarLabelAjusteEstimado() {
        JLabel lbl = new JLabel();
        lbl.setHorizontalAlignment(JLabel.CENTER);
        lbl.setForeground(new Color(232, 89, 17));
        this.lblAjusteEstimado = lbl;
        return lbl;
    }

    private String formataValor(float valorAjuste) {
        // Turns the factor into a signed percentage with up to two decimals in the default locale,
        // for example 0.9 gives -10.
        float valor = (valorAjuste - 1) * 100;
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMinimumFractionDigits(0);
        decimalFormat.setMaximumFractionDigits(2);
        return decimalFormat.format(valor);
    }

    @Override
    public void executarProcesso() {
        // Both factors are passed whatever the bank B mode, even when the constructor did not
        // display bank B.
        AjusteModoInjecao ajusteModoInjecao = new AjusteModoInjecao(
                valorAjusteBancadaA, valorAjusteBancadaB);
        ajusteModoInjecao.processar();
    }

}
