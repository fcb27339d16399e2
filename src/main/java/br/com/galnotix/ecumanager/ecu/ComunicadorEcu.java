package br.com.galnotix.ecumanager.ecu;

import static br.com.galnotix.ecumanager.ecu.comando.OpcaoRespostaEnum.CONTINUA;
import static br.com.galnotix.ecumanager.ecu.comando.OpcaoRespostaEnum.LOCALIZADO;
import static br.com.galnotix.ecumanager.ecu.comando.OpcaoRespostaEnum.NAO_LOCALIZADO;

import br.com.galnotix.ecumanager.data.ChangeEventMotorMapa;
import br.com.galnotix.ecumanager.data.DispositivoConectadoEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.MotorMapaPowerGripFactory;
import br.com.galnotix.ecumanager.ecu.comando.Comando;
import br.com.galnotix.ecumanager.ecu.exception.EcuEmEdicaoException;
import br.com.galnotix.ecumanager.ecu.exception.EcuErrorResultException;
import br.com.galnotix.ecumanager.ecu.exception.EcuException;
import br.com.galnotix.ecumanager.ecu.exception.EcuMapaBloqueadoException;
import br.com.galnotix.ecumanager.ecu.exception.EcuSemComunicacaoException;
import br.com.galnotix.ecumanager.ecu.usb.DispositivoUsb;
import br.com.galnotix.ecumanager.gui.principal.TelaSenha;
import br.com.galnotix.ecumanager.util.NomesUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class ComunicadorEcu {

    private DispositivoUsb dispositivo = null;
    private final BufferCircular buffer = new BufferCircular();

    private int mapaAtual;
    private String nomeMapa;
    private String nomeModulo;
    private ModeloECU modeloECU;
    private int versaoSoftwareEcu;
    private int versaoEdicaoMapa;
    private boolean segundaTentativaEntrarModoEdicao = true;
    private boolean segundaTentativaSairModoEdicao = true;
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

    private byte[] numSerie = new byte[4];
    private byte[] revisaoProcessador = new byte[4];
    private String numSerieFormatado;
    private boolean agendarGravacaoNaRam;
    private boolean agendarGravacaoNaRamPowerGrip;
    private boolean modoDtc;
    private DispositivoConectadoEnum dispositivoConectado;
    private List<ComunicadorEcuListener> listeners = new ArrayList<>();
    private ComunicadorEcuListener listenerPrioritario;
    private List<TransmissaoListener> transmissaoListeners = new ArrayList<>();

    private static ComunicadorEcu instance;

    private List<byte[]> listaMapasGravar = new Vector<>();
    private List<byte[]> listaMapasGravarPowerGrip = new Vector<>();

    private boolean bootloaderConectado;
    private boolean ecuConectada;
    private boolean modoTempoReal;
    private boolean runProcessosInicias;
    private int contadorAlteracoes;
    private int contadorAlteracoesPowerGrip;
    private EcuIdentificacao ultimaIdentificacao;
    private EcuBootloaderIdentificacao ultimaIdentificacaoBootloader;
    private boolean pausarEnvioTempoReal;
    private long tempoRespostaSemComunicacao;
    private int numMapaEnvio = 0;
    private boolean trocaMapaAtual = false;
    private boolean ultimoEstadoConectado;
    private boolean resetaUsbService;
    private boolean primeiraVezResetUsb;
    private long countReset;
    private boolean lendoMapaEcu;
    private boolean lendoMapaPowerGrip;
    private boolean lendoMapaSondaLearn;
    private boolean enviandoMapaEcu;
    private boolean enviandoMapaPowerGrip;
    private boolean enviandoMapaSondaLearn;
    private boolean gravandoMapaEcu;
    private boolean gravandoMapaPowerGrip;
    private boolean verificacaoMonitorCanSemComunicacao;

    private ComunicadorEcu() {
        MotorMapa motorMapa = MotorMapaFactory.getInstance();
        // Every field change in the main map is pushed to the ECU at once, but only in real-time
        // mode and when not paused. The counter of 30 is later consumed by the map-writing thread.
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
        // The PowerGrip map follows the same rule, except that the pause flag is not checked.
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
        // This polling thread never ends. Every 1.5 s it looks for a device, but only when none is
        // held or the previous one has finished disconnecting. Any failure during setup is
        // reported as a disconnection.
        new Thread(() -> {
            while (true) {
                try {
                    if (dispositivo == null || (!dispositivo.isConectado() && dispositivo.isExecutouDesconexao())) {
                        DispositivoUsb d = DispositivoUsb.verificar();
                        if (d != null) {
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
                            // The device is stored only after it is connected and monitoring has
                            // started, so the poll will not pick it up twice.
                            dispositivo = d;

                            eventoDispositivoConectado();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();

                    try {
                        eventoDispositivoDesconectado();
                    } catch (Exception ex2) {
                        ex2.printStackTrace();
                    }
                }
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                }
            }
        }).start();

        Thread processoGravacaoMapa = new Thread(this::processarGravacaoMapa);
        processoGravacaoMapa.start();

        Thread processoGravacaoMapaPowerGrip = new Thread(this::processarGravacaoMapaPowerGrip);
        processoGravacaoMapaPowerGrip.start();
    }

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

    private void eventoDispositivoConectado() {
        dispositivo.isConectado();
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
            // The connection event waits until a priority listener has been registered. The
            // priority listener is always notified first, and the others get 500 ms after it.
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

        runProcessosInicias = true;
    }

    private void eventoDispositivoDesconectado() {
        // On disconnection the pending map writes are dropped and every mode flag is reset, so the
        // next connection starts from a clean state.
        limparFilaMapas();

        TipoConexaoEcu tipoConexaoEcu;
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
        // The priority listener may still be null here, because a disconnection can happen before
        // registration.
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
     * This lazy singleton is not synchronized. The constructor starts three threads, so it should
     * be created only once.
     */
    public static ComunicadorEcu getCurrentInstance() {
        if (instance == null) {
            instance = new ComunicadorEcu();
        }

        return instance;
    }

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
                // An answer of "#C" means the monitor is up but has no ECU communication. In that
                // case polling starts and EcuSemComunicacaoException is thrown after the exchange.
                if (resposta[0] == '#' && resposta[1] == 'C') {
                    iniciaMonitoramentoMonitorCam.set(true);
                    return LOCALIZADO;
                } else if (resposta[0] == 'D' && resposta[1] == 'H') {
                    // Byte 14 is both the model id and the top serial byte. When byte 40 equals
                    // it, the connected device is the ECU itself; the value 81 in byte 40 marks a
                    // CAN monitor.
                    ModeloECU modelo = ModeloECU.getById(resposta[14]);
                    numSerie[0] = resposta[11];
                    numSerie[1] = resposta[12];
                    numSerie[2] = resposta[13];
                    numSerie[3] = resposta[14];

                    revisaoProcessador[0] = resposta[35];
                    revisaoProcessador[1] = resposta[36];
                    revisaoProcessador[2] = resposta[37];
                    revisaoProcessador[3] = resposta[38];

                    // The serial is printed most significant byte first, so bytes 14,13 form the
                    // first group and bytes 12,11 form the second, giving for example "0A1B-2C3D".
                    String numSerieFormatado = String.format("%02X%02X-%02X%02X", numSerie[3], numSerie[2], numSerie[1], numSerie[0]);
                    boolean modoDtc = (resposta[39] & 255) == 1;

                    int codDispConectado = resposta[40] & 255;

                    DispositivoConectadoEnum dispConectado;
                    if (resposta[14] == resposta[40]) {
                        dispConectado = DispositivoConectadoEnum.ECU;
                    } else if (codDispConectado == 81) {
                        dispConectado = DispositivoConectadoEnum.MONITOR_CAN;
                    } else {
                        dispConectado = DispositivoConectadoEnum.OUTRO;
                    }

                    ecuIdent.setModelo(modelo);
                    ecuIdent.setSerial(numSerieFormatado);
                    // Version bytes are formatted as signed values, so 5 shows as "0.05". The
                    // stored integer fields mask with 255 instead.
                    ecuIdent.setVersaoSoftware(String.format("0.%02d", resposta[15]));
                    ecuIdent.setVersaoEdicaoMapa(String.format("0.%02d", resposta[34]));
                    ecuIdent.setRevisaoProcessador(String.format("%02X%02X%02X%02X", revisaoProcessador[3], revisaoProcessador[2], revisaoProcessador[1], revisaoProcessador[0]));
                    ecuIdent.setModoDtc(modoDtc);
                    mapaAtual = resposta[41] & 255;

                    StringBuilder nomeModuloSB = new StringBuilder();
                    for (int i = 16; i <= 31; i++) {
                        nomeModuloSB.append((char) resposta[i]);
                    }
                    nomeModulo = NomesUtil.tratarNomeModulo(nomeModuloSB.toString());

                    StringBuilder nomeMapaSB = new StringBuilder();
                    for (int i = 42; i <= 55; i++) {
                        nomeMapaSB.append((char) resposta[i]);
                    }
                    nomeMapa = NomesUtil.tratarNomeMapa(nomeMapaSB.toString());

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

        travarVersaoSoftwareEcu();

        if (iniciaMonitoramentoMonitorCam.get()) {
            iniciarVerificacaoMonitorCanSemComunicacao();
            throw new EcuSemComunicacaoException();
        }

        return ecuIdent;
    }

    private void iniciarVerificacaoMonitorCanSemComunicacao() {
        // Only one polling thread runs at a time. It retries identification every 1.5 s while
        // EcuException persists. The first successful identification releases the device and stops
        // the loop.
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

    private void armazenarRespostaSemComunicacao(byte[] resposta) {
        if (resposta[0] == '#' && resposta[1] == 'C') {
            tempoRespostaSemComunicacao = System.currentTimeMillis();
        }
    }

    private void tratarMonitorSemComunicacaoEcu(byte[] resposta) {
        long tempo = (System.currentTimeMillis() - tempoRespostaSemComunicacao);
        // Any reply within 3 s of the last "#C" is treated as no communication, as is another
        // "#C". The first such reply after a connected state fires the disconnection event.
        boolean porTempo = tempo <= 3000;
        if ((resposta[0] == '#' && resposta[1] == 'C') || porTempo) {
            if (ultimoEstadoConectado) {
                eventoDispositivoDesconectado();
                ultimoEstadoConectado = false;
            }
            throw new RuntimeException();
        }
    }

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

    public byte[] lerMapa() throws Exception {
        // Setting the change counter to -1 marks this as an explicit read of map 0.
        contadorAlteracoes = -1;
        return lerMapa(0);
    }

    public byte[] lerMapa(int numMapa) throws Exception {
        try {
            lendoMapaEcu = true;

            // In real-time mode the ECU is already in edit mode, so entering and leaving edit mode
            // are skipped here. During the confirmation passes the real-time notification is sent
            // instead.
            if (!modoTempoReal) {
                entrarModoEdicao();
            }
            travarVersaoSoftwareEcu();

            // Only the first decimal digit of numMapa is sent, so map 12 would be requested as
            // '1'. The map number is expected to be in the range 0 to 9.
            char cNumMapa = String.valueOf(numMapa).charAt(0);

            byte[] comando = new byte[64];
            comando[0] = 'E';
            comando[1] = 'S';
            comando[2] = (byte) cNumMapa;
            comando[63] = '/';
            byte[] mapa = new byte[2048];
            // There are 65 slots: slot 0 takes the map name line and slots 1 to 64 take the data
            // lines. An EI or ED reply is also stored in slot 0, where the checks after the
            // exchange inspect it.
            byte[][] resposta = new byte[65][];

            try {
                new Comando(comandoDisp -> comandoDisp.enviarComando(comando), resp -> {
                    if (resp[0] == 'E' && resp[1] == 'I') {
                        resposta[0] = resp;
                        return LOCALIZADO;
                    } else if (resp[0] == 'E' && resp[1] == 'D') {
                        resposta[0] = resp;
                        return LOCALIZADO;
                    } else if (resp[0] == 'E' && resp[1] == 'E') {
                        // Byte 3 holds the line index offset by 58, so a byte of 58 lands in slot
                        // 0. An index of 65 or more is ignored and falls through to
                        // NAO_LOCALIZADO, but a byte below 58 gives a negative index.
                        int pos = (resp[3] - 58);

                        if (pos < resposta.length) {
                            resposta[pos] = resp;

                            // The exchange ends only when every slot has been filled. Duplicate
                            // lines simply overwrite their slot, so order of arrival does not
                            // matter.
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
                // The read is retried up to four more times by recursion. The buffers are cleared
                // before the last retry and again when giving up. The counter resets only on final
                // failure; a later success does not reset it.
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

            if (!modoTempoReal) {
                sairModoEdicao();
            }

            // Slot 0 here can only be EI or ED if one of those replies was the last thing stored
            // there. A later EE line with index 0 would overwrite it.
            if (resposta[0][0] == 'E' && resposta[0][1] == 'I') {
                // When the password screen succeeds, the whole read starts over, retry counter
                // included, so the map is read again after unlocking.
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
                    // Arrays.equals compares whole 64-byte packets, including the index byte, so
                    // both readings must agree line for line.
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

            // If no confirmation matched, the map is rejected and the buffers are cleared, so
            // stale lines cannot leak into the next command.
            if (!iguais) {
                esvaziarBuffers();
                throw new EcuErrorResultException();
            }

            // Each line carries its index at byte 3 as an offset from 58: index 0 holds the map
            // name, and index 1 to 64 hold 32 data bytes each from byte 4. Index 64, for example,
            // is copied to offset 32 * 63 = 2016, so the 64 data lines fill exactly the 2048-byte
            // map.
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

}
