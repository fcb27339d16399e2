package br.com.galnotix.ecumanager.data.mapa3d;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.ModoBancadaBEnum;
import br.com.galnotix.ecumanager.data.enuns.ModoMapaInjecaoIgnicao;
import br.com.galnotix.ecumanager.data.mapa3d.rastro.MotorRastroMapa3d;
import br.com.galnotix.ecumanager.datalogger.converter.PorcentagemConverter;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.gui.control.TxtPorcentagem;
import br.com.galnotix.ecumanager.gui.principal.mapa3d.EixoMapa3dLoader;
import br.com.galnotix.ecumanager.gui.principal.mapa3d.Mapa3dParser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Singleton holding a 256-cell correction table as raw ECU bytes; ZERO is the byte value treated
 * as "no correction" in every cell.
 */
public class MotorSondaLearn {
    private static final byte ZERO = 125;

    /**
     * Always 256 bytes: reads copy exactly 256 from the ECU and every loop assumes this length.
     */
    private byte[] mapa = new byte[256];
    private boolean monitorar, enviandoEcu;
    private PorcentagemConverter porcentagemConverter = new PorcentagemConverter();

    private static MotorSondaLearn instance;
    private List<Runnable> eventosCarregarListener = new ArrayList<>();

    private MotorSondaLearn() {
        zerarMapa();
    }

    /**
     * Lazy creation is not synchronized, so the first call should happen on one thread.
     */
    public static MotorSondaLearn getInstance() {
        if(instance == null) {
            instance = new MotorSondaLearn();
        }
        return instance;
    }

    /**
     * Faz com que o mapa tenha o valor ZERO/Unidade de Tempo em todas as suas posições
     */
    public void zerarMapa() {
        Arrays.fill(mapa, ZERO);
    }

    /**
     * Aplica os valores do mapa nos mapas de injeção 3D A e B
     */
    public void aplicarMapa() {
        MotorMapa motorMapa = MotorMapaFactory.getInstance();
        // The ECU config value is used as an ordinal; a value outside the enum range throws
        // ArrayIndexOutOfBoundsException.
        ModoBancadaBEnum modoBancadaB = ModoBancadaBEnum.values()[(int) motorMapa.get(MapaEnum
                .B0_CONFIG_MODO_BANCADA_B)];

        EixoMapa3dLoader eixoLoader = new EixoMapa3dLoader();
        eixoLoader.processar();
        Mapa3dParser parser = new Mapa3dParser(eixoLoader);

        double[] bancadaA = parser.getBancadaA();
        double[] bancadaB = parser.getBancadaB();
        double[] correcao = getMapaConvertido();

        for (int i = 0; i < 256; i++) {
            double ti = bancadaA[i];
            double corr = correcao[i];
            // Correction is a percentage: ti 10.0 with corr 5 gives 10.0 * 1.05 = 10.5, rounded to
            // three decimals.
            double tiCorr = round(ti * (1 + (corr / 100)));
            MotorMapa3d.setValorInj3dA(i, tiCorr);
        }

        // Bank B is only written when it runs independently; otherwise only bank A receives the
        // correction.
        if(modoBancadaB == ModoBancadaBEnum.B_INDEPENDENTE) {
            int p = 0;
            // Bank B comes expanded to the 256 cells of the 16 x 16 table; cells equal to -1 lie
            // outside bank B and are skipped, and p packs the valid ones into bank B's 100 cells.
            for (int i = 0; i < 256; i++) {
                double ti = bancadaB[i];
                double corr = correcao[i];

                if (ti != -1) {
                    double tiCorr = round(ti * (1 + (corr / 100)));
                    MotorMapa3d.setValorInj3dB(p, tiCorr);
                    p++;
                }
            }
        }
        // Clearing after applying keeps the same correction from being applied twice.
        zerarMapa();
    }

    /**
     * Ler o mapa de sonda learn na ecu
     */
    public void lerMapaEcu() throws Exception {
        // On ECUs without the feature the local table is reset so the screen shows no correction.
        if (!isModuloComRecurso()) {
            zerarMapa();
            return;
        }

        ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
        byte[] retorno = comunicadorEcu.lerMapaSondaLearn();


        // A read that finishes during a send is dropped so it cannot overwrite the data being
        // sent.
        if (retorno != null && !enviandoEcu) {
            System.arraycopy(retorno, 0, mapa, 0, 256);
        }
    }

    /**
     * Zerar o mapa de sonda learn na ecu
     */
    public void zerarMapaEcu() throws Exception {
        if (!isModuloComRecurso()) {
            return;
        }
        ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
        comunicadorEcu.zerarSondaLearn();
    }

    /**
     * Aplicar o mapa de sonda learn na ecu
     */
    public void aplicarMapaEcu() throws Exception {
        if (!isModuloComRecurso()) {
            return;
        }
        ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
        comunicadorEcu.aplicarSondaLearn();
    }

    /**
     * Enviar os dados do mapa de sonda learn para a ecu
     */
    public void enviarMapaEcu() throws Exception {
        if (!isModuloComRecurso()) {
            return;
        }
        try {
            enviandoEcu = true;
            ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
            // The ECU expects a 512-byte frame; only the first 256 bytes carry the table and the
            // rest stay zero.
            byte[] mapaEnvio = new byte[512];
            System.arraycopy(mapa, 0, mapaEnvio, 0, 256);
            comunicadorEcu.enviarMapaSondaLearn(mapaEnvio);
        } finally {
            // Cleared in finally so a failed send does not block the monitoring reads forever.
            enviandoEcu = false;
        }
    }

