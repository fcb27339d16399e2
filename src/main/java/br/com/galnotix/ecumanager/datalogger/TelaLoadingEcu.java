/*
 * Shows a modal dialog that downloads one datalogger log from the connected ECU with packet
 * progress, then turns it into a Log ready for display. carregarLog starts a SwingWorker through
 * processar and then blocks in the modal setVisible. The worker reads whichever ECU, sonda learn
 * and power grip maps are still missing, then fetches the log through a notifier that reports
 * progress and polls the abort flag. On the event thread, done decodes each channel's raw bytes,
 * builds the launch and traction tables by briefly loading the read maps into shared MotorMapa
 * singletons and restoring them, and attaches map snapshots. fechar hides the dialog so
 * carregarLog returns the Log, or null if none was built.
 */
package br.com.galnotix.ecumanager.datalogger;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.MotorMapaPowerGripFactory;
import br.com.galnotix.ecumanager.data.enuns.DataloggerEnum;
import br.com.galnotix.ecumanager.data.enuns.PowerTractionControleEnum;
import br.com.galnotix.ecumanager.data.mapa3d.MotorSondaLearn;
import br.com.galnotix.ecumanager.datalogger.converter.IDataloggerConverter;
import br.com.galnotix.ecumanager.datalogger.data.Canal;
import br.com.galnotix.ecumanager.datalogger.data.CanalProvider;
import br.com.galnotix.ecumanager.datalogger.data.CanalVinculadorConverter;
import br.com.galnotix.ecumanager.datalogger.data.ControleLargadaItem;
import br.com.galnotix.ecumanager.datalogger.data.ControleTracaoItem;
import br.com.galnotix.ecumanager.datalogger.data.ControleTracaoMarcha;
import br.com.galnotix.ecumanager.datalogger.data.DataCanal;
import br.com.galnotix.ecumanager.datalogger.data.Log;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.ecu.datalogger.DataloggerLoaderNotifier;
import br.com.galnotix.ecumanager.ecu.datalogger.LogEcu;
import br.com.galnotix.ecumanager.ecu.datalogger.LogEcuValue;
import br.com.galnotix.ecumanager.ecu.exception.EcuException;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.internacionalizacao.R;
import br.com.galnotix.ecumanager.mapa.MapaFormato;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

public class TelaLoadingEcu {

    private JDialog tela;
    private JProgressBar barraProgresso;
    private JLabel lblProgresso;
    private JButton botaoCancelar;
    /**
     * Taken once at construction; this same instance serves the map reads, the log download, and
     * the model, name and serial number copied into the result.
     */
    private ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
    private MotorSondaLearn motorSondaLearn = MotorSondaLearn.getInstance();
    private LogEcu logEcu;
    /**
     * Set by cancelar and polled by the notifier's isAbortar while the log downloads; nothing
     * resets it.
     */
    private boolean abortarProcesso;
    /**
     * Stays null until done finishes without error; carregarLog returns whatever it holds when the
     * dialog closes.
     */
    private Log log = null;
    /**
     * Null means the worker must read this map from the ECU; the map it reads is kept here.
     */
    private byte[] mapaEcu;
    private byte[] mapaPowerGrip;
    /**
     * No constructor argument sets this, so the first load on an instance always reads the sonda
     * learn map.
     */
    private byte[] mapaSondaLearn;
    private ModeloECU modeloECU;
    private ModeloECU modeloECUPowerGrip;

    /**
     * Either map may be null. The fields are assigned before the panels are built because
     * criarLabelProgresso checks them to pick its starting text.
     */
    public TelaLoadingEcu(JDialog parent, byte[] mapaEcu, byte[] mapaPowerGrip) {
        this.mapaEcu = mapaEcu;
        this.mapaPowerGrip = mapaPowerGrip;

        FormLayout layout = new FormLayout("fill:pref:grow");

        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        builder.append(this.criarPanelConteudo());
        builder.append(this.criarPanelBotao());

        builder.border(Borders.DLU4);

        this.tela = new JDialog(parent);
        this.tela.add(builder.getPanel());
        this.tela.setTitle(R.get("teladataloggerloadingecu.title"));
        this.tela.setModal(true);
        // The window's close button does nothing; only fechar hides the dialog, and Esc or Cancel
        // just request an abort.
        this.tela.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        this.tela.setResizable(false);
        this.tela.pack();
        this.tela.setLocationRelativeTo(parent);
        this.tratarEscFechar();
    }

