/*
 * Builds the panel that assigns a function to each output wire of the ECU harness and lets the
 * user fire a test pulse on each output. Each row pairs a wire image with a label, a combo bound
 * to a map field, and a small panel holding a hidden test button and a label for bank icons or
 * cylinder text. eventoCarregar narrows each combo's choices from the current map and ECU model,
 * hides rows the model lacks and fills in the cylinder text. A background thread started in
 * criarPanelConteudo polls once per second: in real-time mode it shows the ground voltage and
 * shows or enables each test button, otherwise it hides them. Pressing a button starts a thread
 * that sends test commands until the mouse is released; finalizarMonitoramento ends the poller.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.violeta;

import br.com.galnotix.ecumanager.data.FiringOrderTratamento;
import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.ModoBancadaBEnum;
import br.com.galnotix.ecumanager.data.enuns.SaidaEnum;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.ecu.exception.EcuException;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampo;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampoModel;
import br.com.galnotix.ecumanager.gui.monitoramento.data.MonitoramentoEnum;
import br.com.galnotix.ecumanager.gui.monitoramento.data.MotorMonitor;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.Sizes;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Numbered outputs 1 to 14 are reached through getCampoSaidaByNumero. The arrays lblImgSaidas,
 * botoesAcionarSaida and panelBotoesAcionarSaida are indexed by output number minus one, so output
 * 11 lives at index 10.
 */
@SuppressWarnings({"DuplicatedCode", "SpellCheckingInspection"})
public class OpcaoConfigMod_Saidas extends PanelOpcao {

    // Outputs 1 to 10 in row order, from the brown-white wire (1) to the white wire (10).
    private ComboCampo cboSaida_MarromBranco;
    private ComboCampo cboSaida_Azul;
    private ComboCampo cboSaida_Verde;
    private ComboCampo cboSaida_Cinza;
    private ComboCampo cboSaida_Lilas;
    private ComboCampo cboSaida_Laranja;
    private ComboCampo cboSaida_Rosa;
    private ComboCampo cboSaida_Marrom;
    private ComboCampo cboSaida_Amarelo;
    private ComboCampo cboSaida_Branco;

    // VermelhoAzul, VermelhoVerde and VermelhoBranco are outputs 11 to 13, and CinzaPreto is
    // output 14. PretoBranco has no output number and no test button; it only labels the ground
    // row.
    private ComboCampo cboSaida_VermelhoAzul;
    private ComboCampo cboSaida_VermelhoVerde;
    private ComboCampo cboSaida_VermelhoBranco;
    private ComboCampo cboSaida_PretoBranco;
    private ComboCampo cboSaida_CinzaPreto;

    // Allowed SaidaEnum ordinals for outputs 1 to 8. This list includes S_CONTAGIROS.
    private int[] opcoesSaidaEcu;
    // Allowed ordinals for the injector outputs 9 to 13. It is the same list as opcoesSaidaEcu
    // without S_CONTAGIROS.
    private int[] opcoesSaidaAuxiliares;

    // All three arrays get 14 slots in criarPanelConteudo and are filled while the rows are built,
    // so they are complete before the poller first reads them.
    private JLabel[] lblImgSaidas;
    private JButton[] botoesAcionarSaida;
    private JPanel[] panelBotoesAcionarSaida;

    private JLabel lblAterramentoPotencia;
    // Written by the mouse handlers on the event thread and read by the test thread's loop, hence
    // volatile.
    private volatile boolean continuarTestando;
    // Parts of the rows for outputs 11 to 14 are kept so tratarLimitacaoModeloEcu can show or hide
    // each whole row, spacer included.
    private JLabel lblImagem_VermelhoAzul;
    private JLabel lblTexto_VermelhoAzul;
    private JLabel lblMargin_VermelhoAzul;
    private JLabel lblImagem_VermelhoVerde;
    private JLabel lblTexto_VermelhoVerde;
    private JLabel lblMargin_VermelhoVerde;
    private JLabel lblImagem_VermelhoBranco;
    private JLabel lblTexto_VermelhoBranco;
    private JLabel lblMargin_VermelhoBranco;
    private JLabel lblImagem_CinzaPreto;
    private JLabel lblTexto_CinzaPreto;
    private JLabel lblMargin_CinzaPreto;
    // Loop condition of the poller thread; set true when the panel is built and cleared by
    // finalizarMonitoramento.
    private boolean monitorar;

    public OpcaoConfigMod_Saidas() {
        super(R.get("op.violeta.entrdassaidas.caminho"), R.get("op.violeta.entrdassaidas.saida.title"), ItemOpcaoCor.VIOLETA);
    }

