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

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

/**
 * Faz a conversão dos mapas bi-dimensionais em um mapa 
 * tri-dimensional (por meio de interpolações).
 */
public class Mapa2d3dConversao {
    
    /* MAPA TRI-DIMENSIONAL */
    private double[][] bancadaA;
    private double[][] bancadaB;
    private double[][] ignicao;
    
    
    /* 2D */
    private ModoOperacaoEnum modoOperacao;
    private List<LimiterItem> limiteRpm = new RpmLimiter().getItens();
    private List<LimiterItem> limitMapTps = null;
    private MapaEnum campoMapaBancadaA = null;
    private MapaEnum campoMapaBancadaB = null;
    private MotorMapa motorMapa = MotorMapaFactory.getInstance();
    
    // mapas bi-dimensionais
    private int qtdLin_2D;      // MapTps
    private int qtdCol_2D;      // Rpm
    private double[] injCorrecaoRpm;
    
    /* 3D - eixos: informando os índices */
    private int qtdLin_3D;      // MapTps
    private int qtdCol_3D;      // Rpm
    private int[] eixoRpm_3D;
    private double[] eixoMapTps_3D;
    
    // Regras da ECU:
    private TxtDouble txtMs;
    private TxtDouble txtAvancoIgn;

    public Mapa2d3dConversao() {
        carregarValoresIniciais();
    }
    
    // -------------------------------------------------------------------------
    
    /**
     * Carregar os valores iniciais para montagem dos mapas.
     */
    private void carregarValoresIniciais() {
        txtMs = new TxtDouble(2, 3).minMax(0.000, 30.000).setIncrDescr(0.001);
        txtAvancoIgn = new TxtDouble(2, 2).minMax(-15.00, 48.75).setIncrDescr(0.25);
        
        /* 2D */
        limiteRpm = new RpmLimiter().getItens();
        limitMapTps = null;
        campoMapaBancadaA = null;
        campoMapaBancadaB = null;
        
        // The stored mode value is used as an ordinal of ModoOperacaoEnum; a value outside the
        // enum range throws ArrayIndexOutOfBoundsException.
        modoOperacao = ModoOperacaoEnum.values()[(int) motorMapa.get(MapaEnum.B0_CONFIG_MODO_OPERACAO)];
        // define os limites e os campos de injeção conforme o modo de operação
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
        }

        // The 2D sizes follow the limiter lists, while the 3D axes are fixed at 16 points each.
        qtdLin_2D = limitMapTps.size();      // MapTps
        qtdCol_2D = limiteRpm.size();      // Rpm
        injCorrecaoRpm = new double[qtdCol_2D];
        
        for (int i = 0; i < injCorrecaoRpm.length; i++) {
            // The RPM correction is read once here, when the object is built, so later changes to
            // B1_INJ_CORR_RPM are not seen by the process methods.
            injCorrecaoRpm[i] = (double) motorMapa.get(MapaEnum.B1_INJ_CORR_RPM, limiteRpm.get(i).getPosicao());
        }
        

        /* 3D - eixos: informando os índices */
        // RPM: 16 posições
        eixoRpm_3D = new int[16];
        for (int i = 0; i < eixoRpm_3D.length; i++) {
            eixoRpm_3D[i] = (int) MotorMapa3d.getValorEixoRpm(i);
        }

        // MAP/TPS: 16 posições
        eixoMapTps_3D = new double[16];
        for (int i = 0; i < eixoMapTps_3D.length; i++) {
            eixoMapTps_3D[i] = (double) MotorMapa3d.getValorEixoMapTps(i);
        }
        
