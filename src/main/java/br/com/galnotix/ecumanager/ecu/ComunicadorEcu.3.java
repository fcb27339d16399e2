package br.com.galnotix.ecumanager.ecu;

import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.PartidaMotorEnum;
import br.com.galnotix.ecumanager.data.enuns.SenhaEnum;
import br.com.galnotix.ecumanager.ecu.comando.Comando;
import br.com.galnotix.ecumanager.ecu.comando.OpcaoRespostaEnum;
import br.com.galnotix.ecumanager.ecu.exception.EcuEmEdicaoException;
import br.com.galnotix.ecumanager.ecu.exception.EcuErrorResultException;
import br.com.galnotix.ecumanager.ecu.exception.EcuMapaBloqueadoException;
import br.com.galnotix.ecumanager.ecu.exception.EcuMapaGravacaoException;
import br.com.galnotix.ecumanager.ecu.exception.IgnoreException;
import br.com.galnotix.ecumanager.ecu.usb.DispositivoUsb;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.gui.principal.TelaSenha;
import br.com.galnotix.ecumanager.internacionalizacao.R;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ComunicadorEcu {

    private DispositivoUsb dispositivo = null;

    private int mapaAtual;

    private boolean segundaTentativaEntrarModoEdicao = true;
    private boolean segundaTentativaSairModoEdicao = true;

    private int qtdTentativasGravarMapa = 0;
    private int qtdTentativasGravarMapaFlash = 0;
    private int qtdTentativasGravarMapaPowerGripFlash = 0;
    private byte[] numSerie = new byte[4];
    private boolean modoTempoReal;

    private boolean enviandoMapaEcu;
    private boolean gravandoMapaEcu;
    private boolean gravandoMapaPowerGrip;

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
                // The first packet carries the map name, module name and serial; the next 64 each
                // carry 32 bytes of the map, so mapa must hold at least 64 * 32 = 2048 bytes or
                // arraycopy throws.
                new Comando(disp -> {
                    // Only the first decimal digit of numMapa is sent, so 12 goes out as '1' and a
                    // negative number goes out as '-'.
                    final char cNumMapa = String.valueOf(numMapa).charAt(0);

                    // Packet sequence bytes run from 58 to 58 + 64 = 122, one per packet, so the
                    // ECU can place each block.
                    int pos = 58;
                    for (int i = 0; i < 65; i++) {

                        final byte[] comando = new byte[64];
                        comando[0] = 69; // E
                        comando[1] = 82; // R
                        comando[2] = (byte) cNumMapa; // Num Mapa
                        // The sequence byte is sent right after the map-number character.
                        comando[3] = (byte) pos++;
                        comando[63] = 47; // Final do comando

                        if (i == 0) {
                            int posDados = 4;
                            char[] nomeMapaChar = nomeMapa.toCharArray();
                            // The name is padded with spaces (32) or cut to 14 bytes; it fills
                            // bytes 4 to 17.
                            for (int l = 0; l < 14; l++) {
                                if (l < nomeMapaChar.length) {
                                    comando[posDados++] = (byte) nomeMapaChar[l];
                                } else {
                                    comando[posDados++] = 32;
                                }
                            }

                            char[] nomeModuloChar = nomeModulo.toCharArray();
                            // The module name takes the next 16 bytes, 18 to 33, padded with
                            // spaces or cut to fit.
                            for (int l = 0; l < 16; l++) {
                                if (l < nomeModuloChar.length) {
                                    comando[posDados++] = (byte) nomeModuloChar[l];
                                } else {
                                    comando[posDados++] = 32;
                                }
                            }

                            // The four serial bytes take bytes 34 to 37. This is the field that
                            // validarNumSerieOrigem has just checked.
                            for (byte numSerieItem : numSerie) {
                                comando[posDados++] = numSerieItem;
                            }

                        } else {
                            // Packet i carries map bytes 32*(i-1) to 32*i-1 in data bytes 4 to 35.
                            // For i = 64 that is bytes 2016 to 2047.
                            System.arraycopy(mapa, 32 * (i - 1), comando, 4, 32);
                        }

                        // An all-zero packet goes before every data packet, and the sleep of 1 ms
                        // paces the 130 writes.
                        dispositivo.enviarComando(new byte[64]);
                        dispositivo.enviarComando(comando);
                        Thread.sleep(1);
                    }

                }, resposta -> {
                    // 'E','T' means another task holds the ECU. It ends the wait, and the send is
                    // retried below with its own retry counter.
                    if ((resposta[0] == 69) && (resposta[1] == 84)) {
                        // Ecu Ocupada em outra task
                        ecuOcupada.set(true);
                        return OpcaoRespostaEnum.LOCALIZADO;
                    }

                    // 'E','I' means the ECU wants the password. The dialog is opened only after
                    // the exchange ends.
                    if ((resposta[0] == 69) && (resposta[1] == 73)) {
                        pedeSenha.set(true);
                        return OpcaoRespostaEnum.LOCALIZADO;
                    }

                    if ((resposta[0] == 69) && (resposta[1] == 68)) {
                        throw new EcuEmEdicaoException();
                    }
                    // 'E','K' is the plain acknowledgement of the upload.
                    if ((resposta[0] == 69) && (resposta[1] == 75)) {
                        return OpcaoRespostaEnum.LOCALIZADO;
                    }

                    return OpcaoRespostaEnum.NAO_LOCALIZADO;
                }).timeout(5000).enviar();

            } catch (TimeoutException ex) {
                // The retry counter is a field shared by this recursion, so at most 3 retries
                // follow a first attempt. It goes back to 0 on success or on the final failure, so
                // later calls start fresh.
                if (qtdTentativasGravarMapa < 3) {
                    qtdTentativasGravarMapa++;
                    // The flag is cleared before the recursive call, and the finally block of each
                    // level clears it again on the way out.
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

            // Edit mode is left only when numMapa > 0. For map 0 the ECU stays in the edit mode
            // entered above.
            if (!modoTempoReal && numMapa > 0) {
                sairModoEdicao();
            }

            // A busy answer is retried through the same counter as a timeout, so timeouts and busy
            // answers together allow only 3 retries.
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

            // After a correct password the whole upload runs again, edit mode and serial check
            // included. A refused password ends with the map-locked exception.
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
     * This asks the ECU to store what was uploaded. It expects edit mode to be open already and
     * closes it afterwards when not in real-time mode.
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
                    // Both 'E','L' and 'E','K' count as success for this command.
                    if ((resposta[0] == 69) && (resposta[1] == 76 || resposta[1] == 75)) {
                        return OpcaoRespostaEnum.LOCALIZADO;
                    }

                    return OpcaoRespostaEnum.NAO_LOCALIZADO;
                });

                comandoEcu.enviar();
            } catch (TimeoutException ex) {
                // Timeouts retry up to 3 times through a field counter. That counter is separate
                // from the PowerGrip one.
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
                    // This variant accepts 'E','L' or the lower-case 'E','k'.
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
     * Opening edit mode locks the ECU, and this is skipped in real-time mode. The answer array is
     * filled only by an 'E','O' reply.
     */
    public void entrarModoEdicao() throws Exception {
        final byte[] resposta = new byte[64];
        final AtomicBoolean pedeSenha = new AtomicBoolean(false);

        // An all-zero packet is sent before the request, as the other commands also do.
        dispositivo.enviarComando(new byte[64]);

        try {
            final Comando comandoEcu = new Comando(dispositivo -> {
                final byte[] comando = new byte[64];
                comando[0] = 69; // E
                comando[1] = 65; // A
                comando[63] = 47; // Final do comando

                dispositivo.enviarComando(comando);

            }, resp -> {

                // This receives the local buffer, not the incoming packet, so it sees zeros unless
                // an earlier 'E','O' reply was copied in.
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
            // The flag starts true, so the first timeout in a cycle becomes an error for the user
            // and clears the flag. A timeout with the flag false flushes the buffers and tries
            // again once more.
            if (segundaTentativaEntrarModoEdicao) {
                segundaTentativaEntrarModoEdicao = false;
                throw new EcuErrorResultException("N\u00e3o foi poss\u00edvel iniciar modo de edi\u00e7\u00e3o. Tente novamente...");
            }

            esvaziarBuffers();

            segundaTentativaEntrarModoEdicao = true;

            entrarModoEdicao();
        }

        if (pedeSenha.get()) {
            TelaSenha telaSenha = new TelaSenha();

            if (telaSenha.abrir()) {
                // Ao acertar envia novamente
                entrarModoEdicao();
            } else {
                throw new EcuMapaBloqueadoException();
            }

        } else {
            // After a success without a password request the flag is false. The next timeout then
            // flushes and retries before any error is reported.
            segundaTentativaEntrarModoEdicao = false;
        }
    }

    public void sairModoEdicao() throws Exception {

        // The pause before leaving edit mode is longer on macOS: 800 ms against 200 ms elsewhere.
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
                // 'E','Z' and 'E','D' both count as having left edit mode.
                if ((resposta[0] == 69) && (resposta[1] == 90 || resposta[1] == 68)) {
                    return OpcaoRespostaEnum.LOCALIZADO;
                }

                return OpcaoRespostaEnum.NAO_LOCALIZADO;
            });

            comandoEcu.enviar();
        } catch (TimeoutException ex) {
            // This uses the same once-flush-then-report pattern as entrarModoEdicao, with its own
            // flag.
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

    public void zerarSondaLearn() throws Exception {
        try {
            if (!modoTempoReal) {
                entrarModoEdicao();
            }

            // If entrarModoEdicao throws a TimeoutException, it is also turned into the generic
            // action error here.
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
                // The value byte is ASCII '1' to enable and '0' to disable.
                comando[6] = habilitar ? (byte) 49 : 48;
                comando[63] = 47; // Final do comando

                dispositivo.enviarComando(comando);

            }, resposta -> {
                // The reply is checked at bytes 4 and 5 for "OK", not at the start of the packet.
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
                // Any reply starting with '/' decides the result: '/E' succeeds, and any other
                // second byte throws at once.
                if (resposta[0] == 47) {
                    if (resposta[1] == 69) {
                        // The status byte is read as unsigned, from 0 to 255, before it is looked
                        // up in the enum.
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

    public EcuSenhaResult enviarSenha(final String senha) throws Exception {
        final byte[] resposta = new byte[64];

        try {
            final Comando comandoEcu = new Comando(dispositivo -> {
                final byte[] comando = new byte[64];
                comando[0] = 69; // E
                comando[1] = 80; // P
                comando[63] = 47; // Final do comando

                int i = 2;

                // The password starts at byte 2 and is not bounds-checked. More than 60 characters
                // would overwrite the terminator at byte 63, and more than 62 would throw.
                for (char letra : senha.toCharArray()) {
                    comando[i++] = (byte) letra;
                }

                dispositivo.enviarComando(comando);

            }, result -> {
                // 'W' means the password was accepted, 'N' means it was wrong, and 'H' means the
                // ECU is locked for a time. Any other reply keeps the wait going.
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

        if ((resposta[0] == 69) && (resposta[1] == 87)) {
            retorno = SenhaEnum.ACERTOU_SENHA;
        } else if ((resposta[0] == 69) && (resposta[1] == 78)) {
            retorno = SenhaEnum.ERROU_SENHA;
        } else if ((resposta[0] == 69) && (resposta[1] == 72)) {
            retorno = SenhaEnum.BLOQUEADO_TEMPO;
        } else {
            throw new EcuErrorResultException("N\u00e3o foi possivel enviar a senha. Tente novamente...");
        }

        EcuSenhaResult result = new EcuSenhaResult();
        result.setRetorno(retorno);

        //Parâmetro 3
        result.setQtdTentativasMapas(resposta[2] & 0xFF);
        //Parâmetro 4
        result.setQtdTentativasPartida(resposta[3] & 0xFF);

        return result;
    }

    public void enviarMapaComumEcu(final byte[] mapaComum) throws Exception {
        entrarModoEdicao();

        final byte[] resposta = new byte[64];

        try {
            final Comando comandoEcu = new Comando(dispositivo -> {
                int pos = 58;
                // The header packet has no data, and 16 data packets follow, so mapaComum needs at
                // least 16 * 32 = 512 bytes.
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

        // Edit mode is left before the reply is looked at, so the password retry starts again from
        // entering edit mode.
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

        // The reply also has to carry '0' at byte 2. Byte 4 is the current map, and byte 5 is a
        // bitmask.
        if ((resposta[0] == 47) && (resposta[1] == 78) && (resposta[2] == 48)) {
            EcuMapaAtual mapaAtual = new EcuMapaAtual();
            mapaAtual.setMapaAtual(resposta[4] & 0xFF);
            boolean[] configurado = new boolean[5];

            for (int i = 0; i < configurado.length; i++) {
                // Bit i of byte 5 marks map slot i as configured, and only the low five bits are
                // used. For example, 0x05 sets slots 0 and 2.
                int valor = (resposta[5]) & (1 << i) & 0x1F;
                configurado[i] = valor !=0? true:false;
            }

            mapaAtual.setMapaConfigurado(configurado);
            return mapaAtual;
        }
        throw new EcuErrorResultException("N\u00e3o foi poss\u00edvel pesquisar o mapa atual selecionado. Tente novamente...");
    }

}
