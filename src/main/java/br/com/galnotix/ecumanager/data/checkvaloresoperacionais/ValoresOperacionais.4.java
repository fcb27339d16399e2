package br.com.galnotix.ecumanager.data.checkvaloresoperacionais;
import br.com.galnotix.ecumanager.data.CheckValoresOperacionais;
import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.enuns.ModoBoostPwmEnum;

// Checks that clamp and order the calibration map values, and helpers that load default values
// into the engine map.
public class ValoresOperacionais implements CheckValoresOperacionais {

    /**
     * Clamps the oxygen-sensor correction axes and forces each to strictly increase. MAP entries
     * 1..4 are capped at 66+x, so entry 4 is at most 69 and entry 5 can always be raised to at
     * most 70 without exceeding a cap.
     */
    private void checkLinhaSondaFaixa(MotorMapa motorMapa) {
        int x = 0;
        // Each pass reads entry x+1 and its successor x+2, so the loop touches entries 1 through
        // 5; the enum constants must exist with exactly these names or valueOf throws
        // IllegalArgumentException.
        for (x = 0; x < 4; x++) {
            MapaEnum enumInjCorrSondaMap = MapaEnum.valueOf("B2_INJ_CORR_SONDA_MAP_" + String.valueOf(x + 1));
            MapaEnum enumInjCorrSondaMapProximo = MapaEnum.valueOf("B2_INJ_CORR_SONDA_MAP_" + String.valueOf((x + 1) + 1));
            int injCorrSondaMap = (int) motorMapa.get(enumInjCorrSondaMap, false);
            int injCorrSondaMapProximo = (int) motorMapa.get(enumInjCorrSondaMapProximo, false);

            // The cap grows by one per index (66, 67, 68, 69), leaving room for every later entry
            // to sit one above its predecessor.
            if (injCorrSondaMap > 66 + x) {
                injCorrSondaMap = 66 + x;
                motorMapa.set(enumInjCorrSondaMap, injCorrSondaMap, false);
            }

            // The successor is read before this entry is capped, but is compared against the
            // capped value, so raising it still yields a strictly increasing sequence.
            if (injCorrSondaMapProximo <= injCorrSondaMap) {
                injCorrSondaMapProximo = injCorrSondaMap + 1;
                motorMapa.set(enumInjCorrSondaMapProximo, injCorrSondaMapProximo, false);
            }
        }

        for (x = 0; x < 4; x++) {
            MapaEnum enumInjCorrSondaTps = MapaEnum.valueOf("B2_INJ_CORR_SONDA_TPS_" + String.valueOf(x + 1));
            MapaEnum enumInjCorrSondaTpsProximo = MapaEnum.valueOf("B2_INJ_CORR_SONDA_TPS_" + String.valueOf((x + 1) + 1));
            int injCorrSondaTps = (int) motorMapa.get(enumInjCorrSondaTps, false);
            int injCorrSondaTpsProximo = (int) motorMapa.get(enumInjCorrSondaTpsProximo, false);

            // Same scheme as the MAP axis with caps 16..19, so the fifth TPS entry ends up no
            // higher than 20 when raised.
            if (injCorrSondaTps > 16 + x) {
                injCorrSondaTps = 16 + x;
                motorMapa.set(enumInjCorrSondaTps, injCorrSondaTps, false);
            }

            if (injCorrSondaTpsProximo <= injCorrSondaTps) {
                injCorrSondaTpsProximo = injCorrSondaTps + 1;
                motorMapa.set(enumInjCorrSondaTpsProximo, injCorrSondaTpsProximo, false);
            }
        }

    }

