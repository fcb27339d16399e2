package br.com.galnotix.ecumanager.ecu;

import br.com.galnotix.ecumanager.data.enuns.MonitoramentoComandoEnum;
import br.com.galnotix.ecumanager.ecu.comando.Comando;
import br.com.galnotix.ecumanager.ecu.comando.ComandoResposta;
import br.com.galnotix.ecumanager.ecu.comando.OpcaoRespostaEnum;
import br.com.galnotix.ecumanager.ecu.datalogger.DataloggerLoaderNotifier;
import br.com.galnotix.ecumanager.ecu.datalogger.LogEcu;
import br.com.galnotix.ecumanager.ecu.exception.EcuEmEdicaoException;
import br.com.galnotix.ecumanager.ecu.exception.EcuErrorResultException;
import br.com.galnotix.ecumanager.ecu.exception.EcuMapaBloqueadoException;
import br.com.galnotix.ecumanager.ecu.usb.DispositivoUsb;
import br.com.galnotix.ecumanager.gui.principal.TelaSenha;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class ComunicadorEcu {

    private DispositivoUsb dispositivo = null;
    private int qtdTentativasBaixarLogsDatalogger = 0;
    private byte[] numSerie = new byte[4];

    public void dataloggerAlterarSeqNumerica(final int novaSequencia) throws Exception {
        // Edit mode is entered before the command is sent. It is not left if a timeout exception
        // is thrown.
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
                    // Responses are cloned because the buffer passed in may be reused for the next
                    // packet.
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

        // The first response decides between the edit-mode and password cases. Only the last
        // response carries the final status in byte 4.
        if (resposta.get(0)[0] == 0x45 && resposta.get(0)[1] == 0x44) {
            throw new EcuEmEdicaoException();
        }
        else if (resposta.get(0)[0] == 0x45 && resposta.get(0)[1] == 0x49) {
            if (new TelaSenha().abrir()) {
                // After the password is accepted, the whole operation runs again, including
                // entering and leaving edit mode.
                dataloggerAlterarSeqNumerica(novaSequencia);
            }
            else {
                throw new EcuMapaBloqueadoException();
            }
            return;
        }

        // The final packet's byte 4 is checked only after the password and edit-mode cases have
        // been ruled out.
        if (resposta.get(resposta.size() - 1)[4] != 0x53) {
            throw new EcuErrorResultException("Não foi possível reiniciar a sequência numérica. Tente novamente...");
        }
    }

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
                        // The retry counter is reset on every final failure, so the next
                        // independent read starts with a full set of retries.
                        qtdTentativasBaixarLogsDatalogger = 0;
                        throw new EcuErrorResultException("Log solicitado não existe");
                    }
                    else if (resp[0] == 0x4C && resp[1] == 0x56) {
                        int qtdBytesPorAmostra = (int)resp[5] & 0xFF;
                        int _lo = (int)resp[6] & 0xFF;
                        int _hi = (int)resp[7] & 0xFF;
                        int _up = (int)resp[8] & 0xFF;
                        // Three little-endian bytes are joined into a 24-bit count. For example,
                        // lo=0x10, hi=0x02, up=0x01 gives 0x010210 = 66064.
                        int _valor = _up; _valor <<= 8; _valor |= _hi; _valor <<= 8; _valor |= _lo;
                        int qtdAmostras = _valor;
                        int bytesAmostra = qtdAmostras * qtdBytesPorAmostra;
                        // Total packet count for the progress bar. Every full 524-byte block adds
                        // 9 packets, and the leftover is split into 60-byte packets, rounded up.
                        // For example, 1200 bytes gives 2*9 = 18, then 152/60 = 2, and the
                        // remainder of 32 adds 1, for 21 packets.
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
                            // The header packet is always inserted at index 0, because the code
                            // after the transfer reads the log metadata from resposta.get(0).
                            resposta.add(0, resp);
                        }
                        else {

                            contadorTransmissao++;
                            // The checksum weights each payload byte by the packet's position in
                            // the current page, so a swapped or repeated packet changes the sum.
                            // The position restarts at 1 after every page check.
                            checksum += calcularChecksumDatalogger(resp, contadorTransmissao);

                            // The last byte of each data packet carries its position in the page.
                            // Any mismatch marks the whole page as bad, even if the checksum would
                            // still match.
                            int ordemTransmissao = (int)resp[63] & 0xFF;
                            if (ordemTransmissao != contadorTransmissao) {
                                ordemErrada = true;
                            }

                            pagina.add(resp);
                        }

                        return OpcaoRespostaEnum.CONTINUA;
                    }
                    else if (resp[0] == 0x4C && resp[1] == 0x63) {
                        int _lo = (int)resp[2] & 0xFF;
                        int _hi = (int)resp[3] & 0xFF;
                        int _up = (int)resp[4] & 0xFF;
                        int _valor = _up; _valor <<= 8; _valor |= _hi; _valor <<= 8; _valor |= _lo;
                        byte[] comando = new byte[64];
                        comando[0] = 0x4C;
                        // A page is kept only when both the checksum and the packet order agree.
                        // Otherwise it is rejected and its packets are dropped, so nothing from a
                        // bad page ever reaches resposta.
                        if (_valor == checksum && !ordemErrada) {
                            comando[1] = 0x70; //p

                            resposta.addAll(pagina);
                        }
                        else {
                            comando[1] = 0x61; //a
                            System.out.println("DL Erro (La)");
                            // This rewinds the progress counter by the rejected packets, so they
                            // are counted again when the page is resent and the bar never passes
                            // the total.
                            posPacotes -= pagina.size();
                        }
                        dispositivo.enviarComando(comando);

                        // Page state must be reset after every check, whether the page was
                        // accepted or not. Otherwise the next page's checksum and order would
                        // carry over.
                        pagina.clear();

                        checksum = 0;
                        contadorTransmissao = 0;
                        ordemErrada = false;

                        return OpcaoRespostaEnum.CONTINUA;
                    }
                    else if (resp[0] == 0x4C && resp[1] == 0x46) {
                        resposta.add(resp);
                        // An empty 64-byte packet is sent after the final packet before the read
                        // is treated as complete.
                        dispositivo.enviarComando(new byte[64]);
                        return OpcaoRespostaEnum.LOCALIZADO;
                    }

                    return OpcaoRespostaEnum.NAO_LOCALIZADO;
                }
            }).enviar();
        } catch (TimeoutException ex) {
            throw new EcuErrorResultException("Log não carregado. Tente novamente....");
        } finally {
            // The datalogger flag is cleared even when the transfer throws, so later commands are
            // not handled in datalogger mode.
            dispositivo.setDatalogger(false);
        }

        // An aborted read returns null before resposta is inspected. The list may hold only part
        // of the log at this point.
        if (abortado.get()) {
            return null;
        }

        if (pedeSenha.get()) {
            if (new TelaSenha().abrir()) {
                // After the password is accepted, the whole read is repeated from the start.
                // Nothing collected in this attempt is reused.
                return dataloggerLerLog(numLog, numFisico, notifier);
            }
            else {
                throw new EcuMapaBloqueadoException();
            }
        }
        else if (resposta.get(0)[0] == 0x4C && resposta.get(0)[1] == 0x56) {
            int qtdResp = resposta.size();
            // A read counts as complete only when the last stored packet is the final one. A
            // missing end packet means the transfer stopped early.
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
                        // Byte 62 gives the number of useful payload bytes, which start at index
                        // 2. For example, a value of 60 copies indexes 2 to 61.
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
                // The number of data packets received must match the count reported in the final
                // packet. On a mismatch the read is retried up to 10 times, with a delay argument
                // of 15, 30, up to 150, and a 500 ms pause before each retry.
                if (qtdPacotesDados != valor) {
                    // qtdTentativasBaixarLogsDatalogger is an instance field, so the retry budget
                    // is shared across the recursive calls and across calls on the same object.
                    // This is why every exit path resets it.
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

                // Even when the packet count matches, byte 8 of the final packet can still mark
                // the log as incomplete.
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

    private long calcularChecksumDatalogger(byte[] pacote, int contadorTransmissao) {
        long checksum = 0;
        int posBytesUteis = pacote[62] + 2;
        for (int i=2; i<posBytesUteis; i++) {
            // Adding 1 to each byte makes zero bytes count toward the sum. For example, bytes 0
            // and 5 in packet 2 give (1*2)+(6*2) = 14.
            checksum += ((((int)pacote[i] & 0xFF) + 1) * contadorTransmissao);
        }
        return checksum;
    }

    private LogEcu popularLogEcu(byte[] dados) {

        int lo = (int)dados[2] & 0xFF;
        int hi = (int)dados[3] & 0xFF;
        // The log number is two bytes, low byte first, and the sample count in bytes 6 to 8 uses
        // the same order with three bytes.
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
                // Only a response that echoes both command bytes counts as the answer. Replies to
                // other monitoring commands are ignored.
                if (resp[0] == 0x2A && resp[1] == comando[1] && resp[2] == comando[2]) {
                    System.arraycopy(resp, 0, resposta, 0, 64);
                    return OpcaoRespostaEnum.LOCALIZADO;
                }

                return OpcaoRespostaEnum.NAO_LOCALIZADO;
            }).timeout(5000).enviar();
        } catch (TimeoutException ex) {
            System.out.println("<<Monit");
        }

        // On a timeout resposta stays all zeros, so this check fails and the method returns null
        // instead of throwing.
        if (resposta[0] != 0x2A) {
            System.out.println(tipo.name() + " - Resposta do monitoramento inválida");
            return null;
        }

        return resposta;
    }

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
        // The command is only sent here. Any reply is left for another reader to consume.
        dispositivo.enviarComando(comando);
    }

    public void gravarMapaBasico() throws Exception {
        byte[] mapa = lerMapa();

        // The file is written to the working directory and replaces any existing file with that
        // name.
        try (OutputStream stream = new FileOutputStream(new File("mapa_novo.bin"))) {
            stream.write(mapa);
            stream.flush();
        }
    }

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
            new Comando(disp -> {
                byte[] comando = new byte[64];
                comando[0] = 0x46;
                comando[1] = 0x41;
                comando[2] = 0x42;
                comando[3] = 0x52;
                comando[4] = 0x49;
                comando[5] = 0x43;
                comando[6] = 0x41;
                // The stored serial number is sent with its bytes in reverse order, from index 3
                // down to 0.
                comando[7] = numSerie[3];
                comando[8] = numSerie[2];
                comando[9] = numSerie[1];
                comando[10] = numSerie[0];
                disp.enviarComando(comando);
            }, resp -> {
                // Bytes 5 and 6 are checked before byte 0, so a success reply is recognised
                // whatever its first bytes are.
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

        if (pedirSenha.get()) {
            if (!new TelaSenha().abrir()) {
                throw new EcuMapaBloqueadoException();
            }

            // After the password is accepted, the map is read before the reset is retried.
            lerMapaComum();

            resetDeFabrica();
        }
    }

    public void redeCanEntrarBootloader(final int codigoProduto, final int numSerie) throws Exception {
        try {
            new Comando(disp -> {
                // Only the low 16 bits of numSerie are sent, high byte first, and codigoProduto is
                // cut to its low byte.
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
                // The reply must match the response header and carry the confirmation byte at
                // index 5. Any other packet is ignored until the timeout.
                if (resp[0] == 0x52 && resp[1] == 0x43 && resp[5] == 0x50) {
                    return OpcaoRespostaEnum.LOCALIZADO;
                }

                return OpcaoRespostaEnum.NAO_LOCALIZADO;
            }).enviar();
        } catch (TimeoutException ex) {
            throw new EcuErrorResultException("Falha na operação de Rede Can - Entrar em Bootloader");
        }
    }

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
                // This uses the same header check as entering the bootloader, but expects a
                // different confirmation byte at index 5.
                if (resp[0] == 0x52 && resp[1] == 0x43 && resp[5] == 0x46) {
                    return OpcaoRespostaEnum.LOCALIZADO;
                }

                return OpcaoRespostaEnum.NAO_LOCALIZADO;
            }).enviar();
        } catch (TimeoutException ex) {
            throw new EcuErrorResultException("Falha na operação de Rede Can - Sair do Bootloader");
        }
    }
}
