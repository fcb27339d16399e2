package br.com.galnotix.ecumanager.ecu;

import br.com.galnotix.ecumanager.ecu.comando.Comando;
import br.com.galnotix.ecumanager.ecu.comando.OpcaoRespostaEnum;
import br.com.galnotix.ecumanager.ecu.exception.EcuEmEdicaoException;
import br.com.galnotix.ecumanager.ecu.exception.EcuErrorResultException;
import br.com.galnotix.ecumanager.ecu.exception.EcuMapaBloqueadoException;
import br.com.galnotix.ecumanager.gui.principal.TelaSenha;
import java.util.concurrent.TimeoutException;

/**
 * Sends fixed 64-byte commands to the ECU through Comando and turns its 64-byte replies into
 * values or exceptions. Each reply matcher copies the accepted reply into a local array, because
 * the lambda cannot assign a local variable but can fill an effectively final array.
 */
public class ComunicadorEcu  {

    /**
     * Counts the retries of trocarMapaAtual across its recursive calls. It is reset to zero on
     * success and before the final failure, so the next call starts with a full three retries.
     */
    private int qtdTentativasTrocarMapa = 0;
    /**
     * When true, trocarMapaAtual does not enter or leave edit mode around the command.
     */
    private boolean modoTempoReal;


    /**
     * Asks the five map slots one by one and returns their names indexed from zero, so slot 1
     * lands in nomes[0].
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
                    // Only the first character of the decimal slot number is sent. For slots 1 to
                    // 5 that is the whole number, and a value of 10 or more would send only its
                    // first digit.
                    comando[3] = (byte) String.valueOf(finalI + 1).toCharArray()[0];
                    disp.enviarComando(comando);
                }, resp -> {
                    if (resp[0] == 0x2F && resp[1] == 0x4E && resp[2] == 0x31) {
                        char[] nome = new char[14];
                        // The name is taken from bytes 4 to 17 of the reply, 14 bytes cast to
                        // chars. It is trimmed so that padding does not reach the caller.
                        for (int l = 0; l < nome.length; l++) nome[l] = (char) resp[l + 4];
                        nomes[finalI] = new String(nome).trim();

                        return OpcaoRespostaEnum.LOCALIZADO;
                    }
                    return OpcaoRespostaEnum.NAO_LOCALIZADO;
                }).enviar();
            } catch (TimeoutException ex) {
                // A timeout on any slot aborts the whole search, and names already read are
                // discarded.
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
        // Edit mode is entered before the switch and left right after the reply, once per attempt.
        // Each retry below repeats this pair.
        if (!modoTempoReal) entrarModoEdicao();
        byte[] resposta = new byte[64];
        try {
            new Comando(disp -> {
                byte[] comando = new byte[64];
                comando[0] = (byte) 0x3F;
                comando[1] = (byte) 0x56;
                comando[2] = (byte) 0x32;
                // Same single-digit rule as in pesquisarNomeMapas: pos is expected to be 1 to 5.
                comando[3] = (byte) String.valueOf(pos).toCharArray()[0];
                comando[63] = (byte) 0x2F;
                disp.enviarComando(comando);
            }, resp -> {
                // Two kinds of reply are accepted here: a normal reply, or one that asks for
                // another attempt. The second kind is handled after edit mode has been left.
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
        // A retry reply makes the method retry itself up to three times, 10 ms apart, so there are
        // at most four sends in all. After that the counter is reset and the call fails.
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
        // Status 1, or any value other than 0 and 2, counts as success. A reply that does not echo
        // this command fails.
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
        // The error replies are checked first. Only after them is the normal reply read, and it
        // succeeds only with status 1 in byte 4.
        if (resposta[0] == 0x45 && resposta[1] == 0x44) {
            //Ecu em locked/edição
            throw new EcuEmEdicaoException();
        } else if (resposta[0] == 0x45 && resposta[1] == 0x49) {
            // A locked map opens the password dialog. If it is confirmed, the copy is retried by
            // recursion, so the dialog can come back as long as the ECU keeps answering locked. If
            // the dialog is cancelled, the map is reported as blocked.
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
        // Reached by any reply that was accepted but not recognised above, including a status
        // other than 1.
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

        // In this reply the status sits in byte 3, not in byte 4 as in the map switch. Any value
        // other than 0 and 2 is taken as success.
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

        // Only status 0 fails. Every other value is accepted.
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
        // The status is checked only when switching on. Switching off succeeds whatever the status
        // is.
        if (ligar && status != 1)
            throw new EcuErrorResultException("Não foi possível executar a reconfiguração das Wideband Digitais. Tente novamente...");
    }

    /**
     * Calibrar - TPS
     */
    public EcuCalibrarTps calibrarTps(int operacao) throws Exception {
        byte[] resposta = new byte[64];
        try {
            new Comando(disp -> {
                byte[] comando = new byte[64];
                comando[0] = (byte) 0x3F;
                comando[1] = (byte) 0x54;
                // Only the first digit of operacao is sent, so operacao is expected to be a single
                // digit from 0 to 9.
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
        // The three bytes 3, 4 and 5 are decoded independently, and the raw codes are always
        // stored. A code without a case leaves its message unset.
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
        // A failure is reported only when opening. Closing ignores the status.
        if (abrir && status == 0) throw new EcuErrorResultException("Falha na calibração.");
    }

    /**
     * Calibrar - MAP
     */
    public void calibrarMap() throws Exception {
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
                // The matcher accepts any reply that starts with the common first byte. The echo
                // of this command is checked below, and another echo is reported as no answer.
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
                // Same two-step check as calibrarWastegate: the matcher is loose, and the command
                // echo is verified afterwards.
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

    public EcuOdometro checkOdometro() throws Exception {
        // Stays null when the status is neither 0 nor 1, so callers must handle a null result.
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
                // Enabled only when the byte is exactly 1. Any other value means disabled.
                retorno.setHabilitado((resposta[4] == 0x01) ? true : false);

                int lo = resposta[8] & 0xFF;
                int hi = resposta[7] & 0xFF;
                int up = resposta[6] & 0xFF;
                int up_hi = resposta[5] & 0xFF;
                // Four bytes read big-endian, most significant first, in tenths. For example,
                // bytes 5 to 8 = 00 00 04 D2 give 1234, which is stored as 123.4.
                long valor = up_hi << 24 | up << 16 | hi << 8 | lo;
                retorno.setTotal(valor / 10.0d);

                lo = resposta[12] & 0xFF;
                hi = resposta[11] & 0xFF;
                up = resposta[10] & 0xFF;
                up_hi = resposta[9] & 0xFF;
                valor = up_hi << 24 | up << 16 | hi << 8 | lo;
                retorno.setParcial(valor / 10.0d);

                // The partial field ends up as the total minus the second counter. For example, a
                // total of 123.4 and a counter of 100.0 give a partial of 23.4. The order matters:
                // the total must already be set.
                retorno.setParcial(retorno.getTotal() - retorno.getParcial());

                retorno.setAlertaHabilitado((resposta[13] == 0x01) ? true : false);

                lo = resposta[17] & 0xFF;
                hi = resposta[16] & 0xFF;
                up = resposta[15] & 0xFF;
                up_hi = resposta[14] & 0xFF;
                valor = up_hi << 24 | up << 16 | hi << 8 | lo;
                retorno.setAlertaKm(valor / 10.0d);

                // One unsigned byte in hundreds. For example, 5 gives 500, and the largest value
                // is 255, which gives 25500.
                retorno.setAlertaKmAntes((resposta[18] & 0xFF) * 100);
                break;
        }
        return retorno;
    }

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

        // Only status 0 fails. The reply must echo the sub-command, which the matcher checks in
        // byte 2.
        int status = resposta[3] & 0xFF;
        switch (status) {
            case 0:
                throw new EcuErrorResultException("Falha na operação.");
        }
    }
}