    public Log carregarLog(LogEcu logEcu) {
        this.logEcu = logEcu;
        // For log number 3 the title becomes the localized title followed by ": Log #3...".
        this.tela.setTitle(R.get("teladataloggerloadingecu.title") + ": Log #" + logEcu.getNumLog() + "...");
        // The worker must start before setVisible, because setVisible on a modal dialog blocks
        // until fechar hides it.
        this.processar();
        this.tela.setVisible(true);
        return this.log;
    }

    /**
     * Returns the map read during loading, or the one given; passing it to a later instance's
     * constructor makes its worker skip that read.
     */
    public byte[] getMapaEcu() {
        return this.mapaEcu;
    }

    public byte[] getMapaPowerGrip() {
        return this.mapaPowerGrip;
    }

    private void processar() {
        SwingWorker<LogEcu, Void> processo = new SwingWorker<LogEcu, Void>() {

            // These counters are written by the notifier on the worker thread and read in process
            // on the event thread.
            private int pacoteAtual;
            private int totalPacotes;
            private int porcentagem;

            @Override
            protected LogEcu doInBackground() throws Exception {
                if (TelaLoadingEcu.this.mapaEcu == null) {
                    TelaLoadingEcu.this.mapaEcu = comunicadorEcu.lerMapa();
                }
                // Short pauses between successive ECU reads.
                Thread.sleep(5);
                if (TelaLoadingEcu.this.mapaSondaLearn == null) {
                    // lerMapaEcu replaces the singleton's own map, so the previous map is saved
                    // and restored in finally, even when the read throws.
                    byte[] mapaCopia = motorSondaLearn.getMapa();
                    try {
                        motorSondaLearn.lerMapaEcu();
                        TelaLoadingEcu.this.mapaSondaLearn = motorSondaLearn.getMapa();
                    } finally {
                        motorSondaLearn.setMapa(mapaCopia);
                    }
                }
                Thread.sleep(5);
                if (TelaLoadingEcu.this.mapaPowerGrip == null) {
                    TelaLoadingEcu.this.mapaPowerGrip = comunicadorEcu.lerMapaPowergrip();
                }

                // Downloads the log identified by its log and physical numbers; the notifier
                // receives packet counts and is asked whether to abort.
                LogEcu result = comunicadorEcu.dataloggerLerLog(logEcu.getNumLog(), logEcu.getNumFisico(), new DataloggerLoaderNotifier() {
                    public void notify(int atual, int total) {
                        pacoteAtual = atual;
                        totalPacotes = total;

                        // Publishes only when the whole percentage changes, limiting UI updates to
                        // about one hundred. For example, 37 of 250 packets gives 3700/250 = 14.
                        // When the total is 0, the previous value is kept and nothing is
                        // published.
                        int porcAtual;
                        if (totalPacotes == 0) {
                            porcAtual = porcentagem;
                        } else {
                            porcAtual = pacoteAtual * 100 / totalPacotes;
                        }

                        if (porcAtual != porcentagem) {
                            publish();
                            porcentagem = porcAtual;
                        }
                    }

                    public boolean isAbortar() {
                        return TelaLoadingEcu.this.abortarProcesso;
                    }
                });
                return result;
            }

            // publish carries no data; each call redraws the bar and label from the latest shared
            // counters, so merged chunks lose nothing.
            protected void process(List<Void> chunks) {
                SwingUtilities.invokeLater(() -> {
                    TelaLoadingEcu.this.barraProgresso.setMaximum(totalPacotes);
                    TelaLoadingEcu.this.barraProgresso.setValue(pacoteAtual);
                    TelaLoadingEcu.this.lblProgresso.setText(String.format(R.get("teladataloggerloadingecu.progresso"), pacoteAtual, totalPacotes));
                });
            }

            // Runs on the event thread after the download ends; the bar turns indeterminate while
            // the values are decoded.
            protected void done() {
                TelaLoadingEcu.this.barraProgresso.setIndeterminate(true);
                TelaLoadingEcu.this.lblProgresso.setText(R.get("teladataloggerloadingecu.preparandovalores"));
                try {
                    // get rethrows any failure from doInBackground wrapped in an exception, which
                    // the catch below unwraps through getCause.
                    LogEcu logEcu = this.get();
                    // A null result closes the dialog without building a log.
                    if (logEcu == null) {
                        TelaLoadingEcu.this.fechar();
                        return;
                    }

                    Log log = new Log();
                    CanalProvider canalProvider = CanalProvider.getInstance();
                    CanalVinculadorConverter vinculadorConverter = CanalVinculadorConverter.getInstance();

                    // Each entry holds one channel's raw byte stream; the converter is chosen by
                    // channel id and sample width.
                    for (LogEcuValue faixaValores : logEcu.getValores()) {
                        Canal canal = canalProvider.procurar(faixaValores.getCanalId());
                        IDataloggerConverter converter = vinculadorConverter.get(faixaValores.getCanalId(), faixaValores.getQtdBytes());
                        // Integer division drops trailing partial samples: 10 bytes at width 3
                        // give 3 values and ignore the last byte.
                        int qtdValores = faixaValores.getRawBytes().size() / faixaValores.getQtdBytes();
                        float[] valores = new float[qtdValores];

                        // i counts from 1; sample i of width w covers byte indexes (i-1)*w to
                        // i*w-1, kept in stream order.
                        for (int i = 1; i <= qtdValores; ++i) {
                            byte[] rawValue;
                            switch (faixaValores.getQtdBytes()) {
                                // Width 2, i=3: pos=6, so bytes 4 and 5.
                                case 2:
                                    int pos = i * 2;
                                    rawValue = new byte[]{
                                            faixaValores.getRawBytes().get(pos - 1 - 1),
                                            faixaValores.getRawBytes().get(pos - 1 - 0)
                                    };
                                    break;
                                // Width 3, i=2: pos=6, so bytes 3, 4 and 5.
                                case 3:
                                    pos = i * 3;
                                    rawValue = new byte[]{
                                            faixaValores.getRawBytes().get(pos - 2 - 1),
                                            faixaValores.getRawBytes().get(pos - 2 + 0),
                                            faixaValores.getRawBytes().get(pos - 1 - 0)
                                    };
                                    break;
                                // Width 4, i=2: pos=8, so bytes 4, 5, 6 and 7.
                                case 4:
                                    pos = i * 4;
                                    rawValue = new byte[]{
                                            faixaValores.getRawBytes().get(pos - 3 - 1),
                                            faixaValores.getRawBytes().get(pos - 2 - 1),
                                            faixaValores.getRawBytes().get(pos - 1 - 1),
                                            faixaValores.getRawBytes().get(pos - 1 - 0)
                                    };
                                    break;
                                // Any other width, including 1, takes the single byte at index
                                // i-1.
                                default:
                                    rawValue = new byte[]{faixaValores.getRawBytes().get(i - 1 - 0)};
                                    break;
                            }

                            // If a conversion fails, that sample stays 0.0f, the array default;
                            // the channel name and error are printed and decoding goes on.
                            try {
                                valores[i - 1 + 0] = converter.convert(rawValue);
                            } catch (Exception ex) {
                                System.out.println(canal.getDescricao());
                                System.out.println(ex.getMessage());
                            }
                        }
                        // Channels are appended in download order; canalProvider.ordenar sorts
                        // them further down.
                        log.getListaDados().add(new DataCanal(canal, valores));
                    }

                    // The shared MotorMapa is loaded with this ECU's model and map only to read
                    // the launch values; its prior model and map are restored in finally.
                    MotorMapa motorMapa = MotorMapaFactory.getInstance();
                    ModeloECU modeloECUCopia = motorMapa.getModeloECU();
                    byte[] mapaCopia = motorMapa.getMapa();
                    try {
                        motorMapa.setModeloECU(comunicadorEcu.getModeloECU());
                        motorMapa.setMapa(TelaLoadingEcu.this.mapaEcu, false);
                        // Eight launch cut points, each a time rounded to two decimals paired with
                        // an RPM. The casts assume these keys yield Double and Integer.
                        log.getControleLargada().add(new ControleLargadaItem(TelaLoadingEcu.this.roundDlb((Double) motorMapa.get(MapaEnum.B1_LARGADA_CORTE_T1)), (Integer) motorMapa.get(MapaEnum.B1_LARGADA_CORTE_RPM1)));
                        log.getControleLargada().add(new ControleLargadaItem(TelaLoadingEcu.this.roundDlb((Double) motorMapa.get(MapaEnum.B1_LARGADA_CORTE_T2)), (Integer) motorMapa.get(MapaEnum.B1_LARGADA_CORTE_RPM2)));
                        log.getControleLargada().add(new ControleLargadaItem(TelaLoadingEcu.this.roundDlb((Double) motorMapa.get(MapaEnum.B1_LARGADA_CORTE_T3)), (Integer) motorMapa.get(MapaEnum.B1_LARGADA_CORTE_RPM3)));
                        log.getControleLargada().add(new ControleLargadaItem(TelaLoadingEcu.this.roundDlb((Double) motorMapa.get(MapaEnum.B1_LARGADA_CORTE_T4)), (Integer) motorMapa.get(MapaEnum.B1_LARGADA_CORTE_RPM4)));
                        log.getControleLargada().add(new ControleLargadaItem(TelaLoadingEcu.this.roundDlb((Double) motorMapa.get(MapaEnum.B1_LARGADA_CORTE_T5)), (Integer) motorMapa.get(MapaEnum.B1_LARGADA_CORTE_RPM5)));
                        log.getControleLargada().add(new ControleLargadaItem(TelaLoadingEcu.this.roundDlb((Double) motorMapa.get(MapaEnum.B1_LARGADA_CORTE_T6)), (Integer) motorMapa.get(MapaEnum.B1_LARGADA_CORTE_RPM6)));
                        log.getControleLargada().add(new ControleLargadaItem(TelaLoadingEcu.this.roundDlb((Double) motorMapa.get(MapaEnum.B1_LARGADA_CORTE_T7)), (Integer) motorMapa.get(MapaEnum.B1_LARGADA_CORTE_RPM7)));
                        log.getControleLargada().add(new ControleLargadaItem(TelaLoadingEcu.this.roundDlb((Double) motorMapa.get(MapaEnum.B1_LARGADA_CORTE_T8)), (Integer) motorMapa.get(MapaEnum.B1_LARGADA_CORTE_RPM8)));
                    } finally {
                        motorMapa.setModeloECU(modeloECUCopia);
                        motorMapa.setMapa(mapaCopia, false);
                    }

                    // Traction tables are built only when the log holds the traction RPM limit
                    // channel, which also marks the control type as "T".
                    Optional<DataCanal> result = log.getListaDados().stream().filter(d -> d.getCanal().getId() == DataloggerEnum.H_TRACTION_RPM_LIMITE.getValue()).findFirst();
                    if (result.isPresent()) {
                        log.setTipoControle("T");
                        int rpmFaixaAtrasoCorte;
                        MotorMapa motorMapaPowerGrip = MotorMapaPowerGripFactory.getInstance();
                        ModeloECU modeloECUPowerGripCopia = motorMapaPowerGrip.getModeloECU();
                        byte[] mapaPowerGripCopia = motorMapaPowerGrip.getMapa();
                        motorMapaPowerGrip.setModeloECU(comunicadorEcu.getModeloECU());
                        motorMapaPowerGrip.setMapa(TelaLoadingEcu.this.mapaPowerGrip, false);
                        try {
                            // The stored number is used as an index into the enum values.
                            // POR_VELOCIDADE builds no gear tables, leaving controleTracao empty.
                            PowerTractionControleEnum controle = PowerTractionControleEnum.values()[(Integer) motorMapaPowerGrip.get(MapaEnum.GERAL_POWER_TRACTION_MARCHA_VELOCIDADE)];
                            if (controle != PowerTractionControleEnum.POR_VELOCIDADE) {
                                int rpm;
                                float tempo;
                                float gap = 0;

                                // Four gears of seven points each.
                                for (int marcha = 1; marcha <= 4; ++marcha) {
                                    ControleTracaoMarcha controleMarcha = new ControleTracaoMarcha();
                                    controleMarcha.setMarcha(marcha);
                                    controleMarcha.setHabilitado(false);
                                    controleMarcha.setTempoGap(gap);
                                    // Point 1 has time 0, and points 2 to 7 read TEMPO indexes 0
                                    // to 5. Points 1 to 6 read RPM indexes 0 to 5, while point 7
                                    // uses the RPM limit plus the delay/cut band.
                                    for (int pos = 1; pos <= 7; ++pos) {
                                        if (pos == 1) {
                                            tempo = 0;
                                        } else {
                                            tempo = TelaLoadingEcu.this.roundDlb((Double) motorMapaPowerGrip.get(MapaEnum.valueOf("GERAL_POWER_TRACTION_TEMPO" + marcha), pos - 1 - 1));
                                        }
                                        if (pos < 7) {
                                            rpm = (Integer) motorMapaPowerGrip.get(MapaEnum.valueOf("GERAL_POWER_TRACTION_RPM" + marcha), pos - 1);
                                        } else {
                                            rpm = (Integer) motorMapaPowerGrip.get(MapaEnum.GERAL_POWER_TRACTION_RPM_LIMITE);
                                            // calcularFaixaAtrasoCorte reads the power grip
                                            // singleton, so the call must stay inside this try
                                            // while the ECU's power grip map is loaded.
                                            rpmFaixaAtrasoCorte = TelaLoadingEcu.this.calcularFaixaAtrasoCorte();
                                            rpm += rpmFaixaAtrasoCorte;
                                        }
                                        controleMarcha.getItens().add(new ControleTracaoItem(tempo, rpm));
                                        if (pos == 7) {
                                            // The gap adds each gear's last time plus one sample
                                            // period. At 50 Hz with a last time of 1.5, gear 2
                                            // starts at gap 1.52.
                                            gap += TelaLoadingEcu.this.roundDlb(tempo + 1.0F / logEcu.getFrequencia());
                                        }
                                    }
                                    log.getControleTracao().add(controleMarcha);
                                }
                            }
                        } finally {
                            motorMapaPowerGrip.setModeloECU(modeloECUPowerGripCopia);
                            motorMapaPowerGrip.setMapa(mapaPowerGripCopia, false);
                        }
                    }
                    // Runs after all channels exist so both RPM scales can be matched.
                    TelaLoadingEcu.this.processarValorMaxRmp_TractionLimite(log);
                    canalProvider.ordenar(log.getListaDados());
                    // Snapshot of the maps and identity this log came from, stored with the log.
                    MapaFormato mapaFormato = new MapaFormato();
                    mapaFormato.setNomeMapa(comunicadorEcu.getNomeMapa());
                    mapaFormato.setNomeModulo(comunicadorEcu.getNomeModulo());
                    mapaFormato.setMapa(TelaLoadingEcu.this.mapaEcu);
                    mapaFormato.setNumSerieOrigem(comunicadorEcu.getNumSerie());
                    mapaFormato.setModeloECU(comunicadorEcu.getModeloECU());
                    mapaFormato.setSondaLearn(TelaLoadingEcu.this.mapaSondaLearn);
                    log.setMapa(mapaFormato);

                    // Same swap and restore as above, used only to read whether power grip is
                    // installed.
                    MotorMapa motorMapaPowerGrip = MotorMapaPowerGripFactory.getInstance();
                    ModeloECU modeloECUPowerGripCopia = motorMapaPowerGrip.getModeloECU();
                    byte[] mapaPowerGripCopia = motorMapaPowerGrip.getMapa();
                    motorMapaPowerGrip.setModeloECU(comunicadorEcu.getModeloECU());
                    motorMapaPowerGrip.setMapa(TelaLoadingEcu.this.mapaPowerGrip, false);
                    boolean powerGripInstalado = false;
                    try {
                        powerGripInstalado = (boolean) motorMapaPowerGrip.get(MapaEnum.GERAL_PG_CONFIG);
                    } finally {
                        motorMapaPowerGrip.setModeloECU(modeloECUPowerGripCopia);
                        motorMapaPowerGrip.setMapa(mapaPowerGripCopia, false);
                    }
                    // The power grip map is attached only when it is installed.
                    if (powerGripInstalado) {
                        MapaFormato mapaFormatoPowerGrip = new MapaFormato();
                        mapaFormatoPowerGrip.setMapa(TelaLoadingEcu.this.mapaPowerGrip);
                        mapaFormatoPowerGrip.setModeloECU(comunicadorEcu.getModeloECU());
                        mapaFormatoPowerGrip.setNumSerieOrigem(comunicadorEcu.getNumSerie());

                        log.setMapaPowerGrip(mapaFormatoPowerGrip);
                    }

                    // Assigned last, so any exception above leaves the field unchanged.
                    TelaLoadingEcu.this.log = log;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // ECU errors show their own message; anything else is logged through TrataErro
                    // and shown as a generic error.
                    if (ex.getCause() instanceof EcuException) {
                        JOptionPane.showMessageDialog(TelaLoadingEcu.this.tela, ex.getCause().getMessage(), R.get("msg.atencao"), JOptionPane.WARNING_MESSAGE);
                    } else {
                        ex.printStackTrace();
                        TrataErro.gravarLog(ex);
                        JOptionPane.showMessageDialog(TelaLoadingEcu.this.tela, R.get("teladataloggerloadingecu.msgerro"), R.get("msg.atencao"), JOptionPane.WARNING_MESSAGE);
                    }
                }
                // Closes after success or error; the null result path has already closed and
                // returned.
                TelaLoadingEcu.this.fechar();
            }
        };
        processo.execute();
    }

