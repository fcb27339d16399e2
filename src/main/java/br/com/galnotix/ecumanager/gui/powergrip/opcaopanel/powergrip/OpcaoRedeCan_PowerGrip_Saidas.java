/*
 * Builds a settings panel for seven output wires, each row holding a wire picture, a label, a
 * combo bound to a map field and a button that sends a test command to that output. Every combo
 * starts from the full SaidaEnum.opcaoSaida list and is narrowed to a whitelist of ordinals;
 * outputs 1 to 5 offer S_BOOST_IN and S_BOOST_OUT on top of the list for outputs 6 and 7. A
 * background thread polls once per second and shows the test buttons only while the ECU is in
 * real-time mode and the map flag GERAL_PG_CONFIG is true. Holding a button runs a worker thread
 * that repeats the test command until the volatile flag continuarTestando is cleared by release or
 * by an error. Before a map loads, eventoAntesCarregarMapa disables the engine-start option on
 * some ECU models.
 */
package br.com.galnotix.ecumanager.gui.powergrip.opcaopanel.powergrip;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaPowerGripFactory;
import br.com.galnotix.ecumanager.data.enuns.SaidaEnum;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.ecu.exception.EcuException;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampo;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampoModel;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class OpcaoRedeCan_PowerGrip_Saidas extends PanelOpcao {

    /**
     * One combo per output; getCampoSaidaByNumero maps output numbers 1 to 7 to them in
     * declaration order.
     */
    private ComboCampo cboSaida_PretoLilas, cboSaida_PretoAmarelo, cboSaida_PretoAzul, cboSaida_PretoVermelho, cboSaida_PretoVerde, cboSaida_MarromAzul, cboSaida_MarromAmarelo;

    /**
     * Shared by every button: the Swing press and release handlers write it and the test thread
     * reads it, so volatile lets the loop see a release made on another thread.
     */
    private volatile boolean continuarTestando;

    public OpcaoRedeCan_PowerGrip_Saidas() {
        super(R.get("powergrip.op.setup.caminho"), R.get("powergrip.op.setup.saida.title"), ItemOpcaoCor.VERDE);
    }

    /**
     * Ordinal whitelist for outputs 1 to 5; it also restores those combos in
     * eventoAntesCarregarMapa.
     */
    private int opcoesSaida_1_2_3_4_5[];

    /**
     * Ordinal whitelist for outputs 6 and 7, the same as the other list without S_BOOST_IN and
     * S_BOOST_OUT.
     */
    private int opcoesSaida_6_7[];

    /**
     * Indexed by output number minus one; filled by criarBotaoAcionarSaida and read by the polling
     * thread.
     */
    private JButton[] botoesAcionarSaida;

    @Override
    protected JPanel criarPanelConteudo() {

        // Both whitelists must be built before criarPanelEntradasSaidas runs, because each combo
        // factory filters its model with them.
        opcoesSaida_1_2_3_4_5 = new int[]{
                SaidaEnum.S_NAO_CONFIGURADA.ordinal(),
                SaidaEnum.S_INJETOR_GASOLINA.ordinal(),
                SaidaEnum.S_PARTIDA_MOTOR.ordinal(),
                SaidaEnum.S_SHIFT_LIGHT.ordinal(),
                SaidaEnum.S_SHIFT_STAGE.ordinal(),
                SaidaEnum.S_COMANDO_VARIAVEL.ordinal(),
                SaidaEnum.S_SOLENOIDE_LENTA.ordinal(),
                SaidaEnum.S_EMBREAGEM_AR.ordinal(),
                SaidaEnum.S_VENTOINHA_AR.ordinal(),
                SaidaEnum.S_PRESSURE_STAGE.ordinal(),
                SaidaEnum.S_VENTOINHA_AUX.ordinal(),
                SaidaEnum.S_BOOSTER_1.ordinal(),
                SaidaEnum.S_BOOSTER_2.ordinal(),
                SaidaEnum.S_BOOSTER_3.ordinal(),
                SaidaEnum.S_BOOSTER_4.ordinal(),
                SaidaEnum.S_NITRO_SIMPLES.ordinal(),
                SaidaEnum.S_LINE_LOCK.ordinal(),
                SaidaEnum.S_BOOST_IN.ordinal(),
                SaidaEnum.S_BOOST_OUT.ordinal()
        };

        opcoesSaida_6_7 = new int[]{
                SaidaEnum.S_NAO_CONFIGURADA.ordinal(),
                SaidaEnum.S_INJETOR_GASOLINA.ordinal(),
                SaidaEnum.S_PARTIDA_MOTOR.ordinal(),
                SaidaEnum.S_SHIFT_LIGHT.ordinal(),
                SaidaEnum.S_SHIFT_STAGE.ordinal(),
                SaidaEnum.S_COMANDO_VARIAVEL.ordinal(),
                SaidaEnum.S_SOLENOIDE_LENTA.ordinal(),
                SaidaEnum.S_EMBREAGEM_AR.ordinal(),
                SaidaEnum.S_VENTOINHA_AR.ordinal(),
                SaidaEnum.S_PRESSURE_STAGE.ordinal(),
                SaidaEnum.S_VENTOINHA_AUX.ordinal(),
                SaidaEnum.S_BOOSTER_1.ordinal(),
                SaidaEnum.S_BOOSTER_2.ordinal(),
                SaidaEnum.S_BOOSTER_3.ordinal(),
                SaidaEnum.S_BOOSTER_4.ordinal(),
                SaidaEnum.S_NITRO_SIMPLES.ordinal(),
                SaidaEnum.S_LINE_LOCK.ordinal()
        };

        // Created before the rows are built because criarBotaoAcionarSaida stores each button
        // here; size 7 matches outputs 1 to 7.
        botoesAcionarSaida = new JButton[7];

        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow"));
        builder.append(criarPanelEntradasSaidas());
        builder.border(Borders.DIALOG);
        JPanel panel = builder.getPanel();
        
        // The polling loop has no exit condition; while the panel is not displayable it only
        // sleeps and skips the update.
        new Thread(() -> {

            ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
            MotorMapa motorMapa = MotorMapaPowerGripFactory.getInstance();

            while (true) {
                try {
                    if (panel.isDisplayable()) {

                        // The map value is cast to Boolean and unboxed, so a missing value would
                        // throw and end up in the catch below.
                        boolean instalado = (Boolean) motorMapa.get(MapaEnum.GERAL_PG_CONFIG);
                        boolean visivel = comunicadorEcu.isModoTempoReal() && instalado;
                        // Visibility is worked out on the polling thread but applied on the Swing
                        // event thread through invokeLater; visivel is captured per pass, so each
                        // update uses that second's value.
                        SwingUtilities.invokeLater(() -> Arrays.stream(botoesAcionarSaida).forEach(b -> b.setVisible(visivel)));
                    }
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        return panel;
    }

    /**
     * Seven rows in the seven-column layout: picture in column 1, right-aligned label in column 3,
     * combo in column 5 and test button in column 7.
     */
    private JPanel criarPanelEntradasSaidas() {
        DefaultFormBuilder builder = new DefaultFormBuilder(
                new FormLayout("pref, 4dlu, right:pref, 4dlu, pref, 4dlu, pref"));

        builder.appendSeparator(R.get("powergrip.op.setup.configsaidas"));

        builder.append(criarImagemFio("/images/fios/preto-lilas.png"));
        // The button number passed here must match the combo's map field number, since the test
        // reads its function from getCampoSaidaByNumero with the same number.
        builder.append(R.get("powergrip.op.setup.saida.preto_lilas"), criarComboSaida_PretoLilas(), criarBotaoAcionarSaida(1));

        builder.append(criarImagemFio("/images/fios/preto-amarelo.png"));
        builder.append(R.get("powergrip.op.setup.saida.preto_amarelo"), criarComboSaida_PretoAmarelo(), criarBotaoAcionarSaida(2));

        builder.append(criarImagemFio("/images/fios/preto-azul.png"));
        builder.append(R.get("powergrip.op.setup.saida.preto_azul"), criarComboSaida_PretoAzul(), criarBotaoAcionarSaida(3));

        builder.append(criarImagemFio("/images/fios/preto-vermelho.png"));
        builder.append(R.get("powergrip.op.setup.saida.preto_vermelho"), criarComboSaida_PretoVermelho(), criarBotaoAcionarSaida(4));

        builder.append(criarImagemFio("/images/fios/preto-verde.png"));
        builder.append(R.get("powergrip.op.setup.saida.preto_verde"), criarComboSaida_PretoVerde(), criarBotaoAcionarSaida(5));

        builder.append(criarImagemFio("/images/fios/marrom-azul.png"));
        builder.append(R.get("powergrip.op.setup.saida.marrom_azul"), criarComboSaida_MarromAzul(), criarBotaoAcionarSaida(6));

        builder.append(criarImagemFio("/images/fios/marrom-amarelo.png"));
        builder.append(R.get("powergrip.op.setup.saida.marrom_amarelo"), criarComboSaida_MarromAmarelo(), criarBotaoAcionarSaida(7));

        return builder.getPanel();
    }

    private JLabel criarImagemFio(String path) {
        Icon icon = new ImageIcon(getClass().getResource(path));
        return new JLabel(icon);
    }

    /**
     * Starts from the full option list and then keeps only the whitelisted ordinals; the other six
     * factories differ only in map field and whitelist.
     */
    private ComboCampo criarComboSaida_PretoLilas() {
        cboSaida_PretoLilas = new ComboCampo();
        cboSaida_PretoLilas.setModel(new ComboCampoModel(SaidaEnum.opcaoSaida));
        cboSaida_PretoLilas.setCampoMapa(MapaEnum.GERAL_POWER_GRIP_SAIDA_1);
        filtraComboLista(cboSaida_PretoLilas, opcoesSaida_1_2_3_4_5);
        return cboSaida_PretoLilas;
    }

    private ComboCampo criarComboSaida_PretoAmarelo() {
        cboSaida_PretoAmarelo = new ComboCampo();
        cboSaida_PretoAmarelo.setModel(new ComboCampoModel(SaidaEnum.opcaoSaida));
        cboSaida_PretoAmarelo.setCampoMapa(MapaEnum.GERAL_POWER_GRIP_SAIDA_2);
        filtraComboLista(cboSaida_PretoAmarelo, opcoesSaida_1_2_3_4_5);
        return cboSaida_PretoAmarelo;
    }

    private ComboCampo criarComboSaida_PretoAzul() {
        cboSaida_PretoAzul = new ComboCampo();
        cboSaida_PretoAzul.setModel(new ComboCampoModel(SaidaEnum.opcaoSaida));
        cboSaida_PretoAzul.setCampoMapa(MapaEnum.GERAL_POWER_GRIP_SAIDA_3);
        filtraComboLista(cboSaida_PretoAzul, opcoesSaida_1_2_3_4_5);
        return cboSaida_PretoAzul;
    }

    private ComboCampo criarComboSaida_PretoVermelho() {
        cboSaida_PretoVermelho = new ComboCampo();
        cboSaida_PretoVermelho.setModel(new ComboCampoModel(SaidaEnum.opcaoSaida));
        cboSaida_PretoVermelho.setCampoMapa(MapaEnum.GERAL_POWER_GRIP_SAIDA_4);
        filtraComboLista(cboSaida_PretoVermelho, opcoesSaida_1_2_3_4_5);
        return cboSaida_PretoVermelho;
    }

    private ComboCampo criarComboSaida_PretoVerde() {
        cboSaida_PretoVerde = new ComboCampo();
        cboSaida_PretoVerde.setModel(new ComboCampoModel(SaidaEnum.opcaoSaida));
        cboSaida_PretoVerde.setCampoMapa(MapaEnum.GERAL_POWER_GRIP_SAIDA_5);
        filtraComboLista(cboSaida_PretoVerde, opcoesSaida_1_2_3_4_5);
        return cboSaida_PretoVerde;
    }

    private ComboCampo criarComboSaida_MarromAzul() {
        cboSaida_MarromAzul = new ComboCampo();
        cboSaida_MarromAzul.setModel(new ComboCampoModel(SaidaEnum.opcaoSaida));
        cboSaida_MarromAzul.setCampoMapa(MapaEnum.GERAL_POWER_GRIP_SAIDA_6);
        filtraComboLista(cboSaida_MarromAzul, opcoesSaida_6_7);
        return cboSaida_MarromAzul;
    }

    private ComboCampo criarComboSaida_MarromAmarelo() {
        cboSaida_MarromAmarelo = new ComboCampo();
        cboSaida_MarromAmarelo.setModel(new ComboCampoModel(SaidaEnum.opcaoSaida));
        cboSaida_MarromAmarelo.setCampoMapa(MapaEnum.GERAL_POWER_GRIP_SAIDA_7);
        filtraComboLista(cboSaida_MarromAmarelo, opcoesSaida_6_7);
        return cboSaida_MarromAmarelo;
    }

    /**
     * numSaida runs from 1 to 7 and picks both the array slot and the combo whose function is
     * tested.
     */
    private JButton criarBotaoAcionarSaida(final int numSaida) {
        JButton botao = new JButton();
        botao.setIcon(new ImageIcon(getClass().getResource("/images/acionar.png")));
        botao.setText(R.get("op.violeta.entrdassaidas.saidas.botaoacionar"));
        // Hidden at first; only the polling thread makes it visible.
        botao.setVisible(false);
        botao.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                // The test is started directly from the press handler, so the flag is raised
                // before the release event is handled.
                executarTesteSaida(numSaida);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Clearing the shared flag ends the test loop after its current pass, so at most
                // one more command follows the release.
                continuarTestando = false;
            }

        });
        botoesAcionarSaida[numSaida - 1 ] = botao;
        return botao;
    }

    /**
     * Reads the combo's function once, then starts a worker thread that sends the test command
     * about every 75 ms while continuarTestando stays true.
     */
    private void executarTesteSaida(int numSaida) {
        // Raised first, so a release that arrives afterwards clears it and stops the loop.
        this.continuarTestando = true;

        ComboCampo combo = getCampoSaidaByNumero(numSaida);
        if (combo == null) {
            return;
        }
        // The function is fixed at press time; changing the combo during a test does not affect
        // the commands being sent.
        final int funcao = combo.getValue();
        // The ECU output id is the output number plus 20; output 3, for example, is sent as 23.
        final int idSaida = numSaida + 20;

        new Thread(() -> {
            // A do-while sends at least one command, so a click that is released before the thread
            // starts still tests the output once.
            do {

                try {
                    ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
                    comunicadorEcu.testarSaida(funcao, idSaida);
                } catch (Exception e) {
                    // Any failure stops the test: EcuException goes to TrataErro, other exceptions
                    // are only printed, and the thread returns.
                    this.continuarTestando = false;
                    if (e instanceof EcuException) {
                        TrataErro.tratar(e);
                    } else {
                        e.printStackTrace();
                    }
                    return;
                }

                try {
                    // Pause between repeated commands; an interrupt is only printed and the loop
                    // goes on.
                    Thread.sleep(75);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            } while (this.continuarTestando);
        }).start();
    }

    /**
     * Numbers outside 1 to 7 give null, which executarTesteSaida treats as nothing to test.
     */
    private ComboCampo getCampoSaidaByNumero(int numSaida) {
        ComboCampo combo;
        switch (numSaida) {
            case 1:
                combo = cboSaida_PretoLilas;
                break;
            case 2:
                combo = cboSaida_PretoAmarelo;
                break;
            case 3:
                combo = cboSaida_PretoAzul;
                break;
            case 4:
                combo = cboSaida_PretoVermelho;
                break;
            case 5:
                combo = cboSaida_PretoVerde;
                break;
            case 6:
                combo = cboSaida_MarromAzul;
                break;
            case 7:
                combo = cboSaida_MarromAmarelo;
                break;
            default:
                return null;
        }
        return combo;
    }

    /**
     * The cast relies on the model being the ComboCampoModel set by each combo factory.
     */
    private void filtraComboLista(ComboCampo comboCampo, int[] criterio) {
        ComboCampoModel model = (ComboCampoModel) comboCampo.getModel();
        model.filtrarEOrdenar(criterio);
    }

    @Override
    public void eventoAntesCarregarMapa() {

        // Engine start stays enabled unless a real-time connection reports one of the three models
        // checked below.
        ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();

        boolean habilitarPartida = true;
        if (comunicadorEcu.isModoTempoReal()) {
            ModeloECU modeloECU = comunicadorEcu.getUltimaIdentificacao().getModelo();
            if (modeloECU == ModeloECU.FUEL_INJECT
                    || modeloECU == ModeloECU.POWER_INJECT
                    || modeloECU == ModeloECU.POWER_INJECT_LCD) {

                habilitarPartida = false;
            }
        }

        // For those models each combo disables the engine-start item; otherwise each combo is
        // filtered again, with outputs 1 to 5 getting the longer whitelist and 6 and 7 the shorter
        // one.
        for (int i = 1; i <= 7; i++) {
            ComboCampo combo = getCampoSaidaByNumero(i);
            if (combo != null) {

                if (!habilitarPartida) {
                    combo.disableItem(SaidaEnum.S_PARTIDA_MOTOR.ordinal());
                } else {
                    if (i <= 5) {
                        filtraComboLista(combo, opcoesSaida_1_2_3_4_5);
                    } else {
                        filtraComboLista(combo, opcoesSaida_6_7);
                    }
                }
            }

        }
    }

}