    /**
     * Iniciar o monitoramento automático do mapa de Sonda Learn na ECU, faz com que o mapa da classe sempre tenha os mesmos
     * valores do mapa da ECU.
     */
    public void iniciarMonitoramento() {
        // Only one monitoring thread is started; the flag is not volatile or synchronized, so a
        // stop may be seen late by the loop.
        if (!monitorar) {
            monitorar = true;
            Thread processo = new Thread(() -> {
                ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
                MotorMapa motorMapa = MotorMapaFactory.getInstance();
                MotorRastroMapa3d motorRastro = MotorRastroMapa3d.getInstance();

                while (monitorar) {
                    try {
                        //só atualiza se estiver no modo tempo real
                        if (comunicadorEcu.isModoTempoReal()) {
                            //se estiver gravando dados de rastro no mapa 3d, para de tentar ler o mapa
                            if (!motorRastro.isGravando()) {
                                boolean aprendizadoLigado = (boolean) motorMapa.get(MapaEnum
                                        .B2_INJ_CORR_SONDA_APRENDIZADO_LIG_DESLIG);
                                if (aprendizadoLigado) {
                                    //se estiver enviando os dados, não tenta ler o mapa da ecu
                                    if (!enviandoEcu) {
                                        //se estiver com outras funções usando a ecu, não lê
                                        if (!comunicadorEcu.isEcuOcupada()) {
                                            lerMapaEcu();
                                            // Listeners run on the monitoring thread, not on the
                                            // UI thread.
                                            for(Runnable evento : eventosCarregarListener) {
                                                evento.run();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        Thread.sleep(3000);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        try {
                            // After an error the loop waits 6 s instead of 3 s before retrying.
                            Thread.sleep(6000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            processo.start();
        }
    }

    /**
     * Parar o monitoramento automático do mapa de Sonda Learn na ECU, só para se estiver monitorando.
     */
    public void pararMonitoramento() {
        monitorar = false;
    }

    /**
     * Retorna o mapa convertido para porcentagem
     */
    public double[] getMapaConvertido() {
        double[] mc = new double[mapa.length];
        for (int i = 0; i < mapa.length; i++) {
            // Each byte is converted on its own into a percentage.
            mc[i] = porcentagemConverter.convert(new byte[]{mapa[i]});
        }
        return mc;
    }

    /**
     * Atribui novos valores percentuais ao mapa da classe
     */
    public void setMapaConvertido(double[] mapaConvertido) {
        TxtPorcentagem txtPorcentagem = new TxtPorcentagem();
        for (int i = 0; i < mapa.length; i++) {
            // Values are clamped to the allowed percentage range before being encoded back into a
            // byte.
            float valor = (float) txtPorcentagem.tratarMinMax(mapaConvertido[i]);
            mapa[i] = (byte) ((porcentagemConverter.convert(valor) & 0xff));
        }
    }

    /**
     * Retorna uma copia do mapa
     */
    public byte[] getMapa() {
        return mapa.clone();
    }

    public void setMapa(byte[] mapa) {
        // Copied so later changes to the caller's array do not affect this table; a null array
        // throws NullPointerException.
        this.mapa = mapa.clone();
    }

    /**
     * Verificar se o mapa está zerado
     */
    private boolean isMapaZerado() {
        boolean zerado = true;
        for (byte b : mapa) {
            if (b != ZERO) {
                zerado = false;
                break;
            }
        }
        return zerado;
    }

    /**
     * Verificar se tem alguma aplicação no mapa, caso exista itens diferente de ZERO, retornará verdadeiro
     */
    public boolean verificarTemAplicacao() {
        boolean temAplicacao = false;
        MotorMapa motorMapa = MotorMapaFactory.getInstance();
        // Corrections only count when injection runs in 3D mode and learning is on.
        boolean isMapaInj3d = ModoMapaInjecaoIgnicao.values()[(int) motorMapa.get(MapaEnum.B2_CONFIG2_MAPA_INJ_3D_2D)] == ModoMapaInjecaoIgnicao.MAPA_3D;
        boolean aprendizadoLigado = (boolean) motorMapa.get(MapaEnum.B2_INJ_CORR_SONDA_APRENDIZADO_LIG_DESLIG);
        //só permite fazer as correções no mapa se o modo de injeção for 3D
        if (isMapaInj3d) {
            if (aprendizadoLigado) {
                // Only an all-ZERO table counts as having nothing to apply.
                temAplicacao = !isMapaZerado();
            }
        }
        return temAplicacao;
    }

    public boolean isModuloComRecurso() {
        ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
        return comunicadorEcu.getModeloECU() == ModeloECU.BOX_INJECT;
    }

    public boolean isMonitorar() {
        return monitorar;
    }

    /**
     * Adicionar uma ação que será executada sempre que o mapa obter novos valores da ECU
     */
    public void adicionarEventoCarregarListener(Runnable evento) {
        if(!this.eventosCarregarListener.contains(evento)) {
            this.eventosCarregarListener.add(evento);
        }
    }

    /**
     * Remover uma ação previamente cadastrada
     */
    public void removerEventoCarregarListener(Runnable evento) {
        this.eventosCarregarListener.remove(evento);
    }

    private double round(double valor) {
        // new BigDecimal(double) uses the exact binary value, so halves that are not exact in
        // binary can round down.
        return new BigDecimal(valor).setScale(3, RoundingMode.HALF_UP).doubleValue();
    }
}