    /**
     * Raises each channel's top to at least its rounded data maximum, then gives both channels the
     * larger top so they share one scale. For example, RPM with data max 9350 and range 10000
     * gives 10000, and traction limit with 11200 and 9000 gives 11200, so both get 11200. A
     * missing channel counts as 0 and is left unchanged.
     */
    private void processarValorMaxRmp_TractionLimite(Log log) {
        int rangeMaxRpm = 0;
        int rangeMaxTractionLimite = 0;
        int valorMaxRpm = 0;
        int valorMaxTractionLimite = 0;
        DataCanal canalRpm = null;
        DataCanal canalTractionLimite = null;

        Optional<DataCanal> result = log.getListaDados().stream().filter(dataCanal -> dataCanal.getCanal().getId() == DataloggerEnum.H_RPM.getValue()).findFirst();
        if (result.isPresent()) {
            canalRpm = result.get();
            valorMaxRpm = Math.round(canalRpm.getValorMax());
            rangeMaxRpm = Math.round(canalRpm.getCanal().getRangeMax());
            if (valorMaxRpm < rangeMaxRpm) {
                valorMaxRpm = rangeMaxRpm;
            }
        }

        result = log.getListaDados().stream().filter(dataCanal -> dataCanal.getCanal().getId() == DataloggerEnum.H_TRACTION_RPM_LIMITE.getValue()).findFirst();
        if (result.isPresent()) {
            canalTractionLimite = result.get();
            valorMaxTractionLimite = Math.round(canalTractionLimite.getValorMax());
            rangeMaxTractionLimite = Math.round(canalTractionLimite.getCanal().getRangeMax());
            if (valorMaxTractionLimite < rangeMaxTractionLimite) {
                valorMaxTractionLimite = rangeMaxTractionLimite;
            }
        }

        int valorMaxRmpAdotado;
        if (valorMaxRpm > valorMaxTractionLimite) {
            valorMaxRmpAdotado = valorMaxRpm;
        } else {
            valorMaxRmpAdotado = valorMaxTractionLimite;
        }

        if (canalRpm != null) {
            canalRpm.getCanal().setRangeMax(valorMaxRmpAdotado);
        }

        if (canalTractionLimite != null) {
            canalTractionLimite.getCanal().setRangeMax(valorMaxRmpAdotado);
        }
    }

