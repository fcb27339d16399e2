package br.com.galnotix.ecumanager.ecu;

import br.com.galnotix.ecumanager.ecu.comando.Comando;
import br.com.galnotix.ecumanager.ecu.comando.ComandoResposta;
import br.com.galnotix.ecumanager.ecu.comando.OpcaoRespostaEnum;
import br.com.galnotix.ecumanager.ecu.datalogger.LogEcu;
import br.com.galnotix.ecumanager.ecu.datalogger.StatusDataloggerEcu;
import br.com.galnotix.ecumanager.ecu.exception.EcuEditionOlderMapException;
import br.com.galnotix.ecumanager.ecu.exception.EcuEmEdicaoException;
import br.com.galnotix.ecumanager.ecu.exception.EcuErrorResultException;
import br.com.galnotix.ecumanager.ecu.exception.EcuException;
import br.com.galnotix.ecumanager.ecu.exception.EcuMapaBloqueadoException;
import br.com.galnotix.ecumanager.ecu.exception.EcuVersionNotSuportedException;
import br.com.galnotix.ecumanager.ecu.exception.EcuVersionOlderException;
import br.com.galnotix.ecumanager.ecu.usb.DispositivoUsb;
import br.com.galnotix.ecumanager.gui.principal.TelaSenha;
import br.com.galnotix.ecumanager.util.NomesUtil;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

// Communicates with the ECU through the USB device.
public class ComunicadorEcu {
	
    private DispositivoUsb dispositivo = null;
    private int mapaAtual;
    private String nomeMapa;
    private String nomeModulo;
    private int versaoSoftwareEcu;
    private int versaoEdicaoMapa;
    private int qtdTentativasGravarPaginaImagem = 0;
    private int qtdTentativasListarLogsDatalogger = 0;

//<editor-fold defaultstate="collapsed" desc="Leitura e Gravação de Dados na ECU">

