/*
 * Translates table coordinates into indexes of the flat 256-value map content of the ECU, and
 * loads that content from MotorMapa3d. Every position depends on the axis choice and vertical
 * order in the shared EixoMapa3dLoader, so that loader's processar must have run first. In all
 * four layouts the content index works out to rpmIndex * 16 + mapTpsIndex, so each block of 16
 * belongs to one RPM point. Bank B stores only a 10 x 10 block, which processarBancadaB spreads
 * into a 16 x 16 array padded with -1 so the same indexing applies.
 */
package br.com.galnotix.ecumanager.gui.principal.mapa3d;

import br.com.galnotix.ecumanager.data.mapa3d.MotorMapa3d;

/**
 * Objeto para montar o conteúdo do mapa 3d para a ECU.
 * Indica a posição correta de cada célula no conteúdo
 * da ECU de acordo com o eixo horizontal e a ordem do
 * eixo vertical configurados para o mapa 3d.
 */
public class Mapa3dParser {
    private EixoMapa3dLoader eixoLoader;
    private static final int LINHA = 16;
    private static final int COLUNA = 16;
    
    public Mapa3dParser(EixoMapa3dLoader eixoLoader) {
        this.eixoLoader = eixoLoader;
    }
    
    /**
     * The decreasing cases flip the row because the vertical axis arrays were reversed in
     * EixoMapa3dLoader. Example: with RPM horizontal and decreasing order, row 0, col 2 gives 2*16
     * + 15 = 47. If neither axis constant matches, the result is 0.
     */
    public int getPos(int row, int col) {
        int pos = 0;

        switch (eixoLoader.getCampoEixoHorizontal()) {
            case EIXO_RPM:
                switch (eixoLoader.getOrdemEixoVertical()) {
                    case CRESCENTE: pos = (col * COLUNA) + row; break;
                    case DECRESCENTE: pos = (col * COLUNA) + ((LINHA - 1) - row); break;
                }
                break;

            case EIXO_MAP_TPS:
                switch (eixoLoader.getOrdemEixoVertical()) {
                    case CRESCENTE: pos = (row * COLUNA) + col; break;
                    case DECRESCENTE: pos = (((LINHA - 1) - row) * COLUNA) + col; break;
                }
                break;
        }
        
        return pos;
    }
    
    /**
     * Maps a 16 x 16 cell into the 10 x 10 bank B block and returns -1 for cells outside it. In
     * increasing order the block covers rows and columns 6 to 15. Example: with RPM horizontal,
     * row 7, col 6 gives 0*10 + (7 - 6) = 1.
     */
    public int getPosBancadaB(int row, int col) {
        final int INI_LIN = 6;
        final int INI_COL = 6;
        final int LIN = 10;
        final int COL = 10;
        
        int pos = 0;

        switch (eixoLoader.getOrdemEixoVertical()) {
            case CRESCENTE:
                if (row < INI_LIN || col < INI_COL) return -1;
                break;
                
            case DECRESCENTE:
                if (row >= LIN || col < INI_COL) return -1;
                break;
                
            default:
                break;
        }
        
        switch (eixoLoader.getCampoEixoHorizontal()) {
            case EIXO_RPM:
                switch (eixoLoader.getOrdemEixoVertical()) {
                    case CRESCENTE: pos = ((col - INI_COL) * COL) + (row - INI_LIN); break;
                    case DECRESCENTE: pos = ((col - INI_COL) * COL) + ((LIN - 1) - row); break;
                }
                break;

            case EIXO_MAP_TPS:
                switch (eixoLoader.getOrdemEixoVertical()) {
                    case CRESCENTE: pos = ((row - INI_LIN) * LIN) + (col - INI_COL); break;
                    case DECRESCENTE: pos = (((LIN - 1) - row) * COL) + (col - INI_COL); break;
                }
                break;
        }
        
        return pos;
    }
    