    /**
     * Clamps the ten RPM breakpoints for boost PWM and then forces them to strictly increase; the
     * cap base depends on the PWM mode.
     */
    private void checkLinhaRpmBoostPwm(MotorMapa motorMapa) {
        int x = 0;
        int y = 0;

        // The stored mode is used as an ordinal into ModoBoostPwmEnum; a value outside the enum's
        // range throws ArrayIndexOutOfBoundsException.
        ModoBoostPwmEnum modo = ModoBoostPwmEnum.values()[(int)motorMapa.get(MapaEnum.B2_BOOST_PWM_MODO)];

        if (modo == ModoBoostPwmEnum.VELOCIDADE) {
            // With base 246 the caps run 246..255 for indices 0..9; otherwise they run 151..160.
            y = 246;
        } else {
            y = 151;
        }

        // Capping runs over all entries first so the ordering pass below starts from values
        // already within range. Since each cap is one above the previous, raising an entry to
        // predecessor+1 never exceeds its own cap.
        for (x = 0; x < 10; x++) {
            MapaEnum enumBoostPorPwmRpm = MapaEnum.valueOf("B2_BOOST_POR_PWM_RPM_" + String.valueOf(x));
            int boostPorPwmRpm = (int) motorMapa.get(enumBoostPorPwmRpm, false);

            if (boostPorPwmRpm > y + x) {
                boostPorPwmRpm = y + x;
                motorMapa.set(enumBoostPorPwmRpm, boostPorPwmRpm, false);
            }
        }

        // Starts at 1 because entry 0 has no predecessor; entries are processed in order so a
        // raised value propagates to the next comparison.
        for (x = 1; x < 10; x++) {
            MapaEnum enumBoostPorPwmRpm = MapaEnum.valueOf("B2_BOOST_POR_PWM_RPM_" + String.valueOf(x));
            MapaEnum enumBoostPorPwmRpmAnterior = MapaEnum.valueOf("B2_BOOST_POR_PWM_RPM_" + String.valueOf(x - 1));
            int boostPorPwmRpm = (int) motorMapa.get(enumBoostPorPwmRpm, false);
            int boostPorPwmRpmAnterior = (int) motorMapa.get(enumBoostPorPwmRpmAnterior, false);

            if (boostPorPwmRpm <= boostPorPwmRpmAnterior) {
                boostPorPwmRpm = boostPorPwmRpmAnterior + 1;
                motorMapa.set(enumBoostPorPwmRpm, boostPorPwmRpm, false);
            }
        }
    }

    /**
     * Keeps the four litre calibration points within i..252+i and strictly increasing, and reports
     * whether any value had to change.
     */
    private boolean checkLinhaNivelCombustivel(MotorMapa motorMapa) {
        int i;
        boolean corrigiu = false;

        for (i = 0; i < 4; i++) {
            int valor = (int)motorMapa.get(MapaEnum.B3_CALIB_NIVEL_COMBUSTIVEL_LITROS, i, false);

            // Per-index bounds leave room on both sides: index 0 spans 0..252, index 3 spans
            // 3..255, so four strictly increasing values always fit.
            if (valor > 252 + i) {
                valor = 252 + i;
                corrigiu = true;
            }

            if (valor < i) {
                valor = i;
                corrigiu = true;
            }

            // Written back on every pass, even when unchanged.
            motorMapa.set(MapaEnum.B3_CALIB_NIVEL_COMBUSTIVEL_LITROS, valor, i, false);
        }

        for (i = 0; i < 3; i++) {
            int valor = (int)motorMapa.get(MapaEnum.B3_CALIB_NIVEL_COMBUSTIVEL_LITROS, i, false);
            int valorProximo = (int)motorMapa.get(MapaEnum.B3_CALIB_NIVEL_COMBUSTIVEL_LITROS, i + 1, false);

            // Equal neighbours also count as out of order; for example 30, 30 becomes 30, 31.
            // Because the bounds differ by one per index, the raised value stays within range.
            if (valor >= valorProximo) {
                valorProximo = valor + 1;
                corrigiu = true;
                motorMapa.set(MapaEnum.B3_CALIB_NIVEL_COMBUSTIVEL_LITROS, valorProximo, i + 1, false);
            }
        }

        return corrigiu;
    }

    /**
     * Loads the default fuel-level calibration: four litre points in increasing order and five
     * voltage points in decreasing order, one more voltage entry than litre entries.
     */
    private void loadPadraoNivelCombustivel(MotorMapa motorMapa) {
        motorMapa.set(MapaEnum.B3_CALIB_NIVEL_COMBUSTIVEL_LITROS, 10, 0, false);
        motorMapa.set(MapaEnum.B3_CALIB_NIVEL_COMBUSTIVEL_LITROS, 20, 1, false);
        motorMapa.set(MapaEnum.B3_CALIB_NIVEL_COMBUSTIVEL_LITROS, 30, 2, false);
        motorMapa.set(MapaEnum.B3_CALIB_NIVEL_COMBUSTIVEL_LITROS, 45, 3, false);

        motorMapa.set(MapaEnum.B3_CALIB_NIVEL_COMBUSTIVEL_TENSAO, 110, 0, false);
        motorMapa.set(MapaEnum.B3_CALIB_NIVEL_COMBUSTIVEL_TENSAO, 87, 1, false);
        motorMapa.set(MapaEnum.B3_CALIB_NIVEL_COMBUSTIVEL_TENSAO, 55, 2, false);
        motorMapa.set(MapaEnum.B3_CALIB_NIVEL_COMBUSTIVEL_TENSAO, 36, 3, false);
        motorMapa.set(MapaEnum.B3_CALIB_NIVEL_COMBUSTIVEL_TENSAO, 18, 4, false);

        motorMapa.set(MapaEnum.B3_CALIB_NIVEL_COMB_LITROS_PORCENTAGEM, 0, false);
        motorMapa.set(MapaEnum.B3_CALIB_NIVEL_COMB_VELOCIDADE, 100, false);
        motorMapa.set(MapaEnum.B3_CALIB_NIVEL_COMB_PULL_UP, 1, false);
    }

