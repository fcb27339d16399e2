/*
 * Converts the 16×16 3D injection and ignition tables into 2D tables with one value per MAP/TPS or
 * RPM limiter point, and writes those back to the engine map. The constructor reads the operation
 * mode, the limiter points and both 3D axes. Each call to getBancadaA, getBancadaB or getIgnicao
 * rebuilds a grid from the stored cells, or from an array given to a setter, and interpolates it
 * onto the limiter points. getBancadaA also recomputes injCorrecaoRpm, which getBancadaB reads, so
 * calling it first changes bank B's result. Each gravar method stores the arrays its matching
 * getter last computed, so that getter must run first.
 */
package br.com.galnotix.ecumanager.data.mapa3d;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.ModoOperacaoEnum;
import br.com.galnotix.ecumanager.data.limiter.BarLimiter;
import br.com.galnotix.ecumanager.data.limiter.LimiterItem;
import br.com.galnotix.ecumanager.data.limiter.RpmLimiter;
import br.com.galnotix.ecumanager.data.limiter.TpsLimiter;
import br.com.galnotix.ecumanager.gui.control.TxtDouble;
import br.com.galnotix.ecumanager.gui.control.TxtPorcentagem;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class Mapa3d2dConversao {

    /**
     * Injection values for banks A and B, one per MAP/TPS limiter point; null until getBancadaA or
     * getBancadaB computes them.
     */
    private double[] bancadaA, bancadaB;
    /**
     * Percent injection correction per RPM limiter point, loaded from B1_INJ_CORR_RPM at
     * construction and replaced each time getBancadaA runs.
     */
    private double[] injCorrecaoRpm;
    /**
     * Ignition advance per RPM limiter point, and its additive correction per MAP/TPS limiter
     * point, both filled by getIgnicao.
     */
    private double[] ignicao;
    private double[] ignCorrecaoMapTps;

    /**
     * Optional flat tables from the setters; when null the stored map cells are read instead. Cell
     * (row l, column c) sits at index c * 16 + l, so each RPM column holds its 16 MAP/TPS rows in
     * sequence.
     */
    private double[] bancadaA_3D;
    private double[] bancadaB_3D;
    private double[] ignicao_3D;

    private ModoOperacaoEnum modoOperacao;
    private List<LimiterItem> limiteRpm = new RpmLimiter().getItens();
    /**
     * Row limiter points: TPS points in ASPIRADO_TPS mode, bar points in the two MAP modes.
     */
    private List<LimiterItem> limitMapTps = null;

    private MapaEnum campoMapaBancadaA = null;
    private MapaEnum campoMapaBancadaB = null;
    private MotorMapa motorMapa = MotorMapaFactory.getInstance();

    /**
     * The 2D sizes come from the limiter lists. The 3D sizes are the axis lengths, with rows along
     * MAP/TPS and columns along RPM.
     */
    private int qtdLin_2D, qtdCol_2D, qtdLin_3D, qtdCol_3D;
    private int[] eixoRpm_3D;//eixo X
    private double[] eixoMapTps_3D;//eixo Y

    public Mapa3d2dConversao() {

        this.carregarValoresIniciais();

    }

    private void carregarValoresIniciais() {

        limiteRpm = new RpmLimiter().getItens();
        limitMapTps = null;
        campoMapaBancadaA = null;
        campoMapaBancadaB = null;

        // The stored mode number indexes the enum's declaration order. It selects both the row
        // limiter points and the fields that banks A and B are written to.
        modoOperacao = ModoOperacaoEnum.values()[((int) motorMapa.get(MapaEnum.B0_CONFIG_MODO_OPERACAO))];

        switch (modoOperacao) {
            case ASPIRADO_TPS:
                limitMapTps = new TpsLimiter().getItens();
                campoMapaBancadaA = MapaEnum.B0_INJ_TPS_A;
                campoMapaBancadaB = MapaEnum.B0_INJ_TPS_B;
                break;
            case ASPIRADO_MAP:
            case TURBO_MAP:
                limitMapTps = new BarLimiter().getItens();
                campoMapaBancadaA = MapaEnum.B0_INJ_MAP_A;
                campoMapaBancadaB = MapaEnum.B0_INJ_MAP_B;
                break;
            default:

        }

        qtdLin_2D = limitMapTps.size();
        qtdCol_2D = limiteRpm.size();
        //INJ CORRECAO RPM
        injCorrecaoRpm = new double[qtdCol_2D];
        for (int i = 0; i < injCorrecaoRpm.length; i++) {
            // Starts from the stored corrections, so getInjCorrecaoRpm and processarBancadaB have
            // values before getBancadaA recomputes them.
            injCorrecaoRpm[i] = (double) motorMapa.get(MapaEnum.B1_INJ_CORR_RPM, limiteRpm.get(i).getPosicao());
        }

        //EIXOS
        eixoRpm_3D = new int[MotorMapa3d.QTDE_POSICOES_MAPA_3D_EIXO_RPM];
        for (int i = 0; i < eixoRpm_3D.length; i++) {
            eixoRpm_3D[i] = (int) MotorMapa3d.getValorEixoRpm(i);
        }

        eixoMapTps_3D = new double[MotorMapa3d.QTDE_POSICOES_MAPA_3D_EIXO_MAPTPS];
        for (int i = 0; i < eixoMapTps_3D.length; i++) {
            // These axis values arrive already converted by MotorMapa3d (percent in TPS mode, bar
            // otherwise) and are compared directly with limiter values below.
            eixoMapTps_3D[i] = (double) MotorMapa3d.getValorEixoMapTps(i);
        }

        qtdLin_3D = eixoMapTps_3D.length;
        qtdCol_3D = eixoRpm_3D.length;


    }

    /**
     * Bank A values come from column index 3 of the grid, interpolated along MAP/TPS. RPM
     * corrections compare diagonal rows against that same column.
     */
    private void processarBancadaA() {

        //converter os valores do 3D
        double[][] mapa3d = new double[qtdLin_3D][qtdCol_3D];

        for (int l = 0; l < qtdLin_3D; l++) {
            for (int c = 0; c < qtdCol_3D; c++) {

                if (bancadaA_3D == null) {
                    mapa3d[l][c] = (double) MotorMapa3d.getValorInj3dA(c * qtdLin_3D + l);
                } else {
                    mapa3d[l][c] = bancadaA_3D[c * qtdLin_3D + l];
                }

            }
        }

        bancadaA = new double[qtdLin_2D];

        // Declared outside the loop, so it keeps the previous point's row when even the first axis
        // value exceeds the current limiter value.
        int posLin_3D = 0;

        for (int i = 0; i < qtdLin_2D; i++) {

            // Finds the last row whose axis value is at or below the target; e.g. axis 0.0, 0.5,
            // 1.0 with target 0.7 gives row 1.
            for (int l = 0; l < qtdLin_3D; l++) {

                if (eixoMapTps_3D[l] > limitMapTps.get(i).getValor()) {
                    break;
                } else {
                    posLin_3D = l;
                }

            }

            int posLinProx_3D;

            // At the last row the bracket collapses. If the target lies beyond the axis, the lower
            // row steps back one, so interpolar clamps to the last row instead of computing 0/0.
            // If the target equals the last axis value, interpolar returns that row directly.
            if (posLin_3D == (qtdLin_3D - 1)) {
                posLinProx_3D = posLin_3D;
                if ((limitMapTps.get(i).getValor()) > eixoMapTps_3D[posLin_3D]) {
                    posLin_3D--;
                }
            } else {
                posLinProx_3D = posLin_3D + 1;
            }

            bancadaA[i] = interpolar(mapa3d[posLin_3D][3], mapa3d[posLinProx_3D][3], limitMapTps.get(i).getValor(), eixoMapTps_3D[posLin_3D], eixoMapTps_3D[posLinProx_3D]);

        }

        //INJ CORRECAO RPM
        injCorrecaoRpm = new double[qtdCol_2D];

        int posCol_3D = 0;

        for (int i = 0; i < qtdCol_2D; i++) {

            for (int c = 0; c < qtdCol_3D; c++) {

                if (eixoRpm_3D[c] > limiteRpm.get(i).getValor()) {
                    break;
                } else {
                    posCol_3D = c;
                }

            }

            int posColProx_3D;
            // This compares against the row count; both axes have 16 positions, so it matches the
            // last RPM column.
            if (posCol_3D == (qtdLin_3D - 1)) {
                posColProx_3D = posCol_3D;
                if ((limiteRpm.get(i).getValor()) > eixoRpm_3D[posCol_3D]) {
                    posCol_3D--;
                }
            } else {
                posColProx_3D = posCol_3D + 1;
            }

            // The row index is set equal to the RPM column, so each correction reads the row of a
            // diagonal cell.
            int l = posCol_3D;
            double referencia = mapa3d[l][3];
            double valor = mapa3d[l][posCol_3D];
            double valorProx = mapa3d[l][posColProx_3D];
            double correcao = 0;
            double correcaoProx = 0;

            // The correction is the percent difference from column 3 in the same row: reference
            // 4.0 and value 5.0 give 25. A zero reference leaves both corrections at 0 rather than
            // dividing by zero.
            if (referencia != 0) {
                correcao = (valor - referencia) * 100 / referencia;
                correcaoProx = (valorProx - referencia) * 100 / referencia;
            }

            injCorrecaoRpm[i] = interpolar(correcao, correcaoProx, limiteRpm.get(i).getValor(), eixoRpm_3D[posCol_3D], eixoRpm_3D[posColProx_3D]);

        }

    }

    /**
     * Bank B fills only the lower-right 10×10 block of the grid. It reads values along the
     * diagonal and removes the RPM correction from each.
     */
    private void processarBancadaB() {

        /*converter os valores do 3D
        matriz 3d nao sera completa.
         */
        //posicao inferior esquerda
        //sera o limite maior para valores da bancada B
        int limitBancadaB = qtdLin_3D - 10 - 1;
        // limitBancadaB is 16 - 10 - 1 = 5, so only indices 6 to 15 hold bank B cells; every other
        // cell stays 0.
        double[][] mapa3d = new double[qtdLin_3D][qtdCol_3D];
        int pos = 0;

        for (int l = 0; l < qtdLin_3D; l++) {
            for (int c = 0; c < qtdCol_3D; c++) {
                /*
                parte superior da matriz sera ignorada
                na interpolacao
                 */
                if (l > limitBancadaB && c > limitBancadaB) {

                    // Stored cells are read in row order through a running counter from 0 to 99. A
                    // supplied array is read with the full 16-row column layout c * 16 + l.
                    if (bancadaB_3D == null) {
                        mapa3d[l][c] = (double) MotorMapa3d.getValorInj3dB(pos);
                    } else {
                        mapa3d[l][c] = bancadaB_3D[c * qtdLin_3D + l];
                    }

                    pos++;
                }

            }
        }

        bancadaB = new double[qtdLin_2D];

        int posLin_3D = 0;

        for (int i = 0; i < qtdLin_2D; i++) {

            for (int l = 0; l < qtdLin_3D; l++) {

                if (eixoMapTps_3D[l] > limitMapTps.get(i).getValor()) {
                    break;
                } else {
                    posLin_3D = l;
                }

            }

            //so ha valores da bancada B depois de limitBancadaB
            if (posLin_3D > limitBancadaB) {

                // Reached only for rows 6 to 15; other points keep the array default 0.0. The RPM
                // column is set equal to the row before any step-back below.
                int posRpm_3D;

                posRpm_3D = posLin_3D;

                int posLinProx_3D;

                if (posLin_3D == (qtdLin_3D - 1)) {
                    posLinProx_3D = posLin_3D;
                    if ((limitMapTps.get(i).getValor()) > eixoMapTps_3D[posLin_3D]) {
                        posLin_3D--;
                    }
                } else {
                    posLinProx_3D = posLin_3D + 1;
                }


                int posRpmCorrecao = 0;
                int posRpmCorrecaoProx = 0;

                // Finds the last RPM limiter point at or below that column's RPM axis value, which
                // brackets it within injCorrecaoRpm.
                for (int j = 0; j < qtdCol_2D; j++) {

                    if (eixoRpm_3D[posRpm_3D] < limiteRpm.get(j).getValor()) {
                        break;
                    } else {
                        posRpmCorrecao = j;
                    }

                }

                // Same end-of-list step-back as the row search, which avoids a zero-width bracket.
                if (posRpmCorrecao == qtdCol_2D - 1) {
                    posRpmCorrecaoProx = posRpmCorrecao;

                    if (eixoRpm_3D[posRpm_3D] > limiteRpm.get(posRpmCorrecao).getValor()) {
                        posRpmCorrecao--;
                    }

                } else {
                    posRpmCorrecaoProx = posRpmCorrecao + 1;
                }

                // Here interpolar runs the other way: the RPM axis value is the input and the
                // limiter RPM values form the bracket.
                double correcao = interpolar(injCorrecaoRpm[posRpmCorrecao], injCorrecaoRpm[posRpmCorrecaoProx], eixoRpm_3D[posRpm_3D], limiteRpm.get(posRpmCorrecao).getValor(), limiteRpm.get(posRpmCorrecaoProx).getValor());

                // Interpolates between the diagonal cells of the two bracketing rows, along
                // MAP/TPS.
                double interpolado = interpolar(mapa3d[posLin_3D][posLin_3D], mapa3d[posLinProx_3D][posLinProx_3D], limitMapTps.get(i).getValor(), eixoMapTps_3D[posLin_3D], eixoMapTps_3D[posLinProx_3D]);

                // Divides out the RPM correction: 5.0 with a 25 percent correction gives 5.0 /
                // 1.25 = 4.0. A -100 percent correction makes the factor zero, so the value is
                // kept as it is.
                double fator = 1 + (correcao / 100);
                if (fator != 0) {
                    interpolado = interpolado / fator;
                }

                bancadaB[i] = interpolado;
            }

        }

    }

    /**
     * Ignition advance per RPM point is read from a single reference row. The MAP/TPS correction
     * is the plain difference from that row.
     */
    private void processarIgnicao() {

        //converter os valores do 3D
        double[][] mapa3d = new double[qtdLin_3D][qtdCol_3D];

        for (int l = 0; l < qtdLin_3D; l++) {
            for (int c = 0; c < qtdCol_3D; c++) {

                if (ignicao_3D == null) {
                    mapa3d[l][c] = (double) MotorMapa3d.getValorIgn3d(c * qtdLin_3D + l);
                } else {
                    mapa3d[l][c] = ignicao_3D[c * qtdLin_3D + l];
                }
            }
        }

        int posLinMap0_Tps100 = 0;

        // In TPS mode the reference row is the last row. Otherwise it is the last row whose bar
        // value is at or below 0, or row 0 if the first value is already above 0.
        if (modoOperacao == ModoOperacaoEnum.ASPIRADO_TPS) {
            posLinMap0_Tps100 = qtdLin_3D - 1;
        } else {
            for (int l = 0; l < qtdLin_3D; l++) {

                if (eixoMapTps_3D[l] > 0) {
                    break;
                } else {
                    posLinMap0_Tps100 = l;
                }

            }
        }

        //IGNICAO
        ignicao = new double[qtdCol_2D];

        int posCol_3D = 0;

        for (int i = 0; i < qtdCol_2D; i++) {

            for (int c = 0; c < qtdCol_3D; c++) {

                if (eixoRpm_3D[c] > limiteRpm.get(i).getValor()) {
                    break;
                } else {
                    posCol_3D = c;
                }

            }

            int posColProx_3D;
            // This end check uses the column count.
            if (posCol_3D == (qtdCol_3D - 1)) {
                posColProx_3D = posCol_3D;
                if ((limiteRpm.get(i).getValor()) > eixoRpm_3D[posCol_3D]) {
                    posCol_3D--;
                }
            } else {
                posColProx_3D = posCol_3D + 1;
            }

            ignicao[i] = interpolar(mapa3d[posLinMap0_Tps100][posCol_3D], mapa3d[posLinMap0_Tps100][posColProx_3D], limiteRpm.get(i).getValor(), eixoRpm_3D[posCol_3D], eixoRpm_3D[posColProx_3D]);
        }

        //CORRECAO IGNICAO
        ignCorrecaoMapTps = new double[qtdLin_2D];

        int posLin_3D = 0;

        for (int i = 0; i < qtdLin_2D; i++) {

            for (int l = 0; l < qtdLin_3D; l++) {

                if (eixoMapTps_3D[l] > limitMapTps.get(i).getValor()) {
                    break;
                } else {
                    posLin_3D = l;
                }

            }

            int posLinProx_3D;
            if (posLin_3D == (qtdLin_3D - 1)) {
                posLinProx_3D = posLin_3D;
                if ((limitMapTps.get(i).getValor()) > eixoMapTps_3D[posLin_3D]) {
                    posLin_3D--;
                }
            } else {
                posLinProx_3D = posLin_3D + 1;
            }

            // The column equals the row index, so each correction compares a diagonal cell with
            // the reference row in that column: reference 20 and value 15 give -5, an absolute
            // difference rather than a percent.
            int c = posLin_3D;
            double referencia = mapa3d[posLinMap0_Tps100][c];
            double valor = mapa3d[posLin_3D][c];
            double valorProx = mapa3d[posLinProx_3D][c];
            double correcao = (valor - referencia);
            double correcaoProx = (valorProx - referencia);

            ignCorrecaoMapTps[i] = interpolar(correcao, correcaoProx, limitMapTps.get(i).getValor(), eixoMapTps_3D[posLin_3D], eixoMapTps_3D[posLinProx_3D]);

        }

    }

    /**
     * Linear interpolation with the input clamped to the bracket: y1 2, y2 4, bracket 1000 to 2000
     * and input 1500 give 3, while input 2500 clamps to 2000 and gives 4. A zero-width bracket
     * that matches the input returns y1, which avoids 0/0.
     */
    private double interpolar(double y1, double y2, double eixo, double eixoAnt, double eixoProx) {

        if (eixo == eixoAnt && eixo == eixoProx) {
            return y1;
        } else if (eixo < eixoAnt) {
            eixo = eixoAnt;
        } else if (eixo > eixoProx) {
            eixo = eixoProx;
        }

        return y1 + ((y2 - y1) * ((eixo - eixoAnt) / (eixoProx - eixoAnt)));
    }

    /**
     * Requires getBancadaA first, because bancadaA is assigned only there. Each value goes through
     * tratarMinMax of a TxtDouble set to 0 to 30 before being stored at its limiter point's
     * position. The RPM corrections are written as well.
     */
    public void gravarBancadaAMapa() {

        TxtDouble txtMs = new TxtDouble(2, 3).minMax(0, 30).setIncrDescr(0.001);

        for (int i = 0; i < bancadaA.length; i++) {
            motorMapa.set(campoMapaBancadaA, txtMs.tratarMinMax(bancadaA[i]), limitMapTps.get(i).getPosicao());
        }

        TxtPorcentagem txtPorcentagem = new TxtPorcentagem();

        for (int i = 0; i < injCorrecaoRpm.length; i++) {
            motorMapa.set(MapaEnum.B1_INJ_CORR_RPM, txtPorcentagem.tratarMinMax(injCorrecaoRpm[i]), limiteRpm.get(i).getPosicao());
        }

    }

    /**
     * Requires getBancadaB first; the 0.0 entries for low rows are written too.
     */
    public void gravarBancadaBMapa() {

        TxtDouble txtMs = new TxtDouble(2, 3).minMax(0, 30).setIncrDescr(0.001);

        for (int i = 0; i < bancadaB.length; i++) {
            motorMapa.set(campoMapaBancadaB, txtMs.tratarMinMax(bancadaB[i]), limitMapTps.get(i).getPosicao());
        }

    }

    /**
     * Requires getIgnicao first. The correction goes to the TPS or the MAP field, according to the
     * mode read at construction.
     */
    public void gravarIgnicao() {

        TxtDouble txtAvancoIgn = new TxtDouble(2, 2).minMax(-15, 48.75).setIncrDescr(0.25);
        TxtDouble txtAvancoIgnCorrecao = new TxtDouble(2, 2).minMax(-20, 43.75).setIncrDescr(0.25);

        for (int i = 0; i < ignicao.length; i++) {
            motorMapa.set(MapaEnum.B1_IGN_AVANCO_RPM, txtAvancoIgn.tratarMinMax(ignicao[i]), limiteRpm.get(i).getPosicao());
        }

        if (modoOperacao == ModoOperacaoEnum.ASPIRADO_TPS) {
            for (int i = 0; i < ignCorrecaoMapTps.length; i++) {
                motorMapa.set(MapaEnum.B1_IGN_CORR_TPS, txtAvancoIgnCorrecao.tratarMinMax(ignCorrecaoMapTps[i]), limitMapTps.get(i).getPosicao());
            }
        } else {
            for (int i = 0; i < ignCorrecaoMapTps.length; i++) {
                motorMapa.set(MapaEnum.B1_IGN_CORR_MAP, txtAvancoIgnCorrecao.tratarMinMax(ignCorrecaoMapTps[i]), limitMapTps.get(i).getPosicao());
            }
        }

    }

    /**
     * A non-null array makes later processing read it instead of the stored cells; null switches
     * back to the map.
     */
    public void setBancadaA_3D(double[] bancadaA_3D) {
        this.bancadaA_3D = bancadaA_3D;
    }

    public void setBancadaB_3D(double[] bancadaB_3D) {
        this.bancadaB_3D = bancadaB_3D;
    }

    public void setIgnicao_3D(double[] ignicao_3D) {
        this.ignicao_3D = ignicao_3D;
    }

    /**
     * Recomputes on every call and also replaces injCorrecaoRpm.
     */
    public double[] getBancadaA() {
        this.processarBancadaA();
        return bancadaA;
    }

    public double[] getBancadaB() {
        this.processarBancadaB();
        return bancadaB;
    }

    /**
     * Returns without recomputing, so it gives the stored corrections until getBancadaA has run.
     */
    public double[] getInjCorrecaoRpm() {
        return injCorrecaoRpm;
    }

    public double[] getIgnicao() {
        this.processarIgnicao();
        return ignicao;
    }

    /**
     * Null until getIgnicao has run.
     */
    public double[] getIgnCorrecaoMapTps() {
        return ignCorrecaoMapTps;
    }

    private static double round(double valor) {
        return new BigDecimal(valor).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }
}