    /**
     * Esc anywhere in the window only requests cancellation; the dialog stays open until the
     * worker stops and done closes it.
     */
    private void tratarEscFechar() {
        this.tela.getRootPane().getInputMap(JRootPane.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Fechar");
        this.tela.getRootPane().getActionMap().put("Fechar", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                TelaLoadingEcu.this.cancelar();
            }
        });
    }

    /**
     * Mode 4 is half-up to two decimals, applied to the exact binary value of the double. So 0.125
     * becomes 0.13, but 1.005, stored slightly below, becomes 1.0.
     */
    private float roundDlb(double valor) {
        return new BigDecimal(valor).setScale(2, 4).floatValue();
    }

    /**
     * The ECU image, arrow and PC image fill the three columns; the progress panel spans all five,
     * gaps included.
     */
    private JPanel criarPanelConteudo() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref, 4dlu, pref"));
        builder.append(this.criarLabelModeloEcu());
        builder.append(this.criarImgSeta());
        builder.append(this.criarLabelPc());
        builder.append(this.criarPanelBarraProgresso(), 5);
        builder.border(Borders.DIALOG);
        return builder.getPanel();
    }

    /**
     * Icon and caption come from the connected ECU's model.
     */
    private JLabel criarLabelModeloEcu() {
        JLabel lbl = new JLabel();
        lbl.setVerticalTextPosition(SwingConstants.BOTTOM);
        lbl.setHorizontalTextPosition(SwingConstants.CENTER);
        lbl.setIconTextGap(0);
        ModeloECU modeloECU = this.comunicadorEcu.getModeloECU();
        lbl.setIcon(new ImageIcon(this.getClass().getResource(modeloECU.getImagem())));
        lbl.setText(modeloECU.getNome());
        return lbl;
    }

    private JLabel criarLabelPc() {
        JLabel lbl = new JLabel();
        lbl.setVerticalTextPosition(SwingConstants.BOTTOM);
        lbl.setHorizontalTextPosition(SwingConstants.CENTER);
        lbl.setIconTextGap(0);
        lbl.setIcon(new ImageIcon(this.getClass().getResource("/images/pc.png")));
        return lbl;
    }

    private JLabel criarImgSeta() {
        return new JLabel(new ImageIcon(this.getClass().getResource("/images/seta_direita.png")));
    }

    private JPanel criarPanelBarraProgresso() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow"));
        builder.append(this.criarBarraProgresso());
        builder.append(this.criarLabelProgresso());
        return builder.getPanel();
    }

    private JProgressBar criarBarraProgresso() {
        // Horizontal, 0 to 100 at first; process later replaces the maximum with the packet total.
        JProgressBar bar = new JProgressBar(0, 0, 100);
        bar.setStringPainted(true);
        this.barraProgresso = bar;
        return bar;
    }

    private JLabel criarLabelProgresso() {
        JLabel lbl = new JLabel();
        // The first text says whether maps must be read before the log.
        if (this.mapaEcu == null || this.mapaPowerGrip == null) {
            lbl.setText(R.get("teladataloggerloadingecu.lendomapa"));
        } else {
            lbl.setText(R.get("teladataloggerloadingecu.inicializando"));
        }
        this.lblProgresso = lbl;
        return lbl;
    }

    private JPanel criarPanelBotao() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow, 4dlu, pref"));
        // The empty label fills the growing column, pushing the button to the right.
        builder.append("", this.criarBotaoCancelar());
        return builder.getPanel();
    }

    private JButton criarBotaoCancelar() {
        JButton botao = new JButton(R.get("teladataloggerloadingecu.botaocancelar"));
        botao.setMnemonic('a');
        botao.setIcon(new ImageIcon(this.getClass().getResource("/images/botao/cancelar.png")));
        botao.addActionListener(e -> SwingUtilities.invokeLater(this::cancelar));
        this.botaoCancelar = botao;
        return botao;
    }

    /**
     * Rounds the delay and cut bands up to the next hundred and returns the larger. For example,
     * delay 250 becomes 300 and cut 400 stays 400, so the result is 400. It reads whatever map the
     * power grip singleton holds when called.
     */
    private int calcularFaixaAtrasoCorte() {
        int rpmAtraso;
        int rpmCorte;
        MotorMapa motorMapaPowerGrip = MotorMapaPowerGripFactory.getInstance();
        rpmAtraso = (Integer) motorMapaPowerGrip.get(MapaEnum.GERAL_POWER_TRACTION_FAIXA_ATRASO);
        rpmCorte = (Integer) motorMapaPowerGrip.get(MapaEnum.GERAL_POWER_TRACTION_FAIXA_CORTE);
        // arredonda as duas faixas para a centena acima
        if (rpmAtraso % 100 != 0) {
            rpmAtraso += 100;
        }
        if (rpmCorte % 100 != 0) {
            rpmCorte += 100;
        }
        rpmAtraso /= 100;
        rpmCorte /= 100;
        rpmAtraso *= 100;
        rpmCorte *= 100;
        if (rpmAtraso > rpmCorte) {
            return rpmAtraso;
        } else {
            return rpmCorte;
        }
    }

    /**
     * Disables the button so it acts once. The download stops only when dataloggerLerLog next
     * checks isAbortar, and the dialog closes later through done.
     */
    private void cancelar() {
        try {
            this.abortarProcesso = true;
            this.botaoCancelar.setEnabled(false);
        } catch (Exception ex) {
            ex.printStackTrace();
            TrataErro.gravarLog(ex);
        }
    }

    /**
     * Runs on the event thread; hiding the modal dialog is what lets carregarLog return.
     */
    private void fechar() {
        SwingUtilities.invokeLater(() -> {
            this.tela.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            this.tela.setVisible(false);
        });
    }
}
