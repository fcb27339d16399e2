/*
 * Builds an option panel with two tabs: a 3D table of learned corrections taken from the
 * MotorSondaLearn singleton, with buttons to zero or apply them, and a settings form whose
 * controls are each bound to a MapaEnum field through setCampoMapa. criarPanelConteudo builds the
 * widget tree and keeps the controls in fields that the later handlers read. eventoCarregar then
 * loads the table axes and content, shows the tabs only when the injection map is in 3D mode, and
 * registers a listener on MotorSondaLearn that refreshes the table. eventoFechar stops the table's
 * monitoring and removes that listener. Zeroing and applying reach the ECU through a worker thread
 * behind a loading screen in real-time mode, and act on the local map otherwise. Each paired
 * minimum and maximum field corrects its partner so that the minimum stays strictly below the
 * maximum.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.ModoMapaInjecaoIgnicao;
import br.com.galnotix.ecumanager.data.mapa3d.MotorSondaLearn;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.control.CheckCampo;
import br.com.galnotix.ecumanager.gui.control.TxtDouble;
import br.com.galnotix.ecumanager.gui.control.TxtInt;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampo;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampoModel;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.TelaCarregandoEcu;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.gui.principal.mapa3d.EixoMapa3dLoader;
import br.com.galnotix.ecumanager.gui.principal.mapa3d.Mapa3dParser;
import br.com.galnotix.ecumanager.gui.principal.mapa3d.Mapa3dTablePanel;
import br.com.galnotix.ecumanager.gui.principal.mapa3d.TipoMapa3dEnum;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class OpcaoMapInjecao_AprendizadoSonda extends PanelOpcao {

    /**
     * Root content panel. eventoCarregar checks its visibility to decide whether the table's graph
     * should be redrawn.
     */
    private JPanel panel;
    private JPanel panelAprendizado;
    private JPanel panelConfiguracao;
    /**
     * Notice shown instead of the tabs when the injection map is not in 3D mode. It starts hidden,
     * and only tratarCorrecaoSondaHabilitada switches it on.
     */
    private JPanel panelAvisoMapa3D;
    private CheckCampo chkAprendizadoHabilitado;
    private ComboCampo cboAprendizadoArCondicionado;
    private TxtInt txtToleranciaNegativa;
    private TxtInt txtToleranciaPositiva;
    private TxtInt txtTpsMin;
    private TxtInt txtTpsMax;
    private TxtInt txtRpmMin;
    private TxtInt txtRpmMax;
    private TxtDouble txtMapMin;
    private TxtDouble txtMapMax;
    private TxtInt txtTempArMin;
    private TxtInt txtTempArMax;
    private TxtInt txtTempMotorMin;
    private TxtInt txtTempMotorMax;
    private TxtDouble txtBatMin;
    private TxtDouble txtBatMax;
    private TxtInt txtVelocidadeMin;
    private JTabbedPane tabs;
    /**
     * Table of learned values. eventoCarregar fills it, atualizarValoresExibicao refreshes it, and
     * eventoFechar stops its monitoring.
     */
    private Mapa3dTablePanel tableSondaLearn;
    private JButton botaoZerar;
    private JButton botaoAplicar;
    /**
     * Listener registered on MotorSondaLearn while the panel is loaded. When it fires, it starts a
     * short thread that only posts atualizarValoresExibicao to the Swing event thread, so the
     * table is always touched on that thread. It is kept in a field so that eventoFechar removes
     * the very same object that eventoCarregar added.
     */
    private Runnable eventoCarregarMonitoramento = () -> {
        Thread t = new Thread(() -> {
            SwingUtilities.invokeLater(this::atualizarValoresExibicao);
        });
        t.start();
    };


    public OpcaoMapInjecao_AprendizadoSonda() {
        // Passes the localized menu path and title, plus the blue option colour, to PanelOpcao.
        super(R.get("op.azul.sondalearn.caminho"), R.get("op.azul.sondalearn.title"), ItemOpcaoCor.AZUL);
    }


    @Override
    protected JPanel criarPanelConteudo() {
        // A single growing column stacks the 3D-mode notice above the tab pane. Only one of the
        // two is visible at a time.
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow"));
        builder.append(criarPanelAvisoMapa3D());
        builder.append(criarTabPanel());
        builder.border(Borders.DLU4);
        panel = builder.getPanel();
        return panel;
    }


    private JPanel criarPanelAvisoMapa3D() {
        ImageIcon img = new ImageIcon(getClass().getResource("/images/info.png"));
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref"));
        builder.append(new JLabel(img));
        /* Aviso exibido quando o mapa de injecao nao esta no modo MAPA_3D */
        builder.appendTitle(R.get("op.azul.sondalearn.msgavisomapa3d"));
        JPanel panel = builder.getPanel();
        // Hidden by default. tratarCorrecaoSondaHabilitada decides between this notice and the
        // tabs each time the panel loads.
        panel.setVisible(false);
        return panelAvisoMapa3D = panel;
    }


    private JTabbedPane criarTabPanel() {
        JTabbedPane tabPanel = new JTabbedPane();
        tabPanel.addTab(R.get("op.azul.sondalearn.aprendizado"), criarTableSondaLearn());
        tabPanel.addTab(R.get("op.azul.sondalearn.configuracao"), criarPanelDados());
        // Both listeners read the field tabs rather than the local tabPanel. They only work
        // because events fire after the return statement below has assigned the field.
        tabPanel.addChangeListener(e -> {
            // Only the first tab, the learning table, takes keyboard focus when selected. The
            // configuration tab has no case here.
            switch (tabs.getSelectedIndex()) {
                case 0:
                    tableSondaLearn.requestFocusTable();
                    break;
            }
        });
        // The pane itself can also gain focus. When the table tab is showing, that focus is passed
        // on to the table.
        tabPanel.addFocusListener(new FocusAdapter() {

            @Override
            public void focusGained(FocusEvent e) {
                if(tabs.getSelectedIndex() == 0) {
                    tableSondaLearn.requestFocusTable();
                }
            }
        });
        return tabs = tabPanel;
    }


    private JPanel criarPanelDados() {
        // The settings form and the column of notices sit side by side, separated by a 20dlu gap
        // and aligned to the top.
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 20dlu, pref", "top:pref"));
        builder.append(criarPanelConfiguracao());
        builder.append(criarPanel2Div());
        builder.border(Borders.DIALOG);
        return builder.getPanel();
    }


    private JPanel criarPanelConfiguracao() {
        // Five columns: label, gap, control, gap, unit. The checkbox spans three columns starting
        // after an empty label, and the min/max grid spans all five.
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("right:80dlu, 4dlu, pref, 4dlu, 120dlu"));
        builder.append("", criarCheckAprendizadoLigDesliga(), 3);
        builder.appendSeparator(R.get("op.azul.sondalearn.sep.toleranciacorrecao"));
        builder.append(R.get("op.azul.sondalearn.negativa"), criarCampoToleranciaNegativa(), new JLabel("%")); //$NON-NLS-1$
        builder.append(R.get("op.azul.sondalearn.positiva"), criarCampoToleranciaPositiva(), new JLabel("%")); //$NON-NLS-1$
        builder.appendSeparator(R.get("op.azul.sondalearn.sep.executarsondalearn")); //$NON-NLS-1$
        // The combo goes into the control column. An empty label fills the unit column so the row
        // keeps the same shape as the tolerance rows.
        builder.append(R.get("op.azul.sondalearn.comacligado"), criarComboAprendizadoArCondicionado(),  //$NON-NLS-1$
                new JLabel());
        builder.append(criarPanelMinimosEMaximos(), 5);
        JPanel panel = builder.getPanel();
        return panelConfiguracao = panel;
    }


    private JPanel criarPanelMinimosEMaximos() {
        // Nine columns: label, then the minimum field and its unit, then the maximum field and its
        // unit, with a 4dlu gap between each. The header row puts empty labels in the label column
        // and in the first unit column, so the two titles line up over the minimum and maximum
        // fields.
        DefaultFormBuilder builder = new DefaultFormBuilder(
                new FormLayout("right:80dlu, 4dlu, pref, 4dlu, pref, 4dlu, pref, 4dlu, pref")); //$NON-NLS-1$
        builder.append(""); //$NON-NLS-1$
        builder.appendTitle(R.get("op.azul.sondalearn.minimo")).setHorizontalAlignment(SwingConstants.CENTER); //$NON-NLS-1$
        builder.append(""); //$NON-NLS-1$
        builder.appendTitle(R.get("op.azul.sondalearn.maximo")).setHorizontalAlignment(SwingConstants.CENTER); //$NON-NLS-1$
        builder.nextRow();
        builder.append(R.get("op.azul.sondalearn.tps"), criarCampoTpsMin(), new JLabel("%"), criarCampoTpsMax(), new JLabel("%")); //$NON-NLS-1$
        builder.append(R.get("op.azul.sondalearn.rpm"), criarCampoRpmMin(), new JLabel("rpm"), criarCampoRpmMax(), new JLabel("rpm")); //$NON-NLS-1$
        builder.append(R.get("op.azul.sondalearn.map"), criarCampoMapMin(), new JLabel("bar"), criarCampoMapMax(), new JLabel("bar")); //$NON-NLS-1$
        builder.append(R.get("op.azul.sondalearn.tempar"), criarCampoTempArMin(), new JLabel("ºC"), criarCampoTempArMax(), new JLabel("ºC")); //$NON-NLS-1$
        builder.append(R.get("op.azul.sondalearn.tempmotor"), criarCampoTempMotorMin(), new JLabel("ºC"), criarCampoTempMotorMax(), new JLabel("ºC")); //$NON-NLS-1$
        builder.append(R.get("op.azul.sondalearn.bat"), criarCampoBatMin(), new JLabel("V"), criarCampoBatMax(), new JLabel("V")); //$NON-NLS-1$
        // Speed has only a lower limit, so this row ends after its first unit. The field has no
        // partner to correct.
        builder.append(R.get("op.azul.sondalearn.velocidade"), criarCampoVelocidadeMin(), new JLabel("km/h")); //$NON-NLS-1$
        return builder.getPanel();
    }


    private JPanel criarEspaco() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref", "10dlu")); //$NON-NLS-1$
        builder.append(new JLabel());
        return builder.getPanel();
    }


    private JPanel criarPanel2Div() {
        // Three top-aligned rows with 10dlu spacers between them, one row for each notice panel
        // built below.
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref", "2dlu, top:pref, 10dlu, top:pref, 10dlu, top:pref"));
        builder.nextRow();
        builder.append(criarPanelMsgSondaLearn());
        builder.nextRow();
        builder.append(criarPanelMsgFaixaTolerancia());
        builder.nextRow();
        builder.append(criarPanelMsgCorrecaoSonda());
        return builder.getPanel();
    }


    private JPanel criarPanelMsgSondaLearn() {
        ImageIcon img = new ImageIcon(getClass().getResource("/images/info.png")); //$NON-NLS-1$
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref")); //$NON-NLS-1$
        builder.append(new JLabel(img));
        builder.appendTitle(R.get("op.azul.sondalearn.msgsondalearn"));
        return builder.getPanel();
    }


    private JPanel criarPanelMsgFaixaTolerancia() {
        ImageIcon img = new ImageIcon(getClass().getResource("/images/info.png")); //$NON-NLS-1$
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref")); //$NON-NLS-1$
        builder.append(new JLabel(img));
        builder.appendTitle(R.get("op.azul.sondalearn.msgfaixatolerancia"));
        return builder.getPanel();
    }


    private JPanel criarPanelMsgCorrecaoSonda() {
        // Unlike the other two notices, this one uses the warning icon instead of the info icon.
        ImageIcon img = new ImageIcon(getClass().getResource("/images/aviso.png")); //$NON-NLS-1$
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref")); //$NON-NLS-1$
        builder.append(new JLabel(img));
        builder.appendTitle(R.get("op.azul.sondalearn.msgcorrecaosonda"));//$NON-NLS-1$
        return builder.getPanel();
    }


    private CheckCampo criarCheckAprendizadoLigDesliga() {
        CheckCampo chk = new CheckCampo();
        chk.setText(R.get("op.azul.sondalearn.ativado"));//$NON-NLS-1$
        chk.setCampoMapa(MapaEnum.B2_INJ_CORR_SONDA_APRENDIZADO_LIG_DESLIG);
        chk.setOpaque(false);
        // Any state change of the checkbox is passed to the learning table by
        // tratarTabAprendizado. The call is posted with invokeLater, so it reads the checkbox
        // after the change has settled.
        chk.addChangeListener(e -> {
            SwingUtilities.invokeLater(this::tratarTabAprendizado);
        });
        return chkAprendizadoHabilitado = chk;
    }


    private TxtInt criarCampoToleranciaNegativa() {
        // The limit is capped at 0 so this field can only hold a downward correction between -10
        // and 0. fixedSignal is applied to the negative field and the positive field alike.
        TxtInt txt = new TxtInt(2).minMax(-10, 0).setIncrDescr(1).format("#0").fixedSignal();
        txt.setCampoMapa(MapaEnum.B2_SONDA_APRENDIZADO_CORR_MAX_NEGATIVA);
        return txtToleranciaNegativa = txt;
    }


    private TxtInt criarCampoToleranciaPositiva() {
        TxtInt txt = new TxtInt(2).minMax(0, 10).setIncrDescr(1).format("#0").fixedSignal();
        txt.setCampoMapa(MapaEnum.B2_SONDA_APRENDIZADO_CORR_MAX_POSITIVA);
        return txtToleranciaPositiva = txt;
    }


    private ComboCampo criarComboAprendizadoArCondicionado() {
        ComboCampo cbo = new ComboCampo();
        // The item order matters: "no" comes first and "yes" second, so the selected index is what
        // gets bound to the air-conditioning field.
        cbo.setModel(new ComboCampoModel(new String[] { R.get("op.azul.sondalearn.comacligado.nao"), R.get("op.azul.sondalearn.comacligado.sim") })); //$NON-NLS-1$
        cbo.setCampoMapa(MapaEnum.B2_INJ_CORR_SONDA_AR_COND_LIG_DESLIG);
        return cboAprendizadoArCondicionado = cbo;
    }


    /**************************************************************
     * Valores MINIMO / MAXIMO
     **************************************************************/


    private TxtInt criarCampoTpsMin() {
        // Each minimum's range stops one step below its maximum's top, and each maximum's range
        // starts one step above its minimum's bottom. This leaves room for the partner correction
        // to move the other field. Note the cross wiring: editing the minimum runs tratarTpsMax,
        // which moves the maximum.
        TxtInt txt = new TxtInt(2).minMax(0, 99).setIncrDescr(1).format("#0");
        txt.setCampoMapa(MapaEnum.B2_SONDA_APRENDIZADO_TPS_MIN);
        txt.setGatilhoAteracaoValor(this::tratarTpsMax);
        return txtTpsMin = txt;
    }


    private TxtInt criarCampoTpsMax() {
        // Editing the maximum runs tratarTpsMin, which moves the minimum. For example, if max is
        // set to 1 while min is 30, min becomes 0, which is still inside 0..99.
        TxtInt txt = new TxtInt(3).minMax(1, 100).setIncrDescr(1).format("#0");
        txt.setCampoMapa(MapaEnum.B2_SONDA_APRENDIZADO_TPS_MAX);
        txt.setGatilhoAteracaoValor(this::tratarTpsMin);
        return txtTpsMax = txt;
    }


    private TxtInt criarCampoRpmMin() {
        // RPM steps in units of 100, and its partner corrections also use 100. For example, min
        // 3000 typed against max 2500 pushes max up to 3100.
        TxtInt txt = new TxtInt(5).minMax(0, 15900).setIncrDescr(100).format("#,##0");
        txt.setCampoMapa(MapaEnum.B2_SONDA_APRENDIZADO_RPM_MIN);
        txt.setGatilhoAteracaoValor(this::tratarRpmMax);
        return txtRpmMin = txt;
    }


    private TxtInt criarCampoRpmMax() {
        TxtInt txt = new TxtInt(5).minMax(100, 16000).setIncrDescr(100).format("#,##0");
        txt.setCampoMapa(MapaEnum.B2_SONDA_APRENDIZADO_RPM_MAX);
        txt.setGatilhoAteracaoValor(this::tratarRpmMin);
        return txtRpmMax = txt;
    }


    private TxtDouble criarCampoMapMin() {
        // MAP uses a 0.1 step, and the partner corrections below use the same 0.1 offset. The
        // minimum may go down to -1.0, while the maximum may go no lower than 0.0.
        TxtDouble txt = new TxtDouble(1, 2).minMax(-1.0, 5.9).setIncrDescr(0.1).format("#0.00");
        txt.setCampoMapa(MapaEnum.B2_SONDA_APRENDIZADO_MAP_MIN);
        txt.setGatilhoAteracaoValor(this::tratarMapMax);
        return txtMapMin = txt;
    }


    private TxtDouble criarCampoMapMax() {
        TxtDouble txt = new TxtDouble(1, 2).minMax(0.0, 6.0).setIncrDescr(0.1).format("#0.00");
        txt.setCampoMapa(MapaEnum.B2_SONDA_APRENDIZADO_MAP_MAX);
        txt.setGatilhoAteracaoValor(this::tratarMapMin);
        return txtMapMax = txt;
    }


    private TxtInt criarCampoTempArMin() {
        TxtInt txt = new TxtInt(3).minMax(-10, 179).setIncrDescr(1).format("#0");
        txt.setCampoMapa(MapaEnum.B3_SONDA_APRENDIZADO_TEMP_AR_MIN);
        txt.setGatilhoAteracaoValor(this::tratarTempArMax);
        return txtTempArMin = txt;
    }


    private TxtInt criarCampoTempArMax() {
        TxtInt txt = new TxtInt(3).minMax(-9, 180).setIncrDescr(1).format("#0");
        txt.setCampoMapa(MapaEnum.B3_SONDA_APRENDIZADO_TEMP_AR_MAX);
        txt.setGatilhoAteracaoValor(this::tratarTempArMin);
        return txtTempArMax = txt;
    }


    private TxtInt criarCampoTempMotorMin() {
        // The engine-temperature minimum is limited to 60..99, and the maximum to 61..180. Unlike
        // the air-temperature pair, these two are bound to MapaEnum fields with different
        // prefixes, B2 for the minimum and B3 for the maximum.
        TxtInt txt = new TxtInt(3).minMax(60, 99).setIncrDescr(1).format("#0");
        txt.setCampoMapa(MapaEnum.B2_SONDA_APRENDIZADO_TEMP_MOTOR_MIN);
        txt.setGatilhoAteracaoValor(this::tratarTempMotorMax);
        return txtTempMotorMin = txt;
    }


    private TxtInt criarCampoTempMotorMax() {
        TxtInt txt = new TxtInt(3).minMax(61, 180).setIncrDescr(1).format("#0");
        txt.setCampoMapa(MapaEnum.B3_SONDA_APRENDIZADO_TEMP_MOTOR_MAX);
        txt.setGatilhoAteracaoValor(this::tratarTempMotorMin);
        return txtTempMotorMax = txt;
    }


    private TxtDouble criarCampoBatMin() {
        // Battery voltage uses one decimal place, and its corrections move the partner by 0.1. For
        // example, a max of 12.0 typed against a min of 12.5 pulls min down to 11.9.
        TxtDouble txt = new TxtDouble(2, 1).minMax(8.0, 15.9).setIncrDescr(0.1).format("#0.0");
        txt.setCampoMapa(MapaEnum.B3_SONDA_APRENDIZADO_BAT_MIN);
        txt.setGatilhoAteracaoValor(this::tratarBatMax);
        return txtBatMin = txt;
    }


    private TxtDouble criarCampoBatMax() {
        TxtDouble txt = new TxtDouble(2, 1).minMax(8.1, 16.0).setIncrDescr(0.1).format("#0.0");
        txt.setCampoMapa(MapaEnum.B3_SONDA_APRENDIZADO_BAT_MAX);
        txt.setGatilhoAteracaoValor(this::tratarBatMin);
        return txtBatMax = txt;
    }


    private TxtInt criarCampoVelocidadeMin() {
        TxtInt txt = new TxtInt(3).minMax(0, 200).setIncrDescr(1).format("#0");
        txt.setCampoMapa(MapaEnum.B3_SONDA_APRENDIZADO_VELOCIDADE_MIN);
        return txtVelocidadeMin = txt;
    }


    /**************************************************************
     * Painel de aprendizado
     **************************************************************/


    private JPanel criarTableSondaLearn() {
        Mapa3dTablePanel table = new Mapa3dTablePanel(TipoMapa3dEnum.SONDA_LEARN);
        tableSondaLearn = table;
        // The table's reload action runs eventoCarregar, so a reload rebuilds the axes and content
        // the same way opening the panel does.
        table.setEventoRecarregar(this::eventoCarregar);
        // Two growing columns give the zero and apply buttons equal width, each 20dlu tall, under
        // the table.
        DefaultFormBuilder builderBotao = new DefaultFormBuilder(new FormLayout("fill:pref:grow, 4dlu, fill:pref:grow", "fill:20dlu"));
        builderBotao.append(criarBotaoZerar());
        builderBotao.append(criarBotaoAplicar());
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow"));
        builder.append(table.getPanel());
        builder.append(builderBotao.getPanel());
        JPanel panel = builder.getPanel();
        return panelAprendizado = panel;
    }


    private JButton criarBotaoZerar() {
        JButton botao = new JButton(R.get("op.azul.sondalearn.zerar"));
        botao.addActionListener(e -> {
            // The confirmation dialog is opened from a later turn of the event thread, not from
            // inside the button's action event.
            SwingUtilities.invokeLater(this::zerarAprendizado);
        });
        return botaoZerar = botao;
    }


    private JButton criarBotaoAplicar() {
        JButton botao = new JButton(R.get("op.azul.sondalearn.aplicar"));
        botao.addActionListener(e -> {
            SwingUtilities.invokeLater(this::aplicarAprendizado);
        });
        return botaoAplicar = botao;
    }


    private void zerarAprendizado() {
        Window parent = TelaPrincipal.instance.getTela();
        // Nothing happens unless the user answers yes.
        int resp = JOptionPane.showConfirmDialog(parent, R.get("op.azul.sondalearn.msgzerar"), R.get("msg.atencao"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        if(resp == JOptionPane.YES_OPTION) {
            ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
            MotorSondaLearn motorSondaLearn = MotorSondaLearn.getInstance();
            // In real-time mode the ECU map is cleared right here on the event thread, and any
            // error goes to TrataErro. Then, only while TelaPrincipal reports the ECU as
            // connected, it is cleared again on a worker thread behind the loading screen,
            // followed by a one-second pause.
            if(comunicadorEcu.isModoTempoReal()) {
                try {
                    motorSondaLearn.zerarMapaEcu();
                } catch(Exception e) {
                    TrataErro.tratar(e);
                }
                new Thread(() -> {
                    try {
                        TelaCarregandoEcu telaCarregandoEcu = new TelaCarregandoEcu(parent);
                        telaCarregandoEcu.abrir();
                        try {
                            if(TelaPrincipal.instance.isEcuConectada) {
                                motorSondaLearn.zerarMapaEcu();
                                try { Thread.sleep(1000); } catch(InterruptedException e) { e.printStackTrace(); }
                            }
                        } finally {
                            // The finally block closes the loading screen even when zeroing
                            // throws. The outer catch then reports the error.
                            telaCarregandoEcu.fechar();
                        }
                    } catch(Exception e) {
                        TrataErro.tratar(e);
                    }
                }).start();
            } else {
                // Outside real-time mode only the local learning map is cleared, and the table is
                // refreshed straight away on the event thread.
                motorSondaLearn.zerarMapa();
                atualizarValoresExibicao();
            }
        }
    }


    private void aplicarAprendizado() {
        Window parent = TelaPrincipal.instance.getTela();
        int resp = JOptionPane.showConfirmDialog(parent, R.get("op.azul.sondalearn.msgaplicar"), R.get("msg.atencao"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        if(resp == JOptionPane.YES_OPTION) {
            ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
            MotorSondaLearn motorSondaLearn = MotorSondaLearn.getInstance();
            if(comunicadorEcu.isModoTempoReal()) {
                // The ECU work runs on its own thread so the event thread stays free while the
                // loading screen is shown.
                new Thread(() -> {
                    try {
                        TelaCarregandoEcu telaCarregandoEcu = new TelaCarregandoEcu(parent);
                        telaCarregandoEcu.abrir();
                        try {
                            motorSondaLearn.aplicarMapaEcu();
                            // Real-time notification is switched off before the ECU is re-read.
                            TelaPrincipal.instance.setNaoNotificarTempoReal(true);
                            // Only when the ECU is connected does the code wait one second and
                            // then trigger a full read with lerEcu.
                            if(TelaPrincipal.instance.isEcuConectada) {
                                try { Thread.sleep(1000); } catch(InterruptedException e) { e.printStackTrace(); }
                                TelaPrincipal.instance.lerEcu();
                                // Polls every 100 ms until TelaPrincipal stops reporting a map
                                // read in progress, so the loading screen stays open until the
                                // re-read ends. An interrupt ends the wait early.
                                if(TelaPrincipal.instance.isLendoMapaEcu()) {
                                    try {
                                        while(TelaPrincipal.instance.isLendoMapaEcu()) {
                                            Thread.sleep(100);
                                        }
                                    } catch(InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } finally {
                            telaCarregandoEcu.fechar();
                        }
                    } catch(Exception e) {
                        TrataErro.tratar(e);
                    }
                }).start();
            } else {
                // Offline, the learned corrections are applied to the local map, and the table is
                // redrawn from the converted map at once.
                motorSondaLearn.aplicarMapa();
                atualizarValoresExibicao();
            }
        }
    }


    /**************************************************************
     * Atualizar valores e tratamentos
     **************************************************************/

    private void atualizarValoresExibicao() {
        // Reads the singleton's converted map each time, so the table always shows the current
        // state of MotorSondaLearn and not a cached copy.
        tableSondaLearn.atualizarValores(MotorSondaLearn.getInstance().getMapaConvertido());
    }


    private void tratarTabAprendizado() {
        // The learning table's status follows the enable checkbox. This runs on every checkbox
        // change and again on each load.
        boolean aprendizadoHabilitado = chkAprendizadoHabilitado.isSelected();
        tableSondaLearn.setarStatusSondaLearn(aprendizadoHabilitado);
    }


    private void tratarCorrecaoSondaHabilitada() {
        MotorMapa motorMapa = MotorMapaFactory.getInstance();
        // The stored setting is an Integer used as an index into ModoMapaInjecaoIgnicao.values(),
        // so the order of the enum constants must match the stored numbers. For example, a stored
        // value equal to the ordinal of MAPA_3D shows the tabs and hides the notice.
        boolean mapaInj3D = ModoMapaInjecaoIgnicao.values()[(Integer) motorMapa.get(MapaEnum.B2_CONFIG2_MAPA_INJ_3D_2D)] == ModoMapaInjecaoIgnicao.MAPA_3D;
        panelAvisoMapa3D.setVisible(!mapaInj3D);
        tabs.setVisible(mapaInj3D);
    }


    /**
     * Runs when the maximum is edited. If min >= max, the minimum is lowered to max - 1. For
     * example, min 60 and max 40 becomes min 39, max 40.
     */
    private void tratarTpsMin() {
        int min = txtTpsMin.getValue();
        int max = txtTpsMax.getValue();
        if(min >= max) {
            min = max - 1;
            txtTpsMin.setValue(min);
        }
    }


    /**
     * Runs when the minimum is edited. If min >= max, the maximum is raised to min + 1. For
     * example, min 60 and max 40 becomes min 60, max 61.
     */
    private void tratarTpsMax() {
        int min = txtTpsMin.getValue();
        int max = txtTpsMax.getValue();
        if(min >= max) {
            max = min + 1;
            txtTpsMax.setValue(max);
        }
    }


    /**
     * Same rule with a 100 rpm step. Because the maximum is at least 100, the corrected minimum
     * never falls below 0.
     */
    private void tratarRpmMin() {
        int min = txtRpmMin.getValue();
        int max = txtRpmMax.getValue();
        if(min >= max) {
            min = max - 100;
            txtRpmMin.setValue(min);
        }
    }


    /**
     * Raises the maximum to min + 100. Because the minimum is at most 15900, the result stays
     * within 16000.
     */
    private void tratarRpmMax() {
        int min = txtRpmMin.getValue();
        int max = txtRpmMax.getValue();
        if(min >= max) {
            max = min + 100;
            txtRpmMax.setValue(max);
        }
    }


    /**
     * The double comparison treats equal values as a conflict. For example, min 1.0 with max 1.0
     * lowers the minimum to max - 0.1.
     */
    private void tratarMapMin() {
        double min = txtMapMin.getValue();
        double max = txtMapMax.getValue();
        if(min >= max) {
            min = max - 0.1;
            txtMapMin.setValue(min);
        }
    }


    /**
     * Raises the MAP maximum to min + 0.1 when the minimum has reached or passed it.
     */
    private void tratarMapMax() {
        double min = txtMapMin.getValue();
        double max = txtMapMax.getValue();
        if(min >= max) {
            max = min + 0.1;
            txtMapMax.setValue(max);
        }
    }


    /**
     * Because the air maximum is at least -9, the corrected minimum is at least -10, which is the
     * lower limit of its own field.
     */
    private void tratarTempArMin() {
        int min = txtTempArMin.getValue();
        int max = txtTempArMax.getValue();
        if(min >= max) {
            min = max - 1;
            txtTempArMin.setValue(min);
        }
    }


    /**
     * Because the air minimum is at most 179, the raised maximum is at most 180, which is its
     * upper limit.
     */
    private void tratarTempArMax() {
        int min = txtTempArMin.getValue();
        int max = txtTempArMax.getValue();
        if(min >= max) {
            max = min + 1;
            txtTempArMax.setValue(max);
        }
    }


    /**
     * Because the engine maximum is at least 61, a lowered minimum is at least 60, which matches
     * the 60..99 range of that field.
     */
    private void tratarTempMotorMin() {
        int min = txtTempMotorMin.getValue();
        int max = txtTempMotorMax.getValue();
        if(min >= max) {
            min = max - 1;
            txtTempMotorMin.setValue(min);
        }
    }


    /**
     * Because the engine minimum is at most 99, the raised maximum is at most 100, well inside
     * 61..180.
     */
    private void tratarTempMotorMax() {
        int min = txtTempMotorMin.getValue();
        int max = txtTempMotorMax.getValue();
        if(min >= max) {
            max = min + 1;
            txtTempMotorMax.setValue(max);
        }
    }


    /**
     * Lowers the battery minimum to 0.1 below the maximum when the two meet or cross.
     */
    private void tratarBatMin() {
        double min = txtBatMin.getValue();
        double max = txtBatMax.getValue();
        if(min >= max) {
            min = max - 0.1;
            txtBatMin.setValue(min);
        }
    }


    /**
     * Raises the battery maximum to 0.1 above the minimum when the two meet or cross.
     */
    private void tratarBatMax() {
        double min = txtBatMin.getValue();
        double max = txtBatMax.getValue();
        if(min >= max) {
            max = min + 0.1;
            txtBatMax.setValue(max);
        }
    }


    @Override
    public void eventoCarregar() {
        // Visibility and learning status are set first, from the current map and the checkbox,
        // before the table is filled.
        tratarCorrecaoSondaHabilitada();
        tratarTabAprendizado();
        MotorSondaLearn motorSondaLearn = MotorSondaLearn.getInstance();
        // Registers the refresh listener, which eventoFechar later removes using the same object.
        motorSondaLearn.adicionarEventoCarregarListener(eventoCarregarMonitoramento);
        EixoMapa3dLoader eixoLoader = new EixoMapa3dLoader();
        // processar must run before the axis getters and the parser are used, because all of them
        // read from this loader.
        eixoLoader.processar();
        Mapa3dParser parser = new Mapa3dParser(eixoLoader);
        tableSondaLearn.setEixoHorizontal(eixoLoader.getEixoHorizontal(), eixoLoader.getLabelHorizontal());
        tableSondaLearn.setEixoVertical(eixoLoader.getEixoVertical(), eixoLoader.getLabelVertical());
        // The axes are set before the content, so the converted map is laid out on the freshly
        // loaded axes, and the operating mode comes from the same loader.
        tableSondaLearn.setConteudo(motorSondaLearn.getMapaConvertido(), parser, eixoLoader.getModoOperacao());
        // The graph is only redrawn when the root panel is visible. Monitoring starts in either
        // case.
        if(panel.isVisible()) {
            tableSondaLearn.atualizarGrafico();
        }
        tableSondaLearn.iniciarMonitoramento();
        // Refreshes the tab pane's look after its visibility or content may have changed.
        tabs.updateUI();
    }


    @Override
    public void eventoFechar() {
        // Stops the table's monitoring and graph before unhooking the listener.
        tableSondaLearn.finalizarMonitoramentoEGrafico();
        MotorSondaLearn motorSondaLearn = MotorSondaLearn.getInstance();
        motorSondaLearn.removerEventoCarregarListener(eventoCarregarMonitoramento);
        // Resets to the learning tab, so the next load opens on the table.
        tabs.setSelectedIndex(0);
    }

}