        qtdLin_3D = eixoMapTps_3D.length;    // MapTps
        qtdCol_3D = eixoRpm_3D.length;    // Rpm
    }
    
    // -------------------------------------------------------------------------
    
    /**
     * Interpola cada célula na horizontal (RPM) e na vertical (MAP/TPS)
     * e usa a média das duas interpolações.
     * O resultado será armazenado no atributo <b>bancadaA</b>.
     */
    private void processarBancadaA() {
        // BANCADA A: map/tps - rpm
        
        // define o map/tps referente a injeção
        double[] mapTps =  new double[qtdLin_2D];
        for (int i = 0; i < mapTps.length; i++) {
            mapTps[i] = (double) motorMapa.get(campoMapaBancadaA, limitMapTps.get(i).getPosicao());
        }

        // define o valor das células de injeção
        double[][] mapa2d = new double[qtdLin_2D][qtdCol_2D];
        for (int l = 0; l < qtdLin_2D; l++) {
            for (int c = 0; c < qtdCol_2D; c++) {
                // Each injection cell is the MAP/TPS base value scaled by the RPM percentage
                // correction. Example: base 5.0 ms and correction 10 give 5.0 + 0.5 = 5.5 ms.
                mapa2d[l][c] = mapTps[l] + (mapTps[l] * (injCorrecaoRpm[c] / 100));
            }
        }
        
        // Avançar byte a byte (tabela 16x16) interpolando horizontalmente (RPM)
        // e interpolando verticalmente (MAP/TPS).
        // ... compreendendo que as linhas e colunas servirão de referência 
        // para interpolação dos eixos na vertical e horizontal respectivamente.

        bancadaA = new double[qtdLin_3D][qtdCol_3D];      // mesma quantidade (Y) de linhas do MapTps (16) e colunas do RPM (16)
        // posLin_2D keeps its value between rows; if the search breaks at i=0 (the first limit is
        // already above the axis value) the previous row's index is reused, and only on the first
        // row is that 0.
        int posLin_2D = 0, posCol_2D;
        for (int l = 0; l < qtdLin_3D; l++) {
            // procura a posicao inferior da MapTps (linha)
            for (int i = 0; i < qtdLin_2D; i++) {
                // se o mapTps armazenado for maior que o valor do eixo mapTps, encerra o for
                if (limitMapTps.get(i).getValor() > eixoMapTps_3D[l]) {
                    break;
                } else {
                    // memoriza a posição
                    posLin_2D = i;
                }
            }

            int posLinProx_2D;
            // The column index starts at 0 on each row; if the search breaks at i=0 the first
            // column uses column 0 and clamping in interpolar returns the first limit's value.
            posCol_2D = 0;      // reinicia coluna a cada linha
            for (int c = 0; c < qtdCol_3D; c++) {
                // procura a posicao inferior da Rpm (coluna)
                for (int i = 0; i < qtdCol_2D; i++) {
                    // se o rpm armazenado for maior que o valor do eixo rpm, encerra o for
                    if (limiteRpm.get(i).getValor() > eixoRpm_3D[c]) {
                        break;
                    } else {
                        // memoriza a posição
                        posCol_2D = i;
                    }
                }
                
                // posição superior MapTps (linha):
                // ... se a posição inferior (memorizada) for igual à quantidade de 
                // linhas do MapMap/Tps, a posição (Y) superior é a mesma.
                // Se não, soma-se uma unidade a posição (a próxima posição).
                if (posLin_2D == (qtdLin_2D - 1)) {
                    // On the last 2D row the upper row equals the lower one; if the 3D value lies
                    // past that last limit, the lower index steps back one so the pair spans the
                    // last real interval and clamping then picks the last row's value.
                    posLinProx_2D = posLin_2D;
                    
                    // se o eixo MapTps (3D) está acima do valor indicado para um limite baixo, 
                    // posLinProx_2D mantém na mesma linha e decresce -1 na posLin_2D.
                    // Isso evitará o acúmulo de peso no último limite do MapTps (dará ideia de continuidade).
                    if (eixoMapTps_3D[l] > limitMapTps.get(posLin_2D).getValor()) {
                        // This decrement changes posLin_2D for the rest of the row, so later
                        // columns in the same row start from the decremented index; requires
                        // qtdLin_2D >= 2, otherwise the index becomes -1.
                        posLin_2D--;
                    }
                } else {
                    posLinProx_2D = posLin_2D + 1;
                }
                
                // posição superior Rpm (coluna):
                // ... se a posição inferior (memorizada) for igual à quantidade de 
                // colunas do Rpm, a posição (X) superior é a mesma.
                // Se não, soma-se uma unidade a posição (a próxima posição).
                int posColProx_2D;
                if (posCol_2D == (qtdCol_2D - 1)) {
                    posColProx_2D = posCol_2D;
                    
                    // se o eixo Rpm (3D) está acima do valor indicado para um limite baixo, 
                    // posColProx_2D mantém na mesma coluna e decresce -1 na posCol_2D.
                    // Isso evitará o acúmulo de peso no último limite do Rpm (dará ideia de continuidade).
                    if (eixoRpm_3D[c] > limiteRpm.get(posCol_2D).getValor()) {
                        // Same as the row case: posCol_2D moves back one so the pair spans the
                        // last two RPM limits; requires qtdCol_2D >= 2. posCol_2D is not reset
                        // inside the column loop, so a column whose search breaks at i=0 keeps the
                        // previous column's value.
                        posCol_2D--;
                    }
                } else {
                    posColProx_2D = posCol_2D + 1;
                }
                
                // Both interpolations start from the same lower-left cell; one moves along RPM on
                // the lower row, the other along MAP/TPS on the lower column, and the cell keeps
                // their mean instead of a bilinear blend.
                double interpolacaoRpm = interpolar(mapa2d[posLin_2D][posCol_2D], mapa2d[posLin_2D][posColProx_2D],
                        eixoRpm_3D[c], limiteRpm.get(posCol_2D).getValor(), limiteRpm.get(posColProx_2D).getValor());
                
                double interpolacaoMapTps = interpolar(mapa2d[posLin_2D][posCol_2D], mapa2d[posLinProx_2D][posCol_2D],
                        eixoMapTps_3D[l], limitMapTps.get(posLin_2D).getValor(), limitMapTps.get(posLinProx_2D).getValor());

                // Bank A is rounded to 3 decimals and limited by txtMs, like bank B.
                bancadaA[l][c] = txtMs.tratarMinMax(round((interpolacaoRpm + interpolacaoMapTps) / 2));
            }
        }
    }
    
    // -------------------------------------------------------------------------
    
    /**
     * Interpola cada célula na horizontal (RPM) e na vertical (MAP/TPS)
     * e usa a média das duas interpolações.
     * <p>
     * O resultado será armazenado no atributo <b>bancadaB</b>.
     */
    private void processarBancadaB() {
        // BANCADA B: map/tps - rpm

        // define o map/tps referente a injeção
        double[] mapTps =  new double[qtdLin_2D];
        for (int i = 0; i < mapTps.length; i++) {
            mapTps[i] = (double) motorMapa.get(campoMapaBancadaB, limitMapTps.get(i).getPosicao());
        }

        // define o valor inicial das células de injeção
        double[][] mapa2d = new double[qtdLin_2D][qtdCol_2D];
        for (int l = 0; l < qtdLin_2D; l++) {
            for (int c = 0; c < qtdCol_2D; c++) {
                mapa2d[l][c] = mapTps[l] + (mapTps[l] * (injCorrecaoRpm[c] / 100));
            }
        }
        
        // Avançar byte a byte (tabela 16x16) interpolando horizontalmente (RPM)
        // e interpolando verticalmente (MAP/TPS).
        //
        // ... compreendendo que as linhas e colunas servirão de referência 
        // para interpolação dos eixos na vertical e horizontal respectivamente.

        bancadaB = new double[qtdLin_3D][qtdCol_3D];      // mesma quantidade (Y) de linhas do MapTps (16) e colunas do RPM (16)
        // With 16 rows this is 5: rows and columns 0..5 are outside bank B, leaving the 10x10
        // block 6..15 that valorMapaBancadaB expects.
        int limitBancadaB = qtdLin_3D - 10 - 1;          // posição da linha no eixo 3d map/tps
        int posLin_2D = 0, posCol_2D, posLinProx_2D, posColProx_2D;
        for (int l = 0; l < qtdLin_3D; l++) {

            // The row search only runs inside bank B; earlier rows keep posLin_2D at 0 but never
            // use it, because every column of those rows is marked -1.
            if (l > limitBancadaB) {
                // procura a posicao inferior da MapTps (linha)
                for (int i = 0; i < qtdLin_2D; i++) {
                    // se o mapTps armazenado for maior que o valor do eixo mapTps, encerra o for
                    if (limitMapTps.get(i).getValor() > eixoMapTps_3D[l]) {
                        break;
                    } else {
                        // memoriza a posição
                        posLin_2D = i;
                    }
                }
            }

            posCol_2D = 0;      // reinicia coluna a cada linha
            for (int c = 0; c < qtdCol_3D; c++) {
                // se ele não estiver dentro do (y) do eixo map/tps e (x) do eixo rpm, 
                // a célula fica com valor -1, marcando-a como fora da bancada B.
                if (l <= limitBancadaB || c <= limitBancadaB) {
                    // -1 marks cells outside bank B and is later filtered out by value, so a
                    // computed cell must never equal -1; tratarMinMax is applied to real cells so
                    // that they stay apart from this marker.
                    bancadaB[l][c] = -1;
                    continue;
                }
                
                // procura a posicao inferior da Rpm (coluna)
                for (int i = 0; i < qtdCol_2D; i++) {
                    // se o rpm armazenado for maior que o valor do eixo rpm, encerra o for
                    if (limiteRpm.get(i).getValor() > eixoRpm_3D[c]) {
                        break;
                    } else {
                        // memoriza a posição
                        posCol_2D = i;
                    }
                }

                // posição superior MapTps (linha):
                // ... se a posição inferior (memorizada) for igual à quantidade de 
                // linhas do MapMap/Tps, a posição (Y) superior é a mesma.
                // Se não, soma-se uma unidade a posição (a próxima posição).
                if (posLin_2D == (qtdLin_2D - 1)) {
                    posLinProx_2D = posLin_2D;

                    // se o eixo MapTps (3D) está acima do valor indicado para um limite baixo, 
                    // posLinProx_2D mantém na mesma linha e decresce -1 na posLin_2D.
                    // Isso evitará o acúmulo de peso no último limite do MapTps (dará ideia de continuidade).
                    if (eixoMapTps_3D[l] > limitMapTps.get(posLin_2D).getValor()) {
                        posLin_2D--;
                    }
                } else {
                    posLinProx_2D = posLin_2D + 1;
                }
                
                // posição superior Rpm (coluna):
                // ... se a posição inferior (memorizada) for igual à quantidade de 
                // colunas do Rpm, a posição (X) superior é a mesma.
                // Se não, soma-se uma unidade a posição (a próxima posição).
                if (posCol_2D == (qtdCol_2D - 1)) {
                    posColProx_2D = posCol_2D;

                    // se o eixo Rpm (3D) está acima do valor indicado para um limite baixo, 
                    // posColProx_2D mantém na mesma coluna e decresce -1 na posCol_2D.
                    // Isso evitará o acúmulo de peso no último limite do Rpm (dará ideia de continuidade).
                    if (eixoRpm_3D[c] > limiteRpm.get(posCol_2D).getValor()) {
                        posCol_2D--;
                    }
                } else {
                    posColProx_2D = posCol_2D + 1;
                }
                
                double interpolacaoRpm = interpolar(mapa2d[posLin_2D][posCol_2D], mapa2d[posLin_2D][posColProx_2D],
                        eixoRpm_3D[c], limiteRpm.get(posCol_2D).getValor(), limiteRpm.get(posColProx_2D).getValor());

                double interpolacaoMapTps = interpolar(mapa2d[posLin_2D][posCol_2D], mapa2d[posLinProx_2D][posCol_2D],
                        eixoMapTps_3D[l], limitMapTps.get(posLin_2D).getValor(), limitMapTps.get(posLinProx_2D).getValor());
                
                // The mean is passed through txtMs limits, expected 0.000 to 30.000 ms in 0.001
                // steps.
                bancadaB[l][c] = txtMs.tratarMinMax(((interpolacaoRpm + interpolacaoMapTps) / 2));
            }
        }
    }
    
    // -------------------------------------------------------------------------
    
    /**
     * Interpola cada célula na horizontal (RPM) e na vertical (MAP/TPS)
     * e usa a média das duas interpolações.
     * <p>
     * O resultado será armazenado no atributo <b>ignicao</b>.
     */
    private void processarIgnicao() {
        // define os valor do RPM conforme limiterRpm da ECU
        double[] ignRpm =  new double[qtdCol_2D];
        for (int i = 0; i < ignRpm.length; i++) {
            ignRpm[i] = (double) motorMapa.get(MapaEnum.B1_IGN_AVANCO_RPM, limiteRpm.get(i).getPosicao());
        }

        // define o valor da correção de ignição por map/tps
        double[] ignCorrecaoMapTps =  new double[qtdLin_2D];
        
        // se for aspirado de tps, usará o mapa B1_IGN_CORR_TPS; se não, usará o B1_IGN_CORR_MAP
        if (modoOperacao == ModoOperacaoEnum.ASPIRADO_TPS) {
            for (int i = 0; i < ignCorrecaoMapTps.length; i++) {
                ignCorrecaoMapTps[i] = (double) motorMapa.get(MapaEnum.B1_IGN_CORR_TPS, limitMapTps.get(i).getPosicao());
            }
        } else {
            for (int i = 0; i < ignCorrecaoMapTps.length; i++) {
                ignCorrecaoMapTps[i] = (double) motorMapa.get(MapaEnum.B1_IGN_CORR_MAP, limitMapTps.get(i).getPosicao());
            }
        }

        // define o valor inicial das células dos avanços de ignição
        double[][] mapa2d = new double[qtdLin_2D][qtdCol_2D];
        for (int l = 0; l < qtdLin_2D; l++) {
            for (int c = 0; c < qtdCol_2D; c++) {
                // Ignition cell = RPM advance plus MAP/TPS correction, additive. Example: 20
                // degrees plus -2.5 gives 17.5.
                mapa2d[l][c] = ignRpm[c] + ignCorrecaoMapTps[l];
            }
        }
        
        // Avançar byte a byte (tabela 16x16) interpolando horizontalmente (RPM)
        // e interpolando verticalmente (MAP/TPS).
        //
        // ... compreendendo que as linhas e colunas servirão de referência 
        // para interpolação dos eixos na vertical e horizontal respectivamente.

        int posLin_2D = 0, posCol_2D, posLinProx_2D, posColProx_2D;
        ignicao = new double[qtdLin_3D][qtdCol_3D];      // mesma quantidade (Y) de linhas do MapTps (16) e colunas do RPM (16)
        for (int l = 0; l < qtdLin_3D; l++) {
            // procura a posicao inferior da MapTps (linha)
            for (int i = 0; i < qtdLin_2D; i++) {
                // se o mapTps armazenado for maior que o valor do eixo mapTps, encerra o for
                if (limitMapTps.get(i).getValor() > eixoMapTps_3D[l]) {
                    break;
                } else {
                    // memoriza a posição
                    posLin_2D = i;
                }
            }

            posCol_2D = 0;      // reinicia coluna a cada linha
            for (int c = 0; c < qtdCol_3D; c++) {
                // procura a posicao inferior da Rpm (coluna)
                for (int i = 0; i < qtdCol_2D; i++) {
                    // se o rpm armazenado for maior que o valor do eixo rpm, encerra o for
                    if (limiteRpm.get(i).getValor() > eixoRpm_3D[c]) {
                        break;
                    } else {
                        // memoriza a posição
                        posCol_2D = i;
                    }
                }

                // posição superior MapTps (linha):
                // ... se a posição inferior (memorizada) for igual à quantidade de 
                // linhas do MapMap/Tps, a posição (Y) superior é a mesma.
                // Se não, soma-se uma unidade a posição (a próxima posição).
                if (posLin_2D == (qtdLin_2D - 1)) {
                    posLinProx_2D = posLin_2D;

                    // se o eixo MapTps (3D) está acima do valor indicado para um limite baixo, 
                    // posLinProx_2D mantém na mesma linha e decresce -1 na posLin_2D.
                    // Isso evitará o acúmulo de peso no último limite do MapTps (dará ideia de continuidade).
                    if (eixoMapTps_3D[l] > limitMapTps.get(posLin_2D).getValor()) {
                        posLin_2D--;
                    }
                } else {
                    posLinProx_2D = posLin_2D + 1;
                }

                // posição superior Rpm (coluna):
                // ... se a posição inferior (memorizada) for igual à quantidade de 
                // colunas do Rpm, a posição (X) superior é a mesma.
                // Se não, soma-se uma unidade a posição (a próxima posição).
                if (posCol_2D == (qtdCol_2D - 1)) {
                    posColProx_2D = posCol_2D;

                    // se o eixo Rpm (3D) está acima do valor indicado para um limite baixo, 
                    // posColProx_2D mantém na mesma coluna e decresce -1 na posCol_2D.
                    // Isso evitará o acúmulo de peso no último limite do Rpm (dará ideia de continuidade).
                    if (eixoRpm_3D[c] > limiteRpm.get(posCol_2D).getValor()) {
                        posCol_2D--;
                    }
                } else {
                    posColProx_2D = posCol_2D + 1;
                }

                double interpolacaoRpm = interpolar(mapa2d[posLin_2D][posCol_2D], mapa2d[posLin_2D][posColProx_2D],
                        eixoRpm_3D[c], limiteRpm.get(posCol_2D).getValor(), limiteRpm.get(posColProx_2D).getValor());
                
                 double interpolacaoMapTps = interpolar(mapa2d[posLin_2D][posCol_2D], mapa2d[posLinProx_2D][posCol_2D],
                        eixoMapTps_3D[l], limitMapTps.get(posLin_2D).getValor(), limitMapTps.get(posLinProx_2D).getValor());
                 
                // The ignition advance is limited by txtAvancoIgn, expected -15.00 to 48.75
                // degrees in 0.25 steps.
                ignicao[l][c] = txtAvancoIgn.tratarMinMax((interpolacaoRpm + interpolacaoMapTps) / 2);
            }
        }
    }
    
    // -------------------------------------------------------------------------
    
    /**
     * Interpolação linear entre y1 e y2, com o eixo limitado ao intervalo
     * [eixoAnt, eixoProx].
     */
    private double interpolar(double y1, double y2, double eixo, double eixoAnt, double eixoProx) {
        // Both bounds equal means a zero-width interval; returning y1 here avoids the 0/0 division
        // below, which would yield NaN.
        if (eixo == eixoAnt && eixo == eixoProx) {
            return y1;
        }
        
        // The axis value is clamped into [eixoAnt, eixoProx], so an axis point outside the 2D
        // range takes the edge value instead of extrapolating. Example: y1=2, y2=4, eixo=1000,
        // eixoAnt=1500, eixoProx=2000 gives 2.
        if (eixo < eixoAnt) {
            eixo = eixoAnt;
        } else if (eixo > eixoProx) {
            eixo = eixoProx;
        }

        // Linear weight: with y1=2.0, y2=4.0, eixo=1750, eixoAnt=1500, eixoProx=2000 the weight is
        // 250/500=0.5 and the result is 3.0.
        return y1 + (y2 - y1) * ((eixo - eixoAnt) / (eixoProx - eixoAnt));
    }
    
    // -------------------------------------------------------------------------
    
    /**
     * Adapta o vetor bi-dimensional formatado (16x16) para um vetor
     * uni-dimensional, a ser salvo na ECU.<br>
     * <b>ATENÇÃO</b>: esse método será usado para a bancada A e ignição.
     */
    private double[] valorMapaBancadaAIgnicao(double[][] mapa3d) {
        // Output is column-major: 16 MAP/TPS values for the first RPM point, then the next column.
        // Example: pos 17 is mapa3d[1][1].
        double[] valorMapa = new double[16 * 16];

        int pos = 0;
        for (int c = 0; c < mapa3d.length; c++) {
            // The inner loop also uses mapa3d.length, so the matrix must be square.
            for (int l = 0; l < mapa3d.length; l++) {
                valorMapa[pos] = mapa3d[l][c];
                pos++;
            }
        }

        return valorMapa;
    }
    
    // -------------------------------------------------------------------------
    
    /**
     * Adapta o vetor bi-dimensional formatado (16x16) para um vetor
     * uni-dimensional (10x10) removendo as células marcadas com -1, a fim de salvar na ECU.
     * <br>
     * <b>ATENÇÃO</b>: esse método será usado para a bancada B.
     */
    private double[] valorMapaBancadaB(double[][] mapa3d) {
        // descarta as células fora da área da bancada B (valor -1)
        double[] valorMapa = new double[10 * 10];

        int pos = 0;
        for (int c = 0; c < mapa3d.length; c++) {
            for (int l = 0; l < mapa3d.length; l++) {
                // The result is filled column-major, like the bank A layout, restricted to the
                // 10x10 block.
                if (mapa3d[l][c] != -1) {
                    valorMapa[pos] = mapa3d[l][c];
                    pos++;
                }
            }
        }

        return valorMapa;
    }
    
    // -------------------------------------------------------------------------
    
    /**
     * Retorna o valor da bancadaA recalculado e transformado em vetor.
     */
    public double[] getBancadaA() {
        // assim, pode-se garantir que o valor a ser salvo na ECU será o mais recente possível.
        processarBancadaA();      

        return valorMapaBancadaAIgnicao(bancadaA);      
    }
    
    // -------------------------------------------------------------------------
    
    /**
     * Retorna o valor da bancadaB recalculado e transformado em vetor.
     * Esse mapa sofrerá limpeza, retirando as células marcadas com -1.
     */
    public double[] getBancadaB() {
        // assim, pode-se garantir que o valor a ser salvo na ECU será o mais recente possível.
        processarBancadaB(); 
        
        return valorMapaBancadaB(bancadaB);
    }
    
    // -------------------------------------------------------------------------
    
    /**
     * Retorna o valor da bancadaB transformado em vetor.
     * Esse mapa sofrerá apenas a conversão das células para exibição.
     */
    public double[] getBancadaBExibicao() {
        // This does not recalculate; it returns the last bank B from getBancadaB with -1 markers
        // included, and throws NullPointerException if getBancadaB was never called.
        return valorMapaBancadaAIgnicao(bancadaB);
    }
    
    // -------------------------------------------------------------------------
    
    /**
     * Retorna o valor do mapa da ignição recalculado e transformado em vetor.
     */
    public double[] getIgnicao() {
        // assim, pode-se garantir que o valor a ser salvo na ECU será o mais recente possível.
        processarIgnicao(); 

        return valorMapaBancadaAIgnicao(ignicao);
    }
    
    // -------------------------------------------------------------------------
    
    /**
     * Arredonda para 3 casas decimais.
     */
    private double round(double valor) {
        // new BigDecimal(double) keeps the exact binary value, so a value such as 1.0005 that is
        // stored just below that decimal can round down to 1.000.
        return new BigDecimal(valor).setScale(3, RoundingMode.HALF_UP).doubleValue();
    }
    
}
