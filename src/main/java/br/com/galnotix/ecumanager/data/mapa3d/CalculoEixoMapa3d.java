package br.com.galnotix.ecumanager.data.mapa3d;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.ModoOperacaoEnum;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Builds default axes from the configured limits and re-interpolates maps when the axes change.
 */
public class CalculoEixoMapa3d {

    private MotorMapa motorMapa;
    private ModoOperacaoEnum modoOperacao;
    private int limiteRpm;
    private double limiteMap;
    private int[] eixoRpm;
    private double[] eixoMapTps;

    public CalculoEixoMapa3d() {
        carregarValoresIniciais();
    }

    /**
     * Carrega variaveis iniciais
     */
    private void carregarValoresIniciais() {
        this.motorMapa = MotorMapaFactory.getInstance();
        // The config value is used as an enum ordinal; out of range throws.
        this.modoOperacao = ModoOperacaoEnum.values()[(int) motorMapa.get(MapaEnum.B0_CONFIG_MODO_OPERACAO)];
        this.limiteRpm = (Integer) motorMapa.get(MapaEnum.B0_CONFIG_LIMITE_MAPA_RPM);
        this.limiteMap = (Double) motorMapa.get(MapaEnum.B0_CONFIG_LIMITE_MAPA_MAP_FLASH);
    }

    /**
     * Processar o eixo rpm
     */
    private void processarEixoRpm() {
        // Default RPM axis: index 0 is 400, index 15 is the limit truncated to hundreds, and the
        // middle 14 points grow linearly by (limit-400)*2/30 per step, floored to hundreds. For
        // limit 7000: p=4400, index 1 is 400+440=840, which becomes 800.
        eixoRpm = new int[16];
        eixoRpm[0] = 4;
        for (int lc = 1; lc < 15; lc++) {
            int p = (((limiteRpm - 400) * 2) / 3);
            eixoRpm[lc] = ((400 + (p * lc / 10)) / 100);
        }
        eixoRpm[15] = (limiteRpm / 100);
        for (int i = 0; i < eixoRpm.length; i++) {
            eixoRpm[i] = eixoRpm[i] * 100;
        }
    }

    /**
     * Processar Eixo Map TPS vertical
     */
    private void processarEixoMapTps() {
        this.eixoMapTps = new double[16];
        //Mapa tps
        if (modoOperacao == ModoOperacaoEnum.ASPIRADO_TPS) {
            this.eixoMapTps[0] = 0d;
            this.eixoMapTps[1] = 1d;
            this.eixoMapTps[2] = 2d;
            this.eixoMapTps[3] = 4d;
            this.eixoMapTps[4] = 7d;
            this.eixoMapTps[5] = 10d;
            this.eixoMapTps[6] = 15d;
            this.eixoMapTps[7] = 20d;
            this.eixoMapTps[8] = 30d;
            this.eixoMapTps[9] = 40d;
            this.eixoMapTps[10] = 50d;
            this.eixoMapTps[11] = 60d;
            this.eixoMapTps[12] = 70d;
            this.eixoMapTps[13] = 80d;
            this.eixoMapTps[14] = 90d;
            this.eixoMapTps[15] = 100d;
        } else {
            //Mapa map
            double map = (limiteMap * 100);
            int limitMapRaw = (int) Math.round((map + 100));
            int inicio_lin_map;
            int linha_0bar_map;
            if (limitMapRaw <= 100) {
                inicio_lin_map = 20;
                linha_0bar_map = 15;
            } else if (limitMapRaw <= 130) {
                inicio_lin_map = 20;
                linha_0bar_map = 14;
            } else if (limitMapRaw <= 400) {
                inicio_lin_map = 20;
                linha_0bar_map = 8;
            } else {
                inicio_lin_map = 30;
                linha_0bar_map = 7;
            }
            // Integer division below rounds points to 5 kPa units. The final loop converts back to
            // relative bar, so 100 kPa becomes 0.00.
            eixoMapTps[linha_0bar_map] = 20d;
            for (int lc = 1; lc < 15; lc++) {
                if (lc <= linha_0bar_map) {
                    int p = (((100 - inicio_lin_map) * 10) / linha_0bar_map);
                    eixoMapTps[linha_0bar_map - lc] = ((inicio_lin_map + (p * (linha_0bar_map - lc) / 10)) / 5);
                } else {
                    // Points above the 0 bar line are spread linearly up to limitMapRaw. If
                    // limitMapRaw is 100 or less, line 15 is the 0 bar line and this branch never
                    // runs.
                    int p = (((limitMapRaw - 100) * 10) / (15 - linha_0bar_map));
                    eixoMapTps[lc] = ((100 + (p * (lc - linha_0bar_map) / 10)) / 5);
                }
            }
            eixoMapTps[15] = (limitMapRaw / 5);
            for (int i = 0; i < eixoMapTps.length; i++) {
                eixoMapTps[i] = round(((eixoMapTps[i] * 5) - 100) / 100);
            }
        }
    }

