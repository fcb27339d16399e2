/*
 * Shows and edits the map name and module name stored in the shared MotorMapa, and shows the ECU
 * model as an icon and label. Name edits are committed through an InputVerifier. In real-time mode
 * each committed name also writes the whole map to the ECU. The convert button opens a model
 * chooser and, when the model family really changes, a conversion dialog. It then compares
 * injections per cycle before and after, and opens an adjustment assistant with the ratio when
 * they differ. After any accepted model change, the map is reapplied and this panel and the main
 * window's controls are refreshed.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.roxo;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.ModoBancadaBEnum;
import br.com.galnotix.ecumanager.data.enuns.ModoInjecaoEnum;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.control.MaxLengthDocument;
import br.com.galnotix.ecumanager.gui.control.TxtCampo;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.TelaAssistenteAjusteModoInjecao;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.gui.principal.modulo.TelaModeloEcu;
import br.com.galnotix.ecumanager.gui.principal.modulo.TelaModeloMapaConversao;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;
import br.com.galnotix.ecumanager.util.NomesUtil;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Frame;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;

import javax.swing.FocusManager;
import javax.swing.ImageIcon;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

/**
 * Exibe nome do mapa, nome do modulo e modelo da ECU
 *
 */
public class OpcaoMapas_DadosMapaEcu extends PanelOpcao {

    /**
     * Both name fields are set only in criarPanelConteudo; eventoCarregar assumes they exist.
     */
    private TxtCampo txtNomeMapa;
    private TxtCampo txtNomeModulo;

    private JLabel lblModeloEcu;
    private JButton botaoConverterModelo;

    public OpcaoMapas_DadosMapaEcu() {
        super(R.get("op.roxo.dadosmapa.caminho"), R.get("op.roxo.dadosmapa.title"), ItemOpcaoCor.ROXO);
    }