    @Override
    protected JPanel criarPanelConteudo() {
        // Both option lists are built here because criarPanelConteudo runs before eventoCarregar,
        // which filters the combos against them.
        opcoesSaidaEcu = new int[]{SaidaEnum.S_NAO_CONFIGURADA.ordinal(),
        SaidaEnum.S_BOMBA_COMBUSTIVEL.ordinal(),
        SaidaEnum.S_VENTOINHA_MOTOR.ordinal(),
        SaidaEnum.S_INJETOR_GASOLINA.ordinal(),
        SaidaEnum.S_PARTIDA_MOTOR.ordinal(),
        SaidaEnum.S_BOOST_PWM.ordinal(),
        SaidaEnum.S_SHIFT_LIGHT.ordinal(),
        SaidaEnum.S_SHIFT_STAGE.ordinal(),
        SaidaEnum.S_COMANDO_VARIAVEL.ordinal(),
        SaidaEnum.S_SOLENOIDE_LENTA.ordinal(),
        SaidaEnum.S_LENTA_PWM.ordinal(),
        SaidaEnum.S_EMBREAGEM_AR.ordinal(),
        SaidaEnum.S_VENTOINHA_AR.ordinal(),
        SaidaEnum.S_PRESSURE_STAGE.ordinal(),
        SaidaEnum.S_VENTOINHA_AUX.ordinal(),
        SaidaEnum.S_BOOSTER_1.ordinal(),
        SaidaEnum.S_BOOSTER_2.ordinal(),
        SaidaEnum.S_BOOSTER_3.ordinal(),
        SaidaEnum.S_BOOSTER_4.ordinal(),
        SaidaEnum.S_NITRO_SIMPLES.ordinal(),
        SaidaEnum.S_CONTAGIROS.ordinal()
        };

        opcoesSaidaAuxiliares = new int[]{SaidaEnum.S_NAO_CONFIGURADA.ordinal(),
        SaidaEnum.S_BOMBA_COMBUSTIVEL.ordinal(),
        SaidaEnum.S_VENTOINHA_MOTOR.ordinal(),
        SaidaEnum.S_INJETOR_GASOLINA.ordinal(),
        SaidaEnum.S_PARTIDA_MOTOR.ordinal(),
        SaidaEnum.S_BOOST_PWM.ordinal(),
        SaidaEnum.S_SHIFT_LIGHT.ordinal(),
        SaidaEnum.S_SHIFT_STAGE.ordinal(),
        SaidaEnum.S_COMANDO_VARIAVEL.ordinal(),
        SaidaEnum.S_SOLENOIDE_LENTA.ordinal(),
        SaidaEnum.S_LENTA_PWM.ordinal(),
        SaidaEnum.S_EMBREAGEM_AR.ordinal(),
        SaidaEnum.S_VENTOINHA_AR.ordinal(),
        SaidaEnum.S_PRESSURE_STAGE.ordinal(),
        SaidaEnum.S_VENTOINHA_AUX.ordinal(),
        SaidaEnum.S_BOOSTER_1.ordinal(),
        SaidaEnum.S_BOOSTER_2.ordinal(),
        SaidaEnum.S_BOOSTER_3.ordinal(),
        SaidaEnum.S_BOOSTER_4.ordinal(),
        SaidaEnum.S_NITRO_SIMPLES.ordinal()
        };

        // One slot per numbered output, 1 to 14. The ground row gets a voltage label instead of a
        // button.
        botoesAcionarSaida = new JButton[14];
        panelBotoesAcionarSaida = new JPanel[14];
        lblImgSaidas = new JLabel[14];

        // Four content columns with 4dlu gaps: wire image, right-aligned row label, combo, and the
        // function panel or voltage label.
        String pos = "pref, 4dlu, right:pref, 4dlu, pref, 4dlu, pref";
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(pos));
        builder.appendSeparator(R.get("op.violeta.entrdassaidas.sep.configsaidas"));

        // Each row first appends the image, then the label text, combo and function panel in one
        // call, filling the four columns in order.
        builder.append(criarImagemFio("/images/fios/marrom-branco.png"));
        builder.append(R.get("op.violeta.entrdassaidas.saidas.marrombranco"), criarComboSaida_MarromBranco(), criarPanelFuncoes_Saida(1));
        builder.append(criarImagemFio("/images/fios/azul.png"));
        builder.append(R.get("op.violeta.entrdassaidas.saidas.azul"), criarComboSaida_Azul(), criarPanelFuncoes_Saida(2));
        builder.append(criarImagemFio("/images/fios/verde.png"));
        builder.append(R.get("op.violeta.entrdassaidas.saidas.verde"), criarComboSaida_Verde(), criarPanelFuncoes_Saida(3));
        builder.append(criarImagemFio("/images/fios/cinza.png"));
        builder.append(R.get("op.violeta.entrdassaidas.saidas.cinza"), criarComboSaida_Cinza(), criarPanelFuncoes_Saida(4));
        builder.append(criarImagemFio("/images/fios/lilas.png"));
        builder.append(R.get("op.violeta.entrdassaidas.saidas.lilas"), criarComboSaida_Lilas(), criarPanelFuncoes_Saida(5));
        builder.append(criarImagemFio("/images/fios/laranja.png"));
        builder.append(R.get("op.violeta.entrdassaidas.saidas.laranja"), criarComboSaida_Laranja(), criarPanelFuncoes_Saida(6));
        builder.append(criarImagemFio("/images/fios/rosa.png"));
        builder.append(R.get("op.violeta.entrdassaidas.saidas.rosa"), criarComboSaida_Rosa(), criarPanelFuncoes_Saida(7));
        builder.append(criarImagemFio("/images/fios/marrom.png"));
        builder.append(R.get("op.violeta.entrdassaidas.saidas.marrom"), criarComboSaida_Marrom(), criarPanelFuncoes_Saida(8));
        builder.append(criarImagemFio("/images/fios/amarelo.png"));
        builder.append(R.get("op.violeta.entrdassaidas.saidas.amarelo"), criarComboSaida_Amarelo(), criarPanelFuncoes_Saida(9));
        builder.append(criarImagemFio("/images/fios/branco.png"));
        builder.append(R.get("op.violeta.entrdassaidas.saidas.branco"), criarComboSaida_Branco(), criarPanelFuncoes_Saida(10));
        // From here on the builder's line gap is zero. A 3dlu spacer label on its own row gives
        // the vertical space instead, so hiding a row together with its spacer leaves no gap.
        builder.lineGapSize(Sizes.ZERO);
        builder.append(lblMargin_VermelhoAzul = getLabelMargin(builder));
        builder.nextRow();
        builder.append(lblImagem_VermelhoAzul = criarImagemFio("/images/fios/vermelho-azul.png"));
        // The label text is passed as a String, so the builder creates the JLabel and returns it;
        // it is kept so the row can be hidden.
        lblTexto_VermelhoAzul = builder.append(R.get("op.violeta.entrdassaidas.saidas.vermelhoazul"), criarComboSaida_VermelhoAzul(), criarPanelFuncoes_Saida(11));
        builder.append(lblMargin_VermelhoVerde = getLabelMargin(builder));
        builder.nextRow();
        builder.append(lblImagem_VermelhoVerde = criarImagemFio("/images/fios/vermelho-verde.png"));
        lblTexto_VermelhoVerde = builder.append(R.get("op.violeta.entrdassaidas.saidas.vermelhoverde"), criarComboSaida_VermelhoVerde(), criarPanelFuncoes_Saida(12));
        builder.append(lblMargin_VermelhoBranco = getLabelMargin(builder));
        builder.nextRow();
        builder.append(lblImagem_VermelhoBranco = criarImagemFio("/images/fios/vermelho-branco.png"));
        lblTexto_VermelhoBranco = builder.append(R.get("op.violeta.entrdassaidas.saidas.vermelhobranco"), criarComboSaida_VermelhoBranco(), criarPanelFuncoes_Saida(13));
        // The ground row is shown for every ECU model, so its spacer is not kept in a field.
        builder.append(getLabelMargin(builder));
        builder.nextRow();
        builder.append(criarImagemFio("/images/fios/preto-branco.png"));
        builder.append(R.get("op.violeta.entrdassaidas.saidas.pretobranco"), criarComboSaida_PretoBranco(), criarLabelAterramento());
        builder.append(lblMargin_CinzaPreto = getLabelMargin(builder));
        builder.nextRow();
        builder.append(lblImagem_CinzaPreto = criarImagemFio("/images/fios/cinza-preto.png"));
        lblTexto_CinzaPreto = builder.append(R.get("op.violeta.entrdassaidas.saidas.cinzapreto"), criarComboSaida_CinzaPreto(), criarPanelFuncoes_Saida(14));
        builder.border(Borders.DIALOG);

