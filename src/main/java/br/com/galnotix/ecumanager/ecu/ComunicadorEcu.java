/*
 * Drives all traffic between the application and a USB-attached ECU, bootloader or CAN module as
 * fixed 64-byte packets. Each exchange is a Comando built from a sender lambda and a reply
 * classifier that returns LOCALIZADO, CONTINUA or NAO_LOCALIZADO. The single instance starts a
 * thread that polls for the device every 1.5 s and fires connect and disconnect events, plus two
 * writer threads that drain map queues filled by gravarMapa, gravarMapaPowerGrip and the map-edit
 * listeners in real-time mode. Outside real-time mode, map commands are wrapped in
 * entrarModoEdicao and sairModoEdicao, and the busy flags combined in isEcuOcupada keep the
 * writers and some readers from overlapping. Map reads gather numbered packets and repeat the read
 * until a second copy matches, while bootloader, datalogger and CAN transfers add their own
 * checksums, acknowledgements and bounded retries kept in per-operation counters.
 */
package br.com.galnotix.ecumanager.ecu;

import static br.com.galnotix.ecumanager.ecu.comando.OpcaoRespostaEnum.CONTINUA;
import static br.com.galnotix.ecumanager.ecu.comando.OpcaoRespostaEnum.LOCALIZADO;
import static br.com.galnotix.ecumanager.ecu.comando.OpcaoRespostaEnum.NAO_LOCALIZADO;

import br.com.galnotix.ecumanager.data.ChangeEventMotorMapa;
import br.com.galnotix.ecumanager.data.DispositivoConectadoEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.ModuloCan;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.MotorMapaPowerGripFactory;
import br.com.galnotix.ecumanager.data.enuns.MonitoramentoComandoEnum;
import br.com.galnotix.ecumanager.data.enuns.PartidaMotorEnum;
import br.com.galnotix.ecumanager.data.enuns.SenhaEnum;
import br.com.galnotix.ecumanager.data.mapa3d.MotorSondaLearn;
import br.com.galnotix.ecumanager.ecu.comando.Comando;
import br.com.galnotix.ecumanager.ecu.comando.ComandoResposta;
import br.com.galnotix.ecumanager.ecu.comando.OpcaoRespostaEnum;
import br.com.galnotix.ecumanager.ecu.datalogger.DataloggerLoaderNotifier;
import br.com.galnotix.ecumanager.ecu.datalogger.LogEcu;
import br.com.galnotix.ecumanager.ecu.datalogger.StatusDataloggerEcu;
import br.com.galnotix.ecumanager.ecu.exception.EcuEditionOlderMapException;
import br.com.galnotix.ecumanager.ecu.exception.EcuEmEdicaoException;
import br.com.galnotix.ecumanager.ecu.exception.EcuErrorResultException;
import br.com.galnotix.ecumanager.ecu.exception.EcuException;
import br.com.galnotix.ecumanager.ecu.exception.EcuMapaBloqueadoException;
import br.com.galnotix.ecumanager.ecu.exception.EcuMapaGravacaoException;
import br.com.galnotix.ecumanager.ecu.exception.EcuSemComunicacaoException;
import br.com.galnotix.ecumanager.ecu.exception.EcuVersionNotSuportedException;
import br.com.galnotix.ecumanager.ecu.exception.EcuVersionOlderException;
import br.com.galnotix.ecumanager.ecu.exception.IgnoreException;
import br.com.galnotix.ecumanager.ecu.usb.DispositivoUsb;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.alertas.AlertaEnum;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.gui.principal.TelaSenha;
import br.com.galnotix.ecumanager.internacionalizacao.R;
import br.com.galnotix.ecumanager.util.NomesUtil;
import br.com.galnotix.ecumanager.util.ProgressoListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JOptionPane;

// Communicates with the ECU through the USB device.
public class ComunicadorEcu {

    /**
     * Current USB device. It stays null until the polling thread in the constructor connects one,
     * and it is replaced on every reconnection. Many methods, entrarModoEdicao among them, call it
     * directly, so they require a device to have been connected first.
     */
    private DispositivoUsb dispositivo = null;
    /**
     * One circular buffer, reused across reconnections. Each new device is handed this same
     * instance through iniciarMonitoramento, and getBuffer exposes it to other code.
     */
    private final BufferCircular buffer = new BufferCircular();

    /**
     * Map slot reported by the ECU. It is filled from byte 41 of the identification reply and from
     * byte 41 of the datalogger status reply, both read as unsigned.
     */
    private int mapaAtual;
    private String nomeMapa;
    private String nomeModulo;
    private ModeloECU modeloECU;
    /**
     * Versions checked by travarVersaoSoftwareEcu. Both start at 0, so that check throws
     * EcuVersionNotSuportedException until getIdentificacao, or one of the bootloader info methods
     * for the software version, has stored real values.
     */
    private int versaoSoftwareEcu;
    private int versaoEdicaoMapa;
    /**
     * Flags behind the single silent retry in entrarModoEdicao and sairModoEdicao; the comments on
     * those methods trace how they toggle.
     */
    private boolean segundaTentativaEntrarModoEdicao = true;
    private boolean segundaTentativaSairModoEdicao = true;
    /**
     * Retry counters, one per operation. Each survives across the recursive retry calls of its
     * method and is reset to 0 on success or just before the final exception is thrown, so a
     * failed run does not shorten the next one.
     */
    private int qtdTentativasLeituraMapa = 0;
    private int qtdTentativasNotificarTempoReal = 0;
    private int qtdTentativasLeituraMapaComum = 0;
    private int qtdTentativasLeituraMapaPowerGrip = 0;
    private int qtdTentativasLeituraMapaSondaLearn = 0;
    private int qtdTentativasGravarMapa = 0;
    private int qtdTentativasGravarMapaPowerGrip = 0;
    private int qtdTentativasGravarMapaSondaLearn = 0;
    private int qtdTentativasGravarMapaFlash = 0;
    private int qtdTentativasGravarMapaPowerGripFlash = 0;
    private int qtdTentativasGravarPaginaImagem = 0;
    private int qtdTentativasListarLogsDatalogger = 0;
    private int qtdTentativasBaixarLogsDatalogger = 0;
    private int qtdTentativasTrocarMapa = 0;

    /**
     * Serial number of the connected ECU, kept in reply order. It is displayed as bytes 3,2 then
     * 1,0, and byte 3 doubles as the model id. getNumSerie hands out this same array, and it is
     * sent back in entrarEmBootloader and resetDeFabrica.
     */
    private byte[] numSerie = new byte[4];
    /**
     * Processor revision, taken from bytes 35 to 38 of the identification reply and displayed in
     * reverse order as eight hex digits.
     */
    private byte[] revisaoProcessador = new byte[4];
    private String numSerieFormatado;
    /**
     * Pending RAM-save requests. A writer thread consumes them after its next real-time send,
     * while setAgendarGravacaoNaRam and setAgendarGravacaoNaRamPowerGrip save at once when the
     * matching queue is empty.
     */
    private boolean agendarGravacaoNaRam;
    private boolean agendarGravacaoNaRamPowerGrip;
    private boolean modoDtc;
    private DispositivoConectadoEnum dispositivoConectado;
    /**
     * Plain lists that are read on background threads when events fire. Callers add to them
     * through getListeners and getTransmissaoListeners.
     */
    private List<ComunicadorEcuListener> listeners = new ArrayList<>();
    /**
     * Listener notified first on connect. eventoDispositivoConectado blocks until this has been
     * set.
     */
    private ComunicadorEcuListener listenerPrioritario;
    private List<TransmissaoListener> transmissaoListeners = new ArrayList<>();

    /**
     * Created lazily by getCurrentInstance. The constructor starts three threads, so creating the
     * instance already opens the device polling loop.
     */
    private static ComunicadorEcu instance;

    /**
     * Vector queues filled by gravarMapa and gravarMapaPowerGrip and drained by the writer
     * threads. Removal uses List.remove(Object), and since byte[] equals is identity only the
     * exact arrays that were processed are removed, so maps queued during a cycle stay for the
     * next one.
     */
    private List<byte[]> listaMapasGravar = new Vector<>();
    private List<byte[]> listaMapasGravarPowerGrip = new Vector<>();

    private boolean bootloaderConectado;
    private boolean ecuConectada;
    /**
     * Central switch. When true, commands skip entering and leaving edit mode, map edits are
     * queued automatically by the listeners registered in the constructor, and the writers send
     * only the newest queued map.
     */
    private boolean modoTempoReal;
    private boolean runProcessosInicias;
    /**
     * Edit counters. The map listeners set them to 30 on every real-time edit and lerMapa() sets
     * the main one to -1; elsewhere they are only read or written through the getters and setters.
     */
    private int contadorAlteracoes;
    private int contadorAlteracoesPowerGrip;
    private EcuIdentificacao ultimaIdentificacao;
    private EcuBootloaderIdentificacao ultimaIdentificacaoBootloader;
    /**
     * Checked only by the main map listener; the listener for the MotorMapaPowerGripFactory map
     * ignores it.
     */
    private boolean pausarEnvioTempoReal;
    /**
     * Time in milliseconds of the last reply starting with '#','C' that
     * armazenarRespostaSemComunicacao saw. tratarMonitorSemComunicacaoEcu treats the 3000 ms after
     * it as a period without ECU communication.
     */
    private long tempoRespostaSemComunicacao;
    /**
     * Slot and switch settings for the next non-real-time write. gravarMapa sets them, and
     * processarGravacaoMapa reads them and resets them after each map, so they are not tied to a
     * particular queued array.
     */
    private int numMapaEnvio = 0;
    private boolean trocaMapaAtual = false;
    /**
     * Gate for the disconnect event that tratarMonitorSemComunicacaoEcu fires; once it is false
     * the event is not fired again.
     */
    private boolean ultimoEstadoConectado;
    private boolean resetaUsbService;
    private boolean primeiraVezResetUsb;
    private long countReset;
    /**
     * Busy flags, each set at the start of a read, send or save and cleared in that method's
     * finally block. isEcuOcupada ORs them together for the writer threads, lerMapaSondaLearn and
     * processarComandoRapidoDatalogger.
     */
    private boolean lendoMapaEcu;
    private boolean lendoMapaPowerGrip;
    private boolean lendoMapaSondaLearn;
    private boolean enviandoMapaEcu;
    private boolean enviandoMapaPowerGrip;
    private boolean enviandoMapaSondaLearn;
    private boolean gravandoMapaEcu;
    private boolean gravandoMapaPowerGrip;
    /**
     * Keeps iniciarVerificacaoMonitorCanSemComunicacao to one polling thread. The disconnect
     * handler clears it, which ends that thread at its next loop check.
     */
    private boolean verificacaoMonitorCanSemComunicacao;