    /**
     * Recalcular eixo RPM auto ajuste
     */
    public boolean recalcularRpm(boolean recalcularEixos) {
        boolean houveAlteracao = false;
        int ultimaPos = 15;
        int rpmEixoFinal = (Integer) MotorMapa3d.getValorEixoRpm(ultimaPos);
        if (rpmEixoFinal != limiteRpm) {
            houveAlteracao = true;
            if (recalcularEixos) {
                gravarEixoRpmMapa();
            } else {
                if (rpmEixoFinal < limiteRpm) {
                    //Joga limite rpm para ultima posição
                    motorMapa.set(MapaEnum.B2_EIXO_RPM_3D_CUSTOM, limiteRpm, ultimaPos);
                } else {
                    //Joga limite rpm para ultima posição
                    motorMapa.set(MapaEnum.B2_EIXO_RPM_3D_CUSTOM, limiteRpm, ultimaPos);
                    //Auto ajustar as demias com uma diferença de 100 rpm por casa
                    int rpmProx = limiteRpm;
                    for (int i = ultimaPos - 1; i >= 0; i--) {
                        // Only points too close are moved; lower points keep their values, which
                        // keeps the axis strictly increasing.
                        int rpm = (Integer) MotorMapa3d.getValorEixoRpm(i);
                        int alvo = rpmProx - 100;
                        if (rpm >= alvo) {
                            rpm = alvo;
                            motorMapa.set(MapaEnum.B2_EIXO_RPM_3D_CUSTOM, rpm, i);
                            rpmProx = rpm;
                        }
                    }
                }
            }
        }
        return houveAlteracao;
    }

    /**
     * Recalcular eixo map TPS auto
     */
    public boolean recalcularMapTps(boolean recalcularEixos) {
        // TPS axes are fixed at 0 to 100%, so they never need adjustment.
        boolean houveAlteracao = false;
        if (modoOperacao == ModoOperacaoEnum.ASPIRADO_TPS) {
            return houveAlteracao;
        }
        //Ajuste e gravação MAP----------------------------------------------------------------------
        int ultimaPos = 15;
        double mapEixoFinal = (Double) MotorMapa3d.getValorEixoMapTps(ultimaPos);
        // Exact double comparison; the stored axis value must round-trip to the same value as the
        // limit, or this reports a change every time.
        if (mapEixoFinal != limiteMap) {
            houveAlteracao = true;
            if (recalcularEixos) {
                gravarEixoMapTpsMapa();
            } else {
                if (mapEixoFinal < limiteMap) {
                    //Joga limite map para ultima posição
                    motorMapa.set(MapaEnum.B2_EIXO_MAP_TPS_3D_CUSTOM, getMapConverter(limiteMap), ultimaPos);
                } else if (mapEixoFinal > limiteMap) {
                    //Joga limite map para ultima posição
                    motorMapa.set(MapaEnum.B2_EIXO_MAP_TPS_3D_CUSTOM, getMapConverter(limiteMap), ultimaPos);
                    //Auto ajustar as demias com uma diferença de 0,05
                    double mapProx = limiteMap;
                    for (int i = ultimaPos - 1; i >= 0; i--) {
                        double map = (Double) MotorMapa3d.getValorEixoMapTps(i);
                        // Rounding to 2 decimals keeps the 0.05 steps from drifting through float
                        // error.
                        double alvo = round(mapProx - 0.05);
                        if (map >= alvo) {
                            map = alvo;
                            motorMapa.set(MapaEnum.B2_EIXO_MAP_TPS_3D_CUSTOM, getMapConverter(map), i);
                            mapProx = map;
                        }
                    }
                }
            }
        }
        return houveAlteracao;
    }


