package br.com.galnotix.ecumanager.ecu;

import br.com.galnotix.ecumanager.data.DispositivoConectadoEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.ecu.comando.Comando;
import br.com.galnotix.ecumanager.ecu.comando.OpcaoRespostaEnum;
import br.com.galnotix.ecumanager.ecu.exception.EcuErrorResultException;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.internacionalizacao.R;
import br.com.galnotix.ecumanager.util.ProgressoListener;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeoutException;

import javax.swing.JOptionPane;

public class ComunicadorEcu {

    private ModeloECU modeloECU;
    private int versaoSoftwareEcu;
    private int qtdTentativasNotificarTempoReal = 0;
    private byte[] numSerie = new byte[4];
    private String numSerieFormatado;
    private DispositivoConectadoEnum dispositivoConectado;
    private boolean modoTempoReal;

    private EcuBootloaderIdentificacao ultimaIdentificacaoBootloader;

    public boolean validarNumSerieOrigem(MotorMapa motorMapa) {
        boolean retorno = true;
        byte[] numSerieOrigem = motorMapa.getNumSerieOrigem();
        ModeloECU modeloECU = motorMapa.getModeloECU();

        // Valida número de série
        if (!Arrays.equals(numSerieOrigem, new byte[]{0x00, 0x00, 0x00, 0x00})) {
            if (!Arrays.equals(numSerieOrigem, this.numSerie)) {
                String msg = "<html><b>O mapa aberto não pertence a ECU conectada!</b>\n\n";
                msg = msg + "   Mapa aberto: ";
                // An all-0xFF origin serial marks a map created in ECU Manager; it is labelled
                // with the map's own model rather than a serial.
                if (Arrays.equals(numSerieOrigem, new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF})) {
                    msg = msg + modeloECU.getNome() + " (ECU Manager)\n";
                } else {
                    msg = msg + ModeloECU.getById(numSerieOrigem[3] & 0xFF).getNome() + " (" + String.format("%02X%02X-%02X%02X", numSerieOrigem[3], numSerieOrigem[2], numSerieOrigem[1], numSerieOrigem[0]) + ")\n";
                }
                msg = msg + "   ECU conectada: " + this.modeloECU.getNome() + " (" + String.format("%02X%02X-%02X%02X", this.numSerie[3], this.numSerie[2], this.numSerie[1], this.numSerie[0]) + ")\n\n"
                        + "Deseja sobrepor o mapa?";
                // Returns false only when the serials differ and the user does not confirm the
                // overwrite.
                int resp = JOptionPane.showConfirmDialog(TelaPrincipal.instance.getTela(), msg, R.get("msg.atencao"), JOptionPane.YES_NO_OPTION);
                if (resp != JOptionPane.YES_OPTION) {
                    retorno = false;
                }
            }
        }
        return retorno;
    }

    /**
     * On a timeout, a retry happens after 50 ms only while modoTempoReal is set. Outside that mode
     * the timeout is swallowed, and a successful reply resets the retry counter.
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
                
                // Only a reply whose first two bytes match counts as LOCALIZADO; any other frame
                // is reported as NAO_LOCALIZADO.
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
                qtdTentativasNotificarTempoReal = 0;
                Thread.sleep(50);
                notificarTempoReal();
            }
        }
    }

    /**
     * Sends the serial held in numSerie, so an identification call must have filled it first;
     * otherwise four zero bytes go out. No response handler is passed.
     */
    public void entrarEmBootloader() throws Exception {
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
    
    public EcuBootloaderIdentificacao getInformacaoBootloaderPelaEcu() throws Exception {
        // Cleared first, so a failed identification leaves null instead of the previous result.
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

        // The serial is shown most significant byte first, the reverse of its order in the frame.
        // Its top byte, resposta[13], also selects the model and the device type.
        String numSerieFormatado = String.format("%02X%02X-%02X%02X", resposta[13], resposta[12], resposta[11], resposta[10]);

        // Datas são contadas em dias a partir de 01/01/2013
        int lo = resposta[22] & 0xFF;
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
        // The value 81 in the top serial byte marks a CAN monitor; every other value is treated as
        // an ECU.
        if (dispConectado == 81) {
            dispositivoConectado = DispositivoConectadoEnum.MONITOR_CAN;
        } else {
            dispositivoConectado = DispositivoConectadoEnum.ECU;
        }

        // The serial is stored in frame order, so entrarEmBootloader sends it back and
        // validarNumSerieOrigem compares it in the same byte order.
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
     * This is the bootloader-mode identification. The request carries a checksum, the reply must
     * carry one, the fields sit at offsets 1 to 16, and byte 60 echoes the command code.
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

        // The checksum is verified before any field of the reply is decoded or stored.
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
        // A 32-bit little-endian value taken from bytes 13 to 16.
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
     * The erase acknowledgement is accepted only with byte 60 echoing the command and a matching
     * checksum, within a 10 s wait.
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
        int restoInteracao = dados.length % 56;
        if (restoInteracao > 0) {
            qtdInteracoes++;
        }

        int endereco = enderecoInicial;
        for (int i = 0; i < qtdInteracoes; i++) {
            int qtdPacotes = 14;
            if (i == qtdInteracoes - 1 && restoInteracao > 0) {
                // The count is in whole 4-byte words, so a remainder that is not a multiple of 4
                // leaves its trailing bytes out of the declared count and out of the address
                // advance.
                qtdPacotes = restoInteracao / 4;
            }

            // The address goes out as three bytes, least significant first; only the low 24 bits
            // of enderecoInicial are used.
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
            for (pos = 0; pos < 56; pos++) {
                int posMatriz = (i * 56) + pos;
                // Positions past the end of dados are filled with 0xFF, so the last packet always
                // carries a full 56-byte field.
                if (posMatriz >= dados.length) {
                    comando[5 + pos] = (byte) 0xFF;
                } else {
                    comando[5 + pos] = dados[posMatriz];
                }
            }

            // The checksum is computed once here, after the whole frame is built; the lambda below
            // only resends this same array.
            calcularCrcBootloader(comando);
            byte[] resposta = new byte[64];

            try {
                // Short pause before every packet.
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
                // The percentage uses the index before this packet is counted, so reports run from
                // 0 up to (n-1)*100/n and never reach 100 inside the loop.
                int porcentagem = (i * 100) / qtdInteracoes;
                progressoListener.registrarProgresso(i, qtdInteracoes, porcentagem);
            }

            // The progress is reported before the response checksum and acknowledgement code are
            // checked.
            if (!verificarCrcBootloader(resposta)) {
                throw new EcuErrorResultException("CRC da resposta não confere. Tente novamente...");
            }

            if (resposta[60] != 0x57) {
                throw new EcuErrorResultException("Não foi possível gravar a memória. Tente novamente...");
            }

            // The address advances by the bytes this packet declared: 56 for a full packet, 8 for
            // a 2-word tail.
            endereco = endereco + (qtdPacotes * 4);
        }
    }

    public void gravarVersaoBootloader(int versaoSoftware, Date dataAtualizacao) throws Exception {
        GregorianCalendar dataBase = new GregorianCalendar(2013, 0, 1);
        // Whole days since 1 Jan 2013, the same base the identification methods decode. Only the
        // low 16 bits go into bytes 4 and 5, least significant first.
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

    /**
     * No response handler is passed.
     */
    public void sairDoBootloader() throws Exception {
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
        int crcCalculado = 0;
        // Each byte adds v + p + v*p, which is (v+1)(p+1) - 1, with p counting from 1. A frame of
        // 61 zero bytes sums to 1+2+...+61 = 1891 = 0x000763, so it gets lo 0x63, hi 0x07, up
        // 0x00. The largest total, with every byte 0xFF, is 499651 (0x79FC3), which still fits in
        // the three bytes.
        for (int posicao = 1; posicao <= 61; posicao++) {
            int valorPosicao = comando[posicao - 1] & 0xFF;
            crcCalculado = crcCalculado + valorPosicao + posicao + (valorPosicao * posicao);
        }
        comando[61] = (byte) (crcCalculado & 0xFF);
        comando[62] = (byte) ((crcCalculado >> 8) & 0xFF);
        comando[63] = (byte) ((crcCalculado >> 16) & 0xFF);
    }

    /**
     * Uses the same weighted sum as calcularCrcBootloader over response bytes 0 to 60, compared
     * with bytes 61 to 63 in lo, hi, up order. Any change to one formula must be mirrored in the
     * other.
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
     * This mode's frames carry no checksum; only the two-byte header of the reply is checked.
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

}