        JPanel panel = builder.getPanel();

        // The communicator instance is taken once here and reused by every poll of the thread
        // below.
        ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
        monitorar = true;
        // Background poller that runs once per second. Swing components are touched only through
        // invokeLater. An exception is logged and the loop retries after a second.
        Thread threadTelaTempoReal = new Thread(() -> {
            MotorMonitor motorMonitor = MotorMonitor.getInstance();
            while (monitorar) {
                try {
                    // While the panel cannot be shown, each tick only calls finalizarMonitoramento
                    // on the monitor. Monitoring resumes through iniciarMonitoramento once the
                    // panel is displayable and the ECU is in real-time mode.
                    if (panel.isDisplayable()) {
                        if (comunicadorEcu.isModoTempoReal()) {
                            motorMonitor.iniciarMonitoramento();
                            // The ground voltage read is shown with two decimals in the default
                            // locale, so a reading of 12.345 appears as "12.35 Volts" (a comma
                            // replaces the point in some locales).
                            float terra = (float) motorMonitor.get(MonitoramentoEnum.C1_AD_EARTH);
                            SwingUtilities.invokeLater(() -> lblAterramentoPotencia.setText(String.format("%.2f Volts", terra)));

                            // The model is read on every poll, so a model change shows up in the
                            // buttons within about a second.
                            boolean ecuBoxInject = MotorMapaFactory.getInstance().getModeloECU() == ModeloECU.BOX_INJECT;
                            for (int i = 0; i < botoesAcionarSaida.length; i++) {
                                final int saida = i + 1;
                                final int finalI = i;
                                ComboCampo campo = getCampoSaidaByNumero(saida);
                                // A button's enabled state follows its combo, so combos disabled
                                // by tratarLimitacaoModeloEcu (Rosa and Marrom on Fuel-Inject)
                                // also disable their test buttons.
                                boolean habilitado = campo != null && campo.isEnabled();
                                boolean visivel = false;
                                if (campo != null) {
                                    visivel = true;
                                }
                                // The cases follow the row visibility in tratarLimitacaoModeloEcu:
                                // outputs 11 to 13 show only on BOX_INJECT and output 14 only on
                                // other models. For example, output 12 on a Pro-Inject gets
                                // visivel false.
                                switch (saida) {
                                    case 11:
                                    case 12:
                                    case 13:
                                        if (!ecuBoxInject) {
                                            visivel = false;
                                        }
                                        break;
                                    case 14:
                                        if (ecuBoxInject) {
                                            visivel = false;
                                        }
                                        break;
                                }
                                // The lambda needs effectively final copies of the loop values.
                                final boolean finalVisivel = visivel;
                                SwingUtilities.invokeLater(() -> {
                                    botoesAcionarSaida[finalI].setEnabled(habilitado);
                                    botoesAcionarSaida[finalI].setVisible(finalVisivel);
                                    panelBotoesAcionarSaida[finalI].setVisible(finalVisivel);
                                });
                            }
                        } else {
                            // Outside real-time mode every test button and its panel is hidden and
                            // the voltage text is cleared, since no live reading or output test
                            // can take place.
                            SwingUtilities.invokeLater(() -> {
                                Arrays.stream(botoesAcionarSaida).forEach(b -> b.setVisible(false));
                                Arrays.stream(panelBotoesAcionarSaida).forEach(p -> p.setVisible(false));
                                lblAterramentoPotencia.setText("");
                            });
                        }
                    } else {
                        motorMonitor.finalizarMonitoramento();
                    }
                    // Polling period of one second.
                    Thread.sleep(1000L);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                    }
                }
            }
        });
        threadTelaTempoReal.start();

        return panel;
    }

    // Makes a square, empty spacer label 3 horizontal dialog units wide, converted to pixels for
    // the builder's panel.
    private JLabel getLabelMargin(DefaultFormBuilder builder) {
        int tamanhoEspacos = DefaultUnitConverter.getInstance().dialogUnitXAsPixel(3, builder.getPanel());
        JLabel lbl = new JLabel();
        lbl.setPreferredSize(new Dimension(tamanhoEspacos, tamanhoEspacos));
        return lbl;
    }

    @Override
    public void eventoCarregar() {
        // Bank icons for outputs 9 to 13 are set first. Item filtering and the model restrictions
        // follow, and exibirCilindros then reads the combo values that result.
        tratarMarcacaoSaidaBancadas();

        // Outputs 1 to 8 check for a locked ignition function; outputs 9 to 13 check for a locked
        // injector function.
        tratarListaIgnicaoSaida(cboSaida_MarromBranco, opcoesSaidaEcu);
        tratarListaIgnicaoSaida(cboSaida_Azul, opcoesSaidaEcu);
        tratarListaIgnicaoSaida(cboSaida_Verde, opcoesSaidaEcu);
        tratarListaIgnicaoSaida(cboSaida_Cinza, opcoesSaidaEcu);
        tratarListaIgnicaoSaida(cboSaida_Lilas, opcoesSaidaEcu);
        tratarListaIgnicaoSaida(cboSaida_Laranja, opcoesSaidaEcu);
        tratarListaIgnicaoSaida(cboSaida_Rosa, opcoesSaidaEcu);
        tratarListaIgnicaoSaida(cboSaida_Marrom, opcoesSaidaEcu);

        tratarListaInjetoresSaida(cboSaida_Amarelo, opcoesSaidaAuxiliares);
        tratarListaInjetoresSaida(cboSaida_Branco, opcoesSaidaAuxiliares);
        tratarListaInjetoresSaida(cboSaida_VermelhoAzul, opcoesSaidaAuxiliares);
        tratarListaInjetoresSaida(cboSaida_VermelhoVerde, opcoesSaidaAuxiliares);
        tratarListaInjetoresSaida(cboSaida_VermelhoBranco, opcoesSaidaAuxiliares);

        tratarLimitacaoModeloEcu();
        exibirCilindros();

        // Walks the whole panel so every combo re-renders after its model items were enabled,
        // disabled or renamed.
        executarAtualizacaoCombos(getPanel());
    }

    // Descends depth-first through nested JComponents and calls updateUI on each ComboCampo found.
    // Combos themselves are not descended into.
    private void executarAtualizacaoCombos(JComponent container) {
        Component[] components = container.getComponents();
        if (components.length == 0) {
            return;
        }
        for (Component component : components) {
            if (component instanceof ComboCampo) {
                ComboCampo combo = ((ComboCampo) component);
                combo.updateUI();
            } else if (component instanceof JComponent) {
                executarAtualizacaoCombos(((JComponent) component));
            }
        }
    }

    // Wraps a button in a one-column form panel that starts hidden; the poller decides when it
    // becomes visible.
    private JPanel criarPanelBotaoFuncao(JButton botao) {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu"));
        builder.append(botao);
        JPanel panel = builder.getPanel();
        panel.setVisible(false);
        return panel;
    }

    // Registers the button panel in panelBotoesAcionarSaida at numSaida - 1, then lays it beside
    // the image label with no gap between them.
    private JPanel criarPanelFuncoes_Saida(int numSaida) {
        JPanel panelBotao = criarPanelBotaoFuncao(criarBotaoAcionarSaida(numSaida));
        panelBotoesAcionarSaida[numSaida - 1] = panelBotao;

        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 0dlu, pref"));
        builder.append(panelBotao);
        builder.append(criarLabelImgSaida(numSaida));
        return builder.getPanel();
    }

    // The label shows bank icons and tooltips from tratarMarcacaoSaidaBancadas and cylinder text
    // from exibirCilindros.
    private JLabel criarLabelImgSaida(int numSaida) {
        JLabel lbl = new JLabel();
        lblImgSaidas[numSaida - 1] = lbl;
        return lbl;
    }

    // Uses mouse press and release rather than an action listener, so the output keeps being
    // tested while the button is held down.
    private JButton criarBotaoAcionarSaida(int numSaida) {
        JButton botao = new JButton();
        botao.setIcon(new ImageIcon(getClass().getResource("/images/acionar.png")));
        botao.setText(R.get("op.violeta.entrdassaidas.saidas.botaoacionar"));
        botao.setVisible(false);
        botao.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // The test starts directly from the press handler, so the flag is raised before
                // the release event is handled.
                executarTesteSaida(numSaida);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Clearing the flag lets the test thread finish its current iteration and leave
                // its loop.
                continuarTestando = false;
            }
        });
        botoesAcionarSaida[numSaida - 1] = botao;
        return botao;
    }

    // Bold copy of the default label font at the same size, used to show the ground voltage.
    private JLabel criarLabelAterramento() {
        lblAterramentoPotencia = new JLabel();
        Font f = lblAterramentoPotencia.getFont();
        lblAterramentoPotencia.setFont(new Font(f.getName(), Font.BOLD, f.getSize()));
        return lblAterramentoPotencia;
    }

    // Reads the function selected for the output, chooses the hardware id and sends test commands
    // on a new thread. Function and id are fixed when the button is pressed.
    private void executarTesteSaida(int numSaida) {
        continuarTestando = true;

        ComboCampo combo = getCampoSaidaByNumero(numSaida);
        // Numbers outside 1 to 14 have no combo and send nothing.
        if (combo == null) {
            return;
        }

        final int funcao;
        // Output 14 is tested as S_CONTAGIROS whatever its combo holds; its combo has only one
        // fixed text item.
        if (numSaida == 14) {
            funcao = SaidaEnum.S_CONTAGIROS.ordinal();
        } else {
            funcao = combo.getValue();
        }

        // Injector functions A to H and ignition functions A to H clear the flag at once, so the
        // do-while below sends one test command per press instead of repeating.
        if (funcao == SaidaEnum.S_INJETORES_A.ordinal()
                || funcao == SaidaEnum.S_INJETORES_B.ordinal()
                || (funcao >= SaidaEnum.S_INJETORES_C.ordinal() && funcao <= SaidaEnum.S_INJETORES_H.ordinal())
                || (funcao >= SaidaEnum.S_IGN_A.ordinal() && funcao <= SaidaEnum.S_IGN_H.ordinal())
        ) {
            continuarTestando = false;
        }

        final int idSaida;
        // Outputs 9 to 13 are addressed as ids 41 to 45, so output 10 (white wire) is sent as 42.
        // Output numbers without a case are sent unchanged, so output 3 is sent as 3.
        switch (numSaida) {
            case 9:
                idSaida = 41;
                break;
            case 10:
                idSaida = 42;
                break;
            case 11:
                idSaida = 43;
                break;
            case 12:
                idSaida = 44;
                break;
            case 13:
                idSaida = 45;
                break;
            case 15:
                idSaida = 61;
                break;
            default:
                idSaida = numSaida;
                break;
        }

        // The do-while sends at least one command, then repeats every 75 ms while the flag stays
        // true. Any failure clears the flag and ends the thread: an EcuException goes to
        // TrataErro, anything else is printed. An interrupted sleep is printed and the loop goes
        // on.
        Thread threadAcionarSaida = new Thread(() -> {
            do {
                try {
                    ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
                    comunicadorEcu.testarSaida(funcao, idSaida);
                } catch (Exception e) {
                    continuarTestando = false;
                    if (e instanceof EcuException) {
                        TrataErro.tratar(e);
                        return;
                    }
                    e.printStackTrace();
                    return;
                }
                try {
                    Thread.sleep(75);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (continuarTestando);
        });
        threadAcionarSaida.start();
    }

    // Maps output numbers 1 to 14 to their combos in row order and returns null for any other
    // number. The ground combo has no number here.
    private ComboCampo getCampoSaidaByNumero(int numSaida) {
        ComboCampo combo;
        switch (numSaida) {
            case 1:
                combo = cboSaida_MarromBranco;
                break;
            case 2:
                combo = cboSaida_Azul;
                break;
            case 3:
                combo = cboSaida_Verde;
                break;
            case 4:
                combo = cboSaida_Cinza;
                break;
            case 5:
                combo = cboSaida_Lilas;
                break;
            case 6:
                combo = cboSaida_Laranja;
                break;
            case 7:
                combo = cboSaida_Rosa;
                break;
            case 8:
                combo = cboSaida_Marrom;
                break;
            case 9:
                combo = cboSaida_Amarelo;
                break;
            case 10:
                combo = cboSaida_Branco;
                break;
            case 11:
                combo = cboSaida_VermelhoAzul;
                break;
            case 12:
                combo = cboSaida_VermelhoVerde;
                break;
            case 13:
                combo = cboSaida_VermelhoBranco;
                break;
            case 14:
                combo = cboSaida_CinzaPreto;
                break;
            default:
                return null;
        }
        return combo;
    }

    // If the combo already holds an ignition function (S_IGN_A to S_IGN_H), every other item is
    // disabled, so the value cannot be changed here. For example, a value of S_IGN_C's ordinal
    // leaves only that item enabled. Otherwise the items are reduced to opcaoSaida.
    private void tratarListaIgnicaoSaida(ComboCampo combo, int[] opcaoSaida) {
        int valorCombo = combo.getValue();
        boolean habilitaIgnicao = false;

        if (valorCombo >= SaidaEnum.S_IGN_A.ordinal() && valorCombo <= SaidaEnum.S_IGN_H.ordinal()) {
            habilitaIgnicao = true;
        }

        ComboCampoModel model = (ComboCampoModel) combo.getModel();
        if (habilitaIgnicao) {
            int qtdItens = model.getQtdItens();
            for (int i = 0; i < qtdItens; i++) {
                // Item indexes are compared with the combo value, so the model's item positions
                // are treated as SaidaEnum ordinals.
                if (i == valorCombo) {
                    model.enableItem(i);
                } else {
                    model.disableItem(i);
                }
            }
        } else {
            filtraComboLista(combo, opcaoSaida);
        }
    }

    // Sets the text of each of the 14 image labels to the cylinders served by that output's
    // function. The ignition lookup is tried first, and the injector lookup is used only when the
    // ignition one returns an empty string.
    private void exibirCilindros() {
        FiringOrderTratamento firingOrder = new FiringOrderTratamento();
        for (int i = 0; i < lblImgSaidas.length; i++) {
            final int pos = i + 1;
            String descricao = "";
            ComboCampo combo = getCampoSaidaByNumero(pos);
            if (combo != null) {
                // The combo value is used as an index into SaidaEnum.values(), so it must be a
                // valid ordinal.
                SaidaEnum saida = SaidaEnum.values()[combo.getValue()];
                descricao = firingOrder.getCilindrosPorIgnicao(saida);
                if (descricao.equals("")) {
                    descricao = firingOrder.getCilindrosPorInjetores(saida);
                }
            }
            lblImgSaidas[i].setText(descricao);
        }
    }

    // Works like tratarListaIgnicaoSaida, but the locking range is the injector functions
    // S_INJETORES_A, B and C to G. The injector item names are refreshed from the firing order
    // first, whichever branch runs.
    private void tratarListaInjetoresSaida(ComboCampo combo, int[] opcaoSaida) {
        int valorCombo = combo.getValue();
        boolean habilitaIgnicao = false;
        if (valorCombo == SaidaEnum.S_INJETORES_A.ordinal()
                || valorCombo == SaidaEnum.S_INJETORES_B.ordinal()
                || (valorCombo >= SaidaEnum.S_INJETORES_C.ordinal() && valorCombo <= SaidaEnum.S_INJETORES_G.ordinal())
        ) {
            habilitaIgnicao = true;
        }

        ComboCampoModel model = (ComboCampoModel) combo.getModel();
        tratarNomeInjetores(model);
        if (habilitaIgnicao) {
            int qtdItens = model.getQtdItens();
            for (int i = 0; i < qtdItens; i++) {
                if (i == valorCombo) {
                    model.enableItem(i);
                } else {
                    model.disableItem(i);
                }
            }
        } else {
            filtraComboLista(combo, opcaoSaida);
        }
    }

    // Renames the combo items for S_INJETORES_A to S_INJETORES_G with the bank name that
    // FiringOrderTratamento gives each one. This runs on every load, so the names follow the
    // current map.
    private void tratarNomeInjetores(ComboCampoModel model) {
        int inicio = SaidaEnum.S_INJETORES_A.ordinal();
        int fim = SaidaEnum.S_INJETORES_G.ordinal();
        FiringOrderTratamento firingOrder = new FiringOrderTratamento();
        for (int i = inicio; i <= fim; i++) {
            SaidaEnum campo = SaidaEnum.values()[i];
            String nome = firingOrder.getBancadaPorInjetores(campo);
            model.getItemByValor(i).setTexto(nome);
        }
    }

    // Marks injector outputs 9 to 13 as bank A or bank B from the map's per-bank counts. Example:
    // with 2 outputs in bank A, 2 in bank B and mode B_INDEPENDENTE, injectors 1 and 2 (outputs 9
    // and 10) get A. Injectors 3 and 4 (outputs 11 and 12) get B, since 3-2 and 4-2 are at most 2.
    // Injector 5 gives 3 and gets nothing. In any other mode only bank A is marked.
    private void tratarMarcacaoSaidaBancadas() {
        MotorMapa motorMapa = MotorMapaFactory.getInstance();
        int qtdInjetoresBancadaA = (int) motorMapa.get(MapaEnum.B2_CONFIG2_QTDE_SAIDAS_BANCADA_A);
        int qtdInjetoresBancadaB = (int) motorMapa.get(MapaEnum.B2_CONFIG2_QTDE_SAIDAS_BANCADA_B);
        // The stored mode is used as an ordinal of ModoBancadaBEnum, so it must lie within that
        // enum's range.
        ModoBancadaBEnum modoBancadaB = ModoBancadaBEnum.values()[(int) motorMapa.get(MapaEnum.B0_CONFIG_MODO_BANCADA_B)];

        for (int i = 0; i < 5; i++) {
            int injetor = i + 1; // deve iniciar com 1
            int numSaida = i + 9; // 9 até maximo 13 (injetores nas saidas 9 a 13)
            // Index into lblImgSaidas, so output 9 is index 8.
            int index = numSaida - 1;
            String textoDica;
            Icon icone;
            if (injetor <= qtdInjetoresBancadaA) {
                textoDica = R.get("op.violeta.entradssaidas.marcacaoinjetores.bancadaa");
                icone = new ImageIcon(getClass().getResource("/images/bancadaA_small.png"));
            } else if (modoBancadaB == ModoBancadaBEnum.B_INDEPENDENTE && injetor - qtdInjetoresBancadaA <= qtdInjetoresBancadaB) {
                textoDica = R.get("op.violeta.entradssaidas.marcacaoinjetores.bancadab"); 
                icone = new ImageIcon(getClass().getResource("/images/bancadaB_small.png")); 
            } else {
                textoDica = ""; 
                icone = null;
            }
            // Label updates are queued on the Swing event thread.
            SwingUtilities.invokeLater(() -> {
                lblImgSaidas[index].setToolTipText(textoDica);
                lblImgSaidas[index].setIcon(icone);
            });
        }
    }

    // Applies what each ECU model supports. Models other than Pro-Inject and Box-Inject cannot use
    // the engine-start function. Rows 11 to 13 exist only on Box-Inject and row 14 only on the
    // other models. Rosa and Marrom are disabled on Fuel-Inject.
    private void tratarLimitacaoModeloEcu() {
        boolean ecuFuelInject = MotorMapaFactory.getInstance().getModeloECU() == ModeloECU.FUEL_INJECT;
        boolean ecuProInject = MotorMapaFactory.getInstance().getModeloECU() == ModeloECU.PRO_INJECT;
        boolean ecuBoxInject = MotorMapaFactory.getInstance().getModeloECU() == ModeloECU.BOX_INJECT;

        ComboCampo[] combosSaidas = {cboSaida_MarromBranco, cboSaida_Azul, cboSaida_Verde, cboSaida_Cinza, cboSaida_Lilas, cboSaida_Laranja, cboSaida_Rosa, cboSaida_Marrom, cboSaida_Amarelo, cboSaida_Branco, cboSaida_VermelhoAzul, cboSaida_VermelhoVerde, cboSaida_VermelhoBranco, cboSaida_CinzaPreto};

        if (!ecuProInject && !ecuBoxInject) {
            for (ComboCampo cboSaida : combosSaidas) {
                // The single-item combo (output 14) is skipped, so disableItem is called only on
                // the full option lists.
                if (cboSaida.getItemCount() > 1) {
                    cboSaida.disableItem(SaidaEnum.S_PARTIDA_MOTOR.ordinal());
                }
            }
        }

        // lblImgSaidas indexes 10 to 13 belong to outputs 11 to 14, matching the rows hidden here
        // and the buttons the poller hides.
        lblImagem_VermelhoAzul.setVisible(ecuBoxInject);
        lblTexto_VermelhoAzul.setVisible(ecuBoxInject);
        cboSaida_VermelhoAzul.setVisible(ecuBoxInject);
        lblMargin_VermelhoAzul.setVisible(ecuBoxInject);
        lblImgSaidas[10].setVisible(ecuBoxInject);

        lblImagem_VermelhoVerde.setVisible(ecuBoxInject);
        lblTexto_VermelhoVerde.setVisible(ecuBoxInject);
        cboSaida_VermelhoVerde.setVisible(ecuBoxInject);
        lblMargin_VermelhoVerde.setVisible(ecuBoxInject);
        lblImgSaidas[11].setVisible(ecuBoxInject);

        lblImagem_VermelhoBranco.setVisible(ecuBoxInject);
        lblTexto_VermelhoBranco.setVisible(ecuBoxInject);
        cboSaida_VermelhoBranco.setVisible(ecuBoxInject);
        lblMargin_VermelhoBranco.setVisible(ecuBoxInject);
        lblImgSaidas[12].setVisible(ecuBoxInject);

        lblImagem_CinzaPreto.setVisible(!ecuBoxInject);
        lblTexto_CinzaPreto.setVisible(!ecuBoxInject);
        cboSaida_CinzaPreto.setVisible(!ecuBoxInject);
        lblMargin_CinzaPreto.setVisible(!ecuBoxInject);
        lblImgSaidas[13].setVisible(!ecuBoxInject);

        // Fuel-Inject: saidas Rosa e Marrom desabilitadas
        cboSaida_Rosa.setEnabled(!ecuFuelInject);
        cboSaida_Marrom.setEnabled(!ecuFuelInject);
    }

    // Loads a wire image from the classpath and wraps it in a label.
    private JLabel criarImagemFio(String path) {
        Icon icon = new ImageIcon(getClass().getResource(path));
        return new JLabel(icon);
    }

    // Outputs 1 to 8 are bound to map fields B0_CONFIG_SAIDA_1 to B0_CONFIG_SAIDA_8. All their
    // combos start from the full SaidaEnum.opcaoSaida list, and eventoCarregar later narrows each
    // one.
    private ComboCampo criarComboSaida_MarromBranco() {
        cboSaida_MarromBranco = new ComboCampo();
        cboSaida_MarromBranco.setModel(new ComboCampoModel(SaidaEnum.opcaoSaida));
        cboSaida_MarromBranco.setCampoMapa(MapaEnum.B0_CONFIG_SAIDA_1);
        cboSaida_MarromBranco.setarItemNaoVisivel();
        return cboSaida_MarromBranco;
    }

    private ComboCampo criarComboSaida_Azul() {
        cboSaida_Azul = new ComboCampo();
        cboSaida_Azul.setModel(new ComboCampoModel(SaidaEnum.opcaoSaida));
        cboSaida_Azul.setCampoMapa(MapaEnum.B0_CONFIG_SAIDA_2);
        cboSaida_Azul.setarItemNaoVisivel();
        return cboSaida_Azul;
    }

    private ComboCampo criarComboSaida_Verde() {
        cboSaida_Verde = new ComboCampo();
        cboSaida_Verde.setModel(new ComboCampoModel(SaidaEnum.opcaoSaida));
        cboSaida_Verde.setCampoMapa(MapaEnum.B0_CONFIG_SAIDA_3);
        cboSaida_Verde.setarItemNaoVisivel();
        return cboSaida_Verde;
    }

    private ComboCampo criarComboSaida_Cinza() {
        cboSaida_Cinza = new ComboCampo();
        cboSaida_Cinza.setModel(new ComboCampoModel(SaidaEnum.opcaoSaida));
        cboSaida_Cinza.setCampoMapa(MapaEnum.B0_CONFIG_SAIDA_4);
        cboSaida_Cinza.setarItemNaoVisivel();
        return cboSaida_Cinza;
    }

    private ComboCampo criarComboSaida_Lilas() {
        cboSaida_Lilas = new ComboCampo();
        cboSaida_Lilas.setModel(new ComboCampoModel(SaidaEnum.opcaoSaida));
        cboSaida_Lilas.setCampoMapa(MapaEnum.B0_CONFIG_SAIDA_5);
        cboSaida_Lilas.setarItemNaoVisivel();
        return cboSaida_Lilas;
    }

    private ComboCampo criarComboSaida_Laranja() {
        cboSaida_Laranja = new ComboCampo();
        cboSaida_Laranja.setModel(new ComboCampoModel(SaidaEnum.opcaoSaida));
        cboSaida_Laranja.setCampoMapa(MapaEnum.B0_CONFIG_SAIDA_6);
        cboSaida_Laranja.setarItemNaoVisivel();
        return cboSaida_Laranja;
    }

    private ComboCampo criarComboSaida_Rosa() {
        cboSaida_Rosa = new ComboCampo();
        cboSaida_Rosa.setModel(new ComboCampoModel(SaidaEnum.opcaoSaida));
        cboSaida_Rosa.setCampoMapa(MapaEnum.B0_CONFIG_SAIDA_7);
        cboSaida_Rosa.setarItemNaoVisivel();
        return cboSaida_Rosa;
    }

    private ComboCampo criarComboSaida_Marrom() {
        cboSaida_Marrom = new ComboCampo();
        cboSaida_Marrom.setModel(new ComboCampoModel(SaidaEnum.opcaoSaida));
        cboSaida_Marrom.setCampoMapa(MapaEnum.B0_CONFIG_SAIDA_8);
        cboSaida_Marrom.setarItemNaoVisivel();
        return cboSaida_Marrom;
    }

    // Outputs 9 to 13 are bound to map fields B2_CONFIG2_INJETORES_1 to B2_CONFIG2_INJETORES_5
    // instead of the B0 output fields.
    private ComboCampo criarComboSaida_Amarelo() {
        cboSaida_Amarelo = new ComboCampo();
        cboSaida_Amarelo.setModel(new ComboCampoModel(SaidaEnum.opcaoSaida));
        cboSaida_Amarelo.setCampoMapa(MapaEnum.B2_CONFIG2_INJETORES_1);
        cboSaida_Amarelo.setarItemNaoVisivel();
        return cboSaida_Amarelo;
    }

    private ComboCampo criarComboSaida_Branco() {
        cboSaida_Branco = new ComboCampo();
        cboSaida_Branco.setModel(new ComboCampoModel(SaidaEnum.opcaoSaida));
        cboSaida_Branco.setCampoMapa(MapaEnum.B2_CONFIG2_INJETORES_2);
        cboSaida_Branco.setarItemNaoVisivel();
        return cboSaida_Branco;
    }

    private ComboCampo criarComboSaida_VermelhoAzul() {
        cboSaida_VermelhoAzul = new ComboCampo();
        cboSaida_VermelhoAzul.setModel(new ComboCampoModel(SaidaEnum.opcaoSaida));
        cboSaida_VermelhoAzul.setCampoMapa(MapaEnum.B2_CONFIG2_INJETORES_3);
        cboSaida_VermelhoAzul.setarItemNaoVisivel();
        return cboSaida_VermelhoAzul;
    }

    private ComboCampo criarComboSaida_VermelhoVerde() {
        cboSaida_VermelhoVerde = new ComboCampo();
        cboSaida_VermelhoVerde.setModel(new ComboCampoModel(SaidaEnum.opcaoSaida));
        cboSaida_VermelhoVerde.setCampoMapa(MapaEnum.B2_CONFIG2_INJETORES_4);
        cboSaida_VermelhoVerde.setarItemNaoVisivel();
        return cboSaida_VermelhoVerde;
    }

    private ComboCampo criarComboSaida_VermelhoBranco() {
        cboSaida_VermelhoBranco = new ComboCampo();
        cboSaida_VermelhoBranco.setModel(new ComboCampoModel(SaidaEnum.opcaoSaida));
        cboSaida_VermelhoBranco.setCampoMapa(MapaEnum.B2_CONFIG2_INJETORES_5);
        cboSaida_VermelhoBranco.setarItemNaoVisivel();
        return cboSaida_VermelhoBranco;
    }

    // Ground row combo with one fixed text item and no map field.
    private ComboCampo criarComboSaida_PretoBranco() {
        cboSaida_PretoBranco = new ComboCampo();
        cboSaida_PretoBranco.setModel(new ComboCampoModel(new String[]{R.get("op.violeta.entrdassaidas.aterramento")}));
        return cboSaida_PretoBranco;
    }

    // Output 14 combo with one fixed text item and no map field; its test always uses
    // S_CONTAGIROS.
    private ComboCampo criarComboSaida_CinzaPreto() {
        cboSaida_CinzaPreto = new ComboCampo();
        cboSaida_CinzaPreto.setModel(new ComboCampoModel(new String[]{R.get("op.violeta.entrdassaidas.saidacontagiros")}));
        return cboSaida_CinzaPreto;
    }

    // Delegates to the model's filtrarEOrdenar with the list of allowed SaidaEnum ordinals.
    private void filtraComboLista(ComboCampo comboCampo, int[] criterio) {
        ComboCampoModel model = (ComboCampoModel) comboCampo.getModel();
        model.filtrarEOrdenar(criterio);
    }

    // Ends the poller loop after its current iteration. A later call to criarPanelConteudo sets
    // monitorar to true again and starts a new poller thread.
    public void finalizarMonitoramento() {
        monitorar = false;
    }
}