    /**
     * Private because the class is a singleton. Construction registers the real-time listeners on
     * both map engines, then starts the device polling thread and the two writer threads, none of
     * which ever exit their loops.
     */
    private ComunicadorEcu() {
        MotorMapa motorMapa = MotorMapaFactory.getInstance();
        // On each edit of the main map in real-time mode, when sending is not paused, the whole
        // current map is queued. The listener returns true whether or not the queueing throws an
        // EcuException, which is only printed.
        motorMapa.getListenersGlobais().add((ChangeEventMotorMapa) (campo, valorAnterior, valorAtual, mapa) -> {
            try {
                if (modoTempoReal && !pausarEnvioTempoReal) {
                    contadorAlteracoes = 30;
                    gravarMapa(motorMapa.getMapa());
                }
            } catch (EcuException e) {
                e.printStackTrace();
            }
            return true;
        });
        MotorMapa motorMapaPowerGrip = MotorMapaPowerGripFactory.getInstance();
        // Same as the main listener for the MotorMapaPowerGripFactory map, except that
        // pausarEnvioTempoReal is not consulted.
        motorMapaPowerGrip.getListenersGlobais().add((ChangeEventMotorMapa) (campo, valorAnterior, valorAtual, mapa) -> {
            try {
                if (modoTempoReal) {
                    contadorAlteracoesPowerGrip = 30;
                    gravarMapaPowerGrip(motorMapaPowerGrip.getMapa());
                }
            } catch (EcuException e) {
                e.printStackTrace();
            }
            return true;
        });
        // Device polling loop, one pass every 1500 ms. A new device is looked for when there is
        // none, or when the current one is disconnected and its disconnection has already been
        // handled. Any exception while connecting is printed and treated as a disconnection.
        new Thread(() -> {
            while (true) {
                try {
                    if (dispositivo == null || (!dispositivo.isConectado() && dispositivo.isExecutouDesconexao())) {
                        DispositivoUsb d = DispositivoUsb.verificar();
                        if (d != null) {
                            // Handlers are attached before conectar, so events raised while the
                            // connection opens already reach this class.
                            d.setEventoDesconectado(this::eventoDispositivoDesconectado);
                            d.setEventoTransmissao(new TransmissaoListener() {
                                @Override
                                public void tx(byte[] pacote) {
                                    eventoTransmissaoTx(pacote);
                                }

                                @Override
                                public void rx(byte[] pacote) {
                                    eventoTransmissaoRx(pacote);
                                }
                            });
                            d.conectar();
                            d.iniciarMonitoramento(buffer);
                            // The field is assigned only after the connection and monitoring have
                            // started, so eventoDispositivoConectado, which reads it, sees the new
                            // device.
                            dispositivo = d;

                            eventoDispositivoConectado();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();

                    try {
                        // The disconnect handler dereferences dispositivo; if the failure happened
                        // before the first assignment, it throws too, and that is caught and
                        // printed by the inner catch.
                        eventoDispositivoDesconectado();
                    } catch (Exception ex2) {
                        ex2.printStackTrace();
                    }
                }
                try {
                    // Interruptions are swallowed, so the loop keeps polling for the life of the
                    // process.
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                }
            }
        }).start();

        // Writer for the main map queue; see processarGravacaoMapa.
        Thread processoGravacaoMapa = new Thread(this::processarGravacaoMapa);
        processoGravacaoMapa.start();

        // Writer for the listaMapasGravarPowerGrip queue; see processarGravacaoMapaPowerGrip.
        Thread processoGravacaoMapaPowerGrip = new Thread(this::processarGravacaoMapaPowerGrip);
        processoGravacaoMapaPowerGrip.start();
    }

    /**
     * Forwards every outgoing packet to the transmission listeners in registration order, on
     * whatever thread the device raises the event.
     */
    private void eventoTransmissaoTx(byte[] pacote) {
        for (Iterator<TransmissaoListener> iterator = transmissaoListeners.iterator(); iterator.hasNext(); ) {
            iterator.next().tx(pacote);
        }
    }

    private void eventoTransmissaoRx(byte[] pacote) {
        for (Iterator<TransmissaoListener> iterator = transmissaoListeners.iterator(); iterator.hasNext(); ) {
            iterator.next().rx(pacote);
        }
    }

    /**
     * Runs on the polling thread after a device connects. It sets the connection flag for the
     * device type, waits for the priority listener, adds a further 300 ms pause, and then notifies
     * the listeners on a separate thread, priority one first, followed by a 500 ms pause before
     * the rest.
     */
    private void eventoDispositivoConectado() {
        dispositivo.isConectado();
        // The local copy shadows the field; only one of the two fields, bootloaderConectado or
        // ecuConectada, is set here and the other keeps its value.
        boolean bootloaderConectado = dispositivo.isBootloader();

        TipoConexaoEcu tipoConexaoEcu;
        if (bootloaderConectado) {
            tipoConexaoEcu = TipoConexaoEcu.BOOTLOADER;
            this.bootloaderConectado = true;
        } else {
            tipoConexaoEcu = TipoConexaoEcu.ECU;
            this.ecuConectada = true;
        }

        List<ComunicadorEcuListener> eventos = new ArrayList<>();
        try {
            // Polls every 100 ms with no time limit, so the polling thread stops handling the
            // connection until some caller runs setListenerPrioritario.
            while (listenerPrioritario == null) {
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The list is copied before the thread starts, so listeners added later miss this event.
        eventos.add(listenerPrioritario);
        eventos.addAll(listeners);

        new Thread(() -> {
            for (ComunicadorEcuListener evento : eventos) {
                try {
                    evento.dispositivoConectado(tipoConexaoEcu);
                    if (evento == listenerPrioritario) {
                        Thread.sleep(500);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }).start();

        // Set as soon as the notifying thread starts, so it can become true before any listener
        // has run.
        runProcessosInicias = true;
    }

    /**
     * Clears both map queues first, so the writer threads cannot send maps meant for the old
     * connection. It then resets the per-connection modes and notifies the listeners on a new
     * thread, the priority listener first when one is set, with no pause between them.
     */
    private void eventoDispositivoDesconectado() {
        limparFilaMapas();

        TipoConexaoEcu tipoConexaoEcu;
        // Whether the device reports bootloader mode decides which of the two connection flags is
        // cleared.
        if (!dispositivo.isBootloader()) {
            tipoConexaoEcu = TipoConexaoEcu.ECU;
            ecuConectada = false;
        } else {
            tipoConexaoEcu = TipoConexaoEcu.BOOTLOADER;
            bootloaderConectado = false;
        }

        modoDtc = false;
        modoTempoReal = false;
        runProcessosInicias = false;
        verificacaoMonitorCanSemComunicacao = false;

        List<ComunicadorEcuListener> eventos = new ArrayList<>();
        if (listenerPrioritario != null) {
            eventos.add(listenerPrioritario);
        }

        eventos.addAll(listeners);        

        new Thread(() -> {
            for (ComunicadorEcuListener evento : eventos) {
                try {
                    evento.dispositivoDesconectado(tipoConexaoEcu);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Returns the singleton, creating it on the first call, which also starts the background
     * threads described at the constructor.
     */
    public static ComunicadorEcu getCurrentInstance() {
        if (instance == null) {
            instance = new ComunicadorEcu();
        }

        return instance;
    }

    /**
     * Sends an identification request and parses the reply into an EcuIdentificacao and into this
     * object's fields. A reply starting with '#','C' means the device answered without ECU
     * communication: the method then starts the background re-check and throws
     * EcuSemComunicacaoException. ultimaIdentificacao is cleared first, so a failed call leaves it
     * null.
     */
    public EcuIdentificacao getIdentificacao() throws Exception {
        ultimaIdentificacao = null;
        AtomicBoolean iniciaMonitoramentoMonitorCam = new AtomicBoolean(false);
        EcuIdentificacao ecuIdent = new EcuIdentificacao();
        try {
            new Comando(disp -> {
                byte[] comando = new byte[64];
                comando[0] = 'D';
                comando[1] = 'M';
                comando[63] = '#';

                disp.enviarComando(comando);
            }, resposta -> {
                // '#','C' ends the wait with no data parsed; the flag is acted on after the
                // version check below.
                if (resposta[0] == '#' && resposta[1] == 'C') {
                    iniciaMonitoramentoMonitorCam.set(true);
                    return LOCALIZADO;
                } else if (resposta[0] == 'D' && resposta[1] == 'H') {
                    // Byte 14 serves both as the model id and as the last serial byte stored in
                    // numSerie[3].
                    ModeloECU modelo = ModeloECU.getById(resposta[14]);
                    numSerie[0] = resposta[11];
                    numSerie[1] = resposta[12];
                    numSerie[2] = resposta[13];
                    numSerie[3] = resposta[14];

                    revisaoProcessador[0] = resposta[35];
                    revisaoProcessador[1] = resposta[36];
                    revisaoProcessador[2] = resposta[37];
                    revisaoProcessador[3] = resposta[38];

                    // Serial shown high byte first. Bytes 11 to 14 equal to 01 02 03 04 give
                    // numSerie 01 02 03 04 and the text "0403-0201".
                    String numSerieFormatado = String.format("%02X%02X-%02X%02X", numSerie[3], numSerie[2], numSerie[1], numSerie[0]);
                    boolean modoDtc = (resposta[39] & 255) == 1;

                    int codDispConectado = resposta[40] & 255;

                    DispositivoConectadoEnum dispConectado;
                    // A device byte equal to the model byte means the ECU itself answered;
                    // otherwise the value 81 selects MONITOR_CAN and anything else OUTRO.
                    if (resposta[14] == resposta[40]) {
                        dispConectado = DispositivoConectadoEnum.ECU;
                    } else if (codDispConectado == 81) {
                        dispConectado = DispositivoConectadoEnum.MONITOR_CAN;
                    } else {
                        dispConectado = DispositivoConectadoEnum.OUTRO;
                    }

                    ecuIdent.setModelo(modelo);
                    ecuIdent.setSerial(numSerieFormatado);
                    // Versions are shown as "0." plus two digits: a byte of 62 becomes "0.62". The
                    // unsigned copies used by travarVersaoSoftwareEcu are stored further down.
                    ecuIdent.setVersaoSoftware(String.format("0.%02d", resposta[15]));
                    ecuIdent.setVersaoEdicaoMapa(String.format("0.%02d", resposta[34]));
                    ecuIdent.setRevisaoProcessador(String.format("%02X%02X%02X%02X", revisaoProcessador[3], revisaoProcessador[2], revisaoProcessador[1], revisaoProcessador[0]));
                    ecuIdent.setModoDtc(modoDtc);
                    mapaAtual = resposta[41] & 255;

                    StringBuilder nomeModuloSB = new StringBuilder();
                    // Module name from bytes 16 to 31 and map name from bytes 42 to 55, each byte
                    // cast straight to a char before NomesUtil tidies the text.
                    for (int i = 16; i <= 31; i++) {
                        nomeModuloSB.append((char) resposta[i]);
                    }
                    nomeModulo = NomesUtil.tratarNomeModulo(nomeModuloSB.toString());

                    StringBuilder nomeMapaSB = new StringBuilder();
                    for (int i = 42; i <= 55; i++) {
                        nomeMapaSB.append((char) resposta[i]);
                    }
                    nomeMapa = NomesUtil.tratarNomeMapa(nomeMapaSB.toString());

                    // The fields are updated only after the whole reply has been parsed, so a
                    // reply of another kind leaves the previous identification in place.
                    this.numSerieFormatado = numSerieFormatado;
                    this.modeloECU = modelo;
                    this.versaoSoftwareEcu = resposta[15] & 255;
                    this.versaoEdicaoMapa = resposta[34] & 255;
                    this.modoDtc = modoDtc;
                    this.dispositivoConectado = dispConectado;
                    this.ultimaIdentificacao = ecuIdent;

                    return LOCALIZADO;
                } else {
                    return NAO_LOCALIZADO;
                }
            }).enviar();
        } catch (TimeoutException e) {
            throw new EcuErrorResultException("Sem resposta do ECU. Tente novamente...");
        }

        // The check runs after the fields are stored, so an unsupported ECU still updates them but
        // the caller gets the version exception. With a '#','C' reply nothing was updated, so this
        // check uses the previous identification, and if it throws, the re-check below does not
        // start.
        travarVersaoSoftwareEcu();

        if (iniciaMonitoramentoMonitorCam.get()) {
            iniciarVerificacaoMonitorCanSemComunicacao();
            throw new EcuSemComunicacaoException();
        }

        return ecuIdent;
    }

    /**
     * Starts a single thread that calls getIdentificacao every 1.5 s while the flag is set. An
     * EcuException keeps it polling, any other exception stops it, and a successful identification
     * clears the flag and ends the loop. The call from getIdentificacao inside this thread returns
     * at the guard because the flag is already true.
     */
    private void iniciarVerificacaoMonitorCanSemComunicacao() {
        if (verificacaoMonitorCanSemComunicacao) {
            return;
        }

        verificacaoMonitorCanSemComunicacao = true;
        new Thread(() -> {
            while (verificacaoMonitorCanSemComunicacao) {
                try {
                    Thread.sleep(1500);
                    getIdentificacao();
                } catch (EcuException e) {
                    continue;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }

                liberarDispositivo();
                ultimoEstadoConectado = false;
                verificacaoMonitorCanSemComunicacao = false;
            }
            verificacaoMonitorCanSemComunicacao = false;
        }).start();
    }

    /**
     * Records the time only for replies starting with '#','C'; any other reply leaves the
     * timestamp unchanged.
     */
    private void armazenarRespostaSemComunicacao(byte[] resposta) {
        if (resposta[0] == '#' && resposta[1] == 'C') {
            tempoRespostaSemComunicacao = System.currentTimeMillis();
        }
    }

    /**
     * Called from reply handlers. It throws a RuntimeException, which aborts the current exchange,
     * when the reply is '#','C' or when such a reply was recorded within the last 3000 ms. With a
     * '#','C' at t=10000, a call at 12500 throws (2500 ≤ 3000) while a call at 13001 does not. The
     * disconnect event fires once per drop, gated by ultimoEstadoConectado.
     */
    private void tratarMonitorSemComunicacaoEcu(byte[] resposta) {
        long tempo = (System.currentTimeMillis() - tempoRespostaSemComunicacao);
        boolean porTempo = tempo <= 3000;
        if ((resposta[0] == '#' && resposta[1] == 'C') || porTempo) {
            if (ultimoEstadoConectado) {
                eventoDispositivoDesconectado();
                ultimoEstadoConectado = false;
            }
            throw new RuntimeException();
        }
    }

    /**
     * Debug dump of a packet. Bytes are signed, so values from 0x80 upward also compare below 32
     * and print as two hex digits, while printable ones print as characters.
     */
    private void escreverSaida(String tipo, byte[] dados) {
        System.out.print(tipo + " >>> ");
        for (byte caracter : dados) {
            if (caracter < 32) {
                System.out.printf("%02X ", caracter);
            } else {
                System.out.printf(" %c ", caracter);
            }
        }

        System.out.println();
    }

    /**
     * Reads map 0 and first marks the edit counter as -1.
     */
    public byte[] lerMapa() throws Exception {
        contadorAlteracoes = -1;
        return lerMapa(0);
    }

    /**
     * Reads map numMapa as 2048 bytes. A first pass gathers 65 numbered packets: index 0 holds the
     * map and module names and 1 to 64 hold 32 data bytes each. Further passes repeat the read
     * until one matches the first exactly, up to three times. A timeout restarts the whole read,
     * with the counter allowing the calls at counts 0 to 3 to retry so the fifth timeout throws;
     * the buffers are emptied before the last retry.
     */
    public byte[] lerMapa(int numMapa) throws Exception {
        try {
            lendoMapaEcu = true;

            if (!modoTempoReal) {
                entrarModoEdicao();
            }
            travarVersaoSoftwareEcu();

            // Only the first digit of the number is sent, so 0 to 9 map directly and 12 would
            // request slot '1'.
            char cNumMapa = String.valueOf(numMapa).charAt(0);

            byte[] comando = new byte[64];
            comando[0] = 'E';
            comando[1] = 'S';
            comando[2] = (byte) cNumMapa;
            comando[63] = '/';
            byte[] mapa = new byte[2048];
            // Slot per packet, indexed by byte 3 minus 58: 58 fills slot 0 and 122 fills slot 64,
            // matching the numbering enviarMapaEcu uses when sending.
            byte[][] resposta = new byte[65][];

            try {
                new Comando(comandoDisp -> comandoDisp.enviarComando(comando), resp -> {
                    // 'E','I' and 'E','D' end the exchange early with only slot 0 filled; they are
                    // handled after edit mode is left.
                    if (resp[0] == 'E' && resp[1] == 'I') {
                        resposta[0] = resp;
                        return LOCALIZADO;
                    } else if (resp[0] == 'E' && resp[1] == 'D') {
                        resposta[0] = resp;
                        return LOCALIZADO;
                    } else if (resp[0] == 'E' && resp[1] == 'E') {
                        int pos = (resp[3] - 58);

                        // Indexes of 65 or more are ignored, so the wait goes on with
                        // NAO_LOCALIZADO.
                        if (pos < resposta.length) {
                            resposta[pos] = resp;

                            // After each stored packet the slots are scanned; the exchange ends
                            // only when all 65 are present, and CONTINUA keeps it open until then.
                            boolean completado = true;
                            for (byte[] item : resposta) {
                                if (item == null) {
                                    completado = false;
                                    break;
                                }
                            }

                            if (completado) {
                                return LOCALIZADO;
                            } else {
                                return CONTINUA;
                            }
                        }
                    }

                    return NAO_LOCALIZADO;
                }).enviar();
            } catch (TimeoutException e) {
                System.out.println(">>ML");
                if (qtdTentativasLeituraMapa >= 4) {
                    qtdTentativasLeituraMapa = 0;
                    esvaziarBuffers();
                    throw new EcuErrorResultException();
                } else {
                    if (qtdTentativasLeituraMapa == 3) {
                        esvaziarBuffers();
                    }
                    qtdTentativasLeituraMapa++;
                    return lerMapa(numMapa);
                }
            }

            // Edit mode is left before the header checks, so the ECU is released even when those
            // branches throw.
            if (!modoTempoReal) {
                sairModoEdicao();
            }

            // A password request opens the password dialog; a correct password repeats the whole
            // read, and cancelling throws EcuMapaBloqueadoException.
            if (resposta[0][0] == 'E' && resposta[0][1] == 'I') {
                if (new TelaSenha().abrir()) {
                    return lerMapa(numMapa);
                } else {
                    throw new EcuMapaBloqueadoException();
                }
            } else if (resposta[0][0] == 'E' && resposta[0][1] == 'D') {
                throw new EcuEmEdicaoException();
            }

            // Re-reads the map and compares it with the first reading before accepting it
            boolean iguais = false;
            // Each confirmation pass waits 15 ms and re-enters edit mode when needed. A timeout
            // inside a pass is only printed, which leaves null slots, so that pass fails the
            // comparison and the next one runs. Arrays.equals compares contents slot by slot, and
            // a null against a filled slot counts as different.
            for (int tentativa = 0; tentativa < 3; tentativa++) {
                Thread.sleep(15);

                if (!modoTempoReal) {
                    entrarModoEdicao();
                }
                byte[][] respostaConfirmacao = new byte[65][];
                try {
                    new Comando(comandoDisp -> comandoDisp.enviarComando(comando), resp -> {
                        if (resp[0] == 'E' && resp[1] == 'E') {
                            int pos = (resp[3] - 58);

                            if (pos < respostaConfirmacao.length) {
                                respostaConfirmacao[pos] = resp;

                                boolean completado = true;
                                for (byte[] item : respostaConfirmacao) {
                                    if (item == null) {
                                        completado = false;
                                        break;
                                    }
                                }

                                if (completado) {
                                    return LOCALIZADO;
                                } else {
                                    return CONTINUA;
                                }
                            }
                        }

                        return NAO_LOCALIZADO;
                    }).enviar();
                } catch (TimeoutException e) {
                    System.out.println(">>ML2");
                }
                if (!modoTempoReal) {
                    sairModoEdicao();
                } else {
                    notificarTempoReal();
                }

                boolean comparacao = true;
                for (int i = 0; i < resposta.length; i++) {
                    if (!Arrays.equals(resposta[i], respostaConfirmacao[i])) {
                        comparacao = false;
                        break;
                    }
                }

                if (comparacao) {
                    iguais = true;
                    break;
                }
            }

            // Three mismatching passes discard the read; no partial map is returned.
            if (!iguais) {
                esvaziarBuffers();
                throw new EcuErrorResultException();
            }

            // Slot 0 updates nomeMapa and nomeModulo. Slot k copies its bytes 4 to 35 to offset
            // 32·(k−1), so slot 3 lands at offset 64 and slot 64 at 2016.
            for (byte[] linha : resposta) {
                int pos = (linha[3] - 58);

                if (pos == 0) {
                    extrairNomeMapa(linha);
                } else {
                    System.arraycopy(linha, 4, mapa, (32 * (pos - 1)), 32);
                }
            }

            return mapa;
        } finally {
            lendoMapaEcu = false;
        }
    }

	/**
	 * Reads a 512-byte map of 17 packets, data packets carrying 85 as the second byte. Edit mode
	 * is entered and left whatever modoTempoReal is, no busy flag is set and no confirmation read
	 * is made. Any exception from the exchange, not only a timeout, triggers a retry, up to five
	 * attempts in all, without emptying buffers.
	 */
	public byte[] lerMapaComum() throws Exception {
		entrarModoEdicao();

		travarVersaoSoftwareEcu();

		byte[] mapa = new byte[512];

		byte[] comando = new byte[64];
		comando[0] = 69;
		comando[1] = 67;
		comando[2] = 57;
		comando[63] = '/';
		byte[][] resposta = new byte[17][];
		try {
			new Comando(disp -> disp.enviarComando(comando), (byte[] resp) -> {
				if (resp[0] == 69 &&
						resp[1] == 73) {
					resposta[0] = resp;
					return OpcaoRespostaEnum.LOCALIZADO;
				} else if (resp[0] == 69 &&
						resp[1] == 68) {
					resposta[0] = resp;
					return OpcaoRespostaEnum.LOCALIZADO;
				} else if (resp[0] == 69 && resp[1] == 85) {
					int pos1 = resp[3] - 58;
					if (pos1 < resposta.length) {
						resposta[pos1] = resp;

						boolean completado = true;
						for (byte[] item : resposta) {
							if (item == null) {
								completado = false;
								break;
							}
						}
						if (completado) {
							return OpcaoRespostaEnum.LOCALIZADO;
						} else {
							return OpcaoRespostaEnum.CONTINUA;
						}
					}
				}
				return OpcaoRespostaEnum.NAO_LOCALIZADO;
			}).enviar();
		} catch (Exception e) {
			System.out.println(">>MCL");
			if (qtdTentativasLeituraMapaComum >= 4) {
				qtdTentativasLeituraMapaComum = 0;
				throw new EcuErrorResultException();
			}
			qtdTentativasLeituraMapaComum++;
			return lerMapaComum();
		}

		sairModoEdicao();

		if (resposta[0][0] == 69 &&
				resposta[0][1] == 73) {
			if (new TelaSenha().abrir()) {
				return lerMapaComum();
			} else {
				throw new EcuMapaBloqueadoException();
			}
		} else if (resposta[0][0] == 69 &&
				resposta[0][1] == 68) {
			throw new EcuEmEdicaoException();
		}

		// Slot 0 is skipped; slot 1 goes to offset 0 and slot 16 to offset 480.
		for (byte[] linha : resposta) {
			int pos = linha[3] - 58;
			if (pos > 0) {
				System.arraycopy(linha, 4, mapa, pos * 32 - 32, 32);
			}
		}
		return mapa;
	}

	/**
	 * Reads the 512-byte map whose data packets carry 89 as the second byte, with the same flow as
	 * lerMapa: first pass, header checks, then up to three confirmation passes. Slot 0 is not
	 * parsed here, and in real-time mode notificarTempoReal also follows the first pass.
	 */
	public byte[] lerMapaPowergrip() throws Exception {
		try {
			lendoMapaPowerGrip = true;

			if (!modoTempoReal) {
				entrarModoEdicao();
			}

			travarVersaoSoftwareEcu();

			byte[] mapa = new byte[512];
			byte[][] resposta = new byte[17][];
			byte[] comando = new byte[64];
			comando[0] = 69;
			comando[1] = 86;
			comando[2] = 56;
			comando[63] = '/';

			try {
				new Comando(disp -> disp.enviarComando(comando), (byte[] resp) -> {
					if (resp[0] == 69 &&
							resp[1] == 73) {
						resposta[0] = resp;
						return OpcaoRespostaEnum.LOCALIZADO;
					} else if (resp[0] == 69 &&
							resp[1] == 68) {
						resposta[0] = resp;
						return OpcaoRespostaEnum.LOCALIZADO;
					} else if (resp[0] == 69 && resp[1] == 89) {
						int pos1 = resp[3] - 58;
						if (pos1 < resposta.length) {
							resposta[pos1] = resp;

							boolean completado = true;
							for (byte[] item : resposta) {
								if (item == null) {
									completado = false;
									break;
								}
							}
							if (completado) {
								return OpcaoRespostaEnum.LOCALIZADO;
							} else {
								return OpcaoRespostaEnum.CONTINUA;
							}
						}
					}
					return OpcaoRespostaEnum.NAO_LOCALIZADO;
				}).enviar();
			} catch (TimeoutException e) {
				System.out.println(">>MPL");
				// Same limit as lerMapa: the fifth timeout throws, and the buffers are emptied
				// before the last retry.
				if (qtdTentativasLeituraMapaPowerGrip >= 4) {
					qtdTentativasLeituraMapaPowerGrip = 0;
					esvaziarBuffers();
					throw new EcuErrorResultException();
				}
				if (qtdTentativasLeituraMapaPowerGrip == 3) {
					esvaziarBuffers();
				}
				qtdTentativasLeituraMapaPowerGrip++;
				return lerMapaPowergrip();
			}

			if (!modoTempoReal) {
				sairModoEdicao();
			} else {
				notificarTempoReal();
			}

			if (resposta[0][0] == 69 &&
					resposta[0][1] == 73) {
				if (new TelaSenha().abrir()) {
					return lerMapaPowergrip();
				} else {
					throw new EcuMapaBloqueadoException();
				}
			} else if (resposta[0][0] == 69 &&
					resposta[0][1] == 68) {
				throw new EcuEmEdicaoException();
			}

			// Reads the map again and only accepts it when a second reading matches
			boolean iguais = false;
			// Confirmation passes as in lerMapa, reusing the same request packet; only data
			// packets fill the slots, so the header slot is compared as null against the first
			// read's slot.
			for (int t = 0; t < 3; t++) {
				Thread.sleep(15);
				if (!modoTempoReal) {
					entrarModoEdicao();
				}
				byte[][] respostaConfirmacao = new byte[17][];

				try {
					new Comando(disp -> disp.enviarComando(comando), (byte[] resp) -> {
						if (resp[0] == 69 && resp[1] == 89) {
							int pos1 = resp[3] - 58;
							if (pos1 < respostaConfirmacao.length) {
								respostaConfirmacao[pos1] = resp;

								boolean completado = true;
								for (byte[] item : respostaConfirmacao) {
									if (item == null) {
										completado = false;
										break;
									}
								}
								if (completado) {
									return OpcaoRespostaEnum.LOCALIZADO;
								} else {
									return OpcaoRespostaEnum.CONTINUA;
								}
							}
						}

						return OpcaoRespostaEnum.NAO_LOCALIZADO;
					}).enviar();
				} catch (TimeoutException e) {
					System.out.println(">>MPL2");
				}

				if (!modoTempoReal) {
					sairModoEdicao();
				} else {
					notificarTempoReal();
				}

				boolean comparacao = true;
				for (int i = 0; i < resposta.length; i++) {
					if (!Arrays.equals(resposta[i], respostaConfirmacao[i])) {
						comparacao = false;
						break;
					}
				}
				if (comparacao) {
					iguais = true;
					break;
				}
			}

			if (!iguais) {
				esvaziarBuffers();
				throw new EcuErrorResultException();
			}

			// Slot k copies its bytes 4 to 35 to offset 32·(k−1); slot 16 ends the 512-byte map.
			for (byte[] linha : resposta) {
				int pos = linha[3] - 58;
				if (pos > 0) {
					System.arraycopy(linha, 4, mapa, pos * 32 - 32, 32);
				}
			}
			return mapa;
		} finally {
			lendoMapaPowerGrip = false;
		}
	}

	/**
	 * Reads the 512-byte map whose data packets carry 115 as the second byte. It returns null
	 * without sending anything while isEcuOcupada is true. Besides the usual password and edit
	 * replies, a 69, 84 reply marks the ECU as busy: the read is retried after 1 s, and the
	 * counter it shares with timeouts turns that into EcuMapaGravacaoException at its limit.
	 */
	public byte[] lerMapaSondaLearn() throws Exception {
		if (isEcuOcupada()) {
			return null;
		}

		try {
			lendoMapaSondaLearn = true;

			if (!modoTempoReal) {
				entrarModoEdicao();
			}

			travarVersaoSoftwareEcu();

			byte[] mapa = new byte[512];
			byte[][] resposta = new byte[17][];

			byte[] comando = new byte[64];
			comando[0] = 69;
			comando[1] = 108;
			comando[2] = 48;
			comando[63] = '/';

			AtomicBoolean ecuOcupada = new AtomicBoolean(false);

			try {
				new Comando(disp -> disp.enviarComando(comando), (byte[] resp) -> {
					if (resp[0] == 69 &&
							resp[1] == 84) {
						ecuOcupada.set(true);
						return OpcaoRespostaEnum.LOCALIZADO;
					} else if (resp[0] == 69 &&
							resp[1] == 73) {
						resposta[0] = resp;
						return OpcaoRespostaEnum.LOCALIZADO;
					} else if (resp[0] == 69 &&
							resp[1] == 68) {
						resposta[0] = resp;
						return OpcaoRespostaEnum.LOCALIZADO;
					} else if (resp[0] == 69 && resp[1] == 115) {
						int pos1 = resp[3] - 58;
						if (pos1 < resposta.length) {
							resposta[pos1] = resp;

							boolean completado = true;
							for (byte[] item : resposta) {
								if (item == null) {
									completado = false;
									break;
								}
							}
							if (completado) {
								return OpcaoRespostaEnum.LOCALIZADO;
							} else {
								return OpcaoRespostaEnum.CONTINUA;
							}
						}
					}
					return OpcaoRespostaEnum.NAO_LOCALIZADO;
				}).enviar();
			} catch (TimeoutException e) {
				System.out.println(">>MSL");
				if (qtdTentativasLeituraMapaSondaLearn >= 4) {
					qtdTentativasLeituraMapaSondaLearn = 0;
					esvaziarBuffers();
					throw new EcuErrorResultException();
				}
				if (qtdTentativasLeituraMapaSondaLearn == 3) {
					esvaziarBuffers();
				}
				qtdTentativasLeituraMapaSondaLearn++;
				return lerMapaSondaLearn();
			}

			// The flag is cleared before the busy retry so the recursive call does not find itself
			// busy and return null.
			lendoMapaSondaLearn = false;

			if (ecuOcupada.get()) {
				if (qtdTentativasLeituraMapaSondaLearn < 3) {
					qtdTentativasLeituraMapaSondaLearn++;
					Thread.sleep(1000);
					System.out.println("Reentry Deu ET LSL");
					return lerMapaSondaLearn();
				} else {
					qtdTentativasLeituraMapaSondaLearn = 0;
					throw new EcuMapaGravacaoException();
				}
			}

			if (!modoTempoReal) {
				sairModoEdicao();
			} else {
				notificarTempoReal();
			}

			if (resposta[0][0] == 69 &&
					resposta[0][1] == 73) {
				if (new TelaSenha().abrir()) {
					return lerMapaSondaLearn();
				} else {
					throw new EcuMapaBloqueadoException();
				}
			} else if (resposta[0][0] == 69 &&
					resposta[0][1] == 68) {
				throw new EcuEmEdicaoException();
			}

			// Reads the map again and only accepts it when a second reading matches
			boolean iguais = false;
			// Confirmation passes set the busy flag only around each exchange and use a 4000 ms
			// timeout; the rest matches lerMapa.
			for (int t = 0; t < 3; t++) {
				Thread.sleep(15);
				if (!modoTempoReal) {
					entrarModoEdicao();
				}
				byte[][] respostaConfirmacao = new byte[17][];

				lendoMapaSondaLearn = true;

				try {
					new Comando(disp -> disp.enviarComando(comando), (byte[] resp) -> {
						if (resp[0] == 69 && resp[1] == 115) {
							int pos1 = resp[3] - 58;
							if (pos1 < respostaConfirmacao.length) {
								respostaConfirmacao[pos1] = resp;

								boolean completado = true;
								for (byte[] item : respostaConfirmacao) {
									if (item == null) {
										completado = false;
										break;
									}
								}
								if (completado) {
									return OpcaoRespostaEnum.LOCALIZADO;
								} else {
									return OpcaoRespostaEnum.CONTINUA;
								}
							}
						}

						return OpcaoRespostaEnum.NAO_LOCALIZADO;
					}).timeout(4000L).enviar();
				} catch (TimeoutException e) {
					System.out.println(">>MSL2 " + qtdTentativasGravarMapaSondaLearn);
				}

				lendoMapaSondaLearn = false;

				if (!modoTempoReal) {
					sairModoEdicao();
				} else {
					notificarTempoReal();
				}

				boolean comparacao = true;
				for (int i = 0; i < resposta.length; i++) {
					if (!Arrays.equals(resposta[i], respostaConfirmacao[i])) {
						comparacao = false;
						break;
					}
				}
				if (comparacao) {
					iguais = true;
					break;
				}
			}

			if (!iguais) {
				esvaziarBuffers();
				throw new EcuErrorResultException();
			}

			for (byte[] linha : resposta) {
				int pos = linha[3] - 58;
				if (pos > 0) {
					System.arraycopy(linha, 4, mapa, pos * 32 - 32, 32);
				}
			}
			return mapa;
		} finally {
			lendoMapaSondaLearn = false;
		}
	}

	/**
	 * Header packet layout read here: map name in bytes 4 to 17 and module name in bytes 22 to 37.
	 */
	private void extrairNomeMapa(byte[] resposta) {
		StringBuilder sb = new StringBuilder();
		for (int i = 4; i < 18; i++) {
			sb.append((char) resposta[i]);
		}
		nomeMapa = NomesUtil.tratarNomeMapa(sb.toString());

		sb = new StringBuilder();
		for (int i = 22; i < 38; i++) {
			sb.append((char) resposta[i]);
		}
		nomeModulo = NomesUtil.tratarNomeModulo(sb.toString());
	}

	/**
	 * Queues a map for slot 0 without switching the active map.
	 */
	public void gravarMapa(byte[] mapa) throws EcuException {
		gravarMapa(mapa, 0, false);
	}

	/**
	 * Checks the ECU version on the caller's thread, so an unsupported ECU throws here. It then
	 * stores the slot and switch settings in fields the writer reads when it processes the queue,
	 * and returns at once; the send happens later on the writer thread.
	 */
	public void gravarMapa(byte[] mapa, int numMapaEnvio, boolean trocaMapaAtual) throws EcuException {
		travarVersaoSoftwareEcu();

		this.numMapaEnvio = numMapaEnvio;
		this.trocaMapaAtual = trocaMapaAtual;

		listaMapasGravar.add(mapa);
	}

	/**
	 * Version check, then the map is queued for processarGravacaoMapaPowerGrip; there is no slot
	 * number.
	 */
	public void gravarMapaPowerGrip(byte[] mapa) throws EcuException {
		travarVersaoSoftwareEcu();

		listaMapasGravarPowerGrip.add(mapa);
	}

	/**
	 * Writer loop for the main map queue. Each cycle waits until no transfer is running, takes a
	 * snapshot of the queue and sends it, then removes the processed arrays in finally and sleeps
	 * 1 s. Errors go to TrataErro and do not stop the loop.
	 */
	private void processarGravacaoMapa() {
		List<byte[]> mapasRemoverLista;
		while (true) {
			mapasRemoverLista = new ArrayList<byte[]>();

			try {
				while (isEcuOcupada()) {
					Thread.sleep(10);
				}

				List<byte[]> listaProcessamento = new ArrayList<byte[]>(listaMapasGravar);

				if (!modoTempoReal) {
					// Outside real-time mode every snapshot map is sent in order. Each map joins
					// the removal list before its send, so a map whose send throws is dropped
					// rather than retried, while the maps after it stay queued for the next cycle.
					for (byte[] mapa : listaProcessamento) {
						mapasRemoverLista.add(mapa);
						String nomeMapa = MotorMapaFactory.getInstance().getNomeMapa();
						String nomeModulo = MotorMapaFactory.getInstance().getNomeModulo();
						byte[] numSerieOrigem = MotorMapaFactory.getInstance().getNumSerieOrigem();

						enviarMapaEcu(numMapaEnvio, mapa, nomeMapa, nomeModulo, numSerieOrigem);

						try {
							// Slot 0 is saved to RAM at once, and gravarMapaRam leaves the edit
							// mode that enviarMapaEcu kept open. A slot above 0 without switching
							// is only sent. With switching, trocarMapaAtual opens and closes edit
							// mode itself, so edit mode is re-entered before the save.
							if (numMapaEnvio > 0) {
								if (trocaMapaAtual) {
									trocarMapaAtual(numMapaEnvio);
									entrarModoEdicao();
									gravarMapaRam();
								}
							} else {
								gravarMapaRam();
							}

							// The map taken from MotorSondaLearn is sent after slot 0 or after a
							// switch.
							if (numMapaEnvio == 0 || trocaMapaAtual) {
								MotorSondaLearn motorSondaLearn = MotorSondaLearn.getInstance();
								motorSondaLearn.enviarMapaEcu();
							}

						} finally {
							// Reset after each map, so in a snapshot of several maps only the
							// first uses the requested slot and the rest go to slot 0.
							numMapaEnvio = 0;
							trocaMapaAtual = false;
						}
					}
				} else {
					// In real-time mode only the newest map is sent, and all snapshot entries are
					// removed: five queued edits give one send of the fifth and print "E: 5".
					int qtdMapas = listaProcessamento.size();
					if (qtdMapas > 0) {
						mapasRemoverLista.addAll(listaProcessamento);

						byte[] mapa = listaProcessamento.get(qtdMapas - 1);

						String nomeMapa = MotorMapaFactory.getInstance().getNomeMapa();
						String nomeModulo = MotorMapaFactory.getInstance().getNomeModulo();
						byte[] numSerieOrigem = MotorMapaFactory.getInstance().getNumSerieOrigem();

						enviarMapaEcu(0, mapa, nomeMapa, nomeModulo, numSerieOrigem);

						if (agendarGravacaoNaRam) {
							gravarMapaRam();
							agendarGravacaoNaRam = false;
						}

						System.out.println("E: " + qtdMapas);
					}
				}
			} catch (Exception e) {
				try {
					if (e instanceof EcuException) {
						TrataErro.tratar(e);
					} else {
						e.printStackTrace();
						TrataErro.gravarLog(e);
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			} finally {
				// Removal by identity happens whether or not the send succeeded, which keeps a
				// failing map from being resent every cycle.
				try {
					for (byte[] mapa : mapasRemoverLista) {
						listaMapasGravar.remove(mapa);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writer loop for listaMapasGravarPowerGrip. It has the same structure as
	 * processarGravacaoMapa with 20 ms busy polls; outside real-time mode each map is sent and
	 * then saved with gravarMapaRamPowerGrip, and in real-time mode only the newest map is sent.
	 */
	private void processarGravacaoMapaPowerGrip() {
		List<byte[]> mapasRemoverLista;
		while (true) {
			mapasRemoverLista = new ArrayList<byte[]>();

			try {
				while (isEcuOcupada()) {
					Thread.sleep(20);
				}

				List<byte[]> listaProcessamento = new ArrayList<byte[]>(listaMapasGravarPowerGrip);

				if (!modoTempoReal) {
					for (byte[] mapa : listaProcessamento) {
						mapasRemoverLista.add(mapa);
						enviarMapaPowergripEcu(mapa, MotorMapaPowerGripFactory.getInstance().getNumSerieOrigem());
						gravarMapaRamPowerGrip();
					}
				} else {
					int qtdMapas = listaProcessamento.size();
					if (qtdMapas > 0) {
						mapasRemoverLista.addAll(listaProcessamento);
						byte[] mapa = listaProcessamento.get(qtdMapas - 1);
						enviarMapaPowergripEcu(mapa, MotorMapaPowerGripFactory.getInstance().getNumSerieOrigem());

						if (agendarGravacaoNaRamPowerGrip) {
							gravarMapaRamPowerGrip();
							agendarGravacaoNaRamPowerGrip = false;
						}

						System.out.println("P: " + qtdMapas);
					}
				}
			} catch (Exception e) {
				try {
					if (e instanceof EcuException) {
						TrataErro.tratar(e);
					} else {
						e.printStackTrace();
						TrataErro.gravarLog(e);
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			} finally {
				for (byte[] mapa : mapasRemoverLista) {
					listaMapasGravarPowerGrip.remove(mapa);
				}
			}

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * Sends a 2048-byte map plus names and serial to slot numMapa. It is cancelled with
     * IgnoreException when the user declines to overwrite a map from another ECU, and otherwise
     * stamps the map engine with the connected serial. Timeouts and busy replies share a counter
     * that allows three retries before EcuMapaGravacaoException; a password reply opens the dialog
     * and resends.
     */
    public void enviarMapaEcu(final int numMapa,
                              final byte[] mapa,
                              String nomeMapa,
                              String nomeModulo,
                              byte[] numSerieOrigem) throws Exception {

        try {
            enviandoMapaEcu = true;

            if (!validarNumSerieOrigem(MotorMapaFactory.getInstance())) {
                throw new IgnoreException();

            } else {
                MotorMapaFactory.getInstance().setNumSerieOrigem(numSerie);
            }

            // Em modo de tempo real não bloqueia a ECU, apenas monitorando
            if (!modoTempoReal) {
                entrarModoEdicao();
            }

            final AtomicBoolean pedeSenha = new AtomicBoolean(false);
            final AtomicBoolean ecuOcupada = new AtomicBoolean(false);

            try {
                new Comando(disp -> {
                    final char cNumMapa = String.valueOf(numMapa).charAt(0);

                    // Packet numbers start at 58: the header goes out as 58 and data packets as 59
                    // to 122, which is the numbering lerMapa subtracts.
                    int pos = 58;
                    for (int i = 0; i < 65; i++) {

                        final byte[] comando = new byte[64];
                        comando[0] = 69; // E
                        comando[1] = 82; // R
                        comando[2] = (byte) cNumMapa; // Num Mapa
                        comando[3] = (byte) pos++;
                        comando[63] = 47; // Final do comando

                        // Header packet: map name in bytes 4 to 17 and module name in bytes 18 to
                        // 33, each padded with 32 and cut to length, then the four serial bytes in
                        // 34 to 37. A name "ABC" fills bytes 4 to 6 and pads 7 to 17.
                        if (i == 0) {
                            int posDados = 4;
                            char[] nomeMapaChar = nomeMapa.toCharArray();
                            for (int l = 0; l < 14; l++) {
                                if (l < nomeMapaChar.length) {
                                    comando[posDados++] = (byte) nomeMapaChar[l];
                                } else {
                                    comando[posDados++] = 32;
                                }
                            }

                            char[] nomeModuloChar = nomeModulo.toCharArray();
                            for (int l = 0; l < 16; l++) {
                                if (l < nomeModuloChar.length) {
                                    comando[posDados++] = (byte) nomeModuloChar[l];
                                } else {
                                    comando[posDados++] = 32;
                                }
                            }

                            for (byte numSerieItem : numSerie) {
                                comando[posDados++] = numSerieItem;
                            }

                        } else {
                            // Packet i carries map bytes 32·(i−1) to 32·(i−1)+31, so packet 64
                            // reads up to byte 2047 and the array must hold at least 2048 bytes.
                            System.arraycopy(mapa, 32 * (i - 1), comando, 4, 32);
                        }

                        // Every packet is preceded by an all-zero 64-byte packet and followed by a
                        // 1 ms pause.
                        dispositivo.enviarComando(new byte[64]);
                        dispositivo.enviarComando(comando);
                        Thread.sleep(1);
                    }

                }, resposta -> {
                    if ((resposta[0] == 69) && (resposta[1] == 84)) {
                        // Ecu Ocupada em outra task
                        ecuOcupada.set(true);
                        return OpcaoRespostaEnum.LOCALIZADO;
                    }

                    if ((resposta[0] == 69) && (resposta[1] == 73)) {
                        pedeSenha.set(true);
                        return OpcaoRespostaEnum.LOCALIZADO;
                    }

                    if ((resposta[0] == 69) && (resposta[1] == 68)) {
                        // Thrown from inside the reply handler, so this exception leaves enviar
                        // instead of ending the exchange normally.
                        throw new EcuEmEdicaoException();
                    }
                    if ((resposta[0] == 69) && (resposta[1] == 75)) {
                        return OpcaoRespostaEnum.LOCALIZADO;
                    }

                    return OpcaoRespostaEnum.NAO_LOCALIZADO;
                }).timeout(5000).enviar();

            } catch (TimeoutException ex) {
                if (qtdTentativasGravarMapa < 3) {
                    qtdTentativasGravarMapa++;
                    enviandoMapaEcu = false;
                    Thread.sleep(100);
                    System.out.println("Reentry M");
                    enviarMapaEcu(numMapa, mapa, nomeMapa, nomeModulo, numSerieOrigem);
                    return;

                } else {
                    qtdTentativasGravarMapa = 0;
                    throw new EcuMapaGravacaoException();
                }
            }

            // For slot 0 edit mode stays open, because processarGravacaoMapa follows with
            // gravarMapaRam, which leaves it.
            if (!modoTempoReal && numMapa > 0) {
                sairModoEdicao();
            }

            // Busy replies retry after 50 ms and share the timeout counter, so together they allow
            // three retries.
            if (ecuOcupada.get()) {
                if (qtdTentativasGravarMapa < 3) {
                    qtdTentativasGravarMapa++;
                    enviandoMapaEcu = false;
                    Thread.sleep(50);
                    System.out.println("Reentry Deu ET M");
                    enviarMapaEcu(numMapa, mapa, nomeMapa, nomeModulo, numSerieOrigem);
                    return;
                } else {
                    qtdTentativasGravarMapa = 0;
                    throw new EcuMapaGravacaoException();
                }
            }

            qtdTentativasGravarMapa = 0;

            // Reached only after the counter reset; a correct password resends the whole map, and
            // cancelling throws EcuMapaBloqueadoException.
            if (pedeSenha.get()) {
                TelaSenha telaSenha = new TelaSenha();

                if (telaSenha.abrir()) {
                    // Ao acertar envia novamente
                    enviarMapaEcu(numMapa, mapa, nomeMapa, nomeModulo, numSerieOrigem);
                } else {
                    throw new EcuMapaBloqueadoException();
                }

            } else {

                if (!modoTempoReal)
                TelaPrincipal.instance.escreverMensagemBalao(R.get("telaprincipal.msgsenviadoecu"));
            }
        } finally {
            enviandoMapaEcu = false;
        }
    }

    /**
     * Asks the ECU to save the sent map, accepting a reply of 69 with 76 or 75 as the second byte.
     * It does not enter edit mode itself, so outside real-time mode the caller must already have
     * entered it; this method leaves it on success. Timeouts retry after 5 ms up to three times.
     */
    public void gravarMapaRam() throws Exception {

        try {
            gravandoMapaEcu = true;

            try {
                final Comando comandoEcu = new Comando(dispositivo -> {
                    final byte[] comando = new byte[64];
                    comando[0] = 69; // E
                    comando[1] = 71; // G
                    comando[63] = 47; // Final do comando

                    dispositivo.enviarComando(comando);

                }, resposta -> {
                    if (resposta[0] == 69 && resposta[1] == 68) {
                        throw new EcuEmEdicaoException();
                    }
                    if ((resposta[0] == 69) && (resposta[1] == 76 || resposta[1] == 75)) {
                        return OpcaoRespostaEnum.LOCALIZADO;
                    }

                    return OpcaoRespostaEnum.NAO_LOCALIZADO;
                });

                comandoEcu.enviar();
            } catch (TimeoutException ex) {
                if (qtdTentativasGravarMapaFlash < 3) {
                    qtdTentativasGravarMapaFlash++;
                    Thread.sleep(5);
                    System.out.println("Reentry GF");
                    gravarMapaRam();
                    return;

                } else {
                    qtdTentativasGravarMapaFlash = 0;
                    throw new EcuMapaGravacaoException();
                }
            }

            qtdTentativasGravarMapaFlash = 0;

            if (!modoTempoReal) {
                sairModoEdicao();
            }
        } finally {
            gravandoMapaEcu = false;
        }
    }

    /**
     * Same save request with 103, accepting 76 or 107 in the reply, but this variant enters edit
     * mode itself outside real-time mode. A timeout retry therefore enters edit mode again.
     */
    public void gravarMapaRamPowerGrip() throws Exception {


        try {
            gravandoMapaPowerGrip = true;

            if (!modoTempoReal) {
                entrarModoEdicao();
            }

            try {
                final Comando comandoEcu = new Comando(dispositivo -> {
                    final byte[] comando = new byte[64];
                    comando[0] = 69; // E
                    comando[1] = 103; // g
                    comando[63] = 47; // Final do comando

                    dispositivo.enviarComando(comando);

                }, resposta -> {
                    if (resposta[0] == 69 && resposta[1] == 68) {
                        throw new EcuEmEdicaoException();
                    }
                    if ((resposta[0] == 69) && (resposta[1] == 76 || resposta[1] == 107)) {
                        return OpcaoRespostaEnum.LOCALIZADO;
                    }

                    return OpcaoRespostaEnum.NAO_LOCALIZADO;
                });

                comandoEcu.enviar();
            } catch (TimeoutException ex) {
                if (qtdTentativasGravarMapaPowerGripFlash < 3) {
                    qtdTentativasGravarMapaPowerGripFlash++;
                    Thread.sleep(5);
                    System.out.println("Reentry GPF");
                    gravarMapaRamPowerGrip();
                    return;

                } else {
                    qtdTentativasGravarMapaPowerGripFlash = 0;
                    throw new EcuMapaGravacaoException();
                }
            }

            qtdTentativasGravarMapaPowerGripFlash = 0;

            if (!modoTempoReal) {
                sairModoEdicao();
            }
        } finally {
            gravandoMapaPowerGrip = false;
        }
    }

    /**
     * Opens edit mode: an all-zero packet, then the request, and a reply of 69, 79 means success.
     * The retry flag allows one silent retry per failure: with the flag false a timeout empties
     * the buffers, sets it true and retries, and a timeout with the flag true clears it and
     * throws. The flag starts true, so the very first timeout after startup throws at once, and a
     * successful entry without a password request resets it to false.
     */
    public void entrarModoEdicao() throws Exception {
        final byte[] resposta = new byte[64];
        final AtomicBoolean pedeSenha = new AtomicBoolean(false);

        dispositivo.enviarComando(new byte[64]);

        try {
            final Comando comandoEcu = new Comando(dispositivo -> {
                final byte[] comando = new byte[64];
                comando[0] = 69; // E
                comando[1] = 65; // A
                comando[63] = 47; // Final do comando

                dispositivo.enviarComando(comando);

            }, resp -> {

                // The buffer passed here is the local copy, which stays all zeros until the final
                // reply, so only the 3000 ms window can abort this exchange.
                tratarMonitorSemComunicacaoEcu(resposta);

                if ((resp[0] == 69) && (resp[1] == 73)) {
                    pedeSenha.set(true);
                    return OpcaoRespostaEnum.LOCALIZADO;
                }

                if ((resp[0] == 69) && (resp[1] == 68)) {
                    throw new EcuEmEdicaoException();
                }

                if ((resp[0] == 69) && (resp[1] == 79)) {
                    System.arraycopy(resp, 0, resposta, 0, 64);
                    return OpcaoRespostaEnum.LOCALIZADO;
                }

                return OpcaoRespostaEnum.NAO_LOCALIZADO;
            });

            comandoEcu.enviar();

        } catch (TimeoutException ex) {
            if (segundaTentativaEntrarModoEdicao) {
                segundaTentativaEntrarModoEdicao = false;
                throw new EcuErrorResultException("N\u00e3o foi poss\u00edvel iniciar modo de edi\u00e7\u00e3o. Tente novamente...");
            }

            esvaziarBuffers();

            segundaTentativaEntrarModoEdicao = true;

            entrarModoEdicao();
        }

        // A password request opens the dialog, and a correct password runs the whole entry again.
        if (pedeSenha.get()) {
            TelaSenha telaSenha = new TelaSenha();

            if (telaSenha.abrir()) {
                // Ao acertar envia novamente
                entrarModoEdicao();
            } else {
                throw new EcuMapaBloqueadoException();
            }

        } else {
            segundaTentativaEntrarModoEdicao = false;
        }
    }

    /**
     * Leaves edit mode after a fixed pause of 800 ms when os.name is "Mac OS X" and 200 ms
     * otherwise; the pause is repeated on each retry. A second byte of 90 or 68 in a 69 reply both
     * count as success. Timeouts follow the same one-silent-retry rule as entrarModoEdicao, and
     * the flag ends false after any success.
     */
    public void sairModoEdicao() throws Exception {

        if (System.getProperty("os.name").equals("Mac OS X")) {
            Thread.sleep(800);
        } else {
            Thread.sleep(200);
        }

        try {
            dispositivo.enviarComando(new byte[64]);

            final Comando comandoEcu = new Comando(dispositivo -> {
                final byte[] comando = new byte[64];
                comando[0] = 69; // E
                comando[1] = 81; // Q
                comando[63] = 47; // Final do comando

                dispositivo.enviarComando(comando);

            }, resposta -> {
                if ((resposta[0] == 69) && (resposta[1] == 90 || resposta[1] == 68)) {
                    return OpcaoRespostaEnum.LOCALIZADO;
                }

                return OpcaoRespostaEnum.NAO_LOCALIZADO;
            });

            comandoEcu.enviar();
        } catch (TimeoutException ex) {
            if (segundaTentativaSairModoEdicao) {
                segundaTentativaSairModoEdicao = false;
                throw new EcuErrorResultException("N\u00e3o foi poss\u00edvel sair do modo edi\u00e7\u00e3o. Tente novamente...");
            }

            esvaziarBuffers();

            segundaTentativaSairModoEdicao = true;
            sairModoEdicao();
        }

        segundaTentativaSairModoEdicao = false;
    }

    /**
     * Sends the reset command with 122 and waits for 69, 99. Edit mode is opened and closed around
     * it outside real-time mode, and a timeout becomes EcuErrorResultException.
     */
    public void zerarSondaLearn() throws Exception {
        try {
            if (!modoTempoReal) {
                entrarModoEdicao();
            }

            final Comando comandoEcu = new Comando(dispositivo -> {
                final byte[] comando = new byte[64];
                comando[0] = 69; // E
                comando[1] = 122; // z
                // Final do comando não coloca na sonda learn

                dispositivo.enviarComando(comando);

            }, resposta -> {
                if ((resposta[0] == 69) && (resposta[1] == 99)) {
                    return OpcaoRespostaEnum.LOCALIZADO;
                }

                return OpcaoRespostaEnum.NAO_LOCALIZADO;
            });

            comandoEcu.enviar();
        } catch (TimeoutException ex) {
            throw new EcuErrorResultException("N\u00e3o foi possivel executar a a\u00e7\u00e3o. Tente novamente...");
        }

        if (!modoTempoReal) {
            sairModoEdicao();
        }
    }

    /**
     * Same shape as zerarSondaLearn with 97, waiting for a 69, 98 reply.
     */
    public void aplicarSondaLearn() throws Exception {
        try {

            if (!modoTempoReal) {
                entrarModoEdicao();
            }

            final Comando comandoEcu = new Comando(dispositivo -> {
                final byte[] comando = new byte[64];
                comando[0] = 69; // E
                comando[1] = 97; // a
                // Final do comando não coloca na sonda learn
                dispositivo.enviarComando(comando);

            }, resposta -> {
                if ((resposta[0] == 69) && (resposta[1] == 98)) {
                    return OpcaoRespostaEnum.LOCALIZADO;
                }

                return OpcaoRespostaEnum.NAO_LOCALIZADO;
            });

            comandoEcu.enviar();
        } catch (TimeoutException ex) {
            throw new EcuErrorResultException("N\u00e3o foi possivel executar a a\u00e7\u00e3o. Tente novamente...");
        }

        if (!modoTempoReal) {
            sairModoEdicao();
        }
    }

    /**
     * Sends the text command the comments spell out, with '1' to enable and '0' to disable, and
     * accepts a reply whose bytes 4 and 5 are 79 and 75. It does not change the modoDtc field,
     * which only getIdentificacao refreshes.
     */
    public void habilitarDtc(final boolean habilitar) throws Exception {
        try {
            final Comando comandoEcu = new Comando(dispositivo -> {
                final byte[] comando = new byte[64];
                comando[0] = 33; // !
                comando[1] = 32; // espaço
                comando[2] = 68; // D
                comando[3] = 84; // T
                comando[4] = 67; // C
                comando[5] = 61; // =
                comando[6] = habilitar ? (byte) 49 : 48;
                comando[63] = 47; // Final do comando

                dispositivo.enviarComando(comando);

            }, resposta -> {
                if ((resposta[4] == 79) && (resposta[5] == 75)) {
                    return OpcaoRespostaEnum.LOCALIZADO;
                }

                return OpcaoRespostaEnum.NAO_LOCALIZADO;
            });

            comandoEcu.enviar();
        } catch (TimeoutException ex) {
            throw new EcuErrorResultException("Configura\u00e7\u00e3o do Modo DT-C n\u00e3o executado!");
        }
    }

    /**
     * Sends the start query with no terminator. A reply starting with 47 and 69 yields byte 3 as
     * an unsigned id for PartidaMotorEnum, while 47 with any other second byte throws inside the
     * handler.
     */
    public PartidaMotorEnum partidaNoMotor() throws Exception {
        final AtomicInteger valor = new AtomicInteger();

        try {
            final Comando comandoEcu = new Comando(dispositivo -> {
                final byte[] comando = new byte[64];
                comando[0] = 63; // ?
                comando[1] = 69; // E
                comando[2] = 48; // 0
                dispositivo.enviarComando(comando);

            }, resposta -> {
                if (resposta[0] == 47) {
                    if (resposta[1] == 69) {
                        valor.set(resposta[3] & 0xFF);
                        return OpcaoRespostaEnum.LOCALIZADO;
                    } else {
                        throw new EcuErrorResultException("Partida no motor n\u00e3o executada!");
                    }
                }

                return OpcaoRespostaEnum.NAO_LOCALIZADO;
            });

            comandoEcu.enviar();
        } catch (TimeoutException ex) {
            throw new EcuErrorResultException("N\u00e3o foi possivel verificar a resposta da Partida no motor. Tente novamnte...");
        }
        return PartidaMotorEnum.findById(valor.get());
    }

    /**
     * Sends the password from byte 2 onward, one byte per character. Bytes 2 to 62 hold 61
     * characters; a 62nd overwrites the terminator at byte 63 and a 63rd throws
     * ArrayIndexOutOfBoundsException.
     */
    public EcuSenhaResult enviarSenha(final String senha) throws Exception {
        final byte[] resposta = new byte[64];

        try {
            final Comando comandoEcu = new Comando(dispositivo -> {
                final byte[] comando = new byte[64];
                comando[0] = 69; // E
                comando[1] = 80; // P
                comando[63] = 47; // Final do comando

                int i = 2;

                for (char letra : senha.toCharArray()) {
                    comando[i++] = (byte) letra;
                }

                dispositivo.enviarComando(comando);

            }, result -> {
                if ((result[0] == 69) && (result[1] == 87 || result[1] == 78 || result[1] == 72)) {
                    System.arraycopy(result, 0, resposta, 0, 64);
                    return OpcaoRespostaEnum.LOCALIZADO;
                }

                return OpcaoRespostaEnum.NAO_LOCALIZADO;
            });

            comandoEcu.enviar();

        } catch (TimeoutException et) {
            throw new EcuErrorResultException("N\u00e3o foi possivel verificar a resposta ao enviar a senha. Tente novamnte...");
        }

        SenhaEnum retorno;

        // Second byte 87, 78 or 72 maps to correct, wrong or time-locked; the handler accepts
        // nothing else, so the final branch is reached only if no reply was copied.
        if ((resposta[0] == 69) && (resposta[1] == 87)) {
            retorno = SenhaEnum.ACERTOU_SENHA;
        } else if ((resposta[0] == 69) && (resposta[1] == 78)) {
            retorno = SenhaEnum.ERROU_SENHA;
        } else if ((resposta[0] == 69) && (resposta[1] == 72)) {
            retorno = SenhaEnum.BLOQUEADO_TEMPO;
        } else {
            throw new EcuErrorResultException("N\u00e3o foi possivel enviar a senha. Tente novamente...");
        }

        // Bytes 2 and 3 of the reply carry the remaining attempt counts for maps and for engine
        // start, read as unsigned.
        EcuSenhaResult result = new EcuSenhaResult();
        result.setRetorno(retorno);

        //Parâmetro 3
        result.setQtdTentativasMapas(resposta[2] & 0xFF);
        //Parâmetro 4
        result.setQtdTentativasPartida(resposta[3] & 0xFF);

        return result;
    }

    /**
     * Sends a 512-byte map in 17 packets numbered 58 to 74, with packet 0 carrying no data. Edit
     * mode is entered and left regardless of modoTempoReal. After the exchange, 73 asks for the
     * password and a correct one resends, 68 means edit mode is held elsewhere, 70 is success and
     * anything else throws EcuMapaGravacaoException.
     */
    public void enviarMapaComumEcu(final byte[] mapaComum) throws Exception {
        entrarModoEdicao();

        final byte[] resposta = new byte[64];

        try {
            final Comando comandoEcu = new Comando(dispositivo -> {
                int pos = 58;
                for (int i = 0; i < 17; i++) {

                    final byte[] comando = new byte[64];
                    comando[0] = 69; // E
                    comando[1] = 77; // M
                    comando[2] = 57; // 9
                    comando[3] = (byte) pos++;
                    comando[63] = 47; // Final do comando

                    if (i > 0) {
                        System.arraycopy(mapaComum, 32 * (i - 1), comando, 4, 32);
                    }

                    dispositivo.enviarComando(comando);
                }

            }, result -> {
                if ((result[0] == 69) && (result[1] == 73 || result[1] == 68 || result[1] == 70)) {
                    System.arraycopy(result, 0, resposta, 0, 64);
                    return OpcaoRespostaEnum.LOCALIZADO;
                }

                return OpcaoRespostaEnum.NAO_LOCALIZADO;
            });

            comandoEcu.enviar();

        } catch (TimeoutException ex) {
            throw new EcuMapaGravacaoException();
        }

        sairModoEdicao();

        if ((resposta[0] == 69) && (resposta[1] == 73)) {
            TelaSenha telaSenha = new TelaSenha();

            if (telaSenha.abrir()) {
                enviarMapaComumEcu(mapaComum);
            } else {
                throw new EcuMapaBloqueadoException();
            }

        } else if ((resposta[0] == 69) && (resposta[1] == 68)) {
            throw new EcuEmEdicaoException();
        } else if ((resposta[0] == 69) && (resposta[1] == 70)) {

        } else {
            throw new EcuMapaGravacaoException();
        }
    }

    /**
     * Queries the active slot: byte 4 gives the slot, and bits 0 to 4 of byte 5 say which of five
     * slots are configured. Byte 5 equal to 0x05 yields true, false, true, false, false. The
     * mapaAtual field is not updated here.
     */
    public EcuMapaAtual pesquisarMapaAtual() throws Exception {
        final byte[] resposta = new byte[64];
        final AtomicBoolean pedeSenha = new AtomicBoolean(false);

        try {
            final Comando comandoEcu = new Comando(dispositivo -> {
                final byte[] comando = new byte[64];
                comando[0] = 63; // ?
                comando[1] = 78; // N
                comando[2] = 48; // 0
                comando[3] = 48; // 0

                dispositivo.enviarComando(comando);

            }, result -> {
                if ((result[0] == 69) && (result[1] == 73)) {
                    pedeSenha.set(true);
                    return OpcaoRespostaEnum.LOCALIZADO;
                }

                if ((result[0] == 69) && (result[1] == 68)) {
                    throw new EcuEmEdicaoException();
                }

                if ((result[0] == 47) && result[1] == 78) {
                    System.arraycopy(result, 0, resposta, 0, 64);
                    return OpcaoRespostaEnum.LOCALIZADO;
                }

                return OpcaoRespostaEnum.NAO_LOCALIZADO;
            });

            comandoEcu.enviar();

        } catch (TimeoutException ex) {
            throw new EcuErrorResultException("N\u00e3o foi poss\u00edvel pesquisar o mapa atual selecionado. Tente novamente...");
        }

        if (pedeSenha.get()) {
            TelaSenha telaSenha = new TelaSenha();

            if (telaSenha.abrir()) {
                // Ao acertar envia novamente
                return pesquisarMapaAtual();
            } else {
                throw new EcuMapaBloqueadoException();
            }
        }

        if ((resposta[0] == 47) && (resposta[1] == 78) && (resposta[2] == 48)) {
            EcuMapaAtual mapaAtual = new EcuMapaAtual();
            mapaAtual.setMapaAtual(resposta[4] & 0xFF);
            boolean[] configurado = new boolean[5];

            for (int i = 0; i < configurado.length; i++) {
                int valor = (resposta[5]) & (1 << i) & 0x1F;
                configurado[i] = valor !=0? true:false;
            }

            mapaAtual.setMapaConfigurado(configurado);
            return mapaAtual;
        }
        throw new EcuErrorResultException("N\u00e3o foi poss\u00edvel pesquisar o mapa atual selecionado. Tente novamente...");
    }

    /**
     * Reads the five slot names with one query each, byte 3 holding the characters '1' to '5'. A
     * reply is matched by its first three bytes only, so the first matching packet fills the
     * current index; a name is 14 bytes from byte 4, trimmed. A timeout on any slot throws and
     * discards the names already read.
     */
    public String[] pesquisarNomeMapas() throws Exception {
        String[] nomes = new String[5];

        for(int i = 0; i < nomes.length; i++) {
            final int finalI = i;
            try {
                new Comando(disp -> {
                    byte[] comando = new byte[64];
                    comando[0] = (byte) 0x3F;
                    comando[1] = (byte) 0x4E;
                    comando[2] = (byte) 0x31;
                    comando[3] = (byte) String.valueOf(finalI + 1).toCharArray()[0];
                    disp.enviarComando(comando);
                }, resp -> {
                    if (resp[0] == 0x2F && resp[1] == 0x4E && resp[2] == 0x31) {
                        char[] nome = new char[14];
                        for (int l = 0; l < nome.length; l++) nome[l] = (char) resp[l + 4];
                        nomes[finalI] = new String(nome).trim();

                        return OpcaoRespostaEnum.LOCALIZADO;
                    }
                    return OpcaoRespostaEnum.NAO_LOCALIZADO;
                }).enviar();
            } catch (TimeoutException ex) {
                throw new EcuErrorResultException("Não foi possível pesquisar o mapa atual selecionado. Tente novamente...");
            }
        }
        return nomes;
    }

    /**
     * Trocar o mapa atual
     * @param pos - o ecumapas (1 - 5)
     * @throws Exception - se der algum erro
     */
    public void trocarMapaAtual(int pos) throws Exception {
        // Outside real-time mode the switch is bracketed by edit mode; processarGravacaoMapa
        // relies on this when it switches before saving to RAM.
        if (!modoTempoReal) entrarModoEdicao();
        byte[] resposta = new byte[64];
        try {
            new Comando(disp -> {
                byte[] comando = new byte[64];
                comando[0] = (byte) 0x3F;
                comando[1] = (byte) 0x56;
                comando[2] = (byte) 0x32;
                comando[3] = (byte) String.valueOf(pos).toCharArray()[0];
                comando[63] = (byte) 0x2F;
                disp.enviarComando(comando);
            }, resp -> {
                // Accepts any reply starting with 0x2F, or 0x23, 0x4F, and decides below.
                if ((resp[0] == 0x2F) || (resp[0] == 0x23 && resp[1] == 0x4F)) {
                    System.arraycopy(resp, 0, resposta, 0, 64);
                    return OpcaoRespostaEnum.LOCALIZADO;
                }
                return OpcaoRespostaEnum.NAO_LOCALIZADO;
            }).enviar();
        } catch (TimeoutException ex) {
            throw new EcuErrorResultException("Não foi possível trocar o mapa atual. Tente novamente...");
        }
        if (!modoTempoReal) sairModoEdicao();
        // A 0x23, 0x4F reply retries after 10 ms, up to three retries before the error is thrown.
        if (resposta[0] == 0x23 && resposta[1] == 0x4F) {
            if (this.qtdTentativasTrocarMapa < 3) {
                this.qtdTentativasTrocarMapa++;
                Thread.sleep(10);
                trocarMapaAtual(pos);
                return;
            } else {
                this.qtdTentativasTrocarMapa = 0;
                throw new EcuErrorResultException("Não foi possível trocar o mapa atual. Tente novamente...");
            }
        }
        this.qtdTentativasTrocarMapa = 0;
        // Status byte 4: 0 is a failure and 2 asks to stop the engine; other values, such as 1,
        // count as success. A 0x2F reply whose second byte is not 0x56 throws.
        if (resposta[0] == 0x2F && resposta[1] == 0x56) {
            int status = resposta[4] & 0xFF;
            switch (status) {
                case 0:
                    throw new EcuErrorResultException("Não foi possível trocar o mapa atual. Tente novamente...");
                case 2:
                    throw new EcuErrorResultException("Desligue o motor para trocar para esse mapa...");
            }
        } else {
            throw new EcuErrorResultException("Não foi possível trocar o mapa atual. Tente novamente...");
        }
    }

    /**
     * Salva a cópia do mapa atual em outro ecumapas
     * @param pos - o ecumapas (1 - 5)
     * @throws Exception - se der algum erro
     */
    public void salvarCopiaMapaAtual(int pos) throws Exception {
        // The slot is sent as the first character of pos, so 1 to 5 fit in one byte.
        byte[] resposta = new byte[64];
        try {
            new Comando(disp -> {
                byte[] comando = new byte[64];
                comando[0] = (byte) 0x3F;
                comando[1] = (byte) 0x57;
                comando[2] = (byte) 0x32;
                comando[3] = (byte) String.valueOf(pos).toCharArray()[0];
                comando[63] = (byte) 0x2F;
                disp.enviarComando(comando);
            }, resp -> {
                if ((resp[0] == 0x45) || (resp[0] == 0x2F)) {
                    System.arraycopy(resp, 0, resposta, 0, 64);
                    return OpcaoRespostaEnum.LOCALIZADO;
                }
                return OpcaoRespostaEnum.NAO_LOCALIZADO;
            }).enviar();
        } catch (TimeoutException ex) {
            throw new EcuErrorResultException("Não foi possível efetuar a cópia do mapa. Tente novamente...");
        }
        // An edit reply throws, and a password request re-runs the copy once the password is
        // accepted. Success requires a 0x2F, 0x57 reply with byte 4 equal to 1; everything else
        // throws.
        if (resposta[0] == 0x45 && resposta[1] == 0x44) {
            //Ecu em locked/edição
            throw new EcuEmEdicaoException();
        } else if (resposta[0] == 0x45 && resposta[1] == 0x49) {
            if (new TelaSenha().abrir()) {
                salvarCopiaMapaAtual(pos);
            } else {
                throw new EcuMapaBloqueadoException();
            }
            return;
        }
        if (resposta[0] == 0x2F && resposta[1] == 0x57) {
            if ((resposta[4] & 0xFF) == 1) {
                return;
            }
        }
        throw new EcuErrorResultException("Não foi possível efetuar a cópia do mapa. Tente novamente...");
    }

    public void resetarMapaAtual() throws Exception {
        byte[] resposta = new byte[64];
        try {
            new Comando(disp -> {
                byte[] comando = new byte[64];
                comando[0] = (byte) 0x3F;
                comando[1] = (byte) 0x52;
                comando[2] = (byte) 0x30;
                comando[63] = (byte) 0x2F;
                disp.enviarComando(comando);
            }, resp -> {
                if ((resp[0] == 0x2F && resp[1] == 0x52)) {
                    System.arraycopy(resp, 0, resposta, 0, 64);
                    return OpcaoRespostaEnum.LOCALIZADO;
                }
                return OpcaoRespostaEnum.NAO_LOCALIZADO;
            }).enviar();
        } catch (TimeoutException ex) {
            throw new EcuErrorResultException("Não foi possível resetar o mapa atual. Tente novamente...");
        }

        // Status byte 3: 0 is a failure, 2 asks to stop the engine, and other values return
        // normally.
        int status = resposta[3] & 0xFF;
        switch (status) {
            case 0:
                throw new EcuErrorResultException("Não foi possível resetar o mapa atual. Tente novamente...");
            case 2:
                throw new EcuErrorResultException("Desligue o motor para resetar para esse mapa...");
        }
    }
    
    /**
     * Identifica a wideband digital
     */
    public void identificarWidebandDigital(int pos) throws Exception {
        // Sends the first character of pos in byte 2; only status 0 in byte 3 is treated as a
        // failure.
        byte[] resposta = new byte[64];
        try {
            new Comando(disp -> {
                byte[] comando = new byte[64];
                comando[0] = (byte) 0x3F;
                comando[1] = (byte) 0x59;
                comando[2] = (byte) String.valueOf(pos).toCharArray()[0];
                comando[63] = (byte) 0x2F;
                disp.enviarComando(comando);
            }, resp -> {
                if ((resp[0] == 0x2F && resp[1] == 0x59)) {
                    System.arraycopy(resp, 0, resposta, 0, 64);
                    return OpcaoRespostaEnum.LOCALIZADO;
                }
                return OpcaoRespostaEnum.NAO_LOCALIZADO;
            }).enviar();
        } catch (TimeoutException ex) {
            throw new EcuErrorResultException("Não foi possível executar a identificação da Wideband Digital. Tente novamente...");
        }

        int status = resposta[3] & 0xFF;
        switch (status) {
            case 0:
                throw new EcuErrorResultException("Não foi possível executar a identificação da Wideband Digital. Tente novamente...");
        }
    }

    /**
     * Reconfigura a wideband digital
     */
    public void reconfigurarWidebandDigital(boolean ligar) throws Exception {
        // Byte 3 carries 1 to turn on and 0 to turn off. The status is checked only when turning
        // on, where anything but 1 throws.
        byte[] resposta = new byte[64];
        try {
            new Comando(disp -> {
                byte[] comando = new byte[64];
                comando[0] = (byte) 0x3F;
                comando[1] = (byte) 0x59;
                comando[2] = (byte) 0x30;
                comando[3] = (byte) (ligar ? 0x01 : 0x00);
                disp.enviarComando(comando);
            }, resp -> {
                if ((resp[0] == 0x2F && resp[1] == 0x59)) {
                    System.arraycopy(resp, 0, resposta, 0, 64);
                    return OpcaoRespostaEnum.LOCALIZADO;
                }
                return OpcaoRespostaEnum.NAO_LOCALIZADO;
            }).enviar();
        } catch (TimeoutException ex) {
            throw new EcuErrorResultException("Não foi possível executar a reconfiguração das Wideband Digitais. Tente novamente...");
        }

        int status = resposta[3] & 0xFF;
        if (ligar && status != 1)
            throw new EcuErrorResultException("Não foi possível executar a reconfiguração das Wideband Digitais. Tente novamente...");
    }

    /**
     * Calibrar - TPS
     */
    public EcuCalibrarTps calibrarTps(int operacao) throws Exception {
        // Sends the operation as its first character and returns three unsigned status bytes, for
        // the pedal and for two E-TPS units, each paired with a message. Values outside the listed
        // cases leave the matching message unset, and failure codes do not throw, so callers
        // inspect the returned object.
        byte[] resposta = new byte[64];
        try {
            new Comando(disp -> {
                byte[] comando = new byte[64];
                comando[0] = (byte) 0x3F;
                comando[1] = (byte) 0x54;
                comando[2] = (byte) String.valueOf(operacao).charAt(0);
                comando[63] = (byte) 0x2F;
                disp.enviarComando(comando);
            }, resp -> {
                if ((resp[0] == 0x2F && resp[1] == 0x54)) {
                    System.arraycopy(resp, 0, resposta, 0, 64);
                    return OpcaoRespostaEnum.LOCALIZADO;
                }
                return OpcaoRespostaEnum.NAO_LOCALIZADO;
            }).enviar();
        } catch (TimeoutException ex) {
            throw new EcuErrorResultException("Não obteve resposta! Tente novamente...");
        }

        EcuCalibrarTps retorno = new EcuCalibrarTps();

        int status = resposta[3] & 0xFF;
        retorno.setRetornoPedal(status);
        switch (status) {
            case 0:
                retorno.setMsgPedal("Sensor TPS desconectado.");
                break;
            case 1:
                retorno.setMsgPedal("Sucesso");
                break;
            case 2:
                retorno.setMsgPedal("Erro na calibração.");
                break;
        }

        int etps1 = resposta[4] & 0xFF;
        retorno.setRetornoEtps1(etps1);
        switch (etps1) {
            case 0:
                retorno.setMsgEtps1("Sem E-TPS 1.");
                break;
            case 1:
                retorno.setMsgEtps1("Sucesso");
                break;
            case 2:
                retorno.setMsgEtps1("E-TPS 1 sem comunicação.");
                break;
            case 3:
                retorno.setMsgEtps1("Pedal E-TPS 1 desconectado.");
                break;
            case 4:
                retorno.setMsgEtps1("Pista E-TPS 1 desconectada.");
                break;
            case 5:
                retorno.setMsgEtps1("Calibrando E-TPS 1...");
                break;
            case 6:
                retorno.setMsgEtps1("Sem resposta E-TPS 1.");
                break;
        }

        int etps2 = resposta[5] & 0xFF;
        retorno.setRetornoEtps2(etps2);
        switch (etps2) {
            case 0:
                retorno.setMsgEtps2("Sem E-TPS 2.");
                break;
            case 1:
                retorno.setMsgEtps2("Sucesso.");
                break;
            case 2:
                retorno.setMsgEtps2("E-TPS 2 sem comunicação.");
                break;
            case 3:
                retorno.setMsgEtps2("Pedal E-TPS 2 desconectado.");
                break;
            case 4:
                retorno.setMsgEtps2("Pista E-TPS 2 desconectada.");
                break;
            case 5:
                retorno.setMsgEtps2("Calibrando E-TPS 2...");
                break;
            case 6:
                retorno.setMsgEtps2("Sem resposta E-TPS 2.");
                break;
        }
        return retorno;
    }

    /**
     * Calibrar - IGN
     *
     * @param abrir - true para abrir
     */
    public void calibrarIgnicao(boolean abrir) throws Exception {
        // Byte 3 carries 0x31 to open and 0x30 to close. Only an open with status 0 throws;
        // closing ignores the status.
        byte[] resposta = new byte[64];
        try {
            new Comando(disp -> {
                byte[] comando = new byte[64];
                comando[0] = (byte) 0x3F;
                comando[1] = (byte) 0x49;
                comando[2] = (byte) 0x30;
                comando[3] = (byte) (abrir ? 0x31 : 0x30);
                comando[63] = (byte) 0x2F;
                disp.enviarComando(comando);
            }, resp -> {
                if ((resp[0] == 0x2F && resp[1] == 0x49)) {
                    System.arraycopy(resp, 0, resposta, 0, 64);
                    return OpcaoRespostaEnum.LOCALIZADO;
                }
                return OpcaoRespostaEnum.NAO_LOCALIZADO;
            }).enviar();
        } catch (TimeoutException ex) {
            throw new EcuErrorResultException("Não obteve resposta! Tente novamente...");
        }
        int status = resposta[3] & 0xFF;
        if (abrir && status == 0) throw new EcuErrorResultException("Falha na calibração.");
    }

    /**
     * Calibrar - MAP
     */
    public void calibrarMap() throws Exception {
        // Status byte 3: 0 is a failed calibration and 2 asks to stop the engine; other values
        // succeed.
        byte[] resposta = new byte[64];
        try {
            new Comando(disp -> {
                byte[] comando = new byte[64];
                comando[0] = (byte) 0x3F;
                comando[1] = (byte) 0x50;
                comando[2] = (byte) 0x30;
                comando[63] = (byte) 0x2F;
                disp.enviarComando(comando);
            }, resp -> {
                if ((resp[0] == 0x2F && resp[1] == 0x50)) {
                    System.arraycopy(resp, 0, resposta, 0, 64);
                    return OpcaoRespostaEnum.LOCALIZADO;
                }
                return OpcaoRespostaEnum.NAO_LOCALIZADO;
            }).enviar();
        } catch (TimeoutException ex) {
            throw new EcuErrorResultException("Não obteve resposta! Tente novamente...");
        }

        int status = resposta[3] & 0xFF;
        switch (status) {
            case 0:
                throw new EcuErrorResultException("Falha na calibração.");
            case 2:
                throw new EcuErrorResultException("Desligue o motor para calibrar o sensor MAP...");
        }
    }

    /**
     * Calibrar - Wastegate
     */
    public void calibrarWastegate(boolean finalizar) throws Exception {
        // Byte 3 is 0 when finishing and 1 when starting. Any reply starting with 0x2F ends the
        // wait, then the second byte must be 0x44; statuses 2 and 3 report no communication and
        // function off.
        byte[] resposta = new byte[64];
        try {
            new Comando(disp -> {
                byte[] comando = new byte[64];
                comando[0] = (byte) 0x3F;
                comando[1] = (byte) 0x44;
                comando[2] = (byte) 0x30;
                comando[3] = (byte) (finalizar ? 0x00 : 0x01);
                comando[63] = (byte) 0x2F;
                disp.enviarComando(comando);
            }, resp -> {
                if ((resp[0] == 0x2F)) {
                    System.arraycopy(resp, 0, resposta, 0, 64);
                    return OpcaoRespostaEnum.LOCALIZADO;
                }
                return OpcaoRespostaEnum.NAO_LOCALIZADO;
            }).enviar();
        } catch (TimeoutException ex) {
            throw new EcuErrorResultException("Não obteve resposta! Tente novamente...");
        }

        if ((resposta[0] == 0x2F && resposta[1] == 0x44)) {
            int status = resposta[3] & 0xFF;
            switch (status) {
                case 2:
                    throw new EcuErrorResultException("PowerGrip - Sem comunicação!");
                case 3:
                    throw new EcuErrorResultException("Função desligada!");
            }
        } else {
            throw new EcuErrorResultException("Não obteve resposta! Tente novamente...");
        }
    }

    /**
     * Calibrar - Gear/Alavanca
     */
    public void calibrarAlavancaGear(boolean finalizar) throws Exception {
        // Byte 2 is 0x31 when finishing and 0x30 when starting. After a 0x2F, 0x53 reply, statuses
        // 0, 2 and 3 throw and the others succeed.
        byte[] resposta = new byte[64];
        try {
            new Comando(disp -> {
                byte[] comando = new byte[64];
                comando[0] = (byte) 0x3F;
                comando[1] = (byte) 0x53;
                comando[2] = (byte) (finalizar ? 0x31 : 0x30);
                comando[63] = (byte) 0x2F;
                disp.enviarComando(comando);
            }, resp -> {
                if ((resp[0] == 0x2F)) {
                    System.arraycopy(resp, 0, resposta, 0, 64);
                    return OpcaoRespostaEnum.LOCALIZADO;
                }
                return OpcaoRespostaEnum.NAO_LOCALIZADO;
            }).enviar();
        } catch (TimeoutException ex) {
            throw new EcuErrorResultException("Não obteve resposta! Tente novamente...");
        }
        if ((resposta[0] == 0x2F && resposta[1] == 0x53)) {
            int status = resposta[3] & 0xFF;
            switch (status) {
                case 0:
                    throw new EcuErrorResultException("Falha na calibração.");
                case 2:
                    throw new EcuErrorResultException("PowerGrip - Sem comunicação!");
                case 3:
                    throw new EcuErrorResultException("Função desligada!");
            }
        } else {
            throw new EcuErrorResultException("Não obteve resposta! Tente novamente...");
        }
    }

    /**
     * Only an exact three-byte echo ends the wait, and status 0 in byte 3 is the one failure.
     */
    public void resetarOdometro() throws Exception {
        byte[] resposta = new byte[64];
        try {
            new Comando(disp -> {
                byte[] comando = new byte[64];
                comando[0] = (byte) 0x3F;
                comando[1] = (byte) 0x43;
                comando[2] = (byte) 0x30;
                comando[63] = (byte) 0x2F;
                disp.enviarComando(comando);
            }, resp -> {

                if ((resp[0] == 0x2F && resp[1] == 0x43 && resp[2] == 0x30)) {
                    System.arraycopy(resp, 0, resposta, 0, 64);
                    return OpcaoRespostaEnum.LOCALIZADO;
                }
                return OpcaoRespostaEnum.NAO_LOCALIZADO;
            }).enviar();
        } catch (TimeoutException ex) {
            throw new EcuErrorResultException("Não obteve resposta! Tente novamente...");
        }

        int status = resposta[3] & 0xFF;
        switch (status) {
            case 0:
                throw new EcuErrorResultException("Falha na operação.");
        }
    }

    /**
     * Reads odometer data as 4-byte big-endian counts of tenths of a kilometre. Status 0 throws,
     * status 1 fills the result, and any other status returns null.
     */
    public EcuOdometro checkOdometro() throws Exception {
        EcuOdometro retorno = null;
        byte[] resposta = new byte[64];
        try {
            new Comando(disp -> {
                byte[] comando = new byte[64];
                comando[0] = (byte) 0x3F;
                comando[1] = (byte) 0x43;
                comando[2] = (byte) 0x31;
                comando[63] = (byte) 0x2F;
                disp.enviarComando(comando);
            }, resp -> {

                if ((resp[0] == 0x2F && resp[1] == 0x43 && resp[2] == 0x31)) {
                    System.arraycopy(resp, 0, resposta, 0, 64);
                    return OpcaoRespostaEnum.LOCALIZADO;
                }
                return OpcaoRespostaEnum.NAO_LOCALIZADO;
            }).enviar();
        } catch (TimeoutException ex) {
            throw new EcuErrorResultException("Não obteve resposta! Tente novamente...");
        }
        int status = resposta[3] & 0xFF;
        switch (status) {
            case 0:
                throw new EcuErrorResultException("Falha na operação.");
            case 1:
                retorno = new EcuOdometro();
                retorno.setHabilitado((resposta[4] == 0x01) ? true : false);

                int lo = resposta[8] & 0xFF;
                int hi = resposta[7] & 0xFF;
                int up = resposta[6] & 0xFF;
                int up_hi = resposta[5] & 0xFF;
                // Bytes 5 to 8 of 00 00 04 D2 give 1234, stored as 123.4.
                long valor = up_hi << 24 | up << 16 | hi << 8 | lo;
                retorno.setTotal(valor / 10.0d);

                lo = resposta[12] & 0xFF;
                hi = resposta[11] & 0xFF;
                up = resposta[10] & 0xFF;
                up_hi = resposta[9] & 0xFF;
                valor = up_hi << 24 | up << 16 | hi << 8 | lo;
                retorno.setParcial(valor / 10.0d);

                // The partial value becomes the total minus the value read from bytes 9 to 12: a
                // total of 123.4 and a read value of 100.0 give 23.4.
                retorno.setParcial(retorno.getTotal() - retorno.getParcial());

                retorno.setAlertaHabilitado((resposta[13] == 0x01) ? true : false);

                lo = resposta[17] & 0xFF;
                hi = resposta[16] & 0xFF;
                up = resposta[15] & 0xFF;
                up_hi = resposta[14] & 0xFF;
                valor = up_hi << 24 | up << 16 | hi << 8 | lo;
                retorno.setAlertaKm(valor / 10.0d);

                // Byte 18 counts hundreds of kilometres, so 5 becomes 500; setarOdometroAlerta
                // divides by 100 when sending.
                retorno.setAlertaKmAntes((resposta[18] & 0xFF) * 100);
                break;
        }
        return retorno;
    }

    /**
     * Byte 3 carries 1 to enable and 0 to disable; status 0 in the reply is a failure.
     */
    public void setarOdometroHabitar(boolean ativado) throws Exception {
        byte[] resposta = new byte[64];
        try {
            new Comando(disp -> {
                byte[] comando = new byte[64];
                comando[0] = (byte) 0x3F;
                comando[1] = (byte) 0x43;
                comando[2] = (byte) 0x32;
                comando[3] = (byte) (ativado ? 0x01 : 0x00);
                comando[63] = (byte) 0x2F;
                disp.enviarComando(comando);
            }, resp -> {
                if ((resp[0] == 0x2F && resp[1] == 0x43 && resp[2] == 0x32)) {
                    System.arraycopy(resp, 0, resposta, 0, 64);
                    return OpcaoRespostaEnum.LOCALIZADO;
                }
                return OpcaoRespostaEnum.NAO_LOCALIZADO;
            }).enviar();
        } catch (TimeoutException ex) {
            throw new EcuErrorResultException("Não obteve resposta! Tente novamente...");
        }

        int status = resposta[3] & 0xFF;
        switch (status) {
            case 0:
                throw new EcuErrorResultException("Falha na operação.");
        }
    }

	//Configuração Odômetro e Alertas
	
	public void setarOdometroTotal(double valor) throws Exception {
		// The kilometre value is truncated to tenths and sent big-endian in bytes 3 to 6: 123.45
		// becomes 1234, sent as 00 00 04 D2.
		byte[] resposta = new byte[64];
		int intValor = (int) (valor * 10);
		byte lo = (byte) (intValor & 0xFF);
		byte hi = (byte) ((intValor >> 8) & 0xFF);
		byte up = (byte) ((intValor >> 16) & 0xFF);
		byte up_hi = (byte) ((intValor >> 24) & 0xFF);
		
		try {		
			new Comando(disp -> {
				byte[] comando = new byte[64];
				comando[0] = '?';
				comando[1] = 'C';
				comando[2] = '3';
				comando[3] = up_hi;
				comando[4] = up;
				comando[5] = hi;
				comando[6] = lo;
				comando[63] = '/';
				disp.enviarComando(comando);
			}, resp -> {
				if(resp[0] == '/' && resp[1] == 'C' && resp[2] == '3') {
					System.arraycopy(resp, 0, resposta, 0, 64);						
					return OpcaoRespostaEnum.LOCALIZADO;
				}
				return OpcaoRespostaEnum.NAO_LOCALIZADO;
			}).enviar();
		} catch (TimeoutException ex) {
			throw new EcuErrorResultException("Não obteve resposta! Tente novamente...");
		}
		
		final int status = (resposta[3] & 0xFF);
		switch(status) {
			case 0: throw new EcuErrorResultException("Falha na operação."); 
		}
		
	}
	public void setarOdometroAlerta(boolean ativado, double km, double kmAntes) throws Exception {
		byte[] resposta = new byte[64];
		// Unlike setarOdometroTotal, the value is rounded: 99.96 km becomes 1000 tenths.
		int intValor = (int) Math.round(km * 10);
		byte lo = (byte) (intValor & 0xFF);
		byte hi = (byte) ((intValor >> 8) & 0xFF);
		byte up = (byte) ((intValor >> 16) & 0xFF);
		byte up_hi = (byte) ((intValor >> 24) & 0xFF);
		
		// Kilometres before the alert are sent in hundreds, rounded, and only the low byte is
		// kept: 500 sends 5, and 25600 would send 0.
		intValor = (int) Math.round(kmAntes / 100);
		byte kmAntesByte = (byte) (intValor & 0xFF);
		
		try {		
			new Comando(disp -> {
				byte[] comando = new byte[64];
				comando[0] = '?';
				comando[1] = 'C';
				comando[2] = '4';
				comando[3] = (byte)(ativado ? 1 : 0);
				comando[4] = up_hi;
				comando[5] = up;
				comando[6] = hi;
				comando[7] = lo;
				comando[8] = kmAntesByte;
				comando[63] = '/';
				disp.enviarComando(comando);
			}, resp -> {
				if(resp[0] == '/' && resp[1] == 'C' && resp[2] == '4') {
					System.arraycopy(resp, 0, resposta, 0, 64);						
					return OpcaoRespostaEnum.LOCALIZADO;
				}
				return OpcaoRespostaEnum.NAO_LOCALIZADO;
			}).enviar();
		} catch (TimeoutException ex) {
			throw new EcuErrorResultException("Não obteve resposta! Tente novamente...");
		}
		
		final int status = (resposta[3] & 0xFF);
		switch(status) {
			case 0: throw new EcuErrorResultException("Falha na operação."); 
		}
	}

	// Alertas
	
	public byte[] receberAlertas() throws Exception {
		// Polls the alerts with an 800 ms timeout. Any reply starting with '#' is also accepted
		// and returned raw, and a '#','C' one updates the no-communication timestamp for
		// tratarMonitorSemComunicacaoEcu.
		byte[] resposta = new byte[64];
		try {		
			new Comando(disp -> {
				byte[] comando = new byte[64];
				comando[0] = '?';
				comando[1] = 'A';
				comando[2] = '0';
				disp.enviarComando(comando);
			}, resp -> {
				if( (resp[0] == '/' && resp[1] == 'A') || resp[0] == '#') {
					System.arraycopy(resp, 0, resposta, 0, 64);						
					return OpcaoRespostaEnum.LOCALIZADO;
				}
				return OpcaoRespostaEnum.NAO_LOCALIZADO;
			}).timeout(800)
			.enviar();
		} catch (TimeoutException ex) {
			throw new EcuErrorResultException("Não foi possível receber os alertas. Tente novamente...");
		}
		armazenarRespostaSemComunicacao(resposta);
		return resposta;
	}
	public byte[] desbloquearAlertas() throws Exception {
		// Any reply starting with '/' ends the wait; the second byte is checked afterwards.
		byte[] resposta = new byte[64];
		try {		
			new Comando(disp -> {
				byte[] comando = new byte[64];
				comando[0] = '?';
				comando[1] = 'A';
				comando[2] = '2';
				disp.enviarComando(comando);
			}, resp -> {
				if(resp[0] == '/') {
					System.arraycopy(resp, 0, resposta, 0, 64);						
					return OpcaoRespostaEnum.LOCALIZADO;
				}
				return OpcaoRespostaEnum.NAO_LOCALIZADO;
			}).enviar();
		} catch (TimeoutException ex) {
			throw new EcuErrorResultException("Não foi possível desbloquear os alertas. Tente novamente...");
		}
		
		if (resposta[0] != '/' || resposta[1] != 'A') {
			throw new EcuErrorResultException("Não foi possível desbloquear os alertas. Tente novamente...");
		}
		return resposta;
	}
	public void enviarAlerta(AlertaEnum alerta, boolean ativo) throws Exception {
		byte[] resposta = new byte[64];
		try {		
			new Comando(disp -> {
				byte[] comando = new byte[64];
				comando[0] = '?';
				comando[1] = 'A';
				comando[2] = '1';
				// The alert is identified by its enum position, so reordering AlertaEnum changes
				// the byte sent.
				comando[3] = (byte)alerta.ordinal();
				comando[4] = (byte)(ativo ? 1 : 0);
				disp.enviarComando(comando);
			}, resp -> {
				if(resp[0] == '/') {
					System.arraycopy(resp, 0, resposta, 0, 64);					
					return OpcaoRespostaEnum.LOCALIZADO;
				}
				return OpcaoRespostaEnum.NAO_LOCALIZADO;
			}).timeout(3000)
			.enviar();
		} catch (TimeoutException ex) {
			throw new EcuErrorResultException("Não foi possivel notificar o alerta. Tente novamente...");
		}
		if (resposta[0] != '/' || resposta[1] != 'A') {
			throw new EcuErrorResultException("Não foi possivel notificar o alerta. Tente novamente...");
		}
	}
	
	public void zerarMinimosEMaximos() throws Exception {
		// Only a '/','Z' reply with status 1 ends the wait; a failure reply is ignored until the
		// timeout produces the exception.
		try {		
			new Comando(disp -> {
				byte[] comando = new byte[64];
				comando[0] = '?';
				comando[1] = 'Z';
				comando[2] = '0';
				disp.enviarComando(comando);
			}, resp -> {
				if(resp[0] == '/' && resp[1] == 'Z' && (resp[3] & 0xFF) == 1) {
					return OpcaoRespostaEnum.LOCALIZADO;
				}
				return OpcaoRespostaEnum.NAO_LOCALIZADO;
			}).enviar();
		} catch (TimeoutException ex) {
			throw new EcuErrorResultException("Não foi possível zerar os mínimos e máximos. Tente novamente...");
		}
	}
	
	//Verificar e Configurar Senha
	
	public boolean[] verificarSenha() throws Exception {
		// Returns two flags taken from bytes 3 and 4 of the reply, each true when equal to 1. Edit
		// mode brackets the query outside real-time mode.
		if (!modoTempoReal) {
			entrarModoEdicao();
		}
		byte[] resposta = new byte[64];
		try {		
			new Comando(disp -> {
				byte[] comando = new byte[64];
				comando[0] = '?';
				comando[1] = 'X';
				comando[2] = '2';
				disp.enviarComando(comando);
			}, resp -> {
				if(resp[0] == 'E' && resp[1] == 'D') {
					throw new EcuEmEdicaoException();
				} else if(resp[0] == '/' && resp[1] == 'X' && resp[2] == '2') {
					System.arraycopy(resp, 0, resposta, 0, 64);					
					return OpcaoRespostaEnum.LOCALIZADO;
				}
				return OpcaoRespostaEnum.NAO_LOCALIZADO;
			}).enviar();
		} catch (TimeoutException ex) {
			throw new EcuErrorResultException("Não foi possível verificar status de senha do dispositivo. Tente novamente...");
		}
		if (!modoTempoReal) {
			sairModoEdicao();
		}
		
		boolean[] retorno = new boolean[2];
		retorno[0] = (resposta[3] & 0xFF) == 1;
		retorno[1] = (resposta[4] & 0xFF) == 1;
		
		return retorno;
	}
	
	public void configurarSenha(boolean partida, boolean retirar, char[] senha) throws Exception {
		// Byte 2 is '0' when partida is set and byte 3 is '0' when retirar is set, '1' otherwise.
		// Exactly four password characters are sent, so a shorter array throws
		// ArrayIndexOutOfBoundsException. Success needs byte 8 of the reply to be 1.
		if (!modoTempoReal) {
			entrarModoEdicao();
		}
		byte[] resposta = new byte[64];
		try {		
			new Comando(disp -> {
				byte[] comando = new byte[64];
				comando[0] = '?';
				comando[1] = 'X';
				comando[2] = (partida ? (byte)'0' : (byte)'1');
				comando[3] = (retirar ? (byte)'0' : (byte)'1');
				comando[4] = (byte)senha[0];
				comando[5] = (byte)senha[1];
				comando[6] = (byte)senha[2];
				comando[7] = (byte)senha[3];
				disp.enviarComando(comando);
			}, resp -> {
				if(resp[0] == 'E' && resp[1] == 'D') {
					throw new EcuEmEdicaoException();
				} else if(resp[0] == '/' && resp[1] == 'X') {
					System.arraycopy(resp, 0, resposta, 0, 64);					
					return OpcaoRespostaEnum.LOCALIZADO;
				}
				return OpcaoRespostaEnum.NAO_LOCALIZADO;
			}).enviar();
		} catch (TimeoutException ex) {
			throw new EcuErrorResultException("Não foi possível configurar a senha do dispositivo. Tente novamente...");
		}
		if (!modoTempoReal) {
			sairModoEdicao();
		}
		
		if (resposta[0] != '/' || resposta[1] != 'X' || (resposta[8] & 0xFF) != 1) {
			throw new EcuErrorResultException("Não foi possível configurar a senha do dispositivo. Tente novamente...");
		}
	}
	
	//Comando Rápido Datalogger
	
	public EcuDataloggerComandoRapido processarComandoRapidoDatalogger(boolean consulta) throws Exception {
		byte[] resposta = new byte[64];
		// Waits in 5 ms steps until no map transfer is running before the query.
		while(isEcuOcupada()) {
			Thread.sleep(5);
		}
		try {
			new Comando(disp -> {
				byte[] comando = new byte[64];
				comando[0] = '?';
				comando[1] = 'L';
				comando[2] = consulta ? (byte)'1' : (byte)'0'; 
				disp.enviarComando(comando);
			}, resp -> {
				// A reply starting with '#' is accepted so the no-communication timestamp can be
				// updated; a timeout is only printed.
				if((resp[0] == '/' && resp[1] == 'L') || resp[0] == '#') {
					System.arraycopy(resp, 0, resposta, 0, 64);						
					return OpcaoRespostaEnum.LOCALIZADO;
				}
				return OpcaoRespostaEnum.NAO_LOCALIZADO;
			}).timeout(800)
			.enviar();
		} catch (TimeoutException ex) {
			//Despreza, não precisa
			System.out.println("DL<<");
		}
		armazenarRespostaSemComunicacao(resposta);
		
		EcuDataloggerComandoRapido retorno = new EcuDataloggerComandoRapido();
		if (resposta[0] == '/' && resposta[1] == 'L') {
			final int status = (resposta[3] & 0xFF);
			switch(status) {
				case 0:
					retorno.setGravando(false);
					break;
				case 1:
					retorno.setGravando(true);
					break;
				case 2:
					retorno.setGravando(false);
					
					System.out.println("Não foi possível verificar o status do datalogger. (ECU retornou)");
					break;
			}
			
			// Log number little-endian: byte 4 of 0x34 and byte 5 of 0x12 give 0x1234, that is
			// 4660. Without a '/','L' reply the result reports not recording and keeps its default
			// number.
			final int lo = resposta[4] & 0xFF;
			final int hi = resposta[5] & 0xFF;
			int valor = hi;
			valor <<= 8;
			valor |= lo;
			retorno.setNumero(valor);
			retorno.setNumFisico(resposta[6]);
		} else {
			retorno.setGravando(false);
			
			System.out.println("Não foi possível verificar o status do datalogger.");
		}
		
		return retorno;
	}
	
	//Testar Saída

	public void testarSaida(int funcao, int numSaida) throws Exception {
		// Function and output number are cut to one byte each. Unlike most commands the status
		// sits in byte 5: 0 is a failure and 2 asks to stop the engine.
		byte[] resposta = new byte[64];
		try {
			new Comando(disp -> {
				byte[] comando = new byte[64];
				comando[0] = '?';
				comando[1] = 'O';
				comando[2] = '0';
				comando[3] = (byte) funcao;
				comando[4] = (byte) numSaida;
				comando[63] = '/';
				disp.enviarComando(comando);
			}, resp -> {
				if(resp[0] == '/') {
					System.arraycopy(resp, 0, resposta, 0, 64);						
					return OpcaoRespostaEnum.LOCALIZADO;
				}
				return OpcaoRespostaEnum.NAO_LOCALIZADO;
			}).enviar();
		} catch (TimeoutException ex) {
			throw new EcuErrorResultException("Não foi possível testar a saída. Tente novamente...");
		}
		
		if (resposta[0] != '/' || resposta[1] != 'O') {
			throw new EcuErrorResultException("Não foi possível testar a saída. Tente novamente...");
		}
		final int status = (resposta[5] & 0xFF);
		switch(status) {
			case 0: throw new EcuErrorResultException("Falha ao acionar saída..."); 
			case 2: throw new EcuErrorResultException("Desligue o motor para testar essa funcão...");
		}
	}

	//Gravar MAPA Powergrip e Sonda Lambda Learn
	
	public void enviarMapaPowergripEcu(byte[] mapaPowergrip, byte[] numSerieOrigem) throws Exception{
		// Sends the 512-byte map held by MotorMapaPowerGripFactory in 17 packets numbered 58 to
		// 74, the first carrying no data. Byte 2 is '0' in real-time mode and '8' otherwise.
		// Serial validation, the zero packet before each packet and the shared three-retry counter
		// follow enviarMapaEcu, but busy replies wait 1000 ms, 'E','o' is the success reply, and
		// edit mode is left before the password check.
		try {
			enviandoMapaPowerGrip = true;
			if (!validarNumSerieOrigem(MotorMapaPowerGripFactory.getInstance())) {
				throw new IgnoreException();
			}
			MotorMapaPowerGripFactory.getInstance().setNumSerieOrigem(numSerie);
			
			if (!modoTempoReal) {
				entrarModoEdicao();
			}
			
			AtomicBoolean pedeSenha = new AtomicBoolean(false);
			AtomicBoolean ecuOcupada = new AtomicBoolean(false);
			try {
				new Comando(disp -> {
					int pos = 58;
					for(int i = 0; i < 17; i++) {
						byte[] comando = new byte[64];
						comando[0] = 'E';
						comando[1] = 'p';
						comando[2] = modoTempoReal ? (byte)'0' : (byte)'8'; 
						comando[3] = (byte)pos++;
						comando[63] = '/';
						if(i > 0) {
							System.arraycopy(mapaPowergrip, 32 * (i - 1), comando, 4, 32);
						}
						disp.enviarComando(new byte[64]);
						disp.enviarComando(comando);
						Thread.sleep(1);
					}
				}, resp -> {
					if(resp[0] == 'E' && resp[1] == 'T') {
						ecuOcupada.set(true);
						return OpcaoRespostaEnum.LOCALIZADO;
					} else if(resp[0] == 'E' && resp[1] == 'I') {
						pedeSenha.set(true);
						return OpcaoRespostaEnum.LOCALIZADO;
					} else if(resp[0] == 'E' && resp[1] == 'D') {
						throw new EcuEmEdicaoException();
					} else if(resp[0] == 'E' && resp[1] == 'o') {
						return OpcaoRespostaEnum.LOCALIZADO;
					}
					return OpcaoRespostaEnum.NAO_LOCALIZADO;
				}).timeout(5000)
				.enviar();
			} catch (TimeoutException ex) {
				if (qtdTentativasGravarMapaPowerGrip < 3) {
					qtdTentativasGravarMapaPowerGrip++;
					enviandoMapaPowerGrip = false;
					Thread.sleep(50);
					System.out.println("Reentry MP");
					enviarMapaPowergripEcu(mapaPowergrip, numSerieOrigem);
					return;
				}
				qtdTentativasGravarMapaPowerGrip = 0;
				throw new EcuMapaGravacaoException();
			}
			if (ecuOcupada.get()) {
				if (qtdTentativasGravarMapaPowerGrip < 3) {
					qtdTentativasGravarMapaPowerGrip++;
					enviandoMapaPowerGrip = false;
					Thread.sleep(1000);
					System.out.println("Reentry Deu ET MP");
					enviarMapaPowergripEcu(mapaPowergrip, numSerieOrigem);
					return;
				}
				qtdTentativasGravarMapaPowerGrip = 0;
				throw new EcuMapaGravacaoException();
			}
			qtdTentativasGravarMapaPowerGrip = 0;
			if (!modoTempoReal) {
				sairModoEdicao();
			}
			if (pedeSenha.get()) {
				if (!new TelaSenha().abrir()) {
					throw new EcuMapaBloqueadoException();
				}
				enviarMapaPowergripEcu(mapaPowergrip, numSerieOrigem);
			}
		} finally {
			enviandoMapaPowerGrip = false;
		}
	}

	public void enviarMapaSondaLearn(byte[] mapa) throws Exception {
		// Sends the 512-byte map with 'E','r','0' in 17 packets, retrying busy replies after 200
		// ms, with 'E','d' as success. No serial validation is made.
		try {
			enviandoMapaSondaLearn = true;

			byte[] resposta = new byte[64];
			AtomicBoolean pedeSenha = new AtomicBoolean(false);
			AtomicBoolean ecuOcupada = new AtomicBoolean(false);
			
			if (!modoTempoReal) {
				entrarModoEdicao();
			}
			
			try {
				new Comando(disp -> {
					int pos = 58;
					for(int i = 0; i < 17; i++) {
						byte[] comando = new byte[64];
						comando[0] = 'E';
						comando[1] = 'r';
						comando[2] = (byte)'0'; 
						comando[3] = (byte)pos++;
						comando[63] = '/';
						if(i > 0) {
							System.arraycopy(mapa, 32 * (i - 1), comando, 4, 32);
						}
						disp.enviarComando(new byte[64]);
						disp.enviarComando(comando);
						Thread.sleep(1);
					}
				}, resp -> {
					if(resp[0] == 'E' && resp[1] == 'T') {
						ecuOcupada.set(true);
						return OpcaoRespostaEnum.LOCALIZADO;
					} else if(resp[0] == 'E' && resp[1] == 'I') {
						pedeSenha.set(true);
						return OpcaoRespostaEnum.LOCALIZADO;
					} else if(resp[0] == 'E' && resp[1] == 'D') {
						throw new EcuEmEdicaoException();
					} else if(resp[0] == 'E' && resp[1] == 'd') {
						return OpcaoRespostaEnum.LOCALIZADO;
					}
					return OpcaoRespostaEnum.NAO_LOCALIZADO;
				}).timeout(5000)
				.enviar();
			} catch (TimeoutException ex) {
				if (qtdTentativasGravarMapaSondaLearn < 3) {
					qtdTentativasGravarMapaSondaLearn++;
					enviandoMapaSondaLearn = false;
					Thread.sleep(50);
					System.out.println("Reentry MSL");
					enviarMapaSondaLearn(mapa);
					return;
				}
				qtdTentativasGravarMapaSondaLearn = 0;
				throw new EcuMapaGravacaoException();
			}
			if (ecuOcupada.get()) {
				if (qtdTentativasGravarMapaSondaLearn < 3) {
					qtdTentativasGravarMapaSondaLearn++;
					enviandoMapaSondaLearn = false;
					Thread.sleep(200);
					System.out.println("Reentry Deu ET ML");
					enviarMapaSondaLearn(mapa);
					return;
				}
				qtdTentativasGravarMapaSondaLearn = 0;
				throw new EcuMapaGravacaoException();
			}
			qtdTentativasGravarMapaSondaLearn = 0;
			if (!modoTempoReal) {
				sairModoEdicao();
			}
			if (pedeSenha.get()) {
				if (!new TelaSenha().abrir()) {
					throw new EcuMapaBloqueadoException();
				}
				enviarMapaSondaLearn(mapa);
			}
		} finally {
			enviandoMapaSondaLearn = false;
		}
	}

    /**
     * Returns false only when the user refuses the overwrite dialog. A map whose origin is four
     * zero bytes, or equals the connected serial, passes without a prompt. Otherwise a Swing
     * yes/no dialog compares the two, naming an origin of four 0xFF bytes as the map engine's
     * model and any other origin by the model in its byte 3 and its formatted serial.
     */
    public boolean validarNumSerieOrigem(MotorMapa motorMapa) {
        boolean retorno = true;
        byte[] numSerieOrigem = motorMapa.getNumSerieOrigem();
        ModeloECU modeloECU = motorMapa.getModeloECU();

        // Valida número de série
        if (!Arrays.equals(numSerieOrigem, new byte[]{0x00, 0x00, 0x00, 0x00})) {
            if (!Arrays.equals(numSerieOrigem, this.numSerie)) {
                String msg = "<html><b>O mapa aberto não pertence a ECU conectada!</b>\n\n";
                msg = msg + "   Mapa aberto: ";
                if (Arrays.equals(numSerieOrigem, new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF})) {
                    msg = msg + modeloECU.getNome() + " (ECU Manager)\n";
                } else {
                    msg = msg + ModeloECU.getById(numSerieOrigem[3] & 0xFF).getNome() + " (" + String.format("%02X%02X-%02X%02X", numSerieOrigem[3], numSerieOrigem[2], numSerieOrigem[1], numSerieOrigem[0]) + ")\n";
                }
                msg = msg + "   ECU conectada: " + this.modeloECU.getNome() + " (" + String.format("%02X%02X-%02X%02X", this.numSerie[3], this.numSerie[2], this.numSerie[1], this.numSerie[0]) + ")\n\n"
                        + "Deseja sobrepor o mapa?";
                int resp = JOptionPane.showConfirmDialog(TelaPrincipal.instance.getTela(), msg, R.get("msg.atencao"), JOptionPane.YES_NO_OPTION);
                if (resp != JOptionPane.YES_OPTION) {
                    retorno = false;
                }
            }
        }
        return retorno;
    }

    /**
     * Real-time keep-alive: sends 'E',0x68 and waits 1300 ms for 'E',0x69, applying the
     * no-communication check. A timeout in real-time mode retries after 50 ms until the counter
     * reaches 3, so four attempts in all; outside real-time mode a timeout is ignored.
     */
    public void notificarTempoReal() throws Exception {
        try {
            new Comando((disp) -> {
                byte[] comando = new byte[64];
                comando[0] = (byte) 0x45;
                comando[1] = (byte) 0x68;
                comando[63] = (byte) 0x2F;
                disp.enviarComando(comando);
            },
            (resp) -> {
                tratarMonitorSemComunicacaoEcu(resp);
                
                if (resp[0] == 0x45 && resp[1] == 0x69) {
                    return OpcaoRespostaEnum.LOCALIZADO;
                } else {
                    return OpcaoRespostaEnum.NAO_LOCALIZADO;
                }
            }).timeout(1300).enviar();       
            
            qtdTentativasNotificarTempoReal = 0;
        } catch (TimeoutException ex) {
            if (modoTempoReal) {
                if (qtdTentativasNotificarTempoReal >= 3) {
                    qtdTentativasNotificarTempoReal = 0;
                    throw new EcuErrorResultException("Não obteve resposta ao entrar no modo de Tempo Real.");
                }
                qtdTentativasNotificarTempoReal++;
                Thread.sleep(50);
                notificarTempoReal();
            }
        }
    }

    public void entrarEmBootloader() throws Exception {
        // Fixed 10-byte prefix followed by the serial bytes in 10 to 13 and the checksum in 61 to
        // 63. The response check is null, so no reply is matched.
        new Comando(disp -> {
            byte[] comando = new byte[64];
            comando[0] = (byte) 0x42;
            comando[1] = (byte) 0x4F;
            comando[2] = (byte) 0x4F;
            comando[3] = (byte) 0x54;
            comando[4] = (byte) 0x4C;
            comando[5] = (byte) 0x4F;
            comando[6] = (byte) 0x41;
            comando[7] = (byte) 0x44;
            comando[8] = (byte) 0x45;
            comando[9] = (byte) 0x52;
            comando[10] = numSerie[0];
            comando[11] = numSerie[1];
            comando[12] = numSerie[2];
            comando[13] = numSerie[3];
            calcularCrcBootloader(comando);
            disp.enviarComando(comando);
        }, 
        null).enviar();
    }
    
    /**
     * Reads bootloader data through the running ECU, with no checksum on the request or the reply.
     * Bytes 10 to 13 hold the serial, byte 13 the model and device type, and byte 30 the software
     * version; numSerie and the version are overwritten, but versaoEdicaoMapa is not.
     */
    public EcuBootloaderIdentificacao getInformacaoBootloaderPelaEcu() throws Exception {
        ultimaIdentificacaoBootloader = null;
        byte[] resposta = new byte[64];
        try {
            new Comando((disp) -> {
                byte[] comando = new byte[64];
                comando[0] = (byte) 0x42;
                comando[1] = (byte) 0x52;
                disp.enviarComando(comando);
            },
            (resp) -> {
                if (resp[0] == 0x42 && resp[1] == 0x76) {
                    System.arraycopy(resp, 0, resposta, 0, 64);
                    return OpcaoRespostaEnum.LOCALIZADO;
                } else {
                    return OpcaoRespostaEnum.NAO_LOCALIZADO;
                }
            }).enviar();
        } catch (TimeoutException ex) {
            throw new EcuErrorResultException("Não obteve informações sobre o módulo. Tente novamente...");
        }

        String numSerieFormatado = String.format("%02X%02X-%02X%02X", resposta[13], resposta[12], resposta[11], resposta[10]);

        // Datas são contadas em dias a partir de 01/01/2013
        int lo = resposta[22] & 0xFF;
        // Day counts are little-endian: byte 22 of 0x10 and byte 23 of 0x01 give 272 days after
        // the base date.
        int hi = resposta[23] & 0xFF;
        int diasDataFabricacao = (hi << 8) | lo;
        GregorianCalendar dataFabricacao = new GregorianCalendar(2013, 0, 1);
        dataFabricacao.add(GregorianCalendar.DAY_OF_YEAR, diasDataFabricacao);

        lo = resposta[32] & 0xFF;
        hi = resposta[33] & 0xFF;
        int diasUltimaAtualizacao = (hi << 8) | lo;
        GregorianCalendar ultimaAtualizacao = new GregorianCalendar(2013, 0, 1);
        ultimaAtualizacao.add(GregorianCalendar.DAY_OF_YEAR, diasUltimaAtualizacao);

        ModeloECU modelo = ModeloECU.getById(resposta[13]);

        EcuBootloaderIdentificacao retorno = new EcuBootloaderIdentificacao();
        retorno.setNumSerie(numSerieFormatado);
        retorno.setDataFabricacao(dataFabricacao.getTime());
        retorno.setUltimaAtualizacao(ultimaAtualizacao.getTime());
        retorno.setModelo(modelo);
        retorno.setVersaoSoftware(resposta[30] & 0xFF);
        retorno.setVersaoSoftwareFormatado(String.format("0.%02d", resposta[30] & 0xFF));

        int dispConectado = resposta[13] & 0xFF;
        // Only the value 81 selects MONITOR_CAN; every other byte is taken as an ECU.
        if (dispConectado == 81) {
            dispositivoConectado = DispositivoConectadoEnum.MONITOR_CAN;
        } else {
            dispositivoConectado = DispositivoConectadoEnum.ECU;
        }

        numSerie[0] = resposta[10];
        numSerie[1] = resposta[11];
        numSerie[2] = resposta[12];
        numSerie[3] = resposta[13];

        this.numSerieFormatado = numSerieFormatado;
        this.modeloECU = modelo;
        this.versaoSoftwareEcu = resposta[30] & 0xFF;
        
        ultimaIdentificacaoBootloader = retorno;
        return retorno;
    }
    
    /**
     * Same query addressed to the bootloader itself, so both directions carry the checksum from
     * calcularCrcBootloader. A valid reply starts with 0x72 and echoes 0x52 in byte 60. Serial
     * bytes 1 to 4, dates at 7 to 8 and 11 to 12, version at 9 and a little-endian master checksum
     * at 13 to 16 are decoded, and the fields are updated like the ECU-side variant.
     */
    public EcuBootloaderIdentificacao getInformacaoBootloader() throws Exception {
        byte[] resposta = new byte[64];
        try {
            new Comando((disp) -> {
                byte[] comando = new byte[64];
                comando[0] = (byte) 0x42;
                comando[1] = (byte) 0x52;
                calcularCrcBootloader(comando);
                disp.enviarComando(comando);
            },
            (resp) -> {
                if (resp[0] == 0x72 && resp[60] == 0x52) {
                    System.arraycopy(resp, 0, resposta, 0, 64);
                    return OpcaoRespostaEnum.LOCALIZADO;
                } else {
                    return OpcaoRespostaEnum.NAO_LOCALIZADO;
                }
            }).timeout(5000).enviar();
        } catch (TimeoutException ex) {
            throw new EcuErrorResultException("Não obteve informações sobre o módulo (Bootloader). Tente novamente...");
        }

        if (!verificarCrcBootloader(resposta)) {
            throw new EcuErrorResultException("CRC da resposta não confere. Tente novamente...");
        }

        if (resposta[60] != 0x52) {
            throw new EcuErrorResultException("Não obteve informações sobre o módulo (Bootloader). Tente novamente...");
        }

        String numSerieFormatado = String.format("%02X%02X-%02X%02X", resposta[4], resposta[3], resposta[2], resposta[1]);

        // Datas são contadas em dias a partir de 01/01/2013
        int lo = resposta[7] & 0xFF;
        int hi = resposta[8] & 0xFF;
        int diasDataFabricacao = (hi << 8) | lo;
        GregorianCalendar dataFabricacao = new GregorianCalendar(2013, 0, 1);
        dataFabricacao.add(GregorianCalendar.DAY_OF_YEAR, diasDataFabricacao);

        lo = resposta[11] & 0xFF;
        hi = resposta[12] & 0xFF;
        int diasUltimaAtualizacao = (hi << 8) | lo;
        GregorianCalendar ultimaAtualizacao = new GregorianCalendar(2013, 0, 1);
        ultimaAtualizacao.add(GregorianCalendar.DAY_OF_YEAR, diasUltimaAtualizacao);

        lo = resposta[13] & 0xFF;
        hi = resposta[14] & 0xFF;
        int up = resposta[15] & 0xFF;
        int up_hi = resposta[16] & 0xFF;
        // Bytes 13 to 16 of 78 56 34 12 give 0x12345678.
        long masterChecksum = (up_hi << 24) | (up << 16) | (hi << 8) | lo;

        ModeloECU modelo = ModeloECU.getById(resposta[4]);

        EcuBootloaderIdentificacao retorno = new EcuBootloaderIdentificacao();
        retorno.setNumSerie(numSerieFormatado);
        retorno.setDataFabricacao(dataFabricacao.getTime());
        retorno.setUltimaAtualizacao(ultimaAtualizacao.getTime());
        retorno.setMasterChecksum(masterChecksum);
        retorno.setModelo(modelo);
        retorno.setVersaoSoftware(resposta[9] & 0xFF);
        retorno.setVersaoSoftwareFormatado(String.format("0.%02d", resposta[9] & 0xFF));

        int dispConectado = resposta[4] & 0xFF;
        if (dispConectado == 81) {
            dispositivoConectado = DispositivoConectadoEnum.MONITOR_CAN;
        } else {
            dispositivoConectado = DispositivoConectadoEnum.ECU;
        }

        numSerie[0] = resposta[1];
        numSerie[1] = resposta[2];
        numSerie[2] = resposta[3];
        numSerie[3] = resposta[4];

        this.numSerieFormatado = numSerieFormatado;
        this.modeloECU = modelo;
        this.versaoSoftwareEcu = resposta[9] & 0xFF;
        
        ultimaIdentificacaoBootloader = retorno;
        return retorno;
    }

    /**
     * Erases the flash with a 10 s timeout; a reply with 0x45 in byte 60 and a valid checksum is
     * success.
     */
    public void apagarMemoriaFlashBootloader() throws Exception {
        byte[] resposta = new byte[64];
        try {
            new Comando((disp) -> {
                byte[] comando = new byte[64];
                comando[0] = (byte) 0x42;
                comando[1] = (byte) 0x45;
                calcularCrcBootloader(comando);
                disp.enviarComando(comando);
            },
            (resp) -> {
                if (resp[0] == 0x72 && resp[60] == 0x45) {
                    System.arraycopy(resp, 0, resposta, 0, 64);
                    return OpcaoRespostaEnum.LOCALIZADO;
                } else {
                    return OpcaoRespostaEnum.NAO_LOCALIZADO;
                }
            }).timeout(10000).enviar();
        } catch (TimeoutException ex) {
            throw new EcuErrorResultException("Não foi possível apagar a memória. Tente novamente...");
        }

        if (!verificarCrcBootloader(resposta)) {
            throw new EcuErrorResultException("CRC da resposta não confere. Tente novamente...");
        }
    }

    public void gravarDadosMemoriaFlashBootloader(int enderecoInicial, byte[] dados, ProgressoListener progressoListener) throws Exception {
        // Cada pacote enviado leva até 56 bytes de dados (14 palavras de 4 bytes)
        int qtdInteracoes = dados.length / 56;
        // 120 bytes give 2 full packets and a remainder of 8, so 3 packets, the last declaring 2
        // words. A remainder that is not a multiple of 4, such as 10, declares 2 words although
        // all 10 bytes are copied.
        int restoInteracao = dados.length % 56;
        if (restoInteracao > 0) {
            qtdInteracoes++;
        }

        int endereco = enderecoInicial;
        for (int i = 0; i < qtdInteracoes; i++) {
            int qtdPacotes = 14;
            if (i == qtdInteracoes - 1 && restoInteracao > 0) {
                qtdPacotes = restoInteracao / 4;
            }

            // The address is sent little-endian in three bytes, so bits above 23 are dropped; it
            // advances by the words written, so a start of 0x1000 is followed by 0x1038.
            byte loEndereco = (byte) (endereco & 0xFF);
            byte hiEndereco = (byte) ((endereco >> 8) & 0xFF);
            byte upEndereco = (byte) ((endereco >> 16) & 0xFF);

            byte[] comando = new byte[64];
            comando[0] = (byte) 0x42;
            comando[1] = (byte) qtdPacotes;
            comando[2] = loEndereco;
            comando[3] = hiEndereco;
            comando[4] = upEndereco;

            int pos;
            // Unused positions of the last packet are filled with 0xFF.
            for (pos = 0; pos < 56; pos++) {
                int posMatriz = (i * 56) + pos;
                if (posMatriz >= dados.length) {
                    comando[5 + pos] = (byte) 0xFF;
                } else {
                    comando[5 + pos] = dados[posMatriz];
                }
            }

            calcularCrcBootloader(comando);
            byte[] resposta = new byte[64];

            try {
                Thread.sleep(1);
                new Comando(
                        (disp) -> {
                            disp.enviarComando(comando);
                        },
                        (resp) -> {
                            if (resp[0] == 0x72 && resp[60] == 0x57) {
                                System.arraycopy(resp, 0, resposta, 0, 64);
                                return OpcaoRespostaEnum.LOCALIZADO;
                            } else {
                                return OpcaoRespostaEnum.NAO_LOCALIZADO;
                            }
                        }).timeout(5000).enviar();
            } catch (TimeoutException ex) {
                throw new EcuErrorResultException("Não recebeu confirmação de gravar a memória. Tente novamente...");
            }

            // Notificar progresso
            if (progressoListener != null) {
                // Progress is reported before the reply is checked and counts finished packets
                // from zero: with 3 packets it reports 0, 33 and 66 and never 100.
                int porcentagem = (i * 100) / qtdInteracoes;
                progressoListener.registrarProgresso(i, qtdInteracoes, porcentagem);
            }

            if (!verificarCrcBootloader(resposta)) {
                throw new EcuErrorResultException("CRC da resposta não confere. Tente novamente...");
            }

            if (resposta[60] != 0x57) {
                throw new EcuErrorResultException("Não foi possível gravar a memória. Tente novamente...");
            }

            endereco = endereco + (qtdPacotes * 4);
        }
    }

    public void gravarVersaoBootloader(int versaoSoftware, Date dataAtualizacao) throws Exception {
        GregorianCalendar dataBase = new GregorianCalendar(2013, 0, 1);
        // Whole days since the base date, truncated; only the low 16 bits are sent, so 400 days
        // gives 0x90 and 0x01.
        long qtdDias = (dataAtualizacao.getTime() - dataBase.getTime().getTime()) / 86400000l;

        byte loDataAtualizacao = (byte) (qtdDias & 0xFF);
        byte hiDataAtualizacao = (byte) ((qtdDias >> 8) & 0xFF);

        byte[] comando = new byte[64];
        comando[0] = (byte) 0x42;
        comando[1] = (byte) 0x46;
        comando[2] = (byte) versaoSoftware;
        comando[3] = (byte) 0x00;
        comando[4] = loDataAtualizacao;
        comando[5] = hiDataAtualizacao;
        calcularCrcBootloader(comando);

        byte[] resposta = new byte[64];
        try {
            new Comando(
                    (disp) -> {
                        disp.enviarComando(comando);
                    },
                    (resp) -> {
                        if (resp[0] == 0x72 && resp[60] == 0x46) {
                            System.arraycopy(resp, 0, resposta, 0, 64);
                            return OpcaoRespostaEnum.LOCALIZADO;
                        } else {
                            return OpcaoRespostaEnum.NAO_LOCALIZADO;
                        }
                    }).enviar();
        } catch (TimeoutException ex) {
            throw new EcuErrorResultException("Não obteve resposta ao gravar versão. Tente novamente...");
        }

        if (!verificarCrcBootloader(resposta)) {
            throw new EcuErrorResultException("CRC da resposta não confere. Tente novamente...");
        }
    }

    public void sairDoBootloader() throws Exception {
        // Same packet form as the other bootloader commands; the null response check means no
        // reply is matched.
        new Comando((disp) -> {
            byte[] comando = new byte[64];
            comando[0] = (byte) 0x42;
            comando[1] = (byte) 0x4A;
            calcularCrcBootloader(comando);
            disp.enviarComando(comando);
        }, null).enviar();
    }
    
    // CRC dos primeiros 61 bytes, gravado nos bytes 61 a 63 (lo, hi, up)
    private void calcularCrcBootloader(byte[] comando) {
        // Each position p from 1 to 61 adds v + p + v·p for its byte value v. An all-zero packet
        // gives 1891, stored as 0x63, 0x07, 0x00, and a first byte of 0x42 adds 132 for 2023. The
        // largest possible sum, 499651, fits in the three bytes.
        int crcCalculado = 0;
        for (int posicao = 1; posicao <= 61; posicao++) {
            int valorPosicao = comando[posicao - 1] & 0xFF;
            crcCalculado = crcCalculado + valorPosicao + posicao + (valorPosicao * posicao);
        }
        comando[61] = (byte) (crcCalculado & 0xFF);
        comando[62] = (byte) ((crcCalculado >> 8) & 0xFF);
        comando[63] = (byte) ((crcCalculado >> 16) & 0xFF);
    }

    /**
     * Recomputes the same sum over bytes 0 to 60 of a reply and compares it with bytes 61 to 63.
     */
    private boolean verificarCrcBootloader(byte[] resposta) {
        int crcCalculado = 0;
        for (int posicao = 1; posicao <= 61; posicao++) {
            int valorPosicao = resposta[posicao - 1] & 0xFF;
            crcCalculado = crcCalculado + valorPosicao + posicao + (valorPosicao * posicao);
        }

        byte lo = (byte) (crcCalculado & 0xFF);
        byte hi = (byte) ((crcCalculado >> 8) & 0xFF);
        byte up = (byte) ((crcCalculado >> 16) & 0xFF);

        return resposta[61] == lo && resposta[62] == hi && resposta[63] == up;
    }

    /**
     * Opens the image update mode; a 0x4D, 0x4F reply within 5 s is success.
     */
    public void entrarModoBancoImagem() throws Exception {
        byte[] resposta = new byte[64];
        try {
            new Comando((disp) -> {
                byte[] comando = new byte[64];
                comando[0] = (byte) 0x4D;
                comando[1] = (byte) 0x49;
                disp.enviarComando(comando);
            },
            (resp) -> {
                if (resp[0] == 0x4D && resp[1] == 0x4F) {
                    System.arraycopy(resp, 0, resposta, 0, 64);
                    return OpcaoRespostaEnum.LOCALIZADO;
                } else {
                    return OpcaoRespostaEnum.NAO_LOCALIZADO;
                }
            }).timeout(5000).enviar();
        } catch (TimeoutException ex) {
            throw new EcuErrorResultException("Não foi possível iniciar a atualização de imagens. Tente novamente...");
        }
    }
    
    /**
     * Closes the image update mode with the same acknowledgement as entrarModoBancoImagem.
     */
    public void sairModoBancoImagem() throws Exception {
        byte[] resposta = new byte[64];
        try {
            new Comando((disp) -> {
                byte[] comando = new byte[64];
                comando[0] = (byte) 0x4D;
                comando[1] = (byte) 0x46;
                disp.enviarComando(comando);
            },
            (resp) -> {
                if (resp[0] == 0x4D && resp[1] == 0x4F) {
                    System.arraycopy(resp, 0, resposta, 0, 64);
                    return OpcaoRespostaEnum.LOCALIZADO;
                } else {
                    return OpcaoRespostaEnum.NAO_LOCALIZADO;
                }
            }).timeout(5000).enviar();
        } catch (TimeoutException ex) {
            throw new EcuErrorResultException("Não foi possível finalizar a atualização das imagens. Tente novamente...");
        }

        if (resposta[0] != 0x4D || resposta[1] != 0x4F) {
            throw new EcuErrorResultException("Não foi possível finalizar a atualização das imagens. Tente novamente...");
        }
    }

//<editor-fold defaultstate="collapsed" desc="Leitura e Gravação de Dados na ECU">

    public void gravarPaginaBootLoaderEcu(final byte[] conteudo, final int pagina) throws Exception {
        // Sends one page in nine packets with sub-command bytes 49 to 57, each carrying up to 62
        // content bytes at positions 2 to 63. The checksum is a plain sum of the unsigned content
        // bytes. On any failure the method waits 1 s, sends an all-zero packet, waits 1 s more and
        // resends the whole page, up to five times.
        byte subComando = 49;
        int pos = 0;
        long crc = 0L;
        for (int conta = 1; conta < 10; conta++) {//loop de envio para na página
            final byte[] comando = new byte[64];
            comando[0] = 77;
            comando[1] = subComando++;
            for (int aux = 2; aux <= 63 && pos < conteudo.length; aux++) {
                byte valor = conteudo[pos++];
                comando[aux] = valor;
                crc += valor & 0xFF;
            }
            // The ninth packet ends with the sum big-endian in bytes 59 to 61 and the page number
            // in 62 to 63. For a 512-byte page the ninth packet carries its last 16 bytes in 2 to
            // 17, leaving room for this trailer. 512 bytes of 0xFF sum to 130560, sent as 0x01,
            // 0xFE, 0x00.
            if (conta == 9) {
                comando[59] = (byte) ((crc >> 16) & 0xFF);
                comando[60] = (byte) ((crc >> 8) & 0xFF);
                comando[61] = (byte) (crc & 0xFF);
                comando[62] = (byte) ((pagina >> 8) & 0xFF);
                comando[63] = (byte) (pagina & 0xFF);
            }
            final boolean executar2Leituras = (conta == 9); //só quando for o último envio
            final byte[][] resposta = new byte[2][64];
            try {
                new Comando(disp -> disp.enviarComando(comando), new ComandoResposta() {
                    private boolean recebeuMO = false;
                    private boolean recebeuMW = false;

                    @Override
                    public OpcaoRespostaEnum verificarResposta(final byte[] resp) {
                        // On the ninth packet both an MO and an MW reply must arrive, in either
                        // order; any other reply starting with 77 ends the wait and is judged
                        // below.
                        if (resp[0] == 77 && executar2Leituras) {//mensagem para (M) e executar 2 leituras
                            switch (resp[1]) {
                                case 79://MO
                                    System.arraycopy(resp, 0, resposta[0], 0, 64);
                                    recebeuMO = true;
                                    break;
                                case 87://MW
                                    if (!recebeuMO) {
                                        System.out.println("MW antes MO");
                                    }
                                    System.arraycopy(resp, 0, resposta[1], 0, 64);
                                    recebeuMW = true;
                                    break;
                                default:
                                    System.out.println("Não MW ou MO");
                                    System.arraycopy(resp, 0, resposta[0], 0, 64);
                                    return OpcaoRespostaEnum.LOCALIZADO;
                            }
                            if (recebeuMO && recebeuMW) {//MO + MW
                                return OpcaoRespostaEnum.LOCALIZADO;
                            }
                            return OpcaoRespostaEnum.NAO_LOCALIZADO;
                        } else {
                            if (resp[0] != 77) {
                                System.out.println("Não M");
                            }
                            // Earlier packets end on a single reply starting with 77 that is not
                            // MW, or on one starting with 35.
                            if (resp[0] == 77 && resp[1] != 87 || resp[0] == 35) {//só aceita uma única msg (M que não seja MW, ou #)
                                System.arraycopy(resp, 0, resposta[0], 0, 64);
                                return OpcaoRespostaEnum.LOCALIZADO;
                            }
                        }
                        return OpcaoRespostaEnum.NAO_LOCALIZADO;
                    }
                }).enviar();
            } catch (TimeoutException ex) {
                throw new EcuErrorResultException("Confirmação de gravação das Imagens não recebido na memória. Tente novamente...");
            }
            // Without an MO reply the page is resent. After the ninth packet a missing MW also
            // resends it, since it means the page was not stored.
            if (resposta[0][0] == 77 && resposta[0][1] == 79) {//MO
                if (executar2Leituras) {//verificar se as paginas foram escritas na memória
                    if (resposta[1][0] != 77 || resposta[1][1] != 87) {//MW
                        if (qtdTentativasGravarPaginaImagem < 5) {
                            Thread.sleep(1000);
                            dispositivo.enviarComando(new byte[64]);
                            Thread.sleep(1000);
                            System.out.println("Reentry GBI 2l");
                            qtdTentativasGravarPaginaImagem++;
                            gravarPaginaBootLoaderEcu(conteudo, pagina);
                            return;
                        } else {
                            qtdTentativasGravarPaginaImagem = 0;
                            throw new EcuErrorResultException("Imagens não gravadas na memória. Tente novamente...");
                        }
                    }
                    Thread.sleep(2);
                    // The count is cleared only once the whole page is confirmed, so the limit of
                    // five applies to consecutive failures of the page.
                    qtdTentativasGravarPaginaImagem = 0;
                }
            } else {
                if (qtdTentativasGravarPaginaImagem < 5) {//máximo 5 tentativas
                    Thread.sleep(1000);
                    dispositivo.enviarComando(new byte[64]);
                    Thread.sleep(1000);
                    System.out.println("Reentry GBI");
                    qtdTentativasGravarPaginaImagem++;
                    gravarPaginaBootLoaderEcu(conteudo, pagina);
                    return;
                } else {
                    qtdTentativasGravarPaginaImagem = 0;
                    throw new EcuErrorResultException("Imagens não gravadas na memória. Tente novamente...");
                }
            }
        }
    }
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="Metodos Privados">

    private void travarVersaoSoftwareEcu() throws EcuException {
        // Accepted versions are 60 to 254, with a map edition up to 30. Below 21 the software is
        // unsupported, and 21 to 59 or 255 counts as too old. Version 62 with edition 31 throws
        // the edition error showing 0.30 against 0.31.
        if (versaoSoftwareEcu < 21) {
            throw new EcuVersionNotSuportedException();
        } else if (versaoSoftwareEcu < 60 || versaoSoftwareEcu == 255 || versaoSoftwareEcu == 0) {
            throw new EcuVersionOlderException();
        } else if (versaoEdicaoMapa > 30) {
            throw new EcuEditionOlderMapException(String.format("Necessário atualizar o ECU Manager.\n"
                    + " - Versão da edição de mapa suportado: 0.%02d\n"
                    + " - Versão na ECU: 0.%02d", 30, versaoEdicaoMapa));
        }
    }
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="Datalogger">

    public void dataloggerDelay(final int nivelAtraso) throws Exception {
        // Sends the delay level with no reply expected and prints it; dataloggerLerLog raises the
        // level on each retry.
        new Comando((DispositivoUsb disp) -> {
            final byte[] comando = new byte[64];
            comando[0] = 76;//L
            comando[1] = 87;//W
            comando[2] = (byte) nivelAtraso;
            disp.enviarComando(comando);
        }, null).enviar();
        System.out.println(nivelAtraso);
    }

    /**
     * Cancels a transmission and waits for 76, 70 in reply.
     */
    public void dataloggerCancelaTransmissao() throws Exception {
        try {
            new Comando((DispositivoUsb disp2) -> {
                final byte[] comando = new byte[64];
                comando[0] = 76;//L
                comando[1] = 81;//Q
                disp2.enviarComando(comando);
            }, getResposta -> {
                if (getResposta[0] == 76 && getResposta[1] == 70) {// L / F
                    return OpcaoRespostaEnum.LOCALIZADO;
                }
                return OpcaoRespostaEnum.NAO_LOCALIZADO;
            }).enviar();
        } catch (TimeoutException ex) {
            throw new EcuErrorResultException("Não foi possivel cancelar a trasmissão do Datalogger. Tente novamente...");
        }
    }

    /**
     * Lists the stored logs. The delay is set to 50, then directory entries with 76 as the second
     * byte are gathered until their count matches the total carried by the packet with 69, which
     * is kept last. Timeouts, a missing total or a count mismatch each retry, sharing one counter
     * that allows three retries. Entries are parsed by popularLogEcu and sorted by log number, so
     * the order they arrive in does not matter.
     */
    public List<LogEcu> dataloggerCarregarLogs() throws Exception {
        dataloggerDelay(50);
        final List<byte[]> resposta = new Vector<>();
        final AtomicInteger qtdLogisTotais = new AtomicInteger();
        final AtomicInteger qtdLogsLidos = new AtomicInteger();
        try {
            new Comando(disp -> {
                final byte[] comando = new byte[64];
                comando[0] = 76;//L
                comando[1] = 68;//D
                disp.enviarComando(comando);
            }, resp -> {
                if (resp[0] == 69 && resp[1] == 73) {
                    //E I
                    resposta.add(0, resp.clone());
                    return OpcaoRespostaEnum.LOCALIZADO;
                } else if (resp[0] == 69 && resp[1] == 68) {
                    //E D
                    resposta.add(0, resp.clone());
                    return OpcaoRespostaEnum.LOCALIZADO;
                } else if (resp[0] == 76) {
                    switch (resp[1]) {
                        // Before the total is known entries are appended; afterwards they are
                        // inserted before the last two entries, so the packet with the total stays
                        // at the end.
                        case 76:
                            qtdLogsLidos.getAndIncrement();
                            if (qtdLogisTotais.get() > 0) {
                                //qtd de Logs já sabida
                                resposta.add(resposta.size() - 2, resp.clone());
                                if (qtdLogisTotais.get() == qtdLogsLidos.get()) {
                                    return OpcaoRespostaEnum.LOCALIZADO;
                                }
                            } else {
                                //qtd de Logs desconhecida
                                resposta.add(resp.clone());
                                return OpcaoRespostaEnum.CONTINUA;
                            }
                            break;
                        case 69:
                            qtdLogisTotais.set((resp[2] & 0xFF));
                            resposta.add(resposta.size(), resp.clone());
                            if (qtdLogisTotais.get() == qtdLogsLidos.get()) {
                                return OpcaoRespostaEnum.LOCALIZADO;
                            }
                            return OpcaoRespostaEnum.CONTINUA;
                        // The packet with 83 goes to the front and keeps the exchange open.
                        case 83:
                            resposta.add(0, resp.clone());
                            return OpcaoRespostaEnum.CONTINUA;
                    }
                }
                return OpcaoRespostaEnum.NAO_LOCALIZADO;
            }).timeout(4000).enviar();
        } catch (TimeoutException ex) {
            if (qtdTentativasListarLogsDatalogger < 3) {
                qtdTentativasListarLogsDatalogger++;
                return dataloggerCarregarLogs();//reenvia
            } else {
                qtdTentativasListarLogsDatalogger = 0;
                throw new EcuErrorResultException("Leitura dos diretórios dos logs não recebida. Tente novamente...");
            }
        }
        final int qtdRespostas = resposta.size();
        // The first element is checked for the edit and password replies because the handler puts
        // those at index 0.
        if (resposta.get(0)[0] == 69 && resposta.get(0)[1] == 68) {
            //E D = Ecu aberta para edição
            throw new EcuEmEdicaoException();
        } else if (resposta.get(0)[0] == 69 && resposta.get(0)[1] == 73) {
            //E I = Ecu Travada senha
            if (new TelaSenha().abrir()) {
                return dataloggerCarregarLogs();
            } else {
                throw new EcuMapaBloqueadoException();
            }
        } else if (resposta.get(qtdRespostas - 1)[1] != 69) {
            //não recebeu resposta da Ecu
            if (qtdTentativasListarLogsDatalogger < 3) {
                qtdTentativasListarLogsDatalogger++;
                Thread.sleep(500);
                return dataloggerCarregarLogs();
            } else {
                qtdTentativasListarLogsDatalogger = 0;
                throw new EcuErrorResultException("Leitura dos diretórios dos logs não recebida. Tente novamente...");
            }
        } else {
            //recebeu resposta da Ecu
            int qtdLogs = 0;
            for (final byte[] resp : resposta) {
                if (resp[1] == 76) {
                    qtdLogs++;
                }
            }
            // Byte 2 of the total packet is compared with the entries counted; 5 announced and 4
            // received triggers a retry after 500 ms.
            if ((resposta.get(qtdRespostas - 1)[2] & 0xFF) != qtdLogs) {
                //não recebeu todos os logs existentes.
                if (qtdTentativasListarLogsDatalogger < 3) {
                    qtdTentativasListarLogsDatalogger++;
                    Thread.sleep(500);
                    return dataloggerCarregarLogs();
                } else {
                    qtdTentativasListarLogsDatalogger = 0;
                    throw new EcuErrorResultException("Leitura dos diretórios dos logs não recebida. Tente novamente...");
                }
            }
            qtdTentativasListarLogsDatalogger = 0;
            final List<LogEcu> logs = new ArrayList<>();
            for (final byte[] resp : resposta) {
                if (resp[1] == 76) {
                    final LogEcu log = popularLogEcu(resp);
                    logs.add(log);
                }
            }
            logs.sort(Comparator.comparingInt(LogEcu::getNumLog));
            return logs;
        }
    }

    public void dataloggerExcluirLog(final int numLog, final int numFisico) throws Exception {
        // Deletes a log inside edit mode. The log number goes little-endian in bytes 2 and 3, so
        // 300 becomes 0x2C and 0x01, and the physical number goes in byte 4. All replies starting
        // with 76 are kept until 76, 88 arrives, within 15 s. A last reply with 78 in byte 5 means
        // the deletion failed.
        entrarModoEdicao();
        final List<byte[]> resposta = new Vector<>();
        try {
            new Comando(disp -> {
                final int lo = numLog & 0xFF;
                final int hi = (numLog >> 8) & 0xFF;
                final byte[] comando = new byte[64];
                comando[0] = 76;//L
                comando[1] = 65;//A
                comando[2] = (byte) lo;
                comando[3] = (byte) hi;
                comando[4] = (byte) numFisico;
                disp.enviarComando(comando);
            }, resp -> {
                if (resp[0] == 69 && resp[1] == 73) {
                    //E I
                    resposta.add(resp.clone());
                    return OpcaoRespostaEnum.LOCALIZADO;
                } else if (resp[0] == 69 && resp[1] == 68) {
                    //E D
                    resposta.add(resp.clone());
                    return OpcaoRespostaEnum.LOCALIZADO;
                } else if (resp[0] == 76) {
                    resposta.add(resp.clone());
                    if (resp[1] == 88) { //X
                        return OpcaoRespostaEnum.LOCALIZADO;
                    } else {
                        return OpcaoRespostaEnum.CONTINUA;
                    }
                }
                return OpcaoRespostaEnum.NAO_LOCALIZADO;
            }).timeout(15000).enviar();
        } catch (TimeoutException ex) {
            throw new EcuErrorResultException("Log não foi excluído. Tente novamente...");
        }
        sairModoEdicao();
        if (resposta.get(0)[0] == 69 && resposta.get(0)[1] == 68) {
            //E D = Ecu aberta para edição
            throw new EcuEmEdicaoException();
        } else if (resposta.get(0)[0] == 69 && resposta.get(0)[1] == 73) {
            //E I = Ecu Travada senha
            if (new TelaSenha().abrir()) {
                dataloggerExcluirLog(numLog, numFisico);
            } else {
                throw new EcuMapaBloqueadoException();
            }
        } else if (resposta.get(resposta.size() - 1)[5] == 78) {
            //L 0 X N
            throw new EcuErrorResultException("Log não foi excluído");
        }
    }

    public void dataloggerFormatarEcu(final boolean resetarSeqNumerica) throws Exception {
        // Formats the log memory inside edit mode, sending 83 to reset the log numbering and 78 to
        // keep it. Replies starting with 76 are kept until the one with 73, and 78 in byte 3 of
        // the last reply means failure.
        entrarModoEdicao();
        final List<byte[]> resposta = new Vector<>();
        try {
            new Comando(disp -> {
                final byte[] comando = new byte[64];
                comando[0] = 76;//L
                comando[1] = 66;//B
                comando[2] = (byte) (resetarSeqNumerica ? 83 : 78);
                disp.enviarComando(comando);
            }, resp -> {
                if (resp[0] == 69 && resp[1] == 73) {
                    //E I
                    resposta.add(resp.clone());
                    return OpcaoRespostaEnum.LOCALIZADO;
                } else if (resp[0] == 69 && resp[1] == 68) {
                    //E D
                    resposta.add(resp.clone());
                    return OpcaoRespostaEnum.LOCALIZADO;
                } else if (resp[0] == 76) {
                    resposta.add(resp.clone());
                    if (resp[1] == 73) { //I
                        return OpcaoRespostaEnum.LOCALIZADO;
                    } else {
                        return OpcaoRespostaEnum.CONTINUA;
                    }
                }
                return OpcaoRespostaEnum.NAO_LOCALIZADO;
            }).enviar();
        } catch (TimeoutException ex) {
            throw new EcuErrorResultException("Não obteve resposta ao solicitar a formatação da memória dos logs. Tente novamente...");
        }
        sairModoEdicao();
        if (resposta.get(0)[0] == 69 && resposta.get(0)[1] == 68) {
            //E D = Ecu aberta para edição
            throw new EcuEmEdicaoException();
        } else if (resposta.get(0)[0] == 69 && resposta.get(0)[1] == 73) {
            //E I = Ecu Travada senha
            if (new TelaSenha().abrir()) {
                dataloggerFormatarEcu(resetarSeqNumerica);
            } else {
                throw new EcuMapaBloqueadoException();
            }
        } else if (resposta.get(resposta.size() - 1)[3] == 78) {
            //L 0 D N
            throw new EcuErrorResultException("Não obteve resposta ao solicitar a formatação da memória dos logs. Tente novamente...");
        }
    }

    public StatusDataloggerEcu dataloggerGetStatus() throws Exception {
        // Reads the datalogger status inside edit mode from the reply with 76, 72, applying the
        // no-communication check to every reply. Besides filling the result, it overwrites
        // mapaAtual, nomeModulo and nomeMapa from the same byte positions as the identification
        // reply.
        entrarModoEdicao();
        final List<byte[]> resposta = new Vector<>();
        try {
            new Comando(disp -> {
                final byte[] comando = new byte[64];
                comando[0] = 76;//L
                comando[1] = 77;//M
                disp.enviarComando(comando);
            }, resp -> {
                tratarMonitorSemComunicacaoEcu(resp);
                if (resp[0] == 69 && resp[1] == 73) {
                    //E I
                    resposta.add(resp.clone());
                    return OpcaoRespostaEnum.LOCALIZADO;
                } else if (resp[0] == 69 && resp[1] == 68) {
                    //E D
                    resposta.add(resp.clone());
                    return OpcaoRespostaEnum.LOCALIZADO;
                } else if (resp[0] == 76) {
                    if (resp[1] == 72) {//H
                        resposta.add(resp.clone());
                        return OpcaoRespostaEnum.LOCALIZADO;
                    }
                }
                return OpcaoRespostaEnum.NAO_LOCALIZADO;
            }).timeout(4000).enviar();
        } catch (TimeoutException ex) {
            throw new EcuErrorResultException("Não obteve resposta ao solicitar o status do Datalogger. Tente novamente...");
        }
        sairModoEdicao();
        if (resposta.get(0)[0] == 69 && resposta.get(0)[1] == 68) {
            //E D = Ecu aberta para edição
            throw new EcuEmEdicaoException();
        } else if (resposta.get(0)[0] == 69 && resposta.get(0)[1] == 73) {
            //E I = Ecu Travada senha
            if (new TelaSenha().abrir()) {
                return dataloggerGetStatus();
            } else {
                throw new EcuMapaBloqueadoException();
            }
        } else {
            int lo;
            int hi;
            int up;
            int valor;
            final int lastPos = resposta.size() - 1;
            final StatusDataloggerEcu status = new StatusDataloggerEcu();
            status.setStatus(resposta.get(lastPos)[2]);
            // Memory sizes are three-byte little-endian: bytes 3 to 5 of 00 10 00 give 4096.
            lo = resposta.get(lastPos)[3] & 0xFF;
            hi = resposta.get(lastPos)[4] & 0xFF;
            up = resposta.get(lastPos)[5] & 0xFF;
            valor = up;
            valor = valor << 8;
            valor = valor | hi;
            valor = valor << 8;
            valor = valor | lo;
            status.setQtdTotalMemoria(valor);
            //qtd de memória disponivel
            lo = resposta.get(lastPos)[6] & 0xFF;
            hi = resposta.get(lastPos)[7] & 0xFF;
            up = resposta.get(lastPos)[8] & 0xFF;
            valor = up;
            valor = valor << 8;
            valor = valor | hi;
            valor = valor << 8;
            valor = valor | lo;
            status.setQtdMemoriaDisponivel(valor);
            //quantidade total diretórios
            status.setQtdTotalDiretorios((resposta.get(lastPos)[9] & 0xFF));
            //quantidade diretórios livres
            status.setQtdDiretoriosLivres((resposta.get(lastPos)[10] & 0xFF));
            //identificação Mapa atual da Ecu
            mapaAtual = resposta.get(lastPos)[41] & 0xFF;
            status.setMapaAtual(mapaAtual);
            //Nome do módulo
            final StringBuilder nomeModuloSB = new StringBuilder();
            for (int i = 16; i <= 31; i++) {
                nomeModuloSB.append((char) resposta.get(lastPos)[i]);
            }
            this.nomeModulo = NomesUtil.tratarNomeModulo(nomeModuloSB.toString());
            status.setNomeModulo(this.nomeModulo);
            //Nome do Mapa atual
            final StringBuilder nomeMapaSB = new StringBuilder();
            for (int i = 42; i <= 55; i++) {
                nomeMapaSB.append((char) resposta.get(lastPos)[i]);
            }
            this.nomeMapa = NomesUtil.tratarNomeMapa(nomeMapaSB.toString());
            status.setNomeMapa(this.nomeMapa);
            //Último sequencial de Log
            lo = resposta.get(lastPos)[32] & 0xFF;
            hi = resposta.get(lastPos)[33] & 0xFF;
            valor = 0;
            valor = valor | hi;
            valor = valor << 8;
            valor = valor | lo;
            status.setSeqUltimoLog(valor);
            return status;
        }
    }
//</editor-fold>

    public void dataloggerAlterarSeqNumerica(final int novaSequencia) throws Exception {
        // Changes the log numbering inside edit mode, sending the new value little-endian in bytes
        // 2 and 3. Replies starting with 0x4C are kept until one with 0x4F; success needs 0x53 in
        // byte 4 of the last reply.
        entrarModoEdicao();

        final List<byte[]> resposta = new Vector<>();

        try {
            new Comando(disp -> {
                int lo = novaSequencia & 0xFF;
                int hi = (novaSequencia >> 8) & 0xFF;
                byte[] comando = new byte[64];
                comando[0] = 0x4C;
                comando[1] = 0x4E;
                comando[2] = (byte)lo;
                comando[3] = (byte)hi;
                disp.enviarComando(comando);
            }, resp -> {
                tratarMonitorSemComunicacaoEcu(resp);
                if (resp[0] == 0x45 && resp[1] == 0x49) {
                    resposta.add(resp.clone());
                    return OpcaoRespostaEnum.LOCALIZADO;
                }
                else if (resp[0] == 0x45 && resp[1] == 0x44) {
                    resposta.add(resp.clone());
                    return OpcaoRespostaEnum.LOCALIZADO;
                }
                else if (resp[0] == 0x4C) {
                    resposta.add(resp.clone());
                    if (resp[1] != 0x4F) {
                        return OpcaoRespostaEnum.CONTINUA;
                    } else {
                        return OpcaoRespostaEnum.LOCALIZADO;
                    }
                }

                return OpcaoRespostaEnum.NAO_LOCALIZADO;
            }).enviar();
        } catch (TimeoutException ex) {
            throw new EcuErrorResultException("Não obteve resposta ao reiniciar a sequência numérica. Tente novamente...");
        }

        sairModoEdicao();

        if (resposta.get(0)[0] == 0x45 && resposta.get(0)[1] == 0x44) {
            throw new EcuEmEdicaoException();
        }
        else if (resposta.get(0)[0] == 0x45 && resposta.get(0)[1] == 0x49) {
            if (new TelaSenha().abrir()) {
                dataloggerAlterarSeqNumerica(novaSequencia);
            }
            else {
                throw new EcuMapaBloqueadoException();
            }
            return;
        }

        if (resposta.get(resposta.size() - 1)[4] != 0x53) {
            throw new EcuErrorResultException("Não foi possível reiniciar a sequência numérica. Tente novamente...");
        }
    }

    /**
     * Downloads one log. Data arrives in pages of packets, each page closed by a checksum packet
     * that this method answers with an acceptance or a rejection, so the device can resend
     * rejected pages. Accepted pages are kept after the header and before the final packet; the
     * data is then rebuilt and its packet count compared with the one the final packet announces.
     * The device runs in datalogger mode for the whole exchange and leaves it in finally.
     */
    public LogEcu dataloggerLerLog(final int numLog
                                 , final int numFisico
                                 , final DataloggerLoaderNotifier notifier) throws Exception {

        final List<byte[]> resposta = new Vector<>();
        final AtomicBoolean pedeSenha = new AtomicBoolean(false);
        final AtomicBoolean abortado = new AtomicBoolean(false);

        try {
            new Comando(disp -> {
                int lo = numLog & 0xFF;
                int hi = (numLog >> 8) & 0xFF;
                byte[] comando = new byte[64];
                comando[0] = 0x4C;
                comando[1] = 0x52;
                comando[2] = (byte)lo;
                comando[3] = (byte)hi;
                comando[4] = (byte)numFisico;
                disp.enviarComando(comando);
                // The mode switch comes after the request is sent.
                dispositivo.setDatalogger(true);
            }, new ComandoResposta() {

                private int qtdTotalPacotes = 0;
                private int posPacotes = 0;
                private long checksum = 0;
                private int contadorTransmissao = 0;
                private boolean ordemErrada = false;
                private List<byte[]> pagina = new ArrayList<>();

                @Override
                public OpcaoRespostaEnum verificarResposta(byte[] resp) throws Exception {

                    if (resp[0] == 0x45 && resp[1] == 0x49) {
                        pedeSenha.set(true);
                        return OpcaoRespostaEnum.LOCALIZADO;
                    }
                    else if (resp[0] == 0x45 && resp[1] == 0x44) {
                        throw new EcuEmEdicaoException();
                    }
                    else if (resp[0] == 0x4C && resp[1] == 0x50) {
                        qtdTentativasBaixarLogsDatalogger = 0;
                        throw new EcuErrorResultException("Log solicitado não existe");
                    }
                    else if (resp[0] == 0x4C && resp[1] == 0x56) {
                        // Expected packets, used only for progress: each full 524-byte block
                        // counts 9 packets, the rest one per 60 bytes, rounded up. 1000 samples of
                        // 20 bytes make 20000 bytes: 38 blocks give 342, the remaining 88 bytes
                        // add 1 for 60 and 1 for the last 28, so 344.
                        int qtdBytesPorAmostra = (int)resp[5] & 0xFF;
                        int _lo = (int)resp[6] & 0xFF;
                        int _hi = (int)resp[7] & 0xFF;
                        int _up = (int)resp[8] & 0xFF;
                        int _valor = _up; _valor <<= 8; _valor |= _hi; _valor <<= 8; _valor |= _lo;
                        int qtdAmostras = _valor;
                        int bytesAmostra = qtdAmostras * qtdBytesPorAmostra;
                        qtdTotalPacotes = ((bytesAmostra / 524) * 9);
                        qtdTotalPacotes += ((bytesAmostra % 524) / 60);
                        if (((bytesAmostra % 524) % 60) > 0) {
                            qtdTotalPacotes++;
                        }
                    }

                    if (notifier != null) {
                        if (resp[0] == 0x4C && resp[1] == 0x5A) {
                            posPacotes++;
                            notifier.notify(posPacotes, qtdTotalPacotes);
                        }

                        // The abort request is sent again on every reply while the notifier asks
                        // to abort; the exchange goes on until the final packet or the timeout,
                        // and the method then returns null.
                        if (notifier.isAbortar()) {
                            try {
                                byte[] comando = new byte[64];
                                comando[0] = 0x4C;
                                comando[1] = 0x51;
                                dispositivo.enviarComando(comando);
                                abortado.set(true);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    if (resp[0] == 0x4C && (resp[1] == 0x56 || resp[1] == 0x5A)) {
                        if (resp[1] == 0x56) {
                            resposta.add(0, resp);
                        }
                        else {

                            // Packets of a page are numbered from 1 in byte 63; any gap marks the
                            // page to be rejected, and each packet adds to the running checksum.
                            contadorTransmissao++;
                            checksum += calcularChecksumDatalogger(resp, contadorTransmissao);

                            int ordemTransmissao = (int)resp[63] & 0xFF;
                            if (ordemTransmissao != contadorTransmissao) {
                                ordemErrada = true;
                            }

                            pagina.add(resp);
                        }

                        return OpcaoRespostaEnum.CONTINUA;
                    }
                    else if (resp[0] == 0x4C && resp[1] == 0x63) {
                        // The page sum is three-byte little-endian. A match with correct order
                        // accepts the page and keeps its packets; otherwise the page is rejected,
                        // its packets are dropped and the progress count is rolled back by the
                        // page size.
                        int _lo = (int)resp[2] & 0xFF;
                        int _hi = (int)resp[3] & 0xFF;
                        int _up = (int)resp[4] & 0xFF;
                        int _valor = _up; _valor <<= 8; _valor |= _hi; _valor <<= 8; _valor |= _lo;
                        byte[] comando = new byte[64];
                        comando[0] = 0x4C;
                        if (_valor == checksum && !ordemErrada) {
                            comando[1] = 0x70; //p

                            resposta.addAll(pagina);
                        }
                        else {
                            comando[1] = 0x61; //a
                            System.out.println("DL Erro (La)");
                            posPacotes -= pagina.size();
                        }
                        dispositivo.enviarComando(comando);

                        pagina.clear();

                        checksum = 0;
                        contadorTransmissao = 0;
                        ordemErrada = false;

                        return OpcaoRespostaEnum.CONTINUA;
                    }
                    else if (resp[0] == 0x4C && resp[1] == 0x46) {
                        // The final packet is stored and an all-zero packet is sent before the
                        // exchange ends.
                        resposta.add(resp);
                        dispositivo.enviarComando(new byte[64]);
                        return OpcaoRespostaEnum.LOCALIZADO;
                    }

                    return OpcaoRespostaEnum.NAO_LOCALIZADO;
                }
            }).enviar();
        } catch (TimeoutException ex) {
            throw new EcuErrorResultException("Log não carregado. Tente novamente....");
        } finally {
            dispositivo.setDatalogger(false);
        }

        if (abortado.get()) {
            return null;
        }

        if (pedeSenha.get()) {
            if (new TelaSenha().abrir()) {
                return dataloggerLerLog(numLog, numFisico, notifier);
            }
            else {
                throw new EcuMapaBloqueadoException();
            }
        }
        else if (resposta.get(0)[0] == 0x4C && resposta.get(0)[1] == 0x56) {
            int qtdResp = resposta.size();
            // The final packet must be last; without it the download failed.
            if (resposta.get(qtdResp - 1)[0] != 0x4C || resposta.get(qtdResp - 1)[1] != 0x46) {
                qtdTentativasBaixarLogsDatalogger = 0;
                throw new EcuErrorResultException("Log não carregado. Tente novamente....");
            }
            else {

                LogEcu log = popularLogEcu(resposta.get(0));

                List<Byte> conteudo = new ArrayList<>();
                int qtdPacotesDados = 0;

                for (byte[] resp : resposta) {
                    if (resp[1] == 0x5A) {
                        // Byte 62 holds the count of useful bytes, so a value of 60 copies bytes 2
                        // to 61.
                        int posBytesUteis = resp[62] + 2;
                        for (int i=2; i<posBytesUteis; i++) {
                            conteudo.add(resp[i]);
                        }
                        qtdPacotesDados++;
                    }
                }

                log.setConteudoRaw(conteudo);

                int lo = (int)resposta.get(qtdResp - 1)[5] & 0xFF;
                int hi = (int)resposta.get(qtdResp - 1)[6] & 0xFF;
                int up = (int)resposta.get(qtdResp - 1)[7] & 0xFF;
                int valor = up;
                valor <<= 8;
                valor |= hi;
                valor <<= 8;
                valor |= lo;
                // The packet count from bytes 5 to 7 of the final packet must equal the data
                // packets kept. On a mismatch the delay grows by 15 per attempt, from 15 up to
                // 150, and the download repeats after 500 ms, up to ten times.
                if (qtdPacotesDados != valor) {
                    if (qtdTentativasBaixarLogsDatalogger < 10) {
                        qtdTentativasBaixarLogsDatalogger++;
                        dataloggerDelay(qtdTentativasBaixarLogsDatalogger * 15);
                        Thread.sleep(500);
                        return dataloggerLerLog(numLog, numFisico, notifier);
                    }
                    else {
                        qtdTentativasBaixarLogsDatalogger = 0;
                        throw new EcuErrorResultException("Log está faltando dados. Tente novamente...");
                    }
                }
                qtdTentativasBaixarLogsDatalogger = 0;

                // A final packet with 0x4E in byte 8 reports missing data even when the counts
                // match.
                if (resposta.get(qtdResp - 1)[8] == 0x4E) {
                    throw new EcuErrorResultException("Log está faltando dados. Tente novamente...");
                }

                log.processarValores();

                return log;
            }
        }
        qtdTentativasBaixarLogsDatalogger = 0;
        throw new EcuErrorResultException("Log não carregado. Tente novamente....");
    }

    /**
     * Each useful byte v adds (v + 1) times the packet's position in the page. Bytes 0x00 and 0x01
     * in the second packet add (0+1)·2 + (1+1)·2 = 6.
     */
    private long calcularChecksumDatalogger(byte[] pacote, int contadorTransmissao) {
        long checksum = 0;
        int posBytesUteis = pacote[62] + 2;
        for (int i=2; i<posBytesUteis; i++) {
            checksum += ((((int)pacote[i] & 0xFF) + 1) * contadorTransmissao);
        }
        return checksum;
    }

    /**
     * Layout shared by directory entries and the download header: log number little-endian in
     * bytes 2 and 3, rate in 4, bytes per sample in 5, three-byte little-endian sample count in 6
     * to 8 (E8 03 00 gives 1000), channels in 9 and physical number in 10.
     */
    private LogEcu popularLogEcu(byte[] dados) {

        int lo = (int)dados[2] & 0xFF;
        int hi = (int)dados[3] & 0xFF;
        int valor = hi; valor <<= 8; valor |= lo;

        LogEcu log = new LogEcu();
        log.setNumLog(valor);
        log.setFrequencia((int)dados[4] & 0xFF);
        log.setQtdBytesPorAmostra((int)dados[5] & 0xFF);

        lo = (int)dados[6] & 0xFF;
        hi = (int)dados[7] & 0xFF;
        int up = (int)dados[8] & 0xFF;
        valor = up; valor <<= 8; valor |= hi; valor <<= 8; valor |= lo;

        log.setQtdAmostras(valor);
        log.setNumeroCanais((int)dados[9] & 0xFF);
        log.setNumFisico((int)dados[10] & 0xFF);

        return log;
    }

    /**
     * Sends the monitoring request for the given type and waits 5 s for a reply starting with 0x2A
     * that echoes bytes 1 and 2. A timeout is only printed and leads to a null return. A constant
     * without a case here would be sent with bytes 1 and 2 at zero.
     */
    public byte[] lerMonitoramento(final MonitoramentoComandoEnum tipo) throws Exception {
        final byte[] comando = new byte[64];
        comando[0] = 0x24;
        switch (tipo) {
            case COMANDO_F1: comando[1] = 0x46; comando[2] = 0x31; break;
            case COMANDO_F2: comando[1] = 0x46; comando[2] = 0x32; break;
            case COMANDO_F3: comando[1] = 0x46; comando[2] = 0x33; break;
            case COMANDO_M1: comando[1] = 0x4D; comando[2] = 0x31; break;
            case COMANDO_S1: comando[1] = 0x53; comando[2] = 0x31; break;
            case COMANDO_D1: comando[1] = 0x44; comando[2] = 0x31; break;
            case COMANDO_D2: comando[1] = 0x44; comando[2] = 0x32; break;
            case COMANDO_D3: comando[1] = 0x44; comando[2] = 0x33; break;
            case COMANDO_C1: comando[1] = 0x43; comando[2] = 0x31; break;
            case COMANDO_C2: comando[1] = 0x43; comando[2] = 0x32; break;
            case COMANDO_N1: comando[1] = 0x4E; comando[2] = 0x31; break;
            case COMANDO_N2: comando[1] = 0x4E; comando[2] = 0x32; break;
            case COMANDO_N3: comando[1] = 0x4E; comando[2] = 0x33; break;
            case COMANDO_N4: comando[1] = 0x4E; comando[2] = 0x34; break;
        }

        final byte[] resposta = new byte[64];

        try {
            new Comando(disp -> disp.enviarComando(comando), resp -> {
                armazenarRespostaSemComunicacao(resposta);
                if (resp[0] == 0x2A && resp[1] == comando[1] && resp[2] == comando[2]) {
                    System.arraycopy(resp, 0, resposta, 0, 64);
                    return OpcaoRespostaEnum.LOCALIZADO;
                }

                return OpcaoRespostaEnum.NAO_LOCALIZADO;
            }).timeout(5000).enviar();
        } catch (TimeoutException ex) {
            System.out.println("<<Monit");
        }

        if (resposta[0] != 0x2A) {
            System.out.println(tipo.name() + " - Resposta do monitoramento inválida");
            return null;
        }

        return resposta;
    }

    /**
     * Same request bytes sent straight to the device, without waiting for or matching a reply.
     */
    public void lerMonitoramentoSemEspera(final MonitoramentoComandoEnum tipo) throws Exception {
        final byte[] comando = new byte[64];
        comando[0] = 0x24;
        switch (tipo) {
            case COMANDO_F1: comando[1] = 0x46; comando[2] = 0x31; break;
            case COMANDO_F2: comando[1] = 0x46; comando[2] = 0x32; break;
            case COMANDO_F3: comando[1] = 0x46; comando[2] = 0x33; break;
            case COMANDO_M1: comando[1] = 0x4D; comando[2] = 0x31; break;
            case COMANDO_S1: comando[1] = 0x53; comando[2] = 0x31; break;
            case COMANDO_D1: comando[1] = 0x44; comando[2] = 0x31; break;
            case COMANDO_D2: comando[1] = 0x44; comando[2] = 0x32; break;
            case COMANDO_D3: comando[1] = 0x44; comando[2] = 0x33; break;
            case COMANDO_C1: comando[1] = 0x43; comando[2] = 0x31; break;
            case COMANDO_C2: comando[1] = 0x43; comando[2] = 0x32; break;
            case COMANDO_N1: comando[1] = 0x4E; comando[2] = 0x31; break;
            case COMANDO_N2: comando[1] = 0x4E; comando[2] = 0x32; break;
            case COMANDO_N3: comando[1] = 0x4E; comando[2] = 0x33; break;
            case COMANDO_N4: comando[1] = 0x4E; comando[2] = 0x34; break;
        }
        dispositivo.enviarComando(comando);
    }

    /**
     * Reads map 0, which also marks the edit counter as -1, and writes the 2048 raw bytes to
     * mapa_novo.bin in the working directory, replacing any earlier file.
     */
    public void gravarMapaBasico() throws Exception {
        byte[] mapa = lerMapa();

        try (OutputStream stream = new FileOutputStream(new File("mapa_novo.bin"))) {
            stream.write(mapa);
            stream.flush();
        }
    }

    /**
     * Reads the map through lerMapaPowergrip and writes its 512 bytes to mapa_novo_powergrip.bin
     * in the working directory.
     */
    public void gravarMapaBasicoPowerGrip() throws Exception {
        byte[] mapa = lerMapaPowergrip();

        try (OutputStream stream = new FileOutputStream(new File("mapa_novo_powergrip.bin"))) {
            stream.write(mapa);
            stream.flush();
        }
    }

    public void resetDeFabrica() throws Exception {
        AtomicBoolean pedirSenha = new AtomicBoolean(false);

        try {
            // Fixed prefix followed by the serial in reverse order, bytes 3 to 0. A reply with
            // 0x4F, 0x4B in bytes 5 and 6 is success, whatever its first bytes.
            new Comando(disp -> {
                byte[] comando = new byte[64];
                comando[0] = 0x46;
                comando[1] = 0x41;
                comando[2] = 0x42;
                comando[3] = 0x52;
                comando[4] = 0x49;
                comando[5] = 0x43;
                comando[6] = 0x41;
                comando[7] = numSerie[3];
                comando[8] = numSerie[2];
                comando[9] = numSerie[1];
                comando[10] = numSerie[0];
                disp.enviarComando(comando);
            }, resp -> {
                if (resp[5] == 0x4F && resp[6] == 0x4B) {
                    return OpcaoRespostaEnum.LOCALIZADO;
                }

                if (resp[0] == 0x45 && resp[1] == 0x49) {
                    pedirSenha.set(true);
                    return OpcaoRespostaEnum.LOCALIZADO;
                }

                return OpcaoRespostaEnum.NAO_LOCALIZADO;
            }).enviar();
        } catch (TimeoutException ex) {
            throw new EcuErrorResultException("Falha na operação de reset de fabrica");
        }

        // After a correct password, lerMapaComum runs before the reset is repeated.
        if (pedirSenha.get()) {
            if (!new TelaSenha().abrir()) {
                throw new EcuMapaBloqueadoException();
            }

            lerMapaComum();

            resetDeFabrica();
        }
    }

    /**
     * CAN-network frame layout used by every redeCan method: 'R','T', product code in byte 2, the
     * serial's low 16 bits big-endian in bytes 3 and 4, an operation letter in byte 5 and
     * arguments in 6 to 9. A serial of 0x1234 is sent as 0x12, 0x34, and 70000 as 0x11, 0x70. This
     * call asks the module to enter its bootloader and waits for 0x50 in byte 5.
     */
    public void redeCanEntrarBootloader(final int codigoProduto, final int numSerie) throws Exception {
        try {
            new Comando(disp -> {
                int numSerieHi = (numSerie >> 8) & 0xFF;
                int numSerieLo = numSerie & 0xFF;

                byte[] comando = new byte[64];
                comando[0] = 0x52;
                comando[1] = 0x54;
                comando[2] = (byte)codigoProduto;
                comando[3] = (byte)numSerieHi;
                comando[4] = (byte)numSerieLo;
                comando[5] = 0x42;
                comando[6] = 0x00;
                comando[7] = 0x00;
                comando[8] = 0x00;
                comando[9] = 0x00;
                disp.enviarComando(comando);
            }, resp -> {
                if (resp[0] == 0x52 && resp[1] == 0x43 && resp[5] == 0x50) {
                    return OpcaoRespostaEnum.LOCALIZADO;
                }

                return OpcaoRespostaEnum.NAO_LOCALIZADO;
            }).enviar();
        } catch (TimeoutException ex) {
            throw new EcuErrorResultException("Falha na operação de Rede Can - Entrar em Bootloader");
        }
    }

    /**
     * Same frame with operation 0x58, waiting for 0x46 in byte 5.
     */
    public void redeCanSairBootloader(final int codigoProduto, final int numSerie) throws Exception {
        try {
            new Comando(disp -> {
                int numSerieHi = (numSerie >> 8) & 0xFF;
                int numSerieLo = numSerie & 0xFF;

                byte[] comando = new byte[64];
                comando[0] = 0x52;
                comando[1] = 0x54;
                comando[2] = (byte)codigoProduto;
                comando[3] = (byte)numSerieHi;
                comando[4] = (byte)numSerieLo;
                comando[5] = 0x58;
                comando[6] = 0x00;
                comando[7] = 0x00;
                comando[8] = 0x00;
                comando[9] = 0x00;
                disp.enviarComando(comando);
            }, resp -> {
                if (resp[0] == 0x52 && resp[1] == 0x43 && resp[5] == 0x46) {
                    return OpcaoRespostaEnum.LOCALIZADO;
                }

                return OpcaoRespostaEnum.NAO_LOCALIZADO;
            }).enviar();
        } catch (TimeoutException ex) {
            throw new EcuErrorResultException("Falha na operação de Rede Can - Sair do Bootloader");
        }
    }

	/**
	 * Asks one module to identify itself and reads the board id, software version and two status
	 * characters from bytes 6 to 9 of the 'S' reply.
	 */
	public DispositivoRedeCan redeCanIdentificarDispositivo(int codigoProduto, int numSerie) throws Exception {
		final byte[] resposta = new byte[64];
		final int numSerieHi = (numSerie >> 8) & 0x0FF;
		final int numSerieLo = (numSerie & 0x0FF);
		try {
			Comando cmd = new Comando(disp -> {
				byte[] comando = new byte[64];
				comando[0] = 'R';
				comando[1] = 'T';
				comando[2] = (byte) codigoProduto;
				comando[3] = (byte) numSerieHi;
				comando[4] = (byte) numSerieLo;
				comando[5] = 'A';
				comando[6] = 0;
				comando[7] = 0;
				comando[8] = 0;
				comando[9] = 0;
				disp.enviarComando(comando);
			}, resp -> {
				if (resp[0] == 'R' && //
						resp[1] == 'C' && //
						resp[5] == 'S') {
					System.arraycopy(resp, 0, resposta, 0, 64);
					return OpcaoRespostaEnum.LOCALIZADO;
				}
				return OpcaoRespostaEnum.NAO_LOCALIZADO;
			});
			cmd.enviar();
		} catch (TimeoutException ex) {
			throw new EcuErrorResultException("Falha na operação de Rede Can - Identificar dispositivo");
		}

		int idPlaca = resposta[6] & 0x0FF;
		int versaoSoftware = resposta[7] & 0x0FF;
		char bootloader = (char) resposta[8];
		char replicando = (char) resposta[9];

		DispositivoRedeCan disp = new DispositivoRedeCan();
		disp.setModuloCan(ModuloCan.getById(codigoProduto));
		disp.setNumSerieHi((byte) numSerieHi);
		disp.setNumSerieLo((byte) numSerieLo);
		disp.setIdPlaca(idPlaca);
		disp.setVersaoSofware(versaoSoftware);
		disp.setBootloader(bootloader);
		disp.setReplicando(replicando);

		return disp;
	}

	/**
	 * Broadcasts an identify query per ModuloCan with serial bytes 0xFF, 0xFF, each preceded by an
	 * all-zero packet and 30 ms apart. Each 'S' reply is added unless the same module and serial
	 * is already listed, and CONTINUA keeps collecting, so the 5 s timeout is the normal end and
	 * is swallowed.
	 */
	public List<DispositivoRedeCan> redeCanListarDispositivos() throws Exception {
		List<DispositivoRedeCan> lista = new ArrayList<>();
		try {
			new Comando(disp -> {
				int qtdDispositivos = ModuloCan.values().length;
				for (int i = 0; i < qtdDispositivos; i++) {
					byte[] comando = new byte[64];
					comando[0] = 'R';
					comando[1] = 'T';
					comando[2] = (byte) ModuloCan.values()[i].getId();
					comando[3] = (byte) 0x0FF;
					comando[4] = (byte) 0x0FF;
					comando[5] = 'A';
					comando[6] = 0;
					comando[7] = 0;
					comando[8] = 0;
					comando[9] = 0;
					disp.enviarComando(new byte[64]);
					disp.enviarComando(comando);
					Thread.sleep(30);
				}
			}, resp -> {
				if (resp[0] == 'R' && //
						resp[1] == 'C' && //
						resp[5] == 'S') {
					int codigoProduto = resp[2] & 0x0FF;
					byte numSerieHi = resp[3];
					byte numSerieLo = resp[4];
					int idPlaca = resp[6] & 0x0FF;
					int versaoSoftware = resp[7] & 0x0FF;
					char bootloader = (char) resp[8];
					char replicando = (char) resp[9];

					DispositivoRedeCan disp = new DispositivoRedeCan();
					disp.setModuloCan(ModuloCan.getById(codigoProduto));
					disp.setNumSerieHi(numSerieHi);
					disp.setNumSerieLo(numSerieLo);
					disp.setIdPlaca(idPlaca);
					disp.setVersaoSofware(versaoSoftware);
					disp.setBootloader(bootloader);
					disp.setReplicando(replicando);

					if (!lista.stream().anyMatch(atual -> //
					atual.getModuloCan() == disp.getModuloCan() && atual.getNumSerie() == disp.getNumSerie())) {
						lista.add(disp);
					}
					return OpcaoRespostaEnum.CONTINUA;

				}
				return OpcaoRespostaEnum.NAO_LOCALIZADO;
			}).timeout(5000).enviar();
		} catch (TimeoutException e) {
		}

		// The module id difference is scaled by 100000, so as long as serial differences stay
		// below that size, modules sort first by id and then by serial.
		lista.sort((d1, d2) -> //
		(d1.getModuloCan().getId() - d2.getModuloCan().getId()) * 100000 + //
				((d1.getNumSerie() - d2.getNumSerie())));

		return lista;
	}

	public void redeCanGravarDadosMemoriaFlash( //
			int codigoProduto, //
			int numSerie, //
			int enderecoInicial, //
			int enderecoFinal, //
			byte[] conteudo, //
			ProgressoListener progressoListener) throws Exception {
		// Writes whole 64-byte blocks as sixteen frames 'a' to 'p' of four bytes each, every frame
		// waiting for its own echo in byte 5, then a 'W' frame with the block address and
		// checksum. The range is inclusive and divided by 64, so 100 bytes send one block and
		// leave 36. conteudo is indexed by absolute address, starting at enderecoInicial, and
		// progressoListener is called without a null check.
		int numSerieHi = (numSerie >> 8) & 0x0FF;
		int numSerieLo = (numSerie & 0x0FF);
		int qtdBytes = enderecoFinal - enderecoInicial + 1;
		int qtdBlocos64 = qtdBytes / 64;
		int enderecoInicialBloco = enderecoInicial;
		int cont = enderecoInicial;
		int crcBloco = 0;
		final byte[] resposta = new byte[64];
		for (int b = 0; b < qtdBlocos64; b++) {
			for (char pos = 'a'; pos <= 'p'; pos++) {
				byte[] comando = new byte[64];
				comando[0] = 'R';
				comando[1] = 'T';
				comando[2] = (byte) codigoProduto;
				comando[3] = (byte) numSerieHi;
				comando[4] = (byte) numSerieLo;
				comando[5] = (byte) pos;
				comando[6] = conteudo[cont++];
				comando[7] = conteudo[cont++];
				comando[8] = conteudo[cont++];
				comando[9] = conteudo[cont++];
				try {
					final char finalPos = pos;
					Thread.sleep(3);
					Comando cmd = new Comando(disp -> {
						disp.enviarComando(comando);
					}, resp -> {
						if (resp[0] == 'R' && //
								resp[1] == 'C' && //
								resp[5] == finalPos) {
							System.arraycopy(resp, 0, resposta, 0, 64);
							return OpcaoRespostaEnum.LOCALIZADO;
						}
						return OpcaoRespostaEnum.NAO_LOCALIZADO;
					});
					cmd.enviar();
				} catch (TimeoutException ex) {
					throw new EcuErrorResultException("Falha na operação de Rede Can - Gravar dados memória flash");
				}
				// Progress counts bytes sent against the whole range; after the first frame of
				// 0x0800 to 0x0FFF it reports 4 of 2048, that is 0.
				int progresso = (cont - enderecoInicial) * 100 / qtdBytes;
				progressoListener.registrarProgresso(cont - enderecoInicial, qtdBytes, progresso);
				crcBloco += comando[6] & 0x0FF;
				crcBloco += comando[7] & 0x0FF;
				crcBloco += comando[8] & 0x0FF;
				crcBloco += comando[9] & 0x0FF;
			}
			// Block address and checksum are sent as their low 16 bits, high byte first. A block
			// of 64 bytes of 0xFF sums to 16320, sent as 0x3F, 0xC0.
			int enderecoInicialBlocoLo = enderecoInicialBloco & 0x0FF;
			int enderecoInicialBlocoHi = (enderecoInicialBloco >> 8) & 0x0FF;
			int crcBlocoLo = crcBloco & 0x0FF;
			int crcBlocoHi = (crcBloco >> 8) & 0x0FF;
			Comando cmd = new Comando(disp -> {
				byte[] comando = new byte[64];
				comando[0] = 'R';
				comando[1] = 'T';
				comando[2] = (byte) codigoProduto;
				comando[3] = (byte) numSerieHi;
				comando[4] = (byte) numSerieLo;
				comando[5] = (byte) 'W';
				comando[6] = (byte) enderecoInicialBlocoHi;
				comando[7] = (byte) enderecoInicialBlocoLo;
				comando[8] = (byte) crcBlocoHi;
				comando[9] = (byte) crcBlocoLo;
				disp.enviarComando(comando);
			}, resp -> {
				if (resp[0] == 'R' && //
						resp[1] == 'C') {
					System.arraycopy(resp, 0, resposta, 0, 64);
					return OpcaoRespostaEnum.LOCALIZADO;
				}
				return OpcaoRespostaEnum.NAO_LOCALIZADO;
			});
			// A timeout here is not converted and reaches the caller as TimeoutException; a reply
			// without 'Y' in byte 5 throws.
			cmd.enviar();
			if (resposta[0] != 'R' || resposta[1] != 'C' || resposta[5] != 'Y') {
				throw new EcuErrorResultException("Falha na operação de Rede Can - Gravar dados memória flash W");
			}
			crcBloco = 0;
			enderecoInicialBloco = cont;
		}

	}

	public byte[] redeCanLerMemoriaEEProm( //
			int codigoProduto, //
			int numSerie, //
			ProgressoListener progressoListener) throws Exception {
		// Reads 1024 bytes one frame at a time, the address big-endian in bytes 6 and 7 and the
		// value from byte 8 of the 'T' reply. Progress is reported before each next read and ends
		// at 99 for index 1023.
		int numSerieHi = (numSerie >> 8) & 0x0FF;
		int numSerieLo = (numSerie & 0x0FF);
		byte[] retorno = new byte[1024];
		for (int i = 0; i < retorno.length; i++) {
			int lo = i & 0x0FF;
			int hi = (i >> 8) & 0x0FF;
			final byte[] resposta = new byte[64];
			try {
				Comando cmd = new Comando(disp -> {
					byte[] comando = new byte[64];
					comando[0] = 'R';
					comando[1] = 'T';
					comando[2] = (byte) codigoProduto;
					comando[3] = (byte) numSerieHi;
					comando[4] = (byte) numSerieLo;
					comando[5] = 'D';
					comando[6] = (byte) hi;
					comando[7] = (byte) lo;
					comando[8] = 0;
					comando[9] = 0;
					disp.enviarComando(comando);
				}, resp -> {
					if (resp[0] == 'R' && //
							resp[1] == 'C' && //
							resp[5] == 'T') {
						System.arraycopy(resp, 0, resposta, 0, 64);
						return OpcaoRespostaEnum.LOCALIZADO;
					}
					return OpcaoRespostaEnum.NAO_LOCALIZADO;
				});
				cmd.enviar();
			} catch (TimeoutException ex) {
				throw new EcuErrorResultException("Falha na operação de Rede Can - Ler memóriaflash D");
			}

			retorno[i] = resposta[8];
			int progresso = i * 100 / retorno.length;
			progressoListener.registrarProgresso(i, 1024.0, progresso);
		}
		return retorno;
	}

	public void redeCanGravarEEprom( //
			int codigoProduto, //
			int numSerie, //
			int posicao, //
			int valor) throws Exception {
		// Writes one byte at a 16-bit address; unlike the other CAN replies, success is checked in
		// byte 9 for 'S'.
		try {
			new Comando(disp -> {
				int numSerieHi = (numSerie >> 8) & 0x0FF;
				int numSerieLo = (numSerie & 0x0FF);
				int posHi = (posicao >> 8) & 0x0FF;
				int posLo = (posicao & 0x0FF);
				byte[] comando = new byte[64];
				comando[0] = 'R';
				comando[1] = 'T';
				comando[2] = (byte) codigoProduto;
				comando[3] = (byte) numSerieHi;
				comando[4] = (byte) numSerieLo;
				comando[5] = 'E';
				comando[6] = (byte) posHi;
				comando[7] = (byte) posLo;
				comando[8] = (byte) valor;
				comando[9] = 0;
				disp.enviarComando(comando);
			}, resp -> {
				if (resp[0] == 'R' && //
						resp[1] == 'C' && //
						resp[9] == 'S') {
					return OpcaoRespostaEnum.LOCALIZADO;
				}
				return OpcaoRespostaEnum.NAO_LOCALIZADO;
			}).enviar();
		} catch (TimeoutException ex) {
			throw new EcuErrorResultException("Falha na operação de Rede Can - Gravar EEpom");
		}
	}

	public void redeCanResetFabrica( //
			int codigoProduto, //
			int numSerie) throws Exception {
		// Factory-resets one module, expecting 'R' in byte 5 of the reply.
		try {
			new Comando(disp -> {
				int numSerieHi = (numSerie >> 8) & 0x0FF;
				int numSerieLo = (numSerie & 0x0FF);
				byte[] comando = new byte[64];
				comando[0] = 'R';
				comando[1] = 'T';
				comando[2] = (byte) codigoProduto;
				comando[3] = (byte) numSerieHi;
				comando[4] = (byte) numSerieLo;
				comando[5] = 'C';
				comando[6] = 0;
				comando[7] = 0;
				comando[8] = 0;
				comando[9] = 0;
				disp.enviarComando(comando);
			}, resp -> {
				if (resp[0] == 'R' && //
						resp[1] == 'C' && //
						resp[5] == 'R') {
					return OpcaoRespostaEnum.LOCALIZADO;
				}
				return OpcaoRespostaEnum.NAO_LOCALIZADO;
			}).enviar();
		} catch (TimeoutException ex) {
			throw new EcuErrorResultException("Falha na operação de Rede Can - Reset de Fabrica");
		}
	}

	public void redeCanGravarNumSerie( //
			int codigoProduto, //
			int numSerie, //
			int numSerieNovo) throws Exception {
		// Assigns a new 16-bit serial, sent big-endian in bytes 6 and 7, expecting 'O' in byte 5.
		try {
			new Comando(disp -> {
				int numSerieHi = (numSerie >> 8) & 0x0FF;
				int numSerieLo = (numSerie & 0x0FF);
				int numSerieNovoHi = (numSerieNovo >> 8) & 0x0FF;
				int numSerieNovoLo = (numSerieNovo & 0x0FF);
				byte[] comando = new byte[64];
				comando[0] = 'R';
				comando[1] = 'T';
				comando[2] = (byte) codigoProduto;
				comando[3] = (byte) numSerieHi;
				comando[4] = (byte) numSerieLo;
				comando[5] = 'N';
				comando[6] = (byte) numSerieNovoHi;
				comando[7] = (byte) numSerieNovoLo;
				comando[8] = 0;
				comando[9] = 0;
				disp.enviarComando(comando);
			}, resp -> {
				if (resp[0] == 'R' && //
						resp[1] == 'C' && //
						resp[5] == 'O') {
					return OpcaoRespostaEnum.LOCALIZADO;
				}
				return OpcaoRespostaEnum.NAO_LOCALIZADO;
			}).enviar();
		} catch (TimeoutException ex) {
			throw new EcuErrorResultException("Falha na operação de Rede Can - Gravando numero de serie");
		}
	}

	public void liberarDispositivo() {
	}

	public void marcarErro() {
	}

	public boolean isModoTempoReal() {
		return modoTempoReal;
	}

	/**
	 * Both queues are cleared when the mode changes, so maps queued under one mode are not sent by
	 * the other mode's rules. Entering real-time mode also drops pending slot and switch settings.
	 */
	public void setModoTempoReal(boolean modoTempoReal) {
		if (this.modoTempoReal != modoTempoReal) {
			limparFilaMapas();
		}
		this.modoTempoReal = modoTempoReal;
		if (modoTempoReal) {
			numMapaEnvio = 0;
			trocaMapaAtual = false;
		}
	}

	public BufferCircular getBuffer() {
		return buffer;
	}

	public DispositivoUsb getDispositivo() {
		return dispositivo;
	}

	public int getContadorAlteracoes() {
		return contadorAlteracoes;
	}

	public void setContadorAlteracoes(int contadorAlteracoes) {
		this.contadorAlteracoes = contadorAlteracoes;
	}

	public int getContadorAlteracoesPowerGrip() {
		return contadorAlteracoesPowerGrip;
	}

	public void setContadorAlteracoesPowerGrip(int contadorAlteracoesPowerGrip) {
		this.contadorAlteracoesPowerGrip = contadorAlteracoesPowerGrip;
	}

	public void esvaziarBuffers() {
	}

	/**
	 * Empties both write queues; the disconnect handler calls it too.
	 */
	public void limparFilaMapas() {
		listaMapasGravar.clear();
		listaMapasGravarPowerGrip.clear();
	}

	public int getMapaAtual() {
		return mapaAtual;
	}

	public String getNomeMapa() {
		return nomeMapa;
	}

	public String getNomeModulo() {
		return nomeModulo;
	}

	/**
	 * Returns the internal array, so callers see later updates and changes they make reach the
	 * next command that sends the serial.
	 */
	public byte[] getNumSerie() {
		return numSerie;
	}

	public String getNumSerieFormatado() {
		return numSerieFormatado;
	}

	public ModeloECU getModeloECU() {
		return modeloECU;
	}

	public boolean isModoDtc() {
		return modoDtc;
	}

	public DispositivoConectadoEnum getDispositivoConectado() {
		return dispositivoConectado;
	}

	/**
	 * True while a map read, send or RAM save tracked by the eight flags is running. lerMapaComum
	 * and the commands that only open edit mode are not tracked.
	 */
	public boolean isEcuOcupada() {
		return lendoMapaEcu ||
				lendoMapaPowerGrip ||
				lendoMapaSondaLearn ||
				enviandoMapaEcu ||
				enviandoMapaPowerGrip ||
				enviandoMapaSondaLearn ||
				gravandoMapaEcu ||
				gravandoMapaPowerGrip;
	}

	public int getVersaoEdicaoMapa() {
		return versaoEdicaoMapa;
	}

	public byte[] getRevisaoProcessador() {
		return revisaoProcessador;
	}

	public int getVersaoSoftwareEcu() {
		return versaoSoftwareEcu;
	}

	/**
	 * Requires a connected device, since the field is dereferenced directly.
	 */
	public boolean isDispositivoEstaConectado() {
		return dispositivo.isConectado();
	}

	public boolean isEcuConectada() {
		return ecuConectada;
	}

	public boolean isBootloaderConectado() {
		return bootloaderConectado;
	}

	public boolean isRunProcessosInicias() {
		return runProcessosInicias;
	}

	/**
	 * Returns the live list; listeners added here take part in the next connect or disconnect
	 * event.
	 */
	public List<ComunicadorEcuListener> getListeners() {
		return listeners;
	}

	public List<TransmissaoListener> getTransmissaoListeners() {
		return transmissaoListeners;
	}

	/**
	 * Setting this releases eventoDispositivoConectado, which waits until it is non-null.
	 */
	public void setListenerPrioritario(ComunicadorEcuListener listenerPrioritario) {
		this.listenerPrioritario = listenerPrioritario;
	}

	/**
	 * With an empty queue the save runs at once on the caller's thread and the flag is cleared.
	 * Otherwise the flag waits for the writer's next real-time send.
	 */
	public void setAgendarGravacaoNaRam(boolean agendarGravacaoNaRam) throws Exception {
		this.agendarGravacaoNaRam = agendarGravacaoNaRam;
		if (agendarGravacaoNaRam && listaMapasGravar.size() == 0) {
			gravarMapaRam();
			this.agendarGravacaoNaRam = false;
		}
	}

	/**
	 * Same rule as setAgendarGravacaoNaRam for listaMapasGravarPowerGrip and
	 * gravarMapaRamPowerGrip.
	 */
	public void setAgendarGravacaoNaRamPowerGrip(boolean agendarGravacaoNaRamPowerGrip) throws Exception {
		this.agendarGravacaoNaRamPowerGrip = agendarGravacaoNaRamPowerGrip;
		if (agendarGravacaoNaRamPowerGrip && listaMapasGravarPowerGrip.size() == 0) {
			gravarMapaRamPowerGrip();
			this.agendarGravacaoNaRamPowerGrip = false;
		}
	}

	/**
	 * Returns the live queue the writer thread drains.
	 */
	public List<byte[]> getListaMapasGravar() {
		return listaMapasGravar;
	}

	public List<byte[]> getListaMapasGravarPowerGrip() {
		return listaMapasGravarPowerGrip;
	}

	/**
	 * Affects only the main map listener, not the one for MotorMapaPowerGripFactory.
	 */
	public void setPausarEnvioTempoReal(boolean pausarEnvioTempoReal) {
		this.pausarEnvioTempoReal = pausarEnvioTempoReal;
	}

	/**
	 * Null after a getIdentificacao call that failed, since that method clears it first.
	 */
	public EcuIdentificacao getUltimaIdentificacao() {
		return ultimaIdentificacao;
	}

	public EcuBootloaderIdentificacao getUltimaIdentificacaoBootloader() {
		return ultimaIdentificacaoBootloader;
	}

}
