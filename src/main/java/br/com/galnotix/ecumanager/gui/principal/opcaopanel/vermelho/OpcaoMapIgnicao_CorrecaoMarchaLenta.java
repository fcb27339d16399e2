/*
 * Builds a form of idle-speed ignition correction settings, where each control is bound to its own
 * MapaEnum field through setCampoMapa. criarPanelConteudo calls the criar methods in display
 * order. Each of them stores its control in a field, so the handlers at the end of the class can
 * read both members of a pair. Two pairs are kept in order by change triggers: the "acima" and
 * "abaixo" rpm fields, and the minimum and maximum advance. Whichever member of a pair is edited,
 * the handler moves the other one to match.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.vermelho;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.gui.control.CheckCampo;
import br.com.galnotix.ecumanager.gui.control.TxtDouble;
import br.com.galnotix.ecumanager.gui.control.TxtInt;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

// Correção de Ignição por Marcha Lenta
public class OpcaoMapIgnicao_CorrecaoMarchaLenta extends PanelOpcao
{
    private CheckCampo chkHabilitado;
    private TxtInt txtFaixaOperacaoAcima; // rpm
    private TxtInt txtFaixaOperacaoAbaixo; // rpm
    private TxtInt txtObjetivoFrio; // rpm
    private TxtInt txtObjetivoQuente; // rpm
    private TxtInt txtArCondLigado; // rpm
    /**
     * Shares its -15 to 48.75 range with txtAvancoMax, so each value can always be copied into the
     * other.
     */
    private TxtDouble txtAvancoMin; // ºAPMS
    private TxtDouble txtAvancoMax; // ºAPMS

    private CheckCampo chkBorboletaEletronica;
    private TxtDouble txtEtpsAjusteMaximo; // %

    private TxtInt txtVelocidadeAvancoIgnicao;
    private TxtInt txtVelocidadeAberturaAr;

    private TxtInt txtSuavizarQueda;

    /**
     * Five columns: a right-aligned label, a 4dlu gap, the field at its preferred width, another
     * gap, and an 80dlu column that holds the unit label.
     */
    private final String LAYOUT_POSITION = "right:pref, 4dlu, pref, 4dlu, 80dlu";

    public OpcaoMapIgnicao_CorrecaoMarchaLenta()
    {
        super(R.get("op.vermelho.correcaomarchalenta.caminho"),
              R.get("op.vermelho.correcaomarchalenta.title"),
              ItemOpcaoCor.VERMELHO);
    }

    @Override
    protected JPanel criarPanelConteudo()
    {
        // DefaultFormBuilder places components in the order they are appended, so the order of
        // these calls sets the order of the rows; each append with a label, a field and a unit
        // label fills one row.
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(LAYOUT_POSITION));

        // A blank label with a column span of 3 lets the check box cover the field column, the gap
        // and the unit column.
        builder.append("", criarCheckHabilitado(), 3);

        builder.appendSeparator(R.get("op.vermelho.correcaomarchalenta.sep.faixaoperacao"));

        builder.append(R.get("op.vermelho.correcaomarchalenta.acimade"), criarCampoFaixaOperacaoAcima(), new JLabel("rpm"));
        builder.append(R.get("op.vermelho.correcaomarchalenta.abaixode"), criarCampoFaixaOperacaoAbaixo(), new JLabel("rpm"));

        builder.appendSeparator(R.get("op.vermelho.correcaomarchalenta.sep.objetivorotacao"));

        builder.append(R.get("op.vermelho.correcaomarchalenta.motorfrio"), criarCampoObjetivoFrio(), new JLabel("rpm"));
        builder.append(R.get("op.vermelho.correcaomarchalenta.motorquente"), criarCampoObjetivoQuente(), new JLabel("rpm"));
        builder.append(R.get("op.vermelho.correcaomarchalenta.acligado"), criarCampoArCondLigado(), new JLabel("rpm"));

        builder.appendSeparator(R.get("op.vermelho.correcaomarchalenta.sep.contorlesatuacao"));

        builder.append(R.get("op.vermelho.correcaomarchalenta.avancomin"), criarCampoAvancoMin(), new JLabel("ºAPMS"));
        builder.append(R.get("op.vermelho.correcaomarchalenta.avancomax"), criarCampoAvancoMax(), new JLabel("ºAPMS"));

        builder.append("", criarCheckBorboletaEletronica(), 3);
        builder.append(R.get("op.vermelho.correcaomarchalenta.etpsajustemax"), criarCampoEtpsAjusteMaximo(), new JLabel("%"));

        builder.appendSeparator(R.get("op.vermelho.correcaomarchalenta.velocidadeatuacao"));

        // An empty JLabel fills the unit column, so these rows have the same three parts as the
        // rows around them.
        builder.append(R.get("op.vermelho.correcaomarchalenta.avancoign"), criarCampoVelocidadeAvancoIgnicao(), new JLabel());
        builder.append(R.get("op.vermelho.correcaomarchalenta.aberturaar"), criarCampoVelocidadeAberturaAr(), new JLabel());

        builder.appendSeparator(R.get("op.vermelho.correcaomarchalenta.sep.controleaproximacao"));

        builder.append(R.get("op.vermelho.correcaomarchalenta.suavizarquedarotacao"), criarCampoSuavizarQuedaRotacao(), new JLabel("nível"));

        builder.border(Borders.DIALOG);
        return builder.getPanel();
    }

    private CheckCampo criarCheckHabilitado()
    {
        chkHabilitado = new CheckCampo();
        chkHabilitado.setText(R.get("op.vermelho.correcaomarchalenta.ativado"));
        chkHabilitado.setCampoMapa(MapaEnum.B1_FLAG_IGN_LENTA_LIG_DESLIG);
        return chkHabilitado;
    }

    private TxtInt criarCampoFaixaOperacaoAcima()
    {
        // The range ends at 2490, 10 below the "abaixo" field's 2500, and its minimum of 300 is 10
        // below that field's 310. A change here runs tratarRotacaoAbaixo.
        txtFaixaOperacaoAcima = new TxtInt(4).minMax(300, 2490).setIncrDescr(10).format("#,##0").setCampoMapa(MapaEnum.B1_IGN_LENTA_ACIMA);
        txtFaixaOperacaoAcima.setGatilhoAteracaoValor(this::tratarRotacaoAbaixo);
        return txtFaixaOperacaoAcima;
    }

    private TxtInt criarCampoFaixaOperacaoAbaixo()
    {
        // A change here runs tratarRotacaoAcima, the handler that adjusts the other field of the
        // pair.
        txtFaixaOperacaoAbaixo = new TxtInt(4).minMax(310, 2500).setIncrDescr(10).format("#,##0").setCampoMapa(MapaEnum.B1_IGN_LENTA_ABAIXO);
        txtFaixaOperacaoAbaixo.setGatilhoAteracaoValor(this::tratarRotacaoAcima);
        return txtFaixaOperacaoAbaixo;
    }

    private TxtInt criarCampoObjetivoFrio()
    {
        txtObjetivoFrio = new TxtInt(4).minMax(400, 2000).setIncrDescr(10).format("#,##0").setCampoMapa(MapaEnum.B1_IGN_LENTA_FRIO);
        return txtObjetivoFrio;
    }

    private TxtInt criarCampoObjetivoQuente()
    {
        txtObjetivoQuente = new TxtInt(4).minMax(400, 2000).setIncrDescr(10).format("#,##0").setCampoMapa(MapaEnum.B1_IGN_LENTA_QUENTE);
        return txtObjetivoQuente;
    }

    private TxtInt criarCampoArCondLigado()
    {
        // 0 to 200 in steps of 10, shown with a fixed sign and labelled rpm in the form.
        txtArCondLigado = new TxtInt(3).minMax(0, 200).setIncrDescr(10).format("#,##0").fixedSignal().setCampoMapa(MapaEnum.B1_IGN_LENTA2_AR_COND);
        return txtArCondLigado;
    }

    private TxtDouble criarCampoAvancoMin()
    {
        // Editing the minimum runs tratarAvancoMaximo, which may raise the maximum.
        txtAvancoMin = new TxtDouble(2, 2).minMax(-15, 48.75).setIncrDescr(0.25).format("0.00").setCampoMapa(MapaEnum.B1_IGN_LENTA_MIN);
        txtAvancoMin.setGatilhoAteracaoValor(this::tratarAvancoMaximo);
        return txtAvancoMin;
    }

    private TxtDouble criarCampoAvancoMax()
    {
        txtAvancoMax = new TxtDouble(2, 2).minMax(-15, 48.75).setIncrDescr(0.25).format("0.00").setCampoMapa(MapaEnum.B1_IGN_LENTA_MAX);
        // Editing the maximum runs tratarAvancoMinimo, which may lower the minimum.
        txtAvancoMax.setGatilhoAteracaoValor(this::tratarAvancoMinimo);
        return txtAvancoMax;
    }

    private CheckCampo criarCheckBorboletaEletronica()
    {
        chkBorboletaEletronica = new CheckCampo();
        chkBorboletaEletronica.setText(R.get("op.vermelho.correcaomarchalenta.ajustarborbeletronica"));
        chkBorboletaEletronica.setCampoMapa(MapaEnum.B2_IGN_LENTA3_ETPS);
        return chkBorboletaEletronica;
    }

    private TxtInt criarCampoVelocidadeAvancoIgnicao()
    {
        txtVelocidadeAvancoIgnicao = new TxtInt(2).minMax(1, 10).setIncrDescr(1).setCampoMapa(MapaEnum.B1_IGN_LENTA_VELOCIDADE);
        return txtVelocidadeAvancoIgnicao;
    }

    private TxtInt criarCampoVelocidadeAberturaAr()
    {
        txtVelocidadeAberturaAr = new TxtInt(2).minMax(1, 20).setIncrDescr(1).setCampoMapa(MapaEnum.B2_LENTA_AR_VELOCIDADE);
        return txtVelocidadeAberturaAr;
    }

    private TxtInt criarCampoSuavizarQuedaRotacao()
    {
        // 0 to 10 in whole steps, shown against the "nível" unit label.
        txtSuavizarQueda = new TxtInt(2).minMax(0, 10).setIncrDescr(1).format("#0").setCampoMapa(MapaEnum.B2_IGN_LENTA3_SUAVIZAR_QUEDA);
        return txtSuavizarQueda;
    }

    private TxtDouble criarCampoEtpsAjusteMaximo()
    {
        // 0.5 to 5.0 in 0.5 steps gives ten values, shown with a fixed sign and labelled %.
        TxtDouble txt = new TxtDouble(1, 1).minMax(0.5, 5.0).setIncrDescr(0.5).format("#0.0").fixedSignal()
                                           .setCampoMapa(MapaEnum.B2_IGN_LENTA5_ETPS_MAX);
        txtEtpsAjusteMaximo = txt;
        return txt;
    }

    // ++++++++++++
    // Tratadores
    // ----------
    private void tratarRotacaoAbaixo()
    {
        // Runs when the "acima" field changes. Here rotacaoMin holds the "acima" value and
        // rotacaoMax the "abaixo" value. With acima 900 and abaixo 800, abaixo becomes 900; in
        // every other case abaixo is written back unchanged.
        int rotacaoMin = txtFaixaOperacaoAcima.getValue();
        int rotacaoMax = txtFaixaOperacaoAbaixo.getValue();
        if (rotacaoMin > rotacaoMax)
            rotacaoMax = rotacaoMin;
        txtFaixaOperacaoAbaixo.setValue(rotacaoMax);
    }

    private void tratarRotacaoAcima()
    {
        // Runs when the "abaixo" field changes and adjusts "acima" instead. With acima 900 and
        // abaixo 800, acima becomes 800; equal values are left as they are.
        int rotacaoMin = txtFaixaOperacaoAcima.getValue();
        int rotacaoMax = txtFaixaOperacaoAbaixo.getValue();
        if (rotacaoMin > rotacaoMax)
            rotacaoMin = rotacaoMax;
        txtFaixaOperacaoAcima.setValue(rotacaoMin);
    }

    private void tratarAvancoMaximo()
    {
        // Runs when the minimum advance changes. A new minimum of 12.50 against a maximum of 10.00
        // raises the maximum to 12.50.
        double avancoMinimo = txtAvancoMin.getValue();
        double avancoMaximo = txtAvancoMax.getValue();
        if (avancoMinimo > avancoMaximo)
            avancoMaximo = avancoMinimo;
        txtAvancoMax.setValue(avancoMaximo);
    }

    private void tratarAvancoMinimo()
    {
        // Runs when the maximum advance changes and pulls the minimum down to it. A maximum of
        // 5.00 against a minimum of 8.00 sets the minimum to 5.00.
        double avancoMinimo = txtAvancoMin.getValue();
        double avancoMaximo = txtAvancoMax.getValue();
        if (avancoMinimo > avancoMaximo)
            avancoMinimo = avancoMaximo;
        txtAvancoMin.setValue(avancoMinimo);
    }
}