    public EixoMapa3dLoader getEixoLoader() {
        return eixoLoader;
    }
    
    /**
     * Returns the content as [row][col] in table order. conteudo needs at least 256 entries, such
     * as the arrays returned by getBancadaA, getBancadaB or getIgnicao.
     */
    public double[][] parserMapa(double[] conteudo) {
        double[][] mapa = new double[LINHA][COLUNA];
        
        for (int r = 0; r < LINHA; r++) {
            for (int c = 0; c < COLUNA; c++) {
                mapa[r][c] = conteudo[getPos(r, c)];
            }
        }
        
        return mapa;
    }
    
    /* mapa 16 x 16 */
    public double[] getBancadaA() {
        double[] mapa = new double[256];
        for (int i = 0; i < mapa.length; i++) {
            mapa[i] = (double) MotorMapa3d.getValorInj3dA(i);
        }
        
        return mapa;
    }
    
    /* mapa 10 x 10 (parte inferior direita do mapa 16 x 16) */
    public double[] getBancadaB() {
        double[] mapa = new double[100];
        for (int i = 0; i < mapa.length; i++) {
            mapa[i] = (double) MotorMapa3d.getValorInj3dB(i);
        }
        
        // The 100 raw values are expanded to 256 entries, so bank B is indexed through getPos
        // exactly like bank A.
        return this.processarBancadaB(mapa);
    }
    
    /* 
     * Expande o mapa 10 x 10 para 16 x 16, preenchendo
     * com -1 as posições que não têm valor.
     */
    private double[] processarBancadaB(double[] m) {
        // Walks the output in index order c*16 + r and takes the next bank B value only when both
        // c and r are at least 6. So m[0] lands at index 6*16 + 6 = 102, m[9] at 111, and m[10] at
        // 118 (c 7, r 6). Every other index gets -1.
        final int limitRow = 6;
        final int limitCol = 6;
        int p = 0;
        double[] v = new double[256];
        
        for (int c = 0; c < 16; c++) {
            for (int r = 0; r < 16; r++) {
                boolean semValor = false;
                if (c < limitCol || r < limitRow) {
                    semValor = true;
                }
                
                double val = semValor ? -1 : m[p];
                if (!semValor) p += 1;
                
                v[(c * 16) + r] = val;
            }
        }
        
        return v;
    }
    
    /* mapa 16 x 16 */
    public double[] getIgnicao() {
        double[] mapa = new double[256];
        for (int i = 0; i < mapa.length; i++) {
            mapa[i] = (double) MotorMapa3d.getValorIgn3d(i);
        }
        
        return mapa;
    }
    
    /**
     * Reads RPM from whichever axis currently holds it, rounded to int. The vertical arrays were
     * already reversed in processar, so row indexes them directly in table order. Returns 0 if the
     * horizontal field matches neither constant.
     */
    public int getEixoRpm(int row, int col) {
        int rpm = 0;
        
        switch (eixoLoader.getCampoEixoHorizontal()) {
            case EIXO_RPM:
                rpm = (int) Math.round(eixoLoader.getEixoHorizontal()[col]);
                break;
                
            case EIXO_MAP_TPS:
                rpm = (int) Math.round(eixoLoader.getEixoVertical()[row]);
                break;
        }
        
        return rpm;
    }
    
    /**
     * This is the counterpart of getEixoRpm: MAP/TPS comes from the vertical array when RPM is
     * horizontal and from the horizontal array otherwise, unrounded.
     */
    public double getEixoMapTps(int row, int col) {
        double mapTps = 0;
        
        switch (eixoLoader.getCampoEixoHorizontal()) {
            case EIXO_RPM:
                mapTps = eixoLoader.getEixoVertical()[row];
                break;
                
            case EIXO_MAP_TPS:
                mapTps = eixoLoader.getEixoHorizontal()[col];
                break;
        }
        
        return mapTps;
    }
}