    /**
     * Writes sixteen increasing default breakpoints into the custom 3D RPM axis, indices 0 to 15.
     */
    private void resetEixoRpm3d(MotorMapa motorMapa) {
        motorMapa.set(MapaEnum.B2_EIXO_RPM_3D_CUSTOM, 4, 0, false);
        motorMapa.set(MapaEnum.B2_EIXO_RPM_3D_CUSTOM, 8, 1, false);
        motorMapa.set(MapaEnum.B2_EIXO_RPM_3D_CUSTOM, 10, 2, false);
        motorMapa.set(MapaEnum.B2_EIXO_RPM_3D_CUSTOM, 12, 3, false);
        motorMapa.set(MapaEnum.B2_EIXO_RPM_3D_CUSTOM, 15, 4, false);
        motorMapa.set(MapaEnum.B2_EIXO_RPM_3D_CUSTOM, 20, 5, false);
        motorMapa.set(MapaEnum.B2_EIXO_RPM_3D_CUSTOM, 25, 6, false);
        motorMapa.set(MapaEnum.B2_EIXO_RPM_3D_CUSTOM, 30, 7, false);
        motorMapa.set(MapaEnum.B2_EIXO_RPM_3D_CUSTOM, 35, 8, false);
        motorMapa.set(MapaEnum.B2_EIXO_RPM_3D_CUSTOM, 40, 9, false);
        motorMapa.set(MapaEnum.B2_EIXO_RPM_3D_CUSTOM, 45, 10, false);
        motorMapa.set(MapaEnum.B2_EIXO_RPM_3D_CUSTOM, 50, 11, false);
        motorMapa.set(MapaEnum.B2_EIXO_RPM_3D_CUSTOM, 55, 12, false);
        motorMapa.set(MapaEnum.B2_EIXO_RPM_3D_CUSTOM, 60, 13, false);
        motorMapa.set(MapaEnum.B2_EIXO_RPM_3D_CUSTOM, 70, 14, false);
        motorMapa.set(MapaEnum.B2_EIXO_RPM_3D_CUSTOM, 80, 15, false);
    }

    /**
     * Writes sixteen increasing defaults into the shared MAP/TPS custom axis. resetEixoTps3d
     * writes the same entries, so whichever runs last determines the values.
     */
    private void resetEixoMap3d(MotorMapa motorMapa) {
        motorMapa.set(MapaEnum.B2_EIXO_MAP_TPS_3D_CUSTOM, 4, 0, false);
        motorMapa.set(MapaEnum.B2_EIXO_MAP_TPS_3D_CUSTOM, 6, 1, false);
        motorMapa.set(MapaEnum.B2_EIXO_MAP_TPS_3D_CUSTOM, 8, 2, false);
        motorMapa.set(MapaEnum.B2_EIXO_MAP_TPS_3D_CUSTOM, 10, 3, false);
        motorMapa.set(MapaEnum.B2_EIXO_MAP_TPS_3D_CUSTOM, 12, 4, false);
        motorMapa.set(MapaEnum.B2_EIXO_MAP_TPS_3D_CUSTOM, 14, 5, false);
        motorMapa.set(MapaEnum.B2_EIXO_MAP_TPS_3D_CUSTOM, 16, 6, false);
        motorMapa.set(MapaEnum.B2_EIXO_MAP_TPS_3D_CUSTOM, 18, 7, false);
        motorMapa.set(MapaEnum.B2_EIXO_MAP_TPS_3D_CUSTOM, 20, 8, false);
        motorMapa.set(MapaEnum.B2_EIXO_MAP_TPS_3D_CUSTOM, 24, 9, false);
        motorMapa.set(MapaEnum.B2_EIXO_MAP_TPS_3D_CUSTOM, 28, 10, false);
        motorMapa.set(MapaEnum.B2_EIXO_MAP_TPS_3D_CUSTOM, 32, 11, false);
        motorMapa.set(MapaEnum.B2_EIXO_MAP_TPS_3D_CUSTOM, 36, 12, false);
        motorMapa.set(MapaEnum.B2_EIXO_MAP_TPS_3D_CUSTOM, 44, 13, false);
        motorMapa.set(MapaEnum.B2_EIXO_MAP_TPS_3D_CUSTOM, 52, 14, false);
        motorMapa.set(MapaEnum.B2_EIXO_MAP_TPS_3D_CUSTOM, 60, 15, false);
    }