    public void gravarPaginaBootLoaderEcu(final byte[] conteudo, final int pagina) throws Exception {
        // The sub-command byte starts at 49 and goes up by one per packet, so the nine packets of
        // a page carry 49 to 57 in byte 1.
        byte subComando = 49;
        int pos = 0;
        long crc = 0L;
        // A page goes out as nine 64-byte packets. Each carries up to 62 data bytes in positions 2
        // to 63, so a full page takes up to 558 bytes of the content.
        for (int conta = 1; conta < 10; conta++) {//loop de envio para na página
            final byte[] comando = new byte[64];
            comando[0] = 77;
            comando[1] = subComando++;
            for (int aux = 2; aux <= 63 && pos < conteudo.length; aux++) {
                byte valor = conteudo[pos++];
                comando[aux] = valor;
                // The checksum is a plain sum of the bytes read as unsigned values. For example,
                // 0x01 and 0xFF give 256, which goes out as 0x00 0x01 0x00.
                crc += valor & 0xFF;
            }
            // The last packet ends with the low 24 bits of the sum in bytes 59 to 61, high byte
            // first. The page number follows in bytes 62 and 63, high byte first.
            if (conta == 9) {
                comando[59] = (byte) ((crc >> 16) & 0xFF);
                comando[60] = (byte) ((crc >> 8) & 0xFF);
                comando[61] = (byte) (crc & 0xFF);
                comando[62] = (byte) ((pagina >> 8) & 0xFF);
                comando[63] = (byte) (pagina & 0xFF);
            }
            // Only the last packet expects two replies, MO and then MW. Every earlier packet
            // completes on a single reply.
            final boolean executar2Leituras = (conta == 9); //só quando for o último envio
            final byte[][] resposta = new byte[2][64];
            try {
                new Comando(disp -> disp.enviarComando(comando), new ComandoResposta() {
                    private boolean recebeuMO = false;
                    private boolean recebeuMW = false;

                    @Override
                    public OpcaoRespostaEnum verificarResposta(final byte[] resp) {
                        // When two replies are expected, each one is copied into its own row of
                        // the result. MO goes to row 0 and MW to row 1, so the checks after the
                        // send can test each one separately.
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
                                // Any other M reply ends the wait at once and fills row 0. The
                                // check after the send then sees no MO and takes the retry path.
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
                            // When one reply is expected, an M reply other than MW, or a # reply,
                            // ends the wait. A stray MW is ignored here.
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
            // Success needs MO in row 0. On the last packet it also needs MW in row 1.
            if (resposta[0][0] == 77 && resposta[0][1] == 79) {//MO
                if (executar2Leituras) {//verificar se as paginas foram escritas na memória
                    if (resposta[1][0] != 77 || resposta[1][1] != 87) {//MW
                        // The retry count is a field, so it carries across the recursive calls. A
                        // retry resends the whole page from packet 1 after an all-zero packet sent
                        // between two one-second pauses. After five retries the method throws.
                        if (qtdTentativasGravarPaginaImagem < 5) {
                            Thread.sleep(1000);
                            dispositivo.enviarComando(new byte[64]);
                            Thread.sleep(1000);
                            System.out.println("Reentry GBI 2l");
                            qtdTentativasGravarPaginaImagem++;
                            gravarPaginaBootLoaderEcu(conteudo, pagina);
                            return;
                        } else {
                            throw new EcuErrorResultException("Imagens não gravadas na memória. Tente novamente...");
                        }
                    }
                    Thread.sleep(2);
                }
                // The count is cleared after each packet that is confirmed, so the limit of five
                // applies to consecutive failures.
                qtdTentativasGravarPaginaImagem = 0;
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
                    throw new EcuErrorResultException("Imagens não gravadas na memória. Tente novamente...");
                }
            }
        }
    }
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="Metodos Privados">

    private void travarVersaoSoftwareEcu() throws EcuException {
        // Checks run in this order. A software version below 21 is unsupported. Versions 21 to 59,
        // or 255, need an ECU update. Otherwise a map edition above 30 (shown as 0.30) needs a
        // newer ECU Manager.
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
        new Comando((DispositivoUsb disp) -> {
            final byte[] comando = new byte[64];
            comando[0] = 76;//L
            comando[1] = 87;//W
            comando[2] = (byte) nivelAtraso;
            disp.enviarComando(comando);
        }, null).enviar();
        System.out.println(nivelAtraso);
    }

    public void dataloggerCancelaTransmissao() throws Exception {
        try {
            new Comando((DispositivoUsb disp2) -> {
                final byte[] comando = new byte[64];
                comando[0] = 76;//L
                comando[1] = 81;//Q
                disp2.enviarComando(comando);
            }, getResposta -> {
                // The cancel is confirmed only by an L F reply.
                if (getResposta[0] == 76 && getResposta[1] == 70) {// L / F
                    return OpcaoRespostaEnum.LOCALIZADO;
                }
                return OpcaoRespostaEnum.NAO_LOCALIZADO;
            }).enviar();
        } catch (TimeoutException ex) {
            throw new EcuErrorResultException("Não foi possivel cancelar a trasmissão do Datalogger. Tente novamente...");
        }
    }

    public List<LogEcu> dataloggerCarregarLogs() throws Exception {
        // Sets the datalogger delay level to 50 before the directory is requested.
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
                // E I (password lock) and E D (open for editing) are placed at index 0 and end the
                // wait. The checks after the send read index 0 to detect them.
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
                        case 76:
                            qtdLogsLidos.getAndIncrement();
                            // L L entries that arrive before L E are appended and the wait goes
                            // on. Entries that arrive after L E is known are inserted ahead of the
                            // last two entries. The wait ends once the number read equals the
                            // total.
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
                            // L E carries the total number of logs in byte 2, from 0 to 255. It is
                            // appended at the end, so the last entry is expected to be L E. Logs
                            // counted before it can complete the read straight away.
                            qtdLogisTotais.set((resp[2] & 0xFF));
                            resposta.add(resposta.size(), resp.clone());
                            if (qtdLogisTotais.get() == qtdLogsLidos.get()) {
                                return OpcaoRespostaEnum.LOCALIZADO;
                            }
                            return OpcaoRespostaEnum.CONTINUA;
                        case 83:
                            // L S goes to the front and does not end the wait.
                            resposta.add(0, resp.clone());
                            return OpcaoRespostaEnum.CONTINUA;
                    }
                }
                return OpcaoRespostaEnum.NAO_LOCALIZADO;
            }).timeout(4000).enviar();
        } catch (TimeoutException ex) {
            // Timeouts and incomplete listings share one retry count with a limit of three. The
            // count is cleared before each exception and on success.
            if (qtdTentativasListarLogsDatalogger < 3) {
                qtdTentativasListarLogsDatalogger++;
                return dataloggerCarregarLogs();//reenvia
            } else {
                qtdTentativasListarLogsDatalogger = 0;
                throw new EcuErrorResultException("Leitura dos diretórios dos logs não recebida. Tente novamente...");
            }
        }
        final int qtdRespostas = resposta.size();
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
            // The count in L E must match the number of L L entries received. Otherwise the
            // listing is requested again.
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
            // Logs are returned in ascending log number, whatever order they arrived in.
            logs.sort(Comparator.comparingInt(LogEcu::getNumLog));
            return logs;
        }
    }

    public void dataloggerExcluirLog(final int numLog, final int numFisico) throws Exception {
        // Each of the datalogger commands below brackets its exchange with entering and leaving
        // edit mode. Edit mode is left before the reply is checked.
        entrarModoEdicao();
        final List<byte[]> resposta = new Vector<>();
        try {
            new Comando(disp -> {
                // The log number goes in two bytes, low byte first. For example, 300 is sent as
                // 0x2C, 0x01. Only the low byte of the physical number is sent.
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
        entrarModoEdicao();
        final List<byte[]> resposta = new Vector<>();
        try {
            new Comando(disp -> {
                final byte[] comando = new byte[64];
                comando[0] = 76;//L
                comando[1] = 66;//B
                // Byte 2 is S to restart the log numbering, or N to keep it.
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
                    // Every L reply is kept, and the exchange ends on L I. An N in byte 3 of that
                    // last reply means failure.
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
        entrarModoEdicao();
        final List<byte[]> resposta = new Vector<>();
        try {
            new Comando(disp -> {
                final byte[] comando = new byte[64];
                comando[0] = 76;//L
                comando[1] = 77;//M
                disp.enviarComando(comando);
            }, resp -> {
                // Each reply is passed to tratarMonitorSemComunicacaoEcu before it is matched.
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
                    // Only L H is kept as the status reply. Other L replies are ignored.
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
            // The total memory is a 24-bit little-endian value in bytes 3 to 5. For example, 0x00
            // 0x10 0x00 gives 4096. The free memory uses the same layout in bytes 6 to 8.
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
            // The module name is the 16 bytes from 16 to 31, each taken as one char, before it
            // goes through NomesUtil.
            for (int i = 16; i <= 31; i++) {
                nomeModuloSB.append((char) resposta.get(lastPos)[i]);
            }
            this.nomeModulo = NomesUtil.tratarNomeModulo(nomeModuloSB.toString());
            status.setNomeModulo(this.nomeModulo);
            //Nome do Mapa atual
            final StringBuilder nomeMapaSB = new StringBuilder();
            // The map name is the 14 bytes from 42 to 55.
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

}
