/*
 * Static helpers that map flat 3D table positions onto the engine map fields holding them, and
 * read the two 3D axes. Each call fetches the map instance, clamps positions past the end to the
 * last cell, and passes formatoConvertido through; the shorter overloads use true. The 256-cell
 * injection A and ignition tables are each split across three fields, while injection B's 100
 * cells sit in one field.
 */
package br.com.galnotix.ecumanager.data.mapa3d;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.gui.principal.mapa3d.ModoOperacaoEnum;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Classe utilitaria para obter/setar valores 3d.
 */
public class MotorMapa3d {

    /**
     * 256 cells fill the 16×16 grid given by the two 16-position axes; bank B's 100 cover a 10×10
     * block.
     */
    public static final int QTDE_POSICOES_MAPA_3D_INJ_A = 256, QTDE_POSICOES_MAPA_3D_INJ_B = 100;

    public static final int QTDE_POSICOES_MAPA_3D_IGN = 256, QTDE_POSICOES_MAPA_3D_EIXO_RPM = 16, QTDE_POSICOES_MAPA_3D_EIXO_MAPTPS = 16;

    public static boolean TRANSICAO_3D_2D_INJ = false, TRANSICAO_3D_2D_IGN = false, TRANSICAO_2D_3D_INJ = false, TRANSICAO_2D_3D_IGN = false;

    public static Object getValorInj3dA(int posicao) {
        return getValorInj3dA(posicao, true);
    }

    public static Object getValorInj3dA(int posicao, boolean formatoConvertido) {

        MotorMapa motorMapa = MotorMapaFactory.getInstance();

        // Only the upper bound is clamped, so 300 becomes 255. Positions 0–174 map to A1, 175–219
        // to A2 at offset minus 175, and 220–255 to A3 at minus 220; e.g. 200 maps to A2 index 25.
        if (posicao >= QTDE_POSICOES_MAPA_3D_INJ_A) {
            posicao = QTDE_POSICOES_MAPA_3D_INJ_A - 1;
        }
        //valores divididos em tres campos do mapa
        if (posicao < 175) {
            return motorMapa.get(MapaEnum.B0_INJ_3D_A1, posicao, formatoConvertido);
        } else if (posicao < 220) {
            return motorMapa.get(MapaEnum.B1_INJ_3D_A2, posicao - 175, formatoConvertido);
        } else {//(posicao < 256)
            return motorMapa.get(MapaEnum.B2_INJ_3D_A3, posicao - 220, formatoConvertido);
        }

    }

    public static void setValorInj3dA(int posicao, Object valor) {
        setValorInj3dA(posicao, valor, true);
    }

    public static void setValorInj3dA(int posicao, Object valor, boolean formatoConvertido) {

        MotorMapa motorMapa = MotorMapaFactory.getInstance();

        // Same split as the getter, so a value set at a position reads back from the same field
        // and offset.
        if (posicao >= QTDE_POSICOES_MAPA_3D_INJ_A) {
            posicao = QTDE_POSICOES_MAPA_3D_INJ_A - 1;
        }

        if (posicao < 175) {
            motorMapa.set(MapaEnum.B0_INJ_3D_A1, valor, posicao, formatoConvertido);
        } else if (posicao < 220) {
            motorMapa.set(MapaEnum.B1_INJ_3D_A2, valor, posicao - 175, formatoConvertido);
        } else {//(posicao < 256)
            motorMapa.set(MapaEnum.B2_INJ_3D_A3, valor, posicao - 220, formatoConvertido);
        }

    }

    public static Object getValorInj3dB(int posicao) {
        return getValorInj3dB(posicao, true);
    }

    public static Object getValorInj3dB(int posicao, boolean formatoConvertido) {

        MotorMapa motorMapa = MotorMapaFactory.getInstance();

        // All 100 cells live in B3_INJ_3D_B1; a position of 150 is clamped to 99.
        if ((posicao >= QTDE_POSICOES_MAPA_3D_INJ_B)) {
            posicao = QTDE_POSICOES_MAPA_3D_INJ_B - 1;
        }

        return motorMapa.get(MapaEnum.B3_INJ_3D_B1, posicao, formatoConvertido);
    }

    public static void setValorInj3dB(int posicao, Object valor) {
        setValorInj3dB(posicao, valor, true);
    }

    public static void setValorInj3dB(int posicao, Object valor, boolean formatoConvertido) {

        MotorMapa motorMapa = MotorMapaFactory.getInstance();

        if ((posicao >= QTDE_POSICOES_MAPA_3D_INJ_B)) {
            posicao = QTDE_POSICOES_MAPA_3D_INJ_B - 1;
        }

        motorMapa.set(MapaEnum.B3_INJ_3D_B1, valor, posicao, formatoConvertido);
    }