    @Override
    protected JPanel criarPanelConteudo() {
        // Right-aligned labels, gap, text field, gap, then a 72dlu column. The name rows fill it
        // with an empty JLabel.
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("right:pref, 4dlu, pref, 4dlu, 72dlu"));
        builder.append(R.get("op.roxo.dadosmapa.nomemapa"), criarCampoNomeMapa(), new JLabel());
        builder.appendSeparator(R.get("op.roxo.dadosmapa.sep.modeloecu"));
        builder.append(R.get("op.roxo.dadosmapa.nomemodulo"), criarCampoNomeModulo(), new JLabel());
        // The label takes column 1, and the button then goes on the same row spanning columns 3 to
        // 5.
        builder.append(criarLabelModeloEcu());
        builder.append(criarBotaoConverterMapaModeloEcu(),3);
        builder.border(Borders.DIALOG);
        return builder.getPanel();
    }

    private TxtCampo criarCampoNomeMapa() {
        // Fourteen is both the visible column count and the document's maximum length.
        TxtCampo txt = criarCampoTexto(14);
        // Runs when the verifier commits a non-empty text. It stores the name in the shared map,
        // pushes the map to the ECU in real-time mode, and refreshes the main window's name
        // display.
        txt.setGatilhoAteracaoValor( () -> {
            MotorMapaFactory.getInstance().setNomeMapa(txt.getText());
            ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
            // Outside real-time mode the name is changed only in memory. Write failures are passed
            // to TrataErro and do not stop the display refresh below.
            if(comunicadorEcu.isModoTempoReal()) {
                try {
                    comunicadorEcu.setContadorAlteracoes(30);
                    comunicadorEcu.gravarMapa(MotorMapaFactory.getInstance().getMapa());
                } catch (Exception ex) {
                    TrataErro.tratar(ex);
                }
            }
            TelaPrincipal.instance.atualizarExibicaoNomeMapa();
        });
        txtNomeMapa = txt;

        return txt;
    }

    private TxtCampo criarCampoNomeModulo() {
        // Same flow as the map name, with a limit of 16 and no main window refresh afterwards.
        TxtCampo txt = criarCampoTexto(16);
        txt.setGatilhoAteracaoValor( () -> {
            MotorMapaFactory.getInstance().setNomeModulo(txt.getText());
            ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
            if(comunicadorEcu.isModoTempoReal()) {
                try {
                    comunicadorEcu.setContadorAlteracoes(30);
                    comunicadorEcu.gravarMapa(MotorMapaFactory.getInstance().getMapa());
                } catch (Exception ex) {
                    TrataErro.tratar(ex);
                }
            }
        });
        txtNomeModulo = txt;

        return txt;
    }

    /**
     * Shared factory for name fields. Typed or pasted text is filtered per character by
     * NomesUtil.isCharValidNomes before reaching the length-limited document.
     */
    public static TxtCampo criarCampoTexto(int tamanho) {
        final TxtCampo txt = new TxtCampo();
        txt.setColumns(tamanho);
        txt.setDocument(new MaxLengthDocument(tamanho){
            @Override
            public void insertString(int offset, String texto, AttributeSet attrs) throws BadLocationException {
                executaProcesso = true;
                StringBuilder validos = new StringBuilder();
                // Invalid characters are dropped rather than rejecting the whole insert. For
                // example, pasting "a#b" where only '#' fails the check inserts "ab".
                for (char letra : texto.toCharArray()) {
                    if(NomesUtil.isCharValidNomes(letra)){
                        validos.append(letra);
                    }
                }
                // If nothing survives filtering, the insert is skipped.
                if(validos.length() > 0){
                    super.insertString(offset, validos.toString(), attrs);
                }
            }
        });

        //ao perder o foco valida o campo, acionando o inputverifier
        txt.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                // The listener's own comment says this triggers the input verifier when focus
                // leaves the field.
                txt.validate(); //ativa o inputverifier
            }
        });
        // An empty field is restored to its previous value later on the event thread. Any other
        // text fires the change trigger.
        txt.setInputVerifier(new InputVerifier() {
            @Override
            public boolean verify(JComponent input) {
                if (txt.getText().equals("")) {
                    //quando campo ficar vazio nao atualiza a linha e mantem valor anterior
                    SwingUtilities.invokeLater(txt::voltarValorAnterior);
                } else {
                    //quando campo for alterado dispara este evento
                    txt.executarGatilhoAtualizacaoValor();
                }
                // Always returns true, so focus is never held in the field, even when it was
                // empty.
                return true;
            }
        });

        return txt;
    }

    /**
     * Text is centered under the icon with no gap; eventoCarregar fills both.
     */
    private JLabel criarLabelModeloEcu(){
        lblModeloEcu = new JLabel();
        lblModeloEcu.setVerticalTextPosition(SwingConstants.BOTTOM);
        lblModeloEcu.setHorizontalTextPosition(SwingConstants.CENTER);
        lblModeloEcu.setIconTextGap(0);
        return lblModeloEcu;
    }

    private JButton criarBotaoConverterMapaModeloEcu(){
        JButton botao = new JButton(R.get("op.roxo.dadosmapa.botaoselecionarmodel"));
        botao.setMnemonic(R.getChar("op.roxo.dadosmapa.botaoselecionarmodel_key"));
        botao.setIcon(new ImageIcon(getClass().getResource("/images/converter.png")));
        // The action is deferred with invokeLater, so the dialogs open after the current event
        // finishes.
        botao.addActionListener( (e) -> SwingUtilities.invokeLater(this::selecionarModeloEcu) );
        botao.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Enter moves focus to the next component, also deferred.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    SwingUtilities.invokeLater(() -> FocusManager.getCurrentManager().focusNextComponent());
                }
            }
        });
        this.botaoConverterModelo = botao;
        return botao;
    }



    /**
     * Cancelling the model chooser or the conversion dialog returns before the model is changed.
     * Picking the same model, or moving between POWER_INJECT and POWER_INJECT_LCD in either
     * direction, skips conversion and goes straight to setting the model.
     */
    private void selecionarModeloEcu(){
        MotorMapa motorMapa = MotorMapaFactory.getInstance();
        ModeloECU modeloEcuAtual = motorMapa.getModeloECU();
        Frame telaParent = TelaPrincipal.instance.getTela();
        TelaModeloEcu telaModeloEcu = new TelaModeloEcu(telaParent);
        telaModeloEcu.setInicialModeloECU(modeloEcuAtual);
        if(!telaModeloEcu.abrir()){
            return;
        }
        ModeloECU modeloECUSelecionado = telaModeloEcu.getModeloECU();
        if(modeloECUSelecionado != modeloEcuAtual && !((modeloEcuAtual == ModeloECU.POWER_INJECT || modeloEcuAtual == ModeloECU.POWER_INJECT_LCD) && (modeloECUSelecionado == ModeloECU.POWER_INJECT || modeloECUSelecionado == ModeloECU.POWER_INJECT_LCD))){
            TelaModeloMapaConversao telaConversao = new TelaModeloMapaConversao(telaParent, modeloEcuAtual, modeloECUSelecionado);
            // Modes and cylinder count are read before the conversion dialog opens, giving the
            // "before" injections per cycle.
            ModoInjecaoEnum modoInjecaoBancadaA = ModoInjecaoEnum.values()[(Integer)motorMapa.get(MapaEnum.B0_CONFIG_MODO_INJECAO)];
            ModoInjecaoEnum modoInjecaoBancadaB = ModoInjecaoEnum.values()[(Integer)motorMapa.get(MapaEnum.B2_CONFIG2_MODO_INJECAO_BANCADA_B)];
            int numCilindros = (Integer)motorMapa.get(MapaEnum.B0_CONFIG_CILINDROS);
            // Bank B uses bank A's mode unless the current model is BOX_INJECT.
            if(motorMapa.getModeloECU() != ModeloECU.BOX_INJECT){
                modoInjecaoBancadaB = modoInjecaoBancadaA;
            }
            float valorAnteriorInjCicloBancadaA = calcularCicloModoInjecao(modoInjecaoBancadaA, numCilindros);
            float valorAnteriorInjCicloBancadaB = calcularCicloModoInjecao(modoInjecaoBancadaB, numCilindros);
            // If the conversion dialog is cancelled, the earlier values are discarded and nothing
            // else happens.
            if(!telaConversao.abrir()){
                return;
            }

            //calcular relacao injecao
            modoInjecaoBancadaA = ModoInjecaoEnum.values()[(Integer)motorMapa.get(MapaEnum.B0_CONFIG_MODO_INJECAO)];
            // Map values are read again after the dialog so the comparison uses what the map holds
            // now. Bank B follows bank A unless the selected model is BOX_INJECT.
            modoInjecaoBancadaB = ModoInjecaoEnum.values()[(Integer)motorMapa.get(MapaEnum.B2_CONFIG2_MODO_INJECAO_BANCADA_B)];
            ModoBancadaBEnum modoBancadaB = ModoBancadaBEnum.values()[(Integer)motorMapa.get(MapaEnum.B0_CONFIG_MODO_BANCADA_B)];
            numCilindros = (Integer)motorMapa.get(MapaEnum.B0_CONFIG_CILINDROS);
            if(modeloECUSelecionado != ModeloECU.BOX_INJECT){
                modoInjecaoBancadaB = modoInjecaoBancadaA;
            }
            float valorInjCicloBancadaA = calcularCicloModoInjecao(modoInjecaoBancadaA, numCilindros);
            float valorInjCicloBancadaB = calcularCicloModoInjecao(modoInjecaoBancadaB, numCilindros);
            // Bank B's change counts only when it is set to B_INDEPENDENT.
            if(valorInjCicloBancadaA != valorAnteriorInjCicloBancadaA || (modoBancadaB == ModoBancadaBEnum.B_INDEPENDENTE && valorInjCicloBancadaB != valorAnteriorInjCicloBancadaB)){
                // Adjustment is the old value divided by the new one, rounded to 3 decimals.
                // Example: 4 cylinders going from INJ_NORMAL (4) to INJ_SEMI_SEQUENCIAL (2) gives
                // 2.0.
                float valorAjusteBancadaA = round(valorAnteriorInjCicloBancadaA / valorInjCicloBancadaA);
                float valorAjusteBancadaB = round(valorAnteriorInjCicloBancadaB / valorInjCicloBancadaB);
                new TelaAssistenteAjusteModoInjecao(TelaPrincipal.instance.getTela(), valorAjusteBancadaA, valorAjusteBancadaB).abrir();
                // Runs only when the assistant was shown.
                TelaPrincipal.instance.confirmarAlteracoesMemoriaFlash(true);
            }
        }

        //seta o modelo no mapa
        motorMapa.setModeloECU(modeloECUSelecionado);

        //seta o mapa
        byte[] mapa = motorMapa.getMapa();
        // The map bytes are applied again after the model change, before this panel and the main
        // window controls are reloaded.
        motorMapa.setMapa(mapa,false);
        eventoCarregar();
        TelaPrincipal.instance.atualizarDadosControles();
    }

    /**
     * INJ_NORMAL gives the cylinder count, INJ_SEMI_SEQUENCIAL 2, INJ_SEQUENCIAL 1, and any other
     * mode half the cylinders. For example, 6 cylinders in another mode gives 3.
     */
    private float calcularCicloModoInjecao(ModoInjecaoEnum modoInjecao, int numCilindros){
        float valor;
        switch (modoInjecao){
            case INJ_NORMAL: valor = (float)numCilindros; break;
            case INJ_SEMI_SEQUENCIAL: valor = 2; break;
            case INJ_SEQUENCIAL: valor = 1; break;
            default: valor = (float)numCilindros / 2f;
        }
        return round(valor);
    }

    /**
     * Rounds the exact binary value of the float to 3 decimals, half up, so comparisons and ratios
     * ignore tiny float noise. For example, 4/3 (1.3333334) becomes 1.333.
     */
    private float round(float valor){
        return new BigDecimal(valor).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    @Override
    public void carregarDadosDoMapa() {
        super.carregarDadosDoMapa();
    }

    /**
     * Hides the convert button in real-time mode. It reloads both names and the model icon and
     * name from the shared map, which needs criarPanelConteudo to have run first.
     */
    @Override
    public void eventoCarregar(){
        botaoConverterModelo.setVisible(!TelaPrincipal.instance.isModoTempoReal());
        MotorMapa motorMapa = MotorMapaFactory.getInstance();
        txtNomeMapa.setText(motorMapa.getNomeMapa());
        txtNomeModulo.setText(motorMapa.getNomeModulo());
        ModeloECU modeloECU = motorMapa.getModeloECU();
        lblModeloEcu.setIcon(new ImageIcon(getClass().getResource(modeloECU.getImagem())));
        lblModeloEcu.setText(modeloECU.getNome());
    }

}