    /**
     * Overwrites the same sixteen entries as resetEixoMap3d with a TPS-oriented default series, 0
     * to 200.
     */
    public static void resetEixoTps3d(MotorMapa motorMapa) {
        motorMapa.set(MapaEnum.B2_EIXO_MAP_TPS_3D_CUSTOM, 0, 0, false);
        motorMapa.set(MapaEnum.B2_EIXO_MAP_TPS_3D_CUSTOM, 2, 1, false);
        motorMapa.set(MapaEnum.B2_EIXO_MAP_TPS_3D_CUSTOM, 4, 2, false);
        motorMapa.set(MapaEnum.B2_EIXO_MAP_TPS_3D_CUSTOM, 8, 3, false);
        motorMapa.set(MapaEnum.B2_EIXO_MAP_TPS_3D_CUSTOM, 14, 4, false);
        motorMapa.set(MapaEnum.B2_EIXO_MAP_TPS_3D_CUSTOM, 20, 5, false);
        motorMapa.set(MapaEnum.B2_EIXO_MAP_TPS_3D_CUSTOM, 30, 6, false);
        motorMapa.set(MapaEnum.B2_EIXO_MAP_TPS_3D_CUSTOM, 40, 7, false);
        motorMapa.set(MapaEnum.B2_EIXO_MAP_TPS_3D_CUSTOM, 60, 8, false);
        motorMapa.set(MapaEnum.B2_EIXO_MAP_TPS_3D_CUSTOM, 80, 9, false);
        motorMapa.set(MapaEnum.B2_EIXO_MAP_TPS_3D_CUSTOM, 100, 10, false);
        motorMapa.set(MapaEnum.B2_EIXO_MAP_TPS_3D_CUSTOM, 120, 11, false);
        motorMapa.set(MapaEnum.B2_EIXO_MAP_TPS_3D_CUSTOM, 140, 12, false);
        motorMapa.set(MapaEnum.B2_EIXO_MAP_TPS_3D_CUSTOM, 160, 13, false);
        motorMapa.set(MapaEnum.B2_EIXO_MAP_TPS_3D_CUSTOM, 180, 14, false);
        motorMapa.set(MapaEnum.B2_EIXO_MAP_TPS_3D_CUSTOM, 200, 15, false);
    }

    /**
     * Restores the default window of conditions for sensor learning. Each MIN value is set below
     * its paired MAX value.
     */
    public static void resetAprendizadoSonda(MotorMapa motorMapa) {
        motorMapa.set(MapaEnum.B2_SONDA_APRENDIZADO_TPS_MIN, 0, false);
        motorMapa.set(MapaEnum.B2_SONDA_APRENDIZADO_TPS_MAX, 100, false);
        motorMapa.set(MapaEnum.B2_SONDA_APRENDIZADO_RPM_MIN, 5, false);
        motorMapa.set(MapaEnum.B2_SONDA_APRENDIZADO_RPM_MAX, 160, false);
        motorMapa.set(MapaEnum.B2_SONDA_APRENDIZADO_MAP_MIN, 0, false);
        motorMapa.set(MapaEnum.B2_SONDA_APRENDIZADO_MAP_MAX, 70, false);
        motorMapa.set(MapaEnum.B3_SONDA_APRENDIZADO_TEMP_AR_MIN, 10, false);
        motorMapa.set(MapaEnum.B3_SONDA_APRENDIZADO_TEMP_AR_MAX, 190, false);
        motorMapa.set(MapaEnum.B2_SONDA_APRENDIZADO_TEMP_MOTOR_MIN, 80, false);
        motorMapa.set(MapaEnum.B3_SONDA_APRENDIZADO_TEMP_MOTOR_MAX, 120, false);
        motorMapa.set(MapaEnum.B3_SONDA_APRENDIZADO_BAT_MIN, 130, false);
        motorMapa.set(MapaEnum.B3_SONDA_APRENDIZADO_BAT_MAX, 150, false);
        motorMapa.set(MapaEnum.B3_SONDA_APRENDIZADO_VELOCIDADE_MIN, 0, false);
    }

}