    /**
     * Reajusta o mapa sempre referenciando o mapa 3d em bk novo mapa corrigido e pode ser aplicado caso haja alteração dos eixos valores do mapa são recalculados
     *
     * @param mapaBk   - Mapa Backup
     * @param eixoRpmBk    - Eixo-Rpm - Backup
     * @param eixoMapTpsBk    - Eixo-MapTps - Backup
     * @param bancadaB - Considera apenas as posições da bancada B
     * @return Retorna um mapa novo 3d ajustado
     */
    public double[][] reajustarMapa(double[][] mapaBk, int[] eixoRpmBk, double[] eixoMapTpsBk, boolean bancadaB) {
        //Os eixos vão ser carregados novamente por que se houve alteração eles vão ter valores diferentes
        eixoRpm = new int[16];
        eixoMapTps = new double[16];

        //------------------------------------------------------------------------------------------
        int qtdLin_3D = eixoMapTps.length;
        int qtdCol_3D = eixoRpm.length;

        //carregar os eixos dos mapas
        for (int i = 0; i < qtdCol_3D; i++) eixoRpm[i] = (Integer) MotorMapa3d.getValorEixoRpm(i);
        for (int i = 0; i < qtdLin_3D; i++) eixoMapTps[i] = (Double) MotorMapa3d.getValorEixoMapTps(i);

        double mapa3d[][] = new double[qtdLin_3D][qtdCol_3D];
        //------------------------------------------------------------------------------------------

        int limiteBancadaB = 5;
        int posLin = 0;
        for (int l = 0; l < qtdLin_3D; l++) {
            //Verificar a posição/indice do eixo vertical
            for (int i = 0; i < qtdLin_3D; i++) {
                // Finds the last backup line whose value is at or below the new axis value. posLin
                // is not reset per line and stays 0 if the first backup value is already greater.
                if (eixoMapTpsBk[i] > eixoMapTps[l]) {
                    break;
                }
                posLin = i;
            }
            int posCol = 0;
            for (int c = 0; c < qtdCol_3D; c++) {
                if (bancadaB) {
                    //somente se estiver na bancada valida(onde começam os dados da bancada B)
                    if (l <= limiteBancadaB || c <= limiteBancadaB) {
                        continue;
                    }
                }
                for (int i = 0; i < qtdCol_3D; i++) {
                    if (eixoRpmBk[i] > eixoRpm[c]) {
                        break;
                    }
                    posCol = i;
                }

                //Verifica a proxima posição em X do eixo
                int posLinProx;
                // At the final index there is no next line, so the pair is shifted down one when
                // the value lies beyond it. If they stay equal, interpolar returns y1.
                if (posLin == qtdLin_3D - 1) {
                    posLinProx = posLin;
                    if (eixoMapTps[l] > eixoMapTpsBk[posLin]) {
                        posLin--;
                    }
                } else {
                    posLinProx = posLin + 1;
                }

                //Verifica a proxima posição em Y do eixo
                int posColProx;
                if (posCol == qtdCol_3D - 1) {
                    posColProx = posCol;
                    if (eixoRpm[c] > eixoRpmBk[posCol]) {
                        posCol--;
                    }
                } else {
                    posColProx = posCol + 1;
                }

                //Calcula o meio da distancia
                double interpolacaoRpm = interpolar(mapaBk[posLin][posCol],//Valor do backup na posição encontrada
                        mapaBk[posLin][posColProx],//Valor do backup na proxima coluna
                        eixoRpm[c],//Eixo rpm atual
                        eixoRpmBk[posCol],//Eixo rpm backup na coluna encontrada
                        eixoRpmBk[posColProx]);//Eixo rpm backup na proxima coluna

                double interpolacaoMapTps = interpolar(mapaBk[posLin][posCol],//Valor do backup na posição encontrada
                        mapaBk[posLinProx][posCol],//Valor do backup na proxima linha
                        eixoMapTps[l],//Eixo map/tps atual
                        eixoMapTpsBk[posLin],//Eixo map/tps backup na linha encontrada
                        eixoMapTpsBk[posLinProx]//Eixo map/tps backup na proxima linha
                );
                mapa3d[l][c] = (interpolacaoRpm + interpolacaoMapTps) / 2;
            }
        }
        return mapa3d;
    }