    public static Object getValorIgn3d(int posicao) {
        return getValorIgn3d(posicao, true);
    }

    public static Object getValorIgn3d(int posicao, boolean formatoConvertido) {

        MotorMapa motorMapa = MotorMapaFactory.getInstance();

        // Ignition split: 0–90 in IGN_3D_1, 91–153 in IGN_3D_2 at minus 91, and 154–255 in
        // IGN_3D_3 at minus 154; e.g. 160 maps to index 6.
        if (posicao >= QTDE_POSICOES_MAPA_3D_IGN) {
            posicao = QTDE_POSICOES_MAPA_3D_IGN - 1;
        }

        if (posicao < 91) {
            return motorMapa.get(MapaEnum.B1_IGN_3D_1, posicao, formatoConvertido);
        } else if (posicao < 154) {
            return motorMapa.get(MapaEnum.B3_IGN_3D_2, posicao - 91, formatoConvertido);
        } else {//(posicao < 256)
            return motorMapa.get(MapaEnum.B3_IGN_3D_3, posicao - 154, formatoConvertido);
        }
    }

    public static void setValorIgn3d(int posicao, Object valor) {
        setValorIgn3d(posicao, valor, true);
    }

    public static void setValorIgn3d(int posicao, Object valor, boolean formatoConvertido) {

        MotorMapa motorMapa = MotorMapaFactory.getInstance();

        // Same split as getValorIgn3d, so set and get use matching field offsets.
        if (posicao >= QTDE_POSICOES_MAPA_3D_IGN) {
            posicao = QTDE_POSICOES_MAPA_3D_IGN - 1;
        }

        if (posicao < 91) {
            motorMapa.set(MapaEnum.B1_IGN_3D_1, valor, posicao, formatoConvertido);
        } else if (posicao < 154) {
            motorMapa.set(MapaEnum.B3_IGN_3D_2, valor, posicao - 91, formatoConvertido);
        } else {//(posicao < 256)
            motorMapa.set(MapaEnum.B3_IGN_3D_3, valor, posicao - 154, formatoConvertido);
        }
    }

    public static Object getValorEixoRpm(int posicao) {
        return getValorEixoRpm(posicao, true);
    }

    public static Object getValorEixoRpm(int posicao, boolean formatoConvertido) {

        MotorMapa motorMapa = MotorMapaFactory.getInstance();

        if (posicao >= QTDE_POSICOES_MAPA_3D_EIXO_RPM) {
            posicao = QTDE_POSICOES_MAPA_3D_EIXO_RPM - 1;
        }

        return motorMapa.get(MapaEnum.B2_EIXO_RPM_3D_CUSTOM, posicao, formatoConvertido);
    }

    public static Object getValorEixoMapTps(int posicao) {
        return getValorEixoMapTps(posicao, true);
    }

    public static Object getValorEixoMapTps(int posicao, boolean formatoConvertido) {

        MotorMapa motorMapa = MotorMapaFactory.getInstance();

        if (posicao >= QTDE_POSICOES_MAPA_3D_EIXO_MAPTPS) {
            posicao = QTDE_POSICOES_MAPA_3D_EIXO_MAPTPS - 1;
        }

        // The stored integer is always read unconverted, because the conversion is done here.
        int val = (int) motorMapa.get(MapaEnum.B2_EIXO_MAP_TPS_3D_CUSTOM, posicao, false);

        if (!formatoConvertido) {
            return val;
        }

        // The mode is read again on each converted call, so the axis meaning follows the current
        // setting.
        ModoOperacaoEnum modoOperacao = ModoOperacaoEnum.values()[((int) motorMapa.get(MapaEnum.B0_CONFIG_MODO_OPERACAO))];
        boolean modoTps = modoOperacao == ModoOperacaoEnum.ASPIRADO_TPS;

        // Raw values count in steps of 5. In TPS mode raw 20 gives 100 / 10 = 10.0 percent. In MAP
        // mode raw 20 gives (100 - 100) / 100 = 0.0 bar, raw 40 gives 1.0 bar and raw 0 gives -1.0
        // bar.
        double ret = val * 5;

        if (modoTps) {
            ret = ((round(ret / 10)));//TPS em %

        } else {
            ret = ((round((ret - 100) / 100)));//MAP em BAR
        }

        return ret;
    }

    /**
     * BigDecimal(double) keeps the exact binary value before rounding half-up to two places, so
     * 0.125 becomes 0.13.
     */
    private static double round(double valor) {
        BigDecimal bd = new BigDecimal(valor).setScale(2, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

}