    /**
     * Interpola os eixos X e y do mapa 3d
     */
    private double interpolar(double y1, double y2, double eixo, double eixoAnt, double eixoProx) {
        // Equal endpoints would divide by zero, so the function returns the first value instead.
        // Values outside the interval are clamped, so there is no extrapolation.
        if (eixo == eixoAnt && eixo == eixoProx) {
            return y1;
        }
        if (eixo < eixoAnt) {
            eixo = eixoAnt;
        } else if (eixo > eixoProx) {
            eixo = eixoProx;
        }
        return y1 + (y2 - y1) * ((eixo - eixoAnt) / (eixoProx - eixoAnt));
    }


    /**
     * Converter para mapa
     */
    private int getMapConverter(double valor) {
        // Relative bar to stored raw units of 5 kPa: 0.5 bar gives (50+100)/5 = 30.
        return (int) round(((valor * 100) + 100) / 5);
    }


    /**
     * Retornar Valor Mapa Bancada A/Ignição
     */
    public double[] valorMapaBancadaAIgnicao(double[][] mapa3d) {
        // Flattens column-major, matching c*16+l in AjusteMapa3d.
        double[] valorMapa = new double[16 * 16];
        int pos = 0;
        for (int c = 0; c < mapa3d.length; c++) {
            for (int l = 0; l < mapa3d.length; l++) {
                valorMapa[pos] = mapa3d[l][c];
                pos++;
            }
        }
        return valorMapa;
    }

    /**
     * Retornar Valor Mapa Bancada B
     */
    public double[] valorMapaBancadaB(double[][] mapa3d) {
        // Keeps only the 10x10 block with line and column above 5, in the order bank B storage
        // uses.
        double[] valorMapa = new double[10 * 10];
        int limiteBancadaB = 5;
        int pos = 0;
        for (int c = 0; c < mapa3d.length; c++) {
            for (int l = 0; l < mapa3d.length; l++) {
                if (l > limiteBancadaB && c > limiteBancadaB) {
                    valorMapa[pos] = mapa3d[l][c];
                    pos++;
                }
            }
        }
        return valorMapa;
    }

    /**
     * Calcula e grava os valores padrão do Eixo RPM
     */
    public void gravarEixoRpmMapa() {
        processarEixoRpm();
        for (int i = 0; i < 16; i++) motorMapa.set(MapaEnum.B2_EIXO_RPM_3D_CUSTOM, eixoRpm[i], i);
    }

    /**
     * Calcula e grava os valores padrão do Eixo MAP/TPS
     */
    public void gravarEixoMapTpsMapa() {
        processarEixoMapTps();
        for (int i = 0; i < 16; i++) {
            motorMapa.set(MapaEnum.B2_EIXO_MAP_TPS_3D_CUSTOM, getMapConverter(eixoMapTps[i]), i);
        }
    }

    /**
     * Retornar eixoRpm
     */
    public int[] getEixoRpm() {
        processarEixoRpm();
        return eixoRpm;
    }

    /**
     * Retonar EixoMAP/TPS
     */
    public double[] getEixoMapTps() {
        processarEixoMapTps();
        return eixoMapTps;
    }

    /**
     * Round valor numerico
     */
    private double round(double valor) {
        // new BigDecimal(double) uses the exact binary value, so a value like 0.125 rounds as
        // expected.
        return new BigDecimal(valor).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

}
