/*
 * Checks and repairs the engine-map configuration held in a MotorMapa, field by field, writing
 * every correction straight back into the map. executar first strips settings the map's ECU model
 * does not support, runs the rounding pass and rebuilds the injector output assignment. It then
 * walks a long series of range checks, replacing out-of-range or unknown values with fixed
 * defaults or with values copied from related fields that were validated earlier, so the order of
 * the blocks matters. Many repairs write 0 to B0_CHECK_MAPA_CONFIGURADO, and at the end that field
 * decides how B2_STEP_CONFIG_PRODUTO is set. A shared static listener sits first among the map's
 * global listeners while the checks run and is removed at the single return. The private helpers
 * load default rows or force breakpoint rows to rise strictly.
 */
package br.com.galnotix.ecumanager.data.checkvaloresoperacionais;

import br.com.galnotix.ecumanager.data.ArredondamentoMapa;
import br.com.galnotix.ecumanager.data.CheckValoresOperacionais;
import br.com.galnotix.ecumanager.data.FiringOrderTratamento;
import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.checkvaloresoperacionais.alteracao.EventoAleracao;
import br.com.galnotix.ecumanager.data.enuns.EntradaEnum;
import br.com.galnotix.ecumanager.data.enuns.FiringOrderEnum;
import br.com.galnotix.ecumanager.data.enuns.LargadaTipoEnum;
import br.com.galnotix.ecumanager.data.enuns.LeituraFaseEnum;
import br.com.galnotix.ecumanager.data.enuns.ModoBancadaBEnum;
import br.com.galnotix.ecumanager.data.enuns.ModoBoostPwmEnum;
import br.com.galnotix.ecumanager.data.enuns.ModoEdicaoEnum;
import br.com.galnotix.ecumanager.data.enuns.ModoIgnicaoEnum;
import br.com.galnotix.ecumanager.data.enuns.ModoInjecaoEnum;
import br.com.galnotix.ecumanager.data.enuns.ModoMapaInjecaoIgnicao;
import br.com.galnotix.ecumanager.data.enuns.ModoOperacaoEnum;
import br.com.galnotix.ecumanager.data.enuns.ModoSensorFaseEnum;
import br.com.galnotix.ecumanager.data.enuns.ModuloIgnicaoEnum;
import br.com.galnotix.ecumanager.data.enuns.RodaFonicaEnum;
import br.com.galnotix.ecumanager.data.enuns.SaidaEnum;
import br.com.galnotix.ecumanager.data.enuns.SensorRotacaoEnum;
import br.com.galnotix.ecumanager.data.enuns.ShiftLightModoEnum;
import br.com.galnotix.ecumanager.data.enuns.SolenoideBoosterModoEnum;
import br.com.galnotix.ecumanager.data.enuns.SolenoideLentaModoEnum;
import br.com.galnotix.ecumanager.data.enuns.SolenoideLentaTipoEnum;
import br.com.galnotix.ecumanager.data.enuns.TipoBobinaEnum;

import org.bouncycastle.util.Arrays;

/**
 * Holds no instance state of its own: each run builds its own FiringOrderTratamento and
 * ArredondamentoMapa, and the only field is the static listener below, so separate instances share
 * that listener.
 */
public class ValoresOperacionais implements CheckValoresOperacionais {

    /**
     * One listener object for every instance and every run. executar calls limpar on it, puts it
     * at index 0 of the map's global listeners before any repair is written, and takes it out
     * again just before returning. It is public and static, so other code can reach the same
     * object.
     */
    public static final EventoAleracao eventoAleracao = new EventoAleracao();

    /**
     * Runs the model restrictions, the injector output rules and then every range check in a fixed
     * order. Later blocks read values that earlier blocks already repaired, so moving a block can
     * change which fallback a field receives.
     */
    @Override
    public void executar(MotorMapa motorMapa) {

        // limpar is called on every run, whether or not the listener is still registered from
        // before.
        eventoAleracao.limpar();
        // The contains test keeps the listener from being registered twice. add(0, ...) places it
        // ahead of the global listeners that are already there.
        if (!motorMapa.getListenersGlobais().contains(eventoAleracao)) {
            motorMapa.getListenersGlobais().add(0, eventoAleracao);
        }

        // The model restrictions come first because they can rewrite the cylinder count, the
        // ignition mode, both map modes, inputs and outputs. The injector check and the range
        // checks below then read those rewritten values. This call also runs ArredondamentoMapa.
        checkBloqueiosPorModulo(motorMapa);
        // Injector outputs are settled before the range checks. The bank A output count stored
        // here is read back much later as qtd_saidas_injetores, where it decides whether
        // per-cylinder lambda correction and individual injector correction may stay on.
        checkSaidasInjetores(motorMapa);

        // These are scratch slots. Each block below reuses them, together with the later valor4 to
        // valor18, for unrelated fields, and reads them fresh before testing them.
        int valor;
        int valor2;
        int valor3;

        // Only ASPIRADO_TPS, ASPIRADO_MAP and TURBO_MAP are accepted. Any other stored value is
        // replaced by TURBO_MAP.
        int ModoOperacao = (int) motorMapa.get(MapaEnum.B0_CONFIG_MODO_OPERACAO);
        if (ModoOperacao != ModoOperacaoEnum.ASPIRADO_TPS.ordinal()
                && ModoOperacao != ModoOperacaoEnum.ASPIRADO_MAP.ordinal()
                && ModoOperacao != ModoOperacaoEnum.TURBO_MAP.ordinal()) {
            int modoOp = ModoOperacaoEnum.TURBO_MAP.ordinal();
            motorMapa.set(MapaEnum.B0_CONFIG_MODO_OPERACAO, modoOp);
        }
        // The accepted cylinder counts are 1 to 6 and 8. A count of 7, 0 or 12, for example,
        // becomes 4 and B0_CHECK_MAPA_CONFIGURADO is cleared. The count kept here feeds the
        // firing-order check and the per-cylinder sonda and injector checks further down.
        int config_cilindros = (int) motorMapa.get(MapaEnum.B0_CONFIG_CILINDROS);
        switch (config_cilindros) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
                break;
            default:
                config_cilindros = 4;
                motorMapa.set(MapaEnum.B0_CONFIG_CILINDROS, config_cilindros);
                motorMapa.set(MapaEnum.B0_CHECK_MAPA_CONFIGURADO, 0);
                break;
        }
        // Each map mode has only two states: MAPA_3D is kept and every other stored value becomes
        // MAPA_2D. The local mapa_inj later decides whether the 2D injection tables are clamped
        // and whether lambda learning may stay on.
        int mapa_inj = (int) motorMapa.get(MapaEnum.B2_CONFIG2_MAPA_INJ_3D_2D);
        int mapa_ign = (int) motorMapa.get(MapaEnum.B2_CONFIG2_MAPA_IGN_3D_2D);
        if (mapa_inj != ModoMapaInjecaoIgnicao.MAPA_3D.ordinal()) {
            mapa_inj = ModoMapaInjecaoIgnicao.MAPA_2D.ordinal();
            motorMapa.set(MapaEnum.B2_CONFIG2_MAPA_INJ_3D_2D, mapa_inj);
        }
        if (mapa_ign != ModoMapaInjecaoIgnicao.MAPA_3D.ordinal()) {
            mapa_ign = ModoMapaInjecaoIgnicao.MAPA_2D.ordinal();
            motorMapa.set(MapaEnum.B2_CONFIG2_MAPA_IGN_3D_2D, mapa_ign);
        }
        // Read here but checked only after the axis loop, because a BOX_INJECT map with any 3D map
        // overrides it first.
        int modoEdicao = (int) motorMapa.get(MapaEnum.B0_CONFIG_MODO_EDICAO);

        // Checa se algum valor dos Eixos 3D passa do limite ou esta fora de ordem
        for (int i = 0; i <= 14; i++) {
            // Indices 0 to 14 are each compared with their successor, so all 16 axis points are
            // covered. The RPM bound grows by one per index, from 146 at i = 0 to 160 at i = 14.
            // Any point above its bound, or not below its successor, replaces the whole RPM axis
            // with defaults. A reset can fire more than once in a single pass; later passes read
            // the defaults, and those pass every test here.
            valor = (int) motorMapa.get(MapaEnum.B2_EIXO_RPM_3D_CUSTOM, i, false);
            valor3 = (int) motorMapa.get(MapaEnum.B2_EIXO_RPM_3D_CUSTOM, i + 1, false);
            valor2 = (int) motorMapa.get(MapaEnum.B2_EIXO_MAP_TPS_3D_CUSTOM, i, false);
            int valorProximo = (int) motorMapa.get(MapaEnum.B2_EIXO_MAP_TPS_3D_CUSTOM, i + 1, false);
            if (valor > (40 + 106) + i)
                resetEixoRpm3d(motorMapa);
            if (valor >= valor3)
                resetEixoRpm3d(motorMapa);

            // The MAP/TPS axis has two sets of limits. Modes other than ASPIRADO_TPS allow up to
            // 126 + i and reset to the MAP defaults. ASPIRADO_TPS allows up to 186 + i and resets
            // to the TPS defaults. In both cases the row must rise strictly: for example, in TPS
            // mode, point 3 = 8 and point 4 = 8 fails 8 >= 8 and loads the TPS axis.
            if (ModoOperacao != ModoOperacaoEnum.ASPIRADO_TPS.ordinal()) {
                if (valor2 > (20 + 106) + i)
                    resetEixoMap3d(motorMapa);
                if (valor2 >= valorProximo)
                    resetEixoMap3d(motorMapa);
            } else {
                if (valor2 > (80 + 106) + i)
                    resetEixoTps3d(motorMapa);
                if (valor2 >= valorProximo)
                    resetEixoTps3d(motorMapa);
            }
        }
        // A BOX_INJECT map that has either map in 3D is forced into MODO_COMPLETO before the
        // generic edit-mode check runs.
        if (motorMapa.getModeloECU() == ModeloECU.BOX_INJECT && (mapa_inj == ModoMapaInjecaoIgnicao.MAPA_3D.ordinal()
                || mapa_ign == ModoMapaInjecaoIgnicao.MAPA_3D.ordinal())) {
            modoEdicao = ModoEdicaoEnum.MODO_COMPLETO.ordinal();
            motorMapa.set(MapaEnum.B0_CONFIG_MODO_EDICAO, modoEdicao);
        }

        // Only MODO_SIMPLES and MODO_COMPLETO survive. Anything else becomes MODO_COMPLETO.
        if (modoEdicao != ModoEdicaoEnum.MODO_SIMPLES.ordinal()
                && modoEdicao != ModoEdicaoEnum.MODO_COMPLETO.ordinal()) {
            modoEdicao = ModoEdicaoEnum.MODO_COMPLETO.ordinal();
            motorMapa.set(MapaEnum.B0_CONFIG_MODO_EDICAO, modoEdicao);
        }
        // This must run after the operation-mode fix above, since the cap it applies depends on
        // whether the stored mode is TURBO_MAP. The clamped limit it stores is read back below as
        // the last index of the 2D MAP tables.
        atualizarLimiteMapaMap(motorMapa);
        // The accepted range is 200 to 10000. Outside that range in ASPIRADO_TPS mode, the value
        // is copied from entry 0 of B0_INJ_TPS_A and the cold correction is set to 125. In the
        // other modes the value is clamped to the nearer end: 150 becomes 200 and 12000 becomes
        // 10000.
        int inj_ti = (int) motorMapa.get(MapaEnum.B0_INJ_LENTA_TPS_TI, false);
        int corr_partida_frio = (int) motorMapa.get(MapaEnum.B0_INJ_LENTA_TPS_CORR_FRIO, false);
        if (inj_ti < 200 || inj_ti > 10000) {
            if (ModoOperacao == ModoOperacaoEnum.ASPIRADO_TPS.ordinal()) {
                inj_ti = (int) motorMapa.get(MapaEnum.B0_INJ_TPS_A, 0, false);
                motorMapa.set(MapaEnum.B0_INJ_LENTA_TPS_TI, inj_ti, false);
                corr_partida_frio = 125;
                motorMapa.set(MapaEnum.B0_INJ_LENTA_TPS_CORR_FRIO, corr_partida_frio, false);
            } else {
                if (inj_ti < 200) {
                    inj_ti = 200;
                    motorMapa.set(MapaEnum.B0_INJ_LENTA_TPS_TI, inj_ti, false);
                }
                if (inj_ti > 10000) {
                    inj_ti = 10000;
                    motorMapa.set(MapaEnum.B0_INJ_LENTA_TPS_TI, inj_ti, false);
                }
            }
        }
        // This check applies after the branch above in every case, so a correction below 45 is
        // raised to 45 whether or not the base value was touched.
        if (corr_partida_frio < 45) {
            corr_partida_frio = 45;
            motorMapa.set(MapaEnum.B0_INJ_LENTA_TPS_CORR_FRIO, corr_partida_frio, false);
        }
        // Clamped to 20..90. Either clamp also clears B0_CHECK_MAPA_CONFIGURADO.
        int limite_rpm = (int) motorMapa.get(MapaEnum.B0_CONFIG_LIMITE_MAPA_RPM, false);
        if (limite_rpm > 90) {
            limite_rpm = 90;
            motorMapa.set(MapaEnum.B0_CONFIG_LIMITE_MAPA_RPM, limite_rpm, false);
            motorMapa.set(MapaEnum.B0_CHECK_MAPA_CONFIGURADO, 0);
        }
        if (limite_rpm < 20) {
            limite_rpm = 20;
            motorMapa.set(MapaEnum.B0_CONFIG_LIMITE_MAPA_RPM, limite_rpm, false);
            motorMapa.set(MapaEnum.B0_CHECK_MAPA_CONFIGURADO, 0);
        }
        // Reread after atualizarLimiteMapaMap stored its clamped value, which lies between 20 and
        // 66. It is used as an inclusive last index, so a limit of 20 checks 21 entries of each
        // MAP table.
        int limite_map = (int) motorMapa.get(MapaEnum.B0_CONFIG_LIMITE_MAPA_MAP_FLASH, false);

        // The injection-time caps apply only while the injection map is 2D. With a 3D map these
        // tables are left as stored.
        if (mapa_inj == ModoMapaInjecaoIgnicao.MAPA_2D.ordinal()) {
            for (int x = 0; x <= limite_map; x++) {
                valor = (int) motorMapa.get(MapaEnum.B0_INJ_MAP_A, x, false);
                valor2 = (int) motorMapa.get(MapaEnum.B0_INJ_MAP_B, x, false);
                // An entry above LIMITE_TEMPO_INJ is set to exactly 30000 and
                // B0_CHECK_MAPA_CONFIGURADO is cleared. Low values are not touched.
                if (valor > LIMITE_TEMPO_INJ) {
                    motorMapa.set(MapaEnum.B0_INJ_MAP_A, LIMITE_TEMPO_INJ, x, false);
                    motorMapa.set(MapaEnum.B0_CHECK_MAPA_CONFIGURADO, 0);
                }
                if (valor2 > LIMITE_TEMPO_INJ) {
                    motorMapa.set(MapaEnum.B0_INJ_MAP_B, LIMITE_TEMPO_INJ, x, false);
                    motorMapa.set(MapaEnum.B0_CHECK_MAPA_CONFIGURADO, 0);
                }
            }
            // The TPS tables have a fixed 21 entries, 0 to 20, and do not depend on the MAP limit.
            for (int x = 0; x < 21; x++) {
                valor = (int) motorMapa.get(MapaEnum.B0_INJ_TPS_A, x, false);
                valor2 = (int) motorMapa.get(MapaEnum.B0_INJ_TPS_B, x, false);
                if (valor > LIMITE_TEMPO_INJ) {
                    motorMapa.set(MapaEnum.B0_INJ_TPS_A, LIMITE_TEMPO_INJ, x, false);
                    motorMapa.set(MapaEnum.B0_CHECK_MAPA_CONFIGURADO, 0);
                }
                if (valor2 > LIMITE_TEMPO_INJ) {
                    motorMapa.set(MapaEnum.B0_INJ_TPS_B, LIMITE_TEMPO_INJ, x, false);
                    motorMapa.set(MapaEnum.B0_CHECK_MAPA_CONFIGURADO, 0);
                }
            }
        }
        // Each of the eleven dwell entries is raised to at least 20. There is no upper bound here.
        for (int i = 0; i < 11; i++) {
            valor = (int) motorMapa.get(MapaEnum.B1_IGN_DWELL, i, false);
            if (valor < 20)
                motorMapa.set(MapaEnum.B1_IGN_DWELL, 20, i, false);
        }
        // The cold temperature is capped at 159 and the hot one at 160, and then hot must exceed
        // cold. With cold 159 and hot 120, hot becomes 160. With cold 100 and hot 100, hot becomes
        // 101. The 159 cap keeps cold + 1 inside hot's 160 cap.
        valor = (int) motorMapa.get(MapaEnum.B0_CONFIG_TEMP_MOTOR_FRIO, false);
        if (valor > 159) {
            valor = 159;
            motorMapa.set(MapaEnum.B0_CONFIG_TEMP_MOTOR_FRIO, valor, false);
        }
        valor2 = (int) motorMapa.get(MapaEnum.B0_CONFIG_TEMP_MOTOR_QUENTE, false);
        if (valor2 > 160) {
            valor2 = 160;
            motorMapa.set(MapaEnum.B0_CONFIG_TEMP_MOTOR_QUENTE, valor2, false);
        }
        if (valor2 <= valor) {
            valor2 = valor + 1;
            motorMapa.set(MapaEnum.B0_CONFIG_TEMP_MOTOR_QUENTE, valor2, false);
        }
        // An out-of-range TPS limit falls back to 1, not to the nearer bound.
        valor = (int) motorMapa.get(MapaEnum.B0_CONFIG_LENTA_MAX_TPS, false);
        if (valor < 1 || valor > 5) {
            valor = 1;
            motorMapa.set(MapaEnum.B0_CONFIG_LENTA_MAX_TPS, valor, false);
        }
        // Outside 50..250 the value becomes 120 and B0_CHECK_MAPA_CONFIGURADO is cleared.
        valor = (int) motorMapa.get(MapaEnum.B0_CONFIG_LENTA_MAX_RPM, false);
        if (valor < 50 || valor > 250) {
            valor = 120;
            motorMapa.set(MapaEnum.B0_CONFIG_LENTA_MAX_RPM, valor, false);
            motorMapa.set(MapaEnum.B0_CHECK_MAPA_CONFIGURADO, 0);
        }

        // checkSaidasInjetores may already have narrowed this field for some models. This generic
        // check catches only values outside the four known modes, which fall back to
        // INJ_ALTERNADA.
        int modo_injecao = (int) motorMapa.get(MapaEnum.B0_CONFIG_MODO_INJECAO);
        if (modo_injecao != ModoInjecaoEnum.INJ_NORMAL.ordinal()
                && modo_injecao != ModoInjecaoEnum.INJ_ALTERNADA.ordinal()
                && modo_injecao != ModoInjecaoEnum.INJ_SEMI_SEQUENCIAL.ordinal()
                && modo_injecao != ModoInjecaoEnum.INJ_SEQUENCIAL.ordinal()) {
            modo_injecao = ModoInjecaoEnum.INJ_ALTERNADA.ordinal();
            motorMapa.set(MapaEnum.B0_CONFIG_MODO_INJECAO, modo_injecao);
            motorMapa.set(MapaEnum.B0_CHECK_MAPA_CONFIGURADO, 0);
        }
        // Values outside the three bank B modes become B_NAO_UTILIZADA. checkSaidasInjetores has
        // normally already stored one of the three.
        int modo_bancadaB = (int) motorMapa.get(MapaEnum.B0_CONFIG_MODO_BANCADA_B);
        if (modo_bancadaB != ModoBancadaBEnum.B_SIMULTANEO.ordinal()
                && modo_bancadaB != ModoBancadaBEnum.B_INDEPENDENTE.ordinal()
                && modo_bancadaB != ModoBancadaBEnum.B_NAO_UTILIZADA.ordinal()) {
            modo_bancadaB = ModoBancadaBEnum.B_NAO_UTILIZADA.ordinal();
            motorMapa.set(MapaEnum.B0_CONFIG_MODO_BANCADA_B, modo_bancadaB);
            motorMapa.set(MapaEnum.B0_CHECK_MAPA_CONFIGURADO, 0);
        }
        // With bank B unused, the three *_BANCADAS fields are written as 1 on every run, whatever
        // they held.
        if (modo_bancadaB == ModoBancadaBEnum.B_NAO_UTILIZADA.ordinal()) {
            motorMapa.set(MapaEnum.B1_INJ_AUX_PARTIDA_BANCADAS, 1);
            motorMapa.set(MapaEnum.B1_INJ_AUX_ACC_BANCADAS, 1);
            motorMapa.set(MapaEnum.B1_INJ_AUX_PULSAR_BICOS_BANCADAS, 1);
        }
        // Unknown ignition modes fall back to IGN_DISTRIBUIDOR. For FUEL_INJECT,
        // checkBloqueiosPorModulo has already turned IGN_SEQUENCIAL into IGN_CENTELHA_PERDIDA.
        int ModoIgnicao = (int) motorMapa.get(MapaEnum.B0_CONFIG_MODO_IGNICAO);
        if (ModoIgnicao != ModoIgnicaoEnum.IGN_DISTRIBUIDOR.ordinal()
                && ModoIgnicao != ModoIgnicaoEnum.IGN_CENTELHA_PERDIDA.ordinal()
                && ModoIgnicao != ModoIgnicaoEnum.IGN_SEQUENCIAL.ordinal()) {
            ModoIgnicao = ModoIgnicaoEnum.IGN_DISTRIBUIDOR.ordinal();
            motorMapa.set(MapaEnum.B0_CONFIG_MODO_IGNICAO, ModoIgnicao);
            motorMapa.set(MapaEnum.B0_CHECK_MAPA_CONFIGURADO, 0);
        }
        // Unknown coil types fall back to TIPO_BOBINA_SIMPLES and clear B0_CHECK_MAPA_CONFIGURADO.
        int tipo_bobina = (int) motorMapa.get(MapaEnum.B0_CONFIG_TIPO_BOBINA);
        if (tipo_bobina != TipoBobinaEnum.TIPO_BOBINA_SIMPLES.ordinal()
                && tipo_bobina != TipoBobinaEnum.TIPO_BOBINA_DUPLA.ordinal()
                && tipo_bobina != TipoBobinaEnum.TIPO_BOBINA_INDIVIDUAL.ordinal()) {
            tipo_bobina = TipoBobinaEnum.TIPO_BOBINA_SIMPLES.ordinal();
            motorMapa.set(MapaEnum.B0_CONFIG_TIPO_BOBINA, tipo_bobina);
            motorMapa.set(MapaEnum.B0_CHECK_MAPA_CONFIGURADO, 0);
        }
        // Unknown rotation-reading sources fall back to DISTRIBUIDOR and clear
        // B0_CHECK_MAPA_CONFIGURADO.
        int leitura_rotacao = (int) motorMapa.get(MapaEnum.B0_CONFIG_LEITURA_ROTACAO);
        if (leitura_rotacao != SensorRotacaoEnum.DISTRIBUIDOR.ordinal()
                && leitura_rotacao != SensorRotacaoEnum.RODA_FONICA_DISTR.ordinal()
                && leitura_rotacao != SensorRotacaoEnum.RODA_FONICA.ordinal()) {
            leitura_rotacao = SensorRotacaoEnum.DISTRIBUIDOR.ordinal();
            motorMapa.set(MapaEnum.B0_CONFIG_LEITURA_ROTACAO, leitura_rotacao);
            motorMapa.set(MapaEnum.B0_CHECK_MAPA_CONFIGURADO, 0);
        }

        // Only the upper end is checked. Any value at or beyond the number of RodaFonicaEnum
        // constants becomes FONICA_60__2.
        int roda_fonica = (int) motorMapa.get(MapaEnum.B0_CONFIG_RODA_FONICA_DENTES);
        if (roda_fonica >= RodaFonicaEnum.values().length) {
            roda_fonica = RodaFonicaEnum.FONICA_60__2.ordinal();
            motorMapa.set(MapaEnum.B0_CONFIG_RODA_FONICA_DENTES, roda_fonica);
            motorMapa.set(MapaEnum.B0_CHECK_MAPA_CONFIGURADO, 0);
        }

        // The sync tooth is accepted from 1 to 57. Anything else becomes 15 and clears
        // B0_CHECK_MAPA_CONFIGURADO.
        int dentesSync = (int) motorMapa.get(MapaEnum.B0_CONFIG_DENTE_SINCRONISMO);
        if (dentesSync < 1 || dentesSync > 57) {
            dentesSync = 15;
            motorMapa.set(MapaEnum.B0_CONFIG_DENTE_SINCRONISMO, dentesSync);
            motorMapa.set(MapaEnum.B0_CHECK_MAPA_CONFIGURADO, 0);
        }

        // Checar a ordem de ignicao
        int ordemIgnicao = (int) motorMapa.get(MapaEnum.B2_CONFIG2_ORDEM_IGNICAO);
        // The firing order is checked against the cylinder count validated above. The result is
        // always stored, changed or not, and later it is compared with the code of
        // FIRING_ORDER_NAO_CONFIGURADA to switch per-cylinder features off.
        FiringOrderTratamento fTratamento = new FiringOrderTratamento();
        ordemIgnicao = fTratamento.checkFiringOrder(config_cilindros, ordemIgnicao);
        motorMapa.set(MapaEnum.B2_CONFIG2_ORDEM_IGNICAO, ordemIgnicao);

        // This field has two states: only FASE_DEPOIS is kept, and everything else becomes
        // FASE_ANTES.
        int leitura_fase = (int) motorMapa.get(MapaEnum.B0_CONFIG_LEITURA_FASE);
        if (leitura_fase != LeituraFaseEnum.FASE_DEPOIS.ordinal()) {
            leitura_fase = LeituraFaseEnum.FASE_ANTES.ordinal();
            motorMapa.set(MapaEnum.B0_CONFIG_LEITURA_FASE, leitura_fase);
        }
        // Raw values 1, 2 and 3 are accepted. Every other value, 0 included, is replaced by the
        // ordinal of FASE_QTDE_PULSOS. The resulting mode chooses the pulse-count range below.
        int ModoSensorFase = (int) motorMapa.get(MapaEnum.B2_CONFIG2_MODO_SENSOR_FASE, false);
        switch (ModoSensorFase) {
            case 1:
            case 2:
            case 3:
                break;
            default:
                ModoSensorFase = ModoSensorFaseEnum.FASE_QTDE_PULSOS.ordinal();
                motorMapa.set(MapaEnum.B2_CONFIG2_MODO_SENSOR_FASE, ModoSensorFase);
                break;
        }
        // The upper bound depends on the phase mode: 60 for FASE_NIVEL_PULSO and 10 for any other
        // mode. Either way the fallback is 1.
        valor = (int) motorMapa.get(MapaEnum.B0_PULSOS_FASE_SINCRONISMO);
        if (ModoSensorFase == ModoSensorFaseEnum.FASE_NIVEL_PULSO.ordinal()) {
            if (valor < 1 || valor > 60) {
                valor = 1;
                motorMapa.set(MapaEnum.B0_PULSOS_FASE_SINCRONISMO, valor);
            }
        } else {
            if (valor < 1 || valor > 10) {
                valor = 1;
                motorMapa.set(MapaEnum.B0_PULSOS_FASE_SINCRONISMO, valor);
            }
        }

        // This is a 0/1 flag: only 1 is kept, and anything else is written as 0.
        valor = (int) motorMapa.get(MapaEnum.B2_CONFIG2_FASE_TAMANHO_MAIOR_MENOR);
        if (valor != 1) {
            valor = 0;
            motorMapa.set(MapaEnum.B2_CONFIG2_FASE_TAMANHO_MAIOR_MENOR, valor);
        }
        // This field and the one below use 5 and 10 as their two states. 10 is kept and anything
        // else, including 0, becomes 5.
        valor = (int) motorMapa.get(MapaEnum.B2_CONFIG2_AGUARDAR_SINAL_FASE, false);
        if (valor != 10) {
            valor = 5;
            motorMapa.set(MapaEnum.B2_CONFIG2_AGUARDAR_SINAL_FASE, valor, false);
        }

        valor = (int) motorMapa.get(MapaEnum.B2_CONFIG2_MULTIPLAS_CENTELHAS, false);
        if (valor != 10) {
            valor = 5;
            motorMapa.set(MapaEnum.B2_CONFIG2_MULTIPLAS_CENTELHAS, valor, false);
        }

        // Values at or above the ordinal of MAX_MODULO_IGNICAO fall back to BOBINA_IGN_INTERNA and
        // clear B0_CHECK_MAPA_CONFIGURADO.
        valor = (int) motorMapa.get(MapaEnum.B0_CONFIG_MODULO_IGNICAO);
        if (valor >= ModuloIgnicaoEnum.MAX_MODULO_IGNICAO.ordinal()) {
            valor = ModuloIgnicaoEnum.BOBINA_IGN_INTERNA.ordinal();
            motorMapa.set(MapaEnum.B0_CONFIG_MODULO_IGNICAO, valor);
            motorMapa.set(MapaEnum.B0_CHECK_MAPA_CONFIGURADO, 0);
        }

        // The six WOT limiter fields are checked independently of each other. The TPS field has
        // only an upper cap of 90. The others are replaced by fixed defaults (40, 9, 150, 90 and
        // 16) when outside their windows, rather than being clamped.
        valor = (int) motorMapa.get(MapaEnum.B2_LIMITADOR_WOT_TPS_MIN, false);
        valor2 = (int) motorMapa.get(MapaEnum.B2_LIMITADOR_WOT_RPM_MIN, false);
        valor3 = (int) motorMapa.get(MapaEnum.B2_LIMITADOR_WOT_MAP_MIN, false);
        int valor4 = (int) motorMapa.get(MapaEnum.B2_LIMITADOR_WOT_SONDA_NARROW, false);
        int valor5 = (int) motorMapa.get(MapaEnum.B2_LIMITADOR_WOT_SONDA_WIDE, false);
        int valor6 = (int) motorMapa.get(MapaEnum.B2_LIMITADOR_WOT_TEMPO, false);
        if (valor > 90) {
            valor = 90;
            motorMapa.set(MapaEnum.B2_LIMITADOR_WOT_TPS_MIN, valor, false);
        }
        if (valor2 < 15 || valor2 > 140) {
            valor2 = 40;
            motorMapa.set(MapaEnum.B2_LIMITADOR_WOT_RPM_MIN, valor2, false);
        }
        if (valor3 < 2 || valor3 > 70) {
            valor3 = 9;
            motorMapa.set(MapaEnum.B2_LIMITADOR_WOT_MAP_MIN, valor3, false);
        }
        if (valor4 < 70 || valor4 > 230) {
            valor4 = 150;
            motorMapa.set(MapaEnum.B2_LIMITADOR_WOT_SONDA_NARROW, valor4, false);
        }
        if (valor5 < 59 || valor5 > 100) {
            valor5 = 90;
            motorMapa.set(MapaEnum.B2_LIMITADOR_WOT_SONDA_WIDE, valor5, false);
        }
        if (valor6 < 1 || valor6 > 40) {
            valor6 = 16;
            motorMapa.set(MapaEnum.B2_LIMITADOR_WOT_TEMPO, valor6, false);
        }
        // Outside 1..95 this becomes 8.
        int comb_min = (int) motorMapa.get(MapaEnum.B2_LIMITADOR_COMB_MIN_INCREMENTO, false);
        if (comb_min < 1 || comb_min > 95) {
            comb_min = 8;
            motorMapa.set(MapaEnum.B2_LIMITADOR_COMB_MIN_INCREMENTO, comb_min, false);
        }
        // The valet RPM window is 10..160 with default 30, and the speed window is 5..250 with
        // default 60. The force flag is 0/1. The SENHA_PARTIDA field also uses the 5/10 pair, but
        // here 5 is kept and everything else becomes 10, the reverse of the other 5/10 fields.
        valor = (int) motorMapa.get(MapaEnum.B2_LIMITADOR_VALET_RPM, false);
        valor2 = (int) motorMapa.get(MapaEnum.B2_LIMITADOR_VALET_VELOCIDADE, false);
        valor3 = (int) motorMapa.get(MapaEnum.B2_LIMITADOR_VALET_FORCAR_ATIVO, false);
        valor4 = (int) motorMapa.get(MapaEnum.B2_LIMITADOR_VALET_SENHA_PARTIDA, false);
        if (valor < 10 || valor > 160) {
            valor = 30;
            motorMapa.set(MapaEnum.B2_LIMITADOR_VALET_RPM, valor, false);
        }
        if (valor2 < 5 || valor2 > 250) {
            valor2 = 60;
            motorMapa.set(MapaEnum.B2_LIMITADOR_VALET_VELOCIDADE, valor2, false);
        }
        if (valor3 != 1) {
            valor3 = 0;
            motorMapa.set(MapaEnum.B2_LIMITADOR_VALET_FORCAR_ATIVO, valor3, false);
        }
        if (valor4 != 5) {
            valor4 = 10;
            motorMapa.set(MapaEnum.B2_LIMITADOR_VALET_SENHA_PARTIDA, valor4, false);
        }
        // Outside 1..80 this falls back to the lower end, 1.
        valor = (int) motorMapa.get(MapaEnum.B2_LIMITADOR_OLEO_MIN_MOTOR_LIGADO, false);
        if (valor < 1 || valor > 80) {
            valor = 1;
            motorMapa.set(MapaEnum.B2_LIMITADOR_OLEO_MIN_MOTOR_LIGADO, valor, false);
        }
        // When the oil limiter flag is 1, its alert flag is forced to 1 as well. When the limiter
        // is off, the alert flag keeps whatever was stored.
        valor2 = (int) motorMapa.get(MapaEnum.B2_FLAG_LIMITADOR_OLEO_MIN_LIG_DESLIG, false);
        valor3 = (int) motorMapa.get(MapaEnum.B2_FLAG_ALERTA_LIMITADOR_OLEO_MIN, false);
        if (valor2 == 1) {
            valor3 = 1;
            motorMapa.set(MapaEnum.B2_FLAG_ALERTA_LIMITADOR_OLEO_MIN, valor3, false);
        }
        // The cut temperature window is 40..190 with default 140. The RPM window below is 1..50,
        // and an invalid value is set to the top, 50.
        valor = (int) motorMapa.get(MapaEnum.B2_LIMITADOR_TEMP_AR_CORTE, false);
        if (valor < 40 || valor > 190) {
            valor = 140;
            motorMapa.set(MapaEnum.B2_LIMITADOR_TEMP_AR_CORTE, valor, false);
        }
        valor2 = (int) motorMapa.get(MapaEnum.B2_LIMITADOR_TEMP_AR_RPM, false);
        if (valor2 < 1 || valor2 > 50) {
            valor2 = 50;
            motorMapa.set(MapaEnum.B2_LIMITADOR_TEMP_AR_RPM, valor2, false);
        }
        // LIG_DESLIG uses the 5/10 pair. The other five fields have only upper caps, and each is
        // replaced by a smaller default (80, 10, 1, 20 and 2) rather than clamped to its cap.
        valor = (int) motorMapa.get(MapaEnum.B2_PRE_LIMITADOR_LIG_DESLIG, false);
        valor2 = (int) motorMapa.get(MapaEnum.B2_PRE_LIMITADOR_ATRASO_IGN, false);
        valor3 = (int) motorMapa.get(MapaEnum.B2_PRE_LIMITADOR_ENRIQUECIMENTO, false);
        valor4 = (int) motorMapa.get(MapaEnum.B2_PRE_LIMITADOR_NIVEL_CORTE, false);
        valor5 = (int) motorMapa.get(MapaEnum.B2_PRE_LIMITADOR_RPM_ANTES, false);
        valor6 = (int) motorMapa.get(MapaEnum.B2_PRE_LIMITADOR_MAP_ANTES, false);
        if (valor != 10) {
            valor = 5;
            motorMapa.set(MapaEnum.B2_PRE_LIMITADOR_LIG_DESLIG, valor, false);
        }
        if (valor2 > 160) {
            valor2 = 80;
            motorMapa.set(MapaEnum.B2_PRE_LIMITADOR_ATRASO_IGN, valor2, false);
        }
        if (valor3 > 50) {
            valor3 = 10;
            motorMapa.set(MapaEnum.B2_PRE_LIMITADOR_ENRIQUECIMENTO, valor3, false);
        }
        if (valor4 > 10) {
            valor4 = 1;
            motorMapa.set(MapaEnum.B2_PRE_LIMITADOR_NIVEL_CORTE, valor4, false);
        }
        if (valor5 > 50) {
            valor5 = 20;
            motorMapa.set(MapaEnum.B2_PRE_LIMITADOR_RPM_ANTES, valor5, false);
        }
        if (valor6 > 10) {
            valor6 = 2;
            motorMapa.set(MapaEnum.B2_PRE_LIMITADOR_MAP_ANTES, valor6, false);
        }
        // The cut and RPM values are tested together. If either is out of range, both flags are
        // turned off and both values get their defaults, 70 and 30. While both values are in range
        // the flags keep whatever was stored, even non-0/1 values.
        valor = (int) motorMapa.get(MapaEnum.B2_FLAG_LIMITADOR_EGT_MAX_LIG_DESLIG, false);
        valor2 = (int) motorMapa.get(MapaEnum.B2_FLAG_ALERTA_LIMITADOR_EGT_MAX, false);
        valor3 = (int) motorMapa.get(MapaEnum.B2_LIMITADOR_EGT_MAX_CORTE, false);
        valor4 = (int) motorMapa.get(MapaEnum.B2_LIMITADOR_EGT_MAX_RPM, false);
        boolean reset = false;
        if (valor3 < 5 || valor3 > 100) {
            reset = true;
        }
        if (valor4 < 10 || valor4 > 160) {
            reset = true;
        }
        if (reset) {
            valor = 0;
            motorMapa.set(MapaEnum.B2_FLAG_LIMITADOR_EGT_MAX_LIG_DESLIG, valor, false);
            valor2 = 0;
            motorMapa.set(MapaEnum.B2_FLAG_ALERTA_LIMITADOR_EGT_MAX, valor2, false);
            valor3 = 70;
            motorMapa.set(MapaEnum.B2_LIMITADOR_EGT_MAX_CORTE, valor3, false);
            valor4 = 30;
            motorMapa.set(MapaEnum.B2_LIMITADOR_EGT_MAX_RPM, valor4, false);
        }
        // All acceleration fields are read first. Most have only an upper bound and reset to 0.
        // B1_INJ_AUX_ACC_VARIACAO has a floor of 5 instead, the two toggles are 0/1, and the
        // avanco and tempo fields have windows with defaults of 80 and 15.
        valor = (int) motorMapa.get(MapaEnum.B2_ACC_RAPIDA3_ACC_TI_FRIO_HI, false);
        valor2 = (int) motorMapa.get(MapaEnum.B2_ACC_RAPIDA3_ACC_TI_QUENTE_HI, false);
        valor3 = (int) motorMapa.get(MapaEnum.B1_INJ_AUX_ACC_VARIACAO, false);
        valor4 = (int) motorMapa.get(MapaEnum.B2_ACC_DECAIMENTO_FRIO, false);
        valor5 = (int) motorMapa.get(MapaEnum.B2_ACC_DECAIMENTO_QUENTE, false);
        valor6 = (int) motorMapa.get(MapaEnum.B2_ACC_RAPIDA2_ACC_DESACELERACAO_FRIO, false);
        int valor8 = (int) motorMapa.get(MapaEnum.B2_ACC_RAPIDA2_ACC_DESACELERACAO_QUENTE, false);
        int valor9 = (int) motorMapa.get(MapaEnum.B2_ACC_RAPIDA2_ACC_SUAVIZACAO_LIG_DESLIG, false);
        int valor10 = (int) motorMapa.get(MapaEnum.B2_ACC_RAPIDA2_ACC_DESACELERACAO_IGN_LIG_DESLIG, false);
        int valor11 = (int) motorMapa.get(MapaEnum.B2_ACC_RAPIDA2_ACC_DESACELERACAO_AVANCO_IGN, false);
        int valor12 = (int) motorMapa.get(MapaEnum.B2_ACC_RAPIDA2_ACC_DESACELERACAO_IGN_TEMPO, false);

        if (valor > 3) {
            valor = 0;
            motorMapa.set(MapaEnum.B2_ACC_RAPIDA3_ACC_TI_FRIO_HI, valor, false);
        }
        if (valor2 > 3) {
            valor2 = 0;
            motorMapa.set(MapaEnum.B2_ACC_RAPIDA3_ACC_TI_QUENTE_HI, valor2, false);
        }
        // Variacao minima
        if (valor3 < 5) {
            valor3 = 5;
            motorMapa.set(MapaEnum.B1_INJ_AUX_ACC_VARIACAO, valor3, false);
        }
        if (valor4 > 20) {
            valor4 = 0;
            motorMapa.set(MapaEnum.B2_ACC_DECAIMENTO_FRIO, valor4, false);
        }
        if (valor5 > 20) {
            valor5 = 0;
            motorMapa.set(MapaEnum.B2_ACC_DECAIMENTO_QUENTE, valor5, false);
        }
        if (valor6 > 100) {
            valor6 = 0;
            motorMapa.set(MapaEnum.B2_ACC_RAPIDA2_ACC_DESACELERACAO_FRIO, valor6, false);
        }
        if (valor8 > 100) {
            valor8 = 0;
            motorMapa.set(MapaEnum.B2_ACC_RAPIDA2_ACC_DESACELERACAO_QUENTE, valor8, false);
        }
        if (valor9 != 1) {
            valor9 = 0;
            motorMapa.set(MapaEnum.B2_ACC_RAPIDA2_ACC_SUAVIZACAO_LIG_DESLIG, valor9, false);
        }
        if (valor10 != 1) {
            valor10 = 0;
            motorMapa.set(MapaEnum.B2_ACC_RAPIDA2_ACC_DESACELERACAO_IGN_LIG_DESLIG, valor10, false);
        }
        if (valor11 < 20 || valor11 > 160) {
            valor11 = 80;
            motorMapa.set(MapaEnum.B2_ACC_RAPIDA2_ACC_DESACELERACAO_AVANCO_IGN, valor11, false);
        }
        if (valor12 < 1 || valor12 > 25) {
            valor12 = 15;
            motorMapa.set(MapaEnum.B2_ACC_RAPIDA2_ACC_DESACELERACAO_IGN_TEMPO, valor12, false);
        }

        // The arrancada values are validated first because the burnout fields below copy them when
        // invalid. B1_3STEP_ARRANCADA_PONTO is read but not range-checked here.
        int arrancadaRpm = (int) motorMapa.get(MapaEnum.B1_3STEP_ARRANCADA_RPM, false);
        int arrancadaLibera = (int) motorMapa.get(MapaEnum.B1_3STEP_ARRANCADA_LIBERA, false);
        int arrancadaInj = (int) motorMapa.get(MapaEnum.B1_3STEP_ARRANCADA_INJ, false);
        int arrancadaAntes = (int) motorMapa.get(MapaEnum.B1_3STEP_ARRANCADA_ANTES, false);
        int arrancadaBotao = (int) motorMapa.get(MapaEnum.B1_3STEP_ARRANCADA_BOTAO, false);
        int arrancadaPonto = (int) motorMapa.get(MapaEnum.B1_3STEP_ARRANCADA_PONTO, false);

        // Outside 15..160 the value becomes 30 and B0_CHECK_MAPA_CONFIGURADO is cleared.
        if (arrancadaRpm > 160 || arrancadaRpm < 15) {
            arrancadaRpm = 30;
            motorMapa.set(MapaEnum.B1_3STEP_ARRANCADA_RPM, arrancadaRpm, false);
            motorMapa.set(MapaEnum.B0_CHECK_MAPA_CONFIGURADO, 0);
        }
        if (arrancadaLibera < 1 || arrancadaLibera > 100) {
            arrancadaLibera = 1;
            motorMapa.set(MapaEnum.B1_3STEP_ARRANCADA_LIBERA, arrancadaLibera, false);
        }
        // Clamped to 5..250 in two steps, so 3 becomes 5 and 300 becomes 250.
        if (arrancadaInj < 5) {
            arrancadaInj = 5;
            motorMapa.set(MapaEnum.B1_3STEP_ARRANCADA_INJ, arrancadaInj, false);
        }
        if (arrancadaInj > 250) {
            arrancadaInj = 250;
            motorMapa.set(MapaEnum.B1_3STEP_ARRANCADA_INJ, arrancadaInj, false);
        }
        // These two fields have only caps, and an over-cap value is clamped to the cap itself.
        if (arrancadaAntes > 10) {
            arrancadaAntes = 10;
            motorMapa.set(MapaEnum.B1_3STEP_ARRANCADA_ANTES, arrancadaAntes, false);
        }
        if (arrancadaBotao > 20) {
            arrancadaBotao = 20;
            motorMapa.set(MapaEnum.B1_3STEP_ARRANCADA_BOTAO, arrancadaBotao, false);
        }

        int burnoutArrancadaRpm = (int) motorMapa.get(MapaEnum.B2_3STEP_BURNOUT_ARRANCADA_RPM, false);
        int burnoutArrancadaLibera = (int) motorMapa.get(MapaEnum.B2_3STEP_BURNOUT_ARRANCADA_LIBERA, false);
        int burnoutArrancadaInj = (int) motorMapa.get(MapaEnum.B2_3STEP_BURNOUT_ARRANCADA_INJ, false);
        int burnoutRpmFinal = (int) motorMapa.get(MapaEnum.B1_3STEP_BURNOUT_RPM_FINAL, false);
        int burnoutBooster = (int) motorMapa.get(MapaEnum.B1_3STEP_BURNOUT_BOOSTER, false);

        // An invalid burnout RPM copies the already validated arrancada RPM: burnout 5 with
        // arrancada 45 becomes 45. Note that the burnout window starts at 10, not at 15. LIBERA
        // follows the same pattern just below.
        if (burnoutArrancadaRpm < 10 || burnoutArrancadaRpm > 160) {
            burnoutArrancadaRpm = arrancadaRpm;
            motorMapa.set(MapaEnum.B2_3STEP_BURNOUT_ARRANCADA_RPM, burnoutArrancadaRpm, false);
        }
        if (burnoutArrancadaLibera < 1 || burnoutArrancadaLibera > 100) {
            burnoutArrancadaLibera = arrancadaLibera;
            motorMapa.set(MapaEnum.B2_3STEP_BURNOUT_ARRANCADA_LIBERA, burnoutArrancadaLibera, false);
        }
        // An invalid burnout injection value copies both the arrancada injection and the arrancada
        // ponto into the burnout fields. Otherwise the burnout ponto is not written here.
        if (burnoutArrancadaInj < 5 || burnoutArrancadaInj > 250) {
            int burnoutArrancadaPonto = arrancadaPonto;
            burnoutArrancadaInj = arrancadaInj;
            motorMapa.set(MapaEnum.B2_3STEP_BURNOUT_ARRANCADA_PONTO, burnoutArrancadaPonto, false);
            motorMapa.set(MapaEnum.B2_3STEP_BURNOUT_ARRANCADA_INJ, burnoutArrancadaInj, false);
        }
        // An invalid final RPM is derived from B0_CONFIG_LIMITE_MAPA_RPM, read with the
        // one-argument get and divided by 100 with integer truncation. For example, a read of 6550
        // would store 65. B0_CHECK_MAPA_CONFIGURADO is also cleared.
        if (burnoutRpmFinal > 160 || burnoutRpmFinal < 15) {
            burnoutRpmFinal = (int) motorMapa.get(MapaEnum.B0_CONFIG_LIMITE_MAPA_RPM) / 100;
            motorMapa.set(MapaEnum.B1_3STEP_BURNOUT_RPM_FINAL, burnoutRpmFinal, false);
            motorMapa.set(MapaEnum.B0_CHECK_MAPA_CONFIGURADO, 0);
        }
        // A booster count above 4 becomes 0 and clears B0_CHECK_MAPA_CONFIGURADO.
        if (burnoutBooster > 4) {
            burnoutBooster = 0;
            motorMapa.set(MapaEnum.B1_3STEP_BURNOUT_BOOSTER, burnoutBooster, false);
            motorMapa.set(MapaEnum.B0_CHECK_MAPA_CONFIGURADO, 0);
        }

        // The spool flag is 0/1. The pressure window is 11..70, and an invalid value falls back to
        // its lower end, 11.
        valor = (int) motorMapa.get(MapaEnum.B2_BOOST_SPOOL_LIG_DESLIG, false);
        valor2 = (int) motorMapa.get(MapaEnum.B2_BOOST_SPOOL_PRESSAO, false);
        if (valor != 1) {
            valor = 0;
            motorMapa.set(MapaEnum.B2_BOOST_SPOOL_LIG_DESLIG, valor, false);
        }
        if (valor2 < 11 || valor2 > 70) {
            valor2 = 11;
            motorMapa.set(MapaEnum.B2_BOOST_SPOOL_PRESSAO, valor2, false);
        }
        // LIG_DESLIG uses the 5/10 pair and the booster and km/h toggles are 0/1. The TPS minimum
        // has window 20..100 and the km/h target 20..250, both with default 80.
        valor = (int) motorMapa.get(MapaEnum.B2_ACC_ROLLING_START_LIG_DESLIG, false);
        valor2 = (int) motorMapa.get(MapaEnum.B2_ACC_ROLLING_START_TPS_MIN, false);
        int rolling_booster = (int) motorMapa.get(MapaEnum.B2_ACC_ROLLING_START_BOOSTER, false);
        int rolling_kmh = (int) motorMapa.get(MapaEnum.B2_ACC_ROLLING_START_KM_H_LIG_DESLIG, false);
        int rolling_kmh_val = (int) motorMapa.get(MapaEnum.B2_ACC_ROLLING_START_KM_H_ALVO, false);
        if (valor != 10) {
            valor = 5;
            motorMapa.set(MapaEnum.B2_ACC_ROLLING_START_LIG_DESLIG, valor, false);
        }
        if (valor2 < 20 || valor2 > 100) {
            valor2 = 80;
            motorMapa.set(MapaEnum.B2_ACC_ROLLING_START_TPS_MIN, valor2, false);
        }
        if (rolling_booster != 1) {
            rolling_booster = 0;
            motorMapa.set(MapaEnum.B2_ACC_ROLLING_START_BOOSTER, rolling_booster, false);
        }
        if (rolling_kmh != 1) {
            rolling_kmh = 0;
            motorMapa.set(MapaEnum.B2_ACC_ROLLING_START_KM_H_LIG_DESLIG, rolling_kmh, false);
        }
        if (rolling_kmh_val < 20 || rolling_kmh_val > 250) {
            rolling_kmh_val = 80;
            motorMapa.set(MapaEnum.B2_ACC_ROLLING_START_KM_H_ALVO, rolling_kmh_val, false);
        }
        // Largada
        valor = (int) motorMapa.get(MapaEnum.B2_LARGADA_TIPO, false);// Tipo pela velocid - Tipo pelo tempo
        valor2 = (int) motorMapa.get(MapaEnum.B2_LARGADA_FAIXA_ATRASO, false);// Faixas atraso
        valor3 = (int) motorMapa.get(MapaEnum.B2_LARGADA_ATRASO_IGN, false);// Atraso de ignicao
        // This field has two states: only POR_VELOCIDADE is kept and everything else becomes
        // POR_TEMPO. For FUEL_INJECT maps, checkBloqueiosPorModulo has already turned
        // POR_VELOCIDADE into POR_TEMPO.
        if (valor != LargadaTipoEnum.POR_VELOCIDADE.ordinal()) {
            valor = LargadaTipoEnum.POR_TEMPO.ordinal();
            motorMapa.set(MapaEnum.B2_LARGADA_TIPO, valor, false);
        }
        // Outside 1..16 this becomes 4.
        if (valor2 < 1 || valor2 > 16) {
            valor2 = 4;
            motorMapa.set(MapaEnum.B2_LARGADA_FAIXA_ATRASO, valor2, false);
        }
        // Above 160 this resets to 0, not to the cap.
        if (valor3 > 160) {
            valor3 = 0;
            motorMapa.set(MapaEnum.B2_LARGADA_ATRASO_IGN, valor3, false);
        }
        // Shift-Light
        valor = (int) motorMapa.get(MapaEnum.B2_SHIFT_LIGHT_MARCHA_UNICO, false);// Valor unico - Rpm/marcha -
                                                                                 // rpm/velocid
        valor2 = (int) motorMapa.get(MapaEnum.B1_SHIFT_LIGHT_RPM, false);// Rpm de acionamento
        valor3 = (int) motorMapa.get(MapaEnum.B1_SHIFT2_LIGHT_PISCA, false);// Tempo de pisca
        valor4 = (int) motorMapa.get(MapaEnum.B2_SHIFT_LIGHT_RPM_MARCHA1, false);// Usar marcha : Valor marcha 1
        valor5 = (int) motorMapa.get(MapaEnum.B2_SHIFT_LIGHT_RPM_MARCHA2, false);// Usar marcha : Valor marcha 2
        valor6 = (int) motorMapa.get(MapaEnum.B2_SHIFT_LIGHT_RPM_MARCHA3, false);// Usar marcha : Valor marcha 3
        valor8 = (int) motorMapa.get(MapaEnum.B2_SHIFT_LIGHT_RPM_MARCHA4, false);// Usar marcha : Valor marcha 4
        valor9 = (int) motorMapa.get(MapaEnum.B2_SHIFT_LIGHT_RPM_MARCHA5, false);// Usar marcha : Valor marcha 5
        valor10 = (int) motorMapa.get(MapaEnum.B2_SHIFT_LIGHT_RPM_MARCHA6, false);// Usar marcha : Valor marcha 6
        valor11 = (int) motorMapa.get(MapaEnum.B2_SHIFTS3_SHIFT_LIGHT_TELA, false);// Shift light na tela
        // An unknown mode is written as a raw 0 rather than through a named constant. The mode
        // that results chooses the per-gear limit below.
        if (valor != ShiftLightModoEnum.VALOR_UNICO.ordinal()
                && valor != ShiftLightModoEnum.MARCHA_RPM.ordinal()
                && valor != ShiftLightModoEnum.MARCHA_VELOCIDADE.ordinal()) {
            valor = 0;
            motorMapa.set(MapaEnum.B2_SHIFT_LIGHT_MARCHA_UNICO, valor, false);
        }

        // Above 40 this becomes 4.
        if (valor3 > 40) {
            valor3 = 4;
            motorMapa.set(MapaEnum.B1_SHIFT2_LIGHT_PISCA, valor3, false);
        }
        // This is capped before the per-gear block because that block copies it as the fallback
        // for every invalid gear value.
        if (valor2 > 160) {
            valor2 = 160;
            motorMapa.set(MapaEnum.B1_SHIFT_LIGHT_RPM, valor2, false);
        }
        // Limite dos valores por marcha
        valor12 = 160;
        // Per-gear values may go up to 160, or up to 250 in MARCHA_VELOCIDADE mode. A gear value
        // outside 1..limit takes the capped shift-light value in valor2. Example: in MARCHA_RPM
        // mode, gear 3 = 200 exceeds 160 and is replaced by, say, 70 if that is the shift-light
        // value.
        if (valor == ShiftLightModoEnum.MARCHA_VELOCIDADE.ordinal()) {
            valor12 = 250;
        }
        if (valor4 < 1 || valor4 > valor12) {
            valor4 = valor2;
            motorMapa.set(MapaEnum.B2_SHIFT_LIGHT_RPM_MARCHA1, valor4, false);
        }
        if (valor5 < 1 || valor5 > valor12) {
            valor5 = valor2;
            motorMapa.set(MapaEnum.B2_SHIFT_LIGHT_RPM_MARCHA2, valor5, false);
        }
        if (valor6 < 1 || valor6 > valor12) {
            valor6 = valor2;
            motorMapa.set(MapaEnum.B2_SHIFT_LIGHT_RPM_MARCHA3, valor6, false);
        }
        if (valor8 < 1 || valor8 > valor12) {
            valor8 = valor2;
            motorMapa.set(MapaEnum.B2_SHIFT_LIGHT_RPM_MARCHA4, valor8, false);
        }
        if (valor9 < 1 || valor9 > valor12) {
            valor9 = valor2;
            motorMapa.set(MapaEnum.B2_SHIFT_LIGHT_RPM_MARCHA5, valor9, false);
        }
        if (valor10 < 1 || valor10 > valor12) {
            valor10 = valor2;
            motorMapa.set(MapaEnum.B2_SHIFT_LIGHT_RPM_MARCHA6, valor10, false);
        }
        // The on-screen flag also uses the 5/10 pair but keeps 5 and defaults to 10, as the valet
        // flag does.
        if (valor11 != 5) {
            valor11 = 10;
            motorMapa.set(MapaEnum.B2_SHIFTS3_SHIFT_LIGHT_TELA, valor11, false);
        }

        // Shift Stage
        valor = (int) motorMapa.get(MapaEnum.B1_SHIFT_LIGHT_RPM, false);// Rpm de acionamento ativo
        // B1_SHIFT_LIGHT_RPM is read again after the shift-light block already capped it at 160,
        // so its check here does not change it. STAGE_RPM_DESLIG is clamped to 160, while a TPS
        // minimum above 100 resets to 0.
        valor2 = (int) motorMapa.get(MapaEnum.B1_SHIFT_STAGE_RPM_DESLIG, false);// Rpm de acionamento desativado
        valor3 = (int) motorMapa.get(MapaEnum.B2_SHIFTS3_SHIFT_STAGE_TPS_MIN, false);// Tps minimo para botao shift
        if (valor > 160) {
            valor = 160;
            motorMapa.set(MapaEnum.B1_SHIFT_LIGHT_RPM, valor, false);
        }
        if (valor2 > 160) {
            valor2 = 160;
            motorMapa.set(MapaEnum.B1_SHIFT_STAGE_RPM_DESLIG, valor2, false);
        }
        if (valor3 > 100) {
            valor3 = 0;
            motorMapa.set(MapaEnum.B2_SHIFTS3_SHIFT_STAGE_TPS_MIN, valor3, false);
        }

        // Pressure Stage
        valor = (int) motorMapa.get(MapaEnum.B1_ACIONADOS_PRESSURE_STAGE_LIG, false);// Pressao de acionamento ativo
        // Both pressure values are clamped to 70. The TPS minimum resets to 0 when it is above
        // 100.
        valor2 = (int) motorMapa.get(MapaEnum.B1_ACIONADOS_PRESSURE_STAGE_DESLIG, false);// Pressao de acionamento
                                                                                         // desativado
        valor3 = (int) motorMapa.get(MapaEnum.B2_ACIONADOS2_PRESSURE_STAGE_TPS_MIN, false);// Tps minimo para botao
                                                                                           // pressure
        if (valor > 70) {
            valor = 70;
            motorMapa.set(MapaEnum.B1_ACIONADOS_PRESSURE_STAGE_LIG, valor, false);
        }
        if (valor2 > 70) {
            valor2 = 70;
            motorMapa.set(MapaEnum.B1_ACIONADOS_PRESSURE_STAGE_DESLIG, valor2, false);
        }
        if (valor3 > 100) {
            valor3 = 0;
            motorMapa.set(MapaEnum.B2_ACIONADOS2_PRESSURE_STAGE_TPS_MIN, valor3, false);
        }

        // Booster
        valor = (int) motorMapa.get(MapaEnum.B1_BOOSTER_QTDE);// Qtde, max 4
        // Quantity, mode, temperature and TPS flag are all read before any of them is fixed. The
        // control mode accepts 0, 1 and 2; checkBloqueiosPorModulo has already removed
        // POR_VELOCIDADE for the injection-only models.
        valor2 = (int) motorMapa.get(MapaEnum.B2_BOOSTER_MODO_CONTROLE);// Modo controle (0 a 2)
        valor3 = (int) motorMapa.get(MapaEnum.B2_BOOSTER_TEMP_MIN);// Temperatura minima
        valor4 = (int) motorMapa.get(MapaEnum.B2_BOOSTER_TPS_SOLTO);// Tps tem que estar solto
        if (valor > 4) {
            valor = 0;
            motorMapa.set(MapaEnum.B1_BOOSTER_QTDE, valor, false);
            motorMapa.set(MapaEnum.B0_CHECK_MAPA_CONFIGURADO, 0);
        }
        switch (valor2) {
            case 0:
            case 1:
            case 2:
                break;
            default:
                valor2 = 0;
                motorMapa.set(MapaEnum.B2_BOOSTER_MODO_CONTROLE, valor2, false);
                break;
        }
        // Outside 20..100 the value falls back to the lower end, 20.
        if (valor3 < 20 || valor3 > 100) {
            valor3 = 20;
            motorMapa.set(MapaEnum.B2_BOOSTER_TEMP_MIN, valor3, false);
        }
        if (valor4 != 1) {
            valor4 = 0;
            motorMapa.set(MapaEnum.B2_BOOSTER_TPS_SOLTO, valor4, false);
        }

        // Anti-Lag
        valor = (int) motorMapa.get(MapaEnum.B1_ANTI_LAG_INICIA, false);// PMS Inicia
        // INICIA is clamped to 10..69 and TERMINA to 11..69, each on its own. ENRIQUECER is capped
        // at 100.
        valor2 = (int) motorMapa.get(MapaEnum.B1_ANTI_LAG_TERMINA, false);// PMS Termina
        valor3 = (int) motorMapa.get(MapaEnum.B1_ANTI_LAG_ENRIQUECER, false);// Enriquecer
        valor4 = (int) motorMapa.get(MapaEnum.B1_ANTI_LAG_TPS_MIN, false);// Tps Minimo
        if (valor < 10) {
            valor = 10;
            motorMapa.set(MapaEnum.B1_ANTI_LAG_INICIA, valor, false);
        }
        if (valor > 69) {
            valor = 69;
            motorMapa.set(MapaEnum.B1_ANTI_LAG_INICIA, valor, false);
        }
        if (valor2 < 11) {
            valor2 = 11;
            motorMapa.set(MapaEnum.B1_ANTI_LAG_TERMINA, valor2, false);
        }
        if (valor2 > 69) {
            valor2 = 69;
            motorMapa.set(MapaEnum.B1_ANTI_LAG_TERMINA, valor2, false);
        }
        if (valor3 > 100) {
            valor3 = 100;
            motorMapa.set(MapaEnum.B1_ANTI_LAG_ENRIQUECER, valor3, false);
        }
        // Outside 15..100 the TPS minimum becomes 95 and B0_CHECK_MAPA_CONFIGURADO is cleared.
        if (valor4 < 15 || valor4 > 100) {
            valor4 = 95;
            motorMapa.set(MapaEnum.B1_ANTI_LAG_TPS_MIN, valor4, false);
            motorMapa.set(MapaEnum.B0_CHECK_MAPA_CONFIGURADO, 0);
        }

        // Ventilador
        valor = (int) motorMapa.get(MapaEnum.B1_ACIONADOS_VENTILADOR_LIG, false);
        // If either threshold is out of range, both are reset together to 100 and 95, so a bad
        // value never keeps its partner. Then off must stay below on: on 90 with off 95 gives off
        // 89. Since on is at least 11 after the first check, off always ends at 10 or more.
        valor2 = (int) motorMapa.get(MapaEnum.B1_ACIONADOS_VENTILADOR_DESLIG, false);
        // Acionamento Desativo
        if (valor > 190 || valor < 11 || valor2 > 190 || valor2 < 10) {
            valor = 100;
            valor2 = 95;
            motorMapa.set(MapaEnum.B1_ACIONADOS_VENTILADOR_LIG, valor, false);
            motorMapa.set(MapaEnum.B1_ACIONADOS_VENTILADOR_DESLIG, valor2, false);
        }
        // desligamento tem que ser menor que o Acionamento
        if (valor2 >= valor) {
            valor2 = valor - 1;
            motorMapa.set(MapaEnum.B1_ACIONADOS_VENTILADOR_DESLIG, valor2, false);
        }
        // The reference input is limited to four temperature inputs, and anything else becomes
        // E_TEMP_MOTOR. A bad threshold resets both thresholds, to 110 and 105, and also resets
        // the reference. The off-below-on rule then applies as for the main fan.
        valor = (int) motorMapa.get(MapaEnum.B2_VENTOINHA_AUX_LIG, false);
        valor2 = (int) motorMapa.get(MapaEnum.B2_VENTOINHA_AUX_DESLIG, false);
        valor3 = (int) motorMapa.get(MapaEnum.B2_VENTOINHA_AUX_REFERENCIA, false);
        if (valor3 != EntradaEnum.E_TEMP_MOTOR.ordinal()
                && valor3 != EntradaEnum.E_TEMP_AR.ordinal()
                && valor3 != EntradaEnum.E_TEMP_OLEO.ordinal()
                && valor3 != EntradaEnum.E_TEMP_COOLER.ordinal()) {
            valor3 = EntradaEnum.E_TEMP_MOTOR.ordinal();
            motorMapa.set(MapaEnum.B2_VENTOINHA_AUX_REFERENCIA, valor3, false);
        }
        // Acionamento Desativo
        if (valor > 190 || valor < 11 || valor2 > 190 || valor2 < 10) {
            valor = 110;
            valor2 = 105;
            motorMapa.set(MapaEnum.B2_VENTOINHA_AUX_LIG, valor, false);
            motorMapa.set(MapaEnum.B2_VENTOINHA_AUX_DESLIG, valor2, false);
            motorMapa.set(MapaEnum.B2_VENTOINHA_AUX_REFERENCIA, EntradaEnum.E_TEMP_MOTOR.ordinal(), false);
        }
        // desligamento tem que ser menor que o Acionamento
        if (valor2 >= valor) {
            valor2 = valor - 1;
            motorMapa.set(MapaEnum.B2_VENTOINHA_AUX_DESLIG, valor2, false);
        }
        // Comando
        valor = (int) motorMapa.get(MapaEnum.B1_ACIONADOS_COMANDO_RPM_LIG, false);
        // Outside 1..160 the value becomes the top, 160, and B0_CHECK_MAPA_CONFIGURADO is cleared.
        if (valor > 160 || valor < 1) {
            valor = 160;
            motorMapa.set(MapaEnum.B1_ACIONADOS_COMANDO_RPM_LIG, valor, false);
            motorMapa.set(MapaEnum.B0_CHECK_MAPA_CONFIGURADO, 0);
        }
        // Controle de nitro
        valor = (int) motorMapa.get(MapaEnum.B1_CONTROLE_NITRO_RPM_MIN, false);
        // There are two steps. Outside 10..160 the value becomes 35, and then anything above 100
        // becomes 70, so the effective range is 10..100. For example, 130 passes the first test
        // and then becomes 70.
        if (valor < 10 || valor > 160) {
            valor = 35;
            motorMapa.set(MapaEnum.B1_CONTROLE_NITRO_RPM_MIN, valor, false);
        }
        if (valor > 100) {
            valor = 70;
            motorMapa.set(MapaEnum.B1_CONTROLE_NITRO_RPM_MIN, valor, false);
        }
        for (int x = 0; x < 5; x++) {
            // The field names B1_CONTROLE_NITRO_CORR1 to CORR5 are built as strings.
            // MapaEnum.valueOf throws IllegalArgumentException if a built name has no matching
            // constant. Values above 120 become 80.
            MapaEnum nt = MapaEnum.valueOf("B1_CONTROLE_NITRO_CORR" + (x + 1));
            valor2 = (int) motorMapa.get(nt, false);
            if (valor2 > 120) {
                valor2 = 80;
                motorMapa.set(nt, valor2, false);
            }
        }

        // Ignicao na lenta
        valor = (int) motorMapa.get(MapaEnum.B1_IGN_LENTA_ACIMA, false);
        // ACIMA gets a floor of 30 and ABAIXO a cap of 250. Then ABAIXO is raised to ACIMA if it
        // is smaller, and MAX is raised to MIN. Example: ACIMA 20 and ABAIXO 25 both end at 30.
        valor2 = (int) motorMapa.get(MapaEnum.B1_IGN_LENTA_ABAIXO, false);
        valor3 = (int) motorMapa.get(MapaEnum.B1_IGN_LENTA_MAX, false);
        valor4 = (int) motorMapa.get(MapaEnum.B1_IGN_LENTA_MIN, false);
        valor5 = (int) motorMapa.get(MapaEnum.B1_IGN_LENTA2_AR_COND, false);
        valor6 = (int) motorMapa.get(MapaEnum.B2_IGN_LENTA3_ETPS, false);
        int valor7 = (int) motorMapa.get(MapaEnum.B2_IGN_LENTA5_ETPS_MAX, false);
        valor8 = (int) motorMapa.get(MapaEnum.B2_LENTA_AR_VELOCIDADE, false);
        valor9 = (int) motorMapa.get(MapaEnum.B2_IGN_LENTA3_SUAVIZAR_QUEDA, false);
        if (valor < 30) {
            valor = 30;
            motorMapa.set(MapaEnum.B1_IGN_LENTA_ACIMA, valor, false);
        }
        if (valor2 > 250) {
            valor2 = 250;
            motorMapa.set(MapaEnum.B1_IGN_LENTA_ABAIXO, valor2, false);
        }
        if (valor2 < valor) {
            valor2 = valor;
            motorMapa.set(MapaEnum.B1_IGN_LENTA_ABAIXO, valor2, false);
        }
        if (valor3 < valor4) {
            valor3 = valor4;
            motorMapa.set(MapaEnum.B1_IGN_LENTA_MAX, valor3, false);
        }
        // A value above 20 becomes 10. The ETPS flag below is 0/1, ETPS_MAX has window 1..10 with
        // default 10, speed has window 1..20 with default 10, and SUAVIZAR_QUEDA is clamped to 10.
        if (valor5 > 20) {
            valor5 = 10;
            motorMapa.set(MapaEnum.B1_IGN_LENTA2_AR_COND, valor5, false);
        }
        // Usar Etps
        if (valor6 != 1) {
            valor6 = 0;
            motorMapa.set(MapaEnum.B2_IGN_LENTA3_ETPS, valor6, false);
        }
        // Etps Max
        if (valor7 < 1 || valor7 > 10) {
            valor7 = 10;
            motorMapa.set(MapaEnum.B2_IGN_LENTA5_ETPS_MAX, valor7, false);
        }
        // Velocidade
        if (valor8 < 1 || valor8 > 20) {
            valor8 = 10;
            motorMapa.set(MapaEnum.B2_LENTA_AR_VELOCIDADE, valor8, false);
        }
        // Suavizar Queda
        if (valor9 > 10) {
            valor9 = 10;
            motorMapa.set(MapaEnum.B2_IGN_LENTA3_SUAVIZAR_QUEDA, valor9, false);
        }
        // Lenta PWM
        valor = (int) motorMapa.get(MapaEnum.B2_LENTA_PWM_MIN, false);// Pwm minimo
        // MIN above 99 becomes 0. MAX outside 1..100 becomes 100 and is then raised to MIN if
        // below it, so the result always satisfies MIN <= MAX <= 100. The two start values use
        // window 10..100 with default 100, and frequency uses 1..10 with default 6.
        valor2 = (int) motorMapa.get(MapaEnum.B2_IGN_LENTA4_PWM_MAX, false);// Pwm maximo
        valor3 = (int) motorMapa.get(MapaEnum.B2_LENTA_PWM_PARTIDA_FRIO, false);// Pwm Partida Frio
        valor4 = (int) motorMapa.get(MapaEnum.B2_LENTA_PWM_PARTIDA_QUENTE, false);// Pwm Partida Quente
        valor5 = (int) motorMapa.get(MapaEnum.B2_LENTA_PWM_FREQUENCIA, false);// Pwm Frequencia
        if (valor > 99) {
            valor = 0;
            motorMapa.set(MapaEnum.B2_LENTA_PWM_MIN, valor, false);
        }
        if (valor2 < 1 || valor2 > 100) {
            valor2 = 100;
            motorMapa.set(MapaEnum.B2_IGN_LENTA4_PWM_MAX, valor2, false);
        }
        if (valor2 < valor) {
            valor2 = valor;
            motorMapa.set(MapaEnum.B2_IGN_LENTA4_PWM_MAX, valor2, false);
        }
        if (valor3 < 10 || valor3 > 100) {
            valor3 = 100;
            motorMapa.set(MapaEnum.B2_LENTA_PWM_PARTIDA_FRIO, valor3, false);
        }
        if (valor4 < 10 || valor4 > 100) {
            valor4 = 100;
            motorMapa.set(MapaEnum.B2_LENTA_PWM_PARTIDA_QUENTE, valor4, false);
        }
        if (valor5 < 1 || valor5 > 10) {
            valor5 = 6;
            motorMapa.set(MapaEnum.B2_LENTA_PWM_FREQUENCIA, valor5, false);
        }
        valor = (int) motorMapa.get(MapaEnum.B3_DATALOGGER_CONFIG_FREQUENCIA, false);

        // Only 5, 10, 20, 25, 50 and 100 are accepted. Any other value, 0 included, becomes 25.
        switch (valor) {
            case 5:
            case 10:
            case 20:
            case 25:
            case 50:
            case 100:
                break;
            default:
                valor = 25;
                motorMapa.set(MapaEnum.B3_DATALOGGER_CONFIG_FREQUENCIA, valor, false);
                break;
        }

        // TIPO keeps only LENTA_TIPO_ABRE_FECHA and otherwise becomes LENTA_TIPO_PWM. MODO keeps
        // only LENTA_MODO_TEMP_MOTOR and otherwise becomes LENTA_MODO_RPM. AC is capped at 100.
        valor = (int) motorMapa.get(MapaEnum.B2_SOLENOIDE_LENTA_TIPO, false);// Tipo de Acionamento
        valor2 = (int) motorMapa.get(MapaEnum.B2_SOLENOIDE_LENTA_MODO, false);// Modo de Acionamento
        valor3 = (int) motorMapa.get(MapaEnum.B2_SOLENOIDE_LENTA_AC, false);// Ar condicionado

        if (valor != SolenoideLentaTipoEnum.LENTA_TIPO_ABRE_FECHA.ordinal()) {
            valor = SolenoideLentaTipoEnum.LENTA_TIPO_PWM.ordinal();
            motorMapa.set(MapaEnum.B2_SOLENOIDE_LENTA_TIPO, valor, false);
        }
        if (valor2 != SolenoideLentaModoEnum.LENTA_MODO_TEMP_MOTOR.ordinal()) {
            valor2 = SolenoideLentaModoEnum.LENTA_MODO_RPM.ordinal();
            motorMapa.set(MapaEnum.B2_SOLENOIDE_LENTA_MODO, valor2, false);
        }
        if (valor3 > 100) {
            valor3 = 100;
            motorMapa.set(MapaEnum.B2_SOLENOIDE_LENTA_AC, valor3, false);
        }
        // Each of the ten entries is capped at 100. valor3 is reused as the loop scratch once the
        // AC check above is done.
        for (int i = 0; i < 10; i++) {
            valor3 = (int) motorMapa.get(MapaEnum.B3_MAPA_PWM_TEMP_MOTOR, i, false);
            if (valor3 > 100) {
                valor3 = 100;
                motorMapa.set(MapaEnum.B3_MAPA_PWM_TEMP_MOTOR, valor3, i, false);
            }
        }
        // Datalogger gatilhos de start e stop
        valor = (int) motorMapa.get(MapaEnum.B3_DATALOGGER_CONFIG_START_RPM_GATILHO, false);
        // Each trigger has its own window and an in-window default: start RPM 15..160 with 35,
        // pre-stage time 3..60 with 30, stop RPM 10..160 with 15, stop time 3..20 with 5, and
        // start MAP 11..70 with 14.
        valor2 = (int) motorMapa.get(MapaEnum.B3_DATALOGGER_CONFIG_STOP_PRE_STAGE_TEMPO, false);
        valor3 = (int) motorMapa.get(MapaEnum.B3_DATALOGGER_CONFIG_STOP_RPM_GATILHO, false);
        valor4 = (int) motorMapa.get(MapaEnum.B3_DATALOGGER_CONFIG_STOP_RPM_TEMPO, false);
        valor5 = (int) motorMapa.get(MapaEnum.B3_DATALOGGER_CONFIG_START_MAP_GATILHO, false);
        if (valor < 15 || valor > 160) {
            valor = 35;
            motorMapa.set(MapaEnum.B3_DATALOGGER_CONFIG_START_RPM_GATILHO, valor, false);
        }
        if (valor2 < 3 || valor2 > 60) {
            valor2 = 30;
            motorMapa.set(MapaEnum.B3_DATALOGGER_CONFIG_STOP_PRE_STAGE_TEMPO, valor2, false);
        }
        if (valor3 < 10 || valor3 > 160) {
            valor3 = 15;
            motorMapa.set(MapaEnum.B3_DATALOGGER_CONFIG_STOP_RPM_GATILHO, valor3, false);
        }
        if (valor4 < 3 || valor4 > 20) {
            valor4 = 5;
            motorMapa.set(MapaEnum.B3_DATALOGGER_CONFIG_STOP_RPM_TEMPO, valor4, false);
        }
        if (valor5 < 11 || valor5 > 70) {
            valor5 = 14;
            motorMapa.set(MapaEnum.B3_DATALOGGER_CONFIG_START_MAP_GATILHO, valor5, false);
        }
        // Sonda
        valor = (int) motorMapa.get(MapaEnum.B2_WIDEBAND_EGT_QTDE_INSTALADA, false);// Qtde sondas instalada
        // All sonda fields are read up front. Several later checks use values fixed earlier in
        // this block, such as the installed count and the hot objectives, so the order of the
        // fixes below matters.
        valor2 = (int) motorMapa.get(MapaEnum.B2_INJ_CORR_SONDA_PRINCIPAL, false);// Sonda principal
        valor3 = (int) motorMapa.get(MapaEnum.B2_INJ_CORR_SONDA_INDIVIDUAL_LIG_DESLIG, false);// Individualizada
        valor4 = (int) motorMapa.get(MapaEnum.B2_INJ_CORR_SONDA_OBJETIVO_TPS_MAP, false);// Objetivo por TPS/MAP
        valor5 = (int) motorMapa.get(MapaEnum.B2_INJ_CORR_SONDA_APRENDIZADO_LIG_DESLIG, false);// Aprendizado
        valor6 = (int) motorMapa.get(MapaEnum.B2_INJ_CORR_SONDA_AR_COND_LIG_DESLIG, false);// Corrige A/C
        valor7 = (int) motorMapa.get(MapaEnum.B1_SONDA_IGNICAO, false);// Corrige Sonda Ignicao
        valor8 = (int) motorMapa.get(MapaEnum.B1_SONDA_OBJETIVO_QUENTE_NARROW, false);// Objetivo Narrowband Quente
        int valor01 = (int) motorMapa.get(MapaEnum.B2_INJ_CORR_SONDA_OBJETIVO_FRIO_NARROW, false);// Objetivo Narrowband
                                                                                                  // Frio
        valor9 = (int) motorMapa.get(MapaEnum.B1_SONDA_OBJETIVO_QUENTE_WIDE, false);// Objetivo WideBand Quente
        int valor02 = (int) motorMapa.get(MapaEnum.B2_INJ_CORR_SONDA_OBJETIVO_FRIO_WIDE, false);// Objetivo WideBand Frio
        valor10 = (int) motorMapa.get(MapaEnum.B2_INJ_CORR_SONDA3_SONDA_OBJETIVO_ENRIQUECER, false);// Objetivo
                                                                                                    // Enriquecer
        valor11 = (int) motorMapa.get(MapaEnum.B2_INJ_CORR_SONDA4_SONDA_CORR_ACC_RAPIDA, false);// Corr Acc Rapida (WOT)
        valor12 = (int) motorMapa.get(MapaEnum.B2_SONDA_CORR_CORTE_IGNICAO, false);// Corr Corte Ignicao
        // The installed count is capped at 8. checkBloqueiosPorModulo has already capped it at 1
        // for FUEL_INJECT.
        if (valor > 8) {
            valor = 8;
            motorMapa.set(MapaEnum.B2_WIDEBAND_EGT_QTDE_INSTALADA, valor, false);
        }
        // The principal sonda stays within 1..8. Both 0 and values above 8 become 1.
        if (valor2 > 8) {
            valor2 = 1;
            motorMapa.set(MapaEnum.B2_INJ_CORR_SONDA_PRINCIPAL, valor2, false);
        }
        if (valor2 < 1) {
            valor2 = 1;
            motorMapa.set(MapaEnum.B2_INJ_CORR_SONDA_PRINCIPAL, valor2, false);
        }
        if (valor3 != 1) {
            valor3 = 0;
            motorMapa.set(MapaEnum.B2_INJ_CORR_SONDA_INDIVIDUAL_LIG_DESLIG, valor3, false);
        }
        // This value is read after checkSaidasInjetores rewrote it. Individual lambda correction
        // is forced off unless three things hold: the firing order is configured, bank A has at
        // least one output per cylinder, and the installed sonda count covers every cylinder. For
        // example, 6 cylinders with 4 sondas turns it off.
        int qtd_saidas_injetores = (int) motorMapa.get(MapaEnum.B2_CONFIG2_QTDE_SAIDAS_BANCADA_A);
        if (ordemIgnicao == FiringOrderEnum.FIRING_ORDER_NAO_CONFIGURADA.getCodigo() // Checar se a ordem de ignicao esta configurada
                || qtd_saidas_injetores < config_cilindros // Checar se todos os cilindros estao com injetores ativos
                || valor < config_cilindros // Checar se a quantidade de sondas cobre todos os cilindros
        ) {
            valor3 = 0;
            motorMapa.set(MapaEnum.B2_INJ_CORR_SONDA_INDIVIDUAL_LIG_DESLIG, valor3, false);
        }

        if (valor4 != 1) {
            valor4 = 0;
            motorMapa.set(MapaEnum.B2_INJ_CORR_SONDA_OBJETIVO_TPS_MAP, valor4, false);
        }
        // Learning needs the 3D injection map. With a 2D map the flag is forced to 0 before the
        // generic 0/1 check below.
        if (mapa_inj != ModoMapaInjecaoIgnicao.MAPA_3D.ordinal()) {
            valor5 = 0;
            motorMapa.set(MapaEnum.B2_INJ_CORR_SONDA_APRENDIZADO_LIG_DESLIG, valor5, false);
        }
        if (valor5 != 1) {
            valor5 = 0;
            motorMapa.set(MapaEnum.B2_INJ_CORR_SONDA_APRENDIZADO_LIG_DESLIG, valor5, false);
        }
        if (valor6 != 1) {
            valor6 = 0;
            motorMapa.set(MapaEnum.B2_INJ_CORR_SONDA_AR_COND_LIG_DESLIG, valor6, false);
        }
        // Values below 5 are raised to 5. There is no upper bound.
        if (valor7 < 5) {
            valor7 = 5;
            motorMapa.set(MapaEnum.B1_SONDA_IGNICAO, valor7, false);
        }
        // For bands 1 to 5, MAX must lie in 100..190 and MIN in 10..100. An out-of-range value
        // copies the idle MAX or MIN value, which is not range-checked here. Band names are built
        // as strings for MapaEnum.valueOf.
        int corrMaxLenta = (int) motorMapa.get(MapaEnum.B1_SONDA_CORR_MAX_LENTA, false);
        int corrMinLenta = (int) motorMapa.get(MapaEnum.B1_SONDA_CORR_MIN_LENTA, false);
        for (int i = 0; i < 5; i++) {
            MapaEnum nt = MapaEnum.valueOf("B2_INJ_CORR_SONDA_MAX_" + (i + 1));
            MapaEnum nt2 = MapaEnum.valueOf("B2_INJ_CORR_SONDA_MIN_" + (i + 1));
            int valorMax = (int) motorMapa.get(nt, false);
            int valorMin = (int) motorMapa.get(nt2, false);
            if (valorMax > 190 || valorMax < 100) {
                valorMax = corrMaxLenta;
                motorMapa.set(nt, valorMax, false);
            }
            if (valorMin < 10 || valorMin > 100) {
                valorMin = corrMinLenta;
                motorMapa.set(nt2, valorMin, false);
            }
        }

        // ASPIRADO_TPS forces the objective-by-TPS/MAP flag to 1, overriding whatever the 0/1
        // check above stored.
        if (ModoOperacao == ModoOperacaoEnum.ASPIRADO_TPS.ordinal()) {
            valor4 = 1;
            motorMapa.set(MapaEnum.B2_INJ_CORR_SONDA_OBJETIVO_TPS_MAP, valor4, false);
        }
        // Limites de Objetivo
        if (valor8 < 70) {
            // A hot objective that is too low gets a fixed default. A cold objective that is too
            // low copies the hot value validated just before it, so hot must be checked before
            // cold.
            valor8 = 140;
            motorMapa.set(MapaEnum.B1_SONDA_OBJETIVO_QUENTE_NARROW, valor8, false);
        }
        if (valor9 < 59) {
            valor9 = 95;
            motorMapa.set(MapaEnum.B1_SONDA_OBJETIVO_QUENTE_WIDE, valor9, false);
        }
        if (valor02 < 59) {
            valor02 = valor9;
            motorMapa.set(MapaEnum.B2_INJ_CORR_SONDA_OBJETIVO_FRIO_WIDE, valor02, false);
        }
        if (valor01 < 70) {
            valor01 = valor8;
            motorMapa.set(MapaEnum.B2_INJ_CORR_SONDA_OBJETIVO_FRIO_NARROW, valor01, false);
        }
        // Checar TPS/MAP Sonda, 1 a 5
        for (int i = 0; i < 5; i++) {
            // Any MAP breakpoint outside 2..70 reloads all five defaults. The loop keeps going and
            // may reload them again, which is harmless because the defaults are constant and
            // within the window.
            MapaEnum nt = MapaEnum.valueOf("B2_INJ_CORR_SONDA_MAP_" + (i + 1));
            int valorSonda = (int) motorMapa.get(nt, false);
            if (valorSonda < 2 || valorSonda > 70) {
                loadSondaAprendizadoMapPadrao(motorMapa);
            }
        }

        // Any TPS breakpoint above 20 reloads all five TPS defaults. There is no lower check.
        for (int i = 0; i < 5; i++) {
            MapaEnum nt = MapaEnum.valueOf("B2_INJ_CORR_SONDA_TPS_" + (i + 1));
            int valorSonda = (int) motorMapa.get(nt, false);
            if (valorSonda > 20) {
                loadSondaAprendizadoTpsPadrao(motorMapa);
            }
        }

        // This runs after the default loads so that it orders whatever rows are now stored.
        checkLinhaSondaFaixa(motorMapa);

        // Objectives outside 59..230 copy the cold narrowband objective when isNarrowband holds,
        // and the cold wideband objective otherwise. Both of those were validated just above.
        boolean isNarrowband = valor > 0 && valor2 == 0; // Checar se tem sensor NarrowBand
        for (int i = 0; i < 5; i++) {
            MapaEnum nt = MapaEnum.valueOf("B2_INJ_CORR_SONDA_OBJETIVO_" + (i + 1));
            int objetivo = (int) motorMapa.get(nt, false);
            if (objetivo < 59 || objetivo > 230) {
                if (isNarrowband) {
                    objetivo = valor01;
                } else {
                    objetivo = valor02;
                }
                motorMapa.set(nt, objetivo, false);
            }
        }
        // Objetivo Enriquecer
        if (valor10 > 10) {
            valor10 = 0;
            motorMapa.set(MapaEnum.B2_INJ_CORR_SONDA3_SONDA_OBJETIVO_ENRIQUECER, valor10, false);
        }
        // Corr Acc Rapida (WOT)
        valor = 20;
        // The same allowed set {5, 10, 15, 20} serves both fields, tested through bouncycastle's
        // Arrays.contains. The fallbacks differ: 20 for the acc field and 5 for the ignition-cut
        // field. valor only holds the fallback here.
        int[] sonda = { 5, 10, 15, 20 };
        if (!Arrays.contains(sonda, valor11)) {
            valor11 = valor;
            motorMapa.set(MapaEnum.B2_INJ_CORR_SONDA4_SONDA_CORR_ACC_RAPIDA, valor11, false);
        }
        // Corrige Ignicao
        valor = 5;
        if (!Arrays.contains(sonda, valor12)) {
            valor12 = valor;
            motorMapa.set(MapaEnum.B2_SONDA_CORR_CORTE_IGNICAO, valor12, false);
        }
        // Aprendizado Automatico //
        while (true) {
            // Each loop rereads the learning limits. On the first failed check it calls
            // resetAprendizadoSonda and starts over. The reset values pass every check in both
            // loops, so one reset is enough before control moves on. Everything from here to the
            // end of executar runs inside these loops and leaves through the return.
            valor = (int) motorMapa.get(MapaEnum.B2_SONDA_APRENDIZADO_TPS_MIN, false);
            valor2 = (int) motorMapa.get(MapaEnum.B2_SONDA_APRENDIZADO_TPS_MAX, false);
            valor3 = (int) motorMapa.get(MapaEnum.B2_SONDA_APRENDIZADO_RPM_MIN, false);
            valor4 = (int) motorMapa.get(MapaEnum.B2_SONDA_APRENDIZADO_RPM_MAX, false);
            valor5 = (int) motorMapa.get(MapaEnum.B2_SONDA_APRENDIZADO_MAP_MIN, false);
            valor6 = (int) motorMapa.get(MapaEnum.B2_SONDA_APRENDIZADO_MAP_MAX, false);
            /* LIMITES DE APRENDIZADO 2 */
            if (valor >= valor2 || valor2 > 100) {
                // The minimum must be below the maximum and the maximum within its cap. For
                // example, TPS min 50 with max 40 fails, and so does max 120.
                resetAprendizadoSonda(motorMapa);
                continue;
            }
            if (valor3 >= valor4 || valor4 > 160) {
                resetAprendizadoSonda(motorMapa);
                continue;
            }
            if (valor5 >= valor6 || valor6 > 70) {
                resetAprendizadoSonda(motorMapa);
                continue;
            }

            /* NOVOS LIMITES DE APRENDIZADO */
            while (true) {
                // A continue here restarts only the inner checks. Because resetAprendizadoSonda
                // rewrites all thirteen limits, the outer ones remain valid. The caps are 190 for
                // both temperatures, 160 for battery and 200 for the minimum speed.
                valor = (int) motorMapa.get(MapaEnum.B3_SONDA_APRENDIZADO_TEMP_AR_MIN, false);
                valor2 = (int) motorMapa.get(MapaEnum.B3_SONDA_APRENDIZADO_TEMP_AR_MAX, false);
                valor3 = (int) motorMapa.get(MapaEnum.B2_SONDA_APRENDIZADO_TEMP_MOTOR_MIN, false);
                valor4 = (int) motorMapa.get(MapaEnum.B3_SONDA_APRENDIZADO_TEMP_MOTOR_MAX, false);
                valor5 = (int) motorMapa.get(MapaEnum.B3_SONDA_APRENDIZADO_BAT_MIN, false);
                valor6 = (int) motorMapa.get(MapaEnum.B3_SONDA_APRENDIZADO_BAT_MAX, false);
                valor7 = (int) motorMapa.get(MapaEnum.B3_SONDA_APRENDIZADO_VELOCIDADE_MIN, false);

                if (valor >= valor2 || valor2 > 190) {
                    resetAprendizadoSonda(motorMapa);
                    continue;
                }
                if (valor3 >= valor4 || valor4 > 190) {
                    resetAprendizadoSonda(motorMapa);
                    continue;
                }
                if (valor5 >= valor6 || valor6 > 160) {
                    resetAprendizadoSonda(motorMapa);
                    continue;
                }
                if (valor7 > 200) {
                    resetAprendizadoSonda(motorMapa);
                    continue;
                }
                /// Anti - Lag Stage
                valor = (int) motorMapa.get(MapaEnum.B2_MAPA_ALS_LIG_DESLIG, false);
                valor2 = (int) motorMapa.get(MapaEnum.B2_MAPA_ALS_TPS_SOLTO, false);
                valor3 = (int) motorMapa.get(MapaEnum.B2_MAPA_ALS_TEMPO_PERMANENCIA, false);
                valor4 = (int) motorMapa.get(MapaEnum.B2_MAPA_ALS_0_RPM, false);
                valor5 = (int) motorMapa.get(MapaEnum.B2_MAPA_ALS_0_CORR_COMB, false);
                valor6 = (int) motorMapa.get(MapaEnum.B2_MAPA_ALS_1_RPM, false);
                valor8 = (int) motorMapa.get(MapaEnum.B2_MAPA_ALS_1_CORR_COMB, false);
                valor9 = (int) motorMapa.get(MapaEnum.B2_MAPA_ALS_1_ETPS, false);
                if (valor != 1) {
                    valor = 0;
                    motorMapa.set(MapaEnum.B2_MAPA_ALS_LIG_DESLIG, valor, false);
                }
                if (valor2 < 5 || valor2 > 70) {
                    valor2 = 30;
                    motorMapa.set(MapaEnum.B2_MAPA_ALS_TPS_SOLTO, valor2, false);
                }
                if (valor3 < 1 || valor3 > 25) {
                    valor3 = 8;
                    motorMapa.set(MapaEnum.B2_MAPA_ALS_TEMPO_PERMANENCIA, valor3, false);
                }
                if (valor4 < 14 || valor4 > 250) {
                    valor4 = 20;
                    motorMapa.set(MapaEnum.B2_MAPA_ALS_0_RPM, valor4, false);
                }
                if (valor5 < 100) {
                    valor5 = 125;
                    motorMapa.set(MapaEnum.B2_MAPA_ALS_0_CORR_COMB, valor5, false);
                }
                if (valor6 < 20) {
                    valor6 = 40;
                    motorMapa.set(MapaEnum.B2_MAPA_ALS_1_RPM, valor6, false);
                }
                if (valor8 < 100) {
                    valor8 = 140;
                    motorMapa.set(MapaEnum.B2_MAPA_ALS_1_CORR_COMB, valor8, false);
                }
                if (valor9 > 200) {
                    valor9 = 40;
                    motorMapa.set(MapaEnum.B2_MAPA_ALS_1_ETPS, valor9, false);
                }
                // Velocidade
                valor = (int) motorMapa.get(MapaEnum.B2_VELOCIDADE_RODA_TIPO, false);
                // A type above 1 becomes 0. RODA_A, RODA_B and RODA_C each have their own window
                // and in-window default (39, 10 and 15). The sensor flag is 0/1, the tooth count
                // has window 4..120 with default 60, and RODA2_MIN has window 1..30 with default
                // 5.
                valor2 = (int) motorMapa.get(MapaEnum.B2_VELOCIDADE_RODA_A, false);
                valor3 = (int) motorMapa.get(MapaEnum.B2_VELOCIDADE_RODA_B, false);
                valor4 = (int) motorMapa.get(MapaEnum.B2_VELOCIDADE_RODA_C, false);
                valor5 = (int) motorMapa.get(MapaEnum.B2_VELOCIDADE_RODA_SENSOR, false);
                valor6 = (int) motorMapa.get(MapaEnum.B2_VELOCIDADE_RODA_DENTES, false);
                int valor13 = (int) motorMapa.get(MapaEnum.B2_VELOCIDADE_RODA2_MIN, false);
                if (valor > 1) {
                    valor = 0;
                    motorMapa.set(MapaEnum.B2_VELOCIDADE_RODA_TIPO, valor, false);
                }
                if (valor2 > 80 || valor2 < 27) {
                    valor2 = 39;
                    motorMapa.set(MapaEnum.B2_VELOCIDADE_RODA_A, valor2, false);
                }
                if (valor3 > 80 || valor3 < 4) {
                    valor3 = 10;
                    motorMapa.set(MapaEnum.B2_VELOCIDADE_RODA_B, valor3, false);
                }
                if (valor4 > 21 || valor4 < 8) {
                    valor4 = 15;
                    motorMapa.set(MapaEnum.B2_VELOCIDADE_RODA_C, valor4, false);
                }
                if (valor5 != 1) {
                    valor5 = 0;
                    motorMapa.set(MapaEnum.B2_VELOCIDADE_RODA_SENSOR, valor5, false);
                }
                if (valor6 > 120 || valor6 < 4) {
                    valor6 = 60;
                    motorMapa.set(MapaEnum.B2_VELOCIDADE_RODA_DENTES, valor6, false);
                }
                if (valor13 < 1 || valor13 > 30) {
                    valor13 = 5;
                    motorMapa.set(MapaEnum.B2_VELOCIDADE_RODA2_MIN, valor13, false);
                }
                // Rotacao Auxiliar
                valor = (int) motorMapa.get(MapaEnum.B2_ROTACAO_AUXILIAR_SENSOR, false);
                // The sensor flag is 0/1. The tooth count must be 1..120 and otherwise becomes 60.
                valor2 = (int) motorMapa.get(MapaEnum.B2_ROTACAO_AUXILIAR_DENTES, false);

                if (valor != 1) {
                    valor = 0;
                    motorMapa.set(MapaEnum.B2_ROTACAO_AUXILIAR_SENSOR, valor, false);
                }
                if (valor2 > 120 || valor2 < 1) {
                    valor2 = 60;
                    motorMapa.set(MapaEnum.B2_ROTACAO_AUXILIAR_DENTES, valor2, false);
                }
                // Pull up da entrada 7
                valor = (int) motorMapa.get(MapaEnum.B2_CTRL_PULL_UP_ENTRADA_7, false);
                // This is a 0/1 flag for input 7's pull-up.
                if (valor != 1) {
                    valor = 0;
                    motorMapa.set(MapaEnum.B2_CTRL_PULL_UP_ENTRADA_7, valor, false);
                }
                // Etps
                valor = (int) motorMapa.get(MapaEnum.B2_MAPA_ETPS_QTDE_MODULOS, false);
                // A module count above 2 becomes 0. For the other fields, BORBOLETA has window
                // 1..5 with default 1. CONFORTO, LENTA_ABERTURA, MOTOR_FRIO and DASHPOT have only
                // caps, each replaced by its own default.
                valor2 = (int) motorMapa.get(MapaEnum.B2_MAPA_ETPS_BORBOLETA, false);
                valor3 = (int) motorMapa.get(MapaEnum.B2_MAPA_ETPS_CONFORTO, false);
                valor4 = (int) motorMapa.get(MapaEnum.B2_MAPA_ETPS_LENTA_ABERTURA, false);
                valor5 = (int) motorMapa.get(MapaEnum.B2_MAPA_ETPS_MOTOR_FRIO, false);
                valor6 = (int) motorMapa.get(MapaEnum.B2_MAPA_ETPS_DASHPOT_INTENSIDADE, false);

                if (valor > 2) {
                    valor = 0;
                    motorMapa.set(MapaEnum.B2_MAPA_ETPS_QTDE_MODULOS, valor, false);
                }
                if (valor2 < 1 || valor2 > 5) {
                    valor2 = 1;
                    motorMapa.set(MapaEnum.B2_MAPA_ETPS_BORBOLETA, valor2, false);
                }
                if (valor3 > 10) {
                    valor3 = 5;
                    motorMapa.set(MapaEnum.B2_MAPA_ETPS_CONFORTO, valor3, false);
                }
                if (valor4 > 40) {
                    valor4 = 6;
                    motorMapa.set(MapaEnum.B2_MAPA_ETPS_LENTA_ABERTURA, valor4, false);
                }
                if (valor5 > 20) {
                    valor5 = 6;
                    motorMapa.set(MapaEnum.B2_MAPA_ETPS_MOTOR_FRIO, valor5, false);
                }
                if (valor6 > 10) {
                    valor6 = 0;
                    motorMapa.set(MapaEnum.B2_MAPA_ETPS_DASHPOT_INTENSIDADE, valor6, false);
                }
                // Arcondicionado
                valor = (int) motorMapa.get(MapaEnum.B1_AR_CONDICIONADO2_CORR_ETPS, false);
                // RPM_MAX is compared with RPM_MIN divided by 10 using integer division. For
                // example, a minimum of 65 gives 6, so the maximum must be 7..160 and otherwise
                // becomes 160. The minimum is fixed first, so the comparison uses a valid value.
                valor2 = (int) motorMapa.get(MapaEnum.B1_AR_CONDICIONADO2_TPS_DESLIG, false);
                valor3 = (int) motorMapa.get(MapaEnum.B1_AR_CONDICIONADO3_RPM_MIN, false);
                valor4 = (int) motorMapa.get(MapaEnum.B1_AR_CONDICIONADO2_RPM_MAX, false);

                if (valor > 20) {
                    valor = 3;
                    motorMapa.set(MapaEnum.B1_AR_CONDICIONADO2_CORR_ETPS, valor, false);
                }
                if (valor2 < 30 || valor2 > 100) {
                    valor2 = 80;
                    motorMapa.set(MapaEnum.B1_AR_CONDICIONADO2_TPS_DESLIG, valor2, false);
                }
                if (valor3 < 30 || valor3 > 250) {
                    valor3 = 65;
                    motorMapa.set(MapaEnum.B1_AR_CONDICIONADO3_RPM_MIN, valor3, false);
                }
                if (valor4 <= valor3 / 10 || valor4 > 160) {
                    valor4 = 160;
                    motorMapa.set(MapaEnum.B1_AR_CONDICIONADO2_RPM_MAX, valor4, false);
                }
                // Ventoinha
                valor = (int) motorMapa.get(MapaEnum.B1_VENTOINHA2_MOTOR_RPM, false);

                // Above 10 this becomes 5.
                if (valor > 10) {
                    valor = 5;
                    motorMapa.set(MapaEnum.B1_VENTOINHA2_MOTOR_RPM, valor, false);
                }
                // Cut Off
                valor = (int) motorMapa.get(MapaEnum.B1_INJ_AUX_CUT_OFF2_ETPS, false);
                // FRIO must not be below QUENTE. If it is, or if it is above 250, it copies
                // QUENTE, which is not range-checked here. Example: FRIO 20 with QUENTE 30 gives
                // FRIO 30.
                valor2 = (int) motorMapa.get(MapaEnum.B1_INJ_AUX_CUT_OFF_RPM_FRIO, false);
                valor3 = (int) motorMapa.get(MapaEnum.B1_INJ_AUX_CUT_OFF_RPM_QUENTE, false);
                valor4 = (int) motorMapa.get(MapaEnum.B1_INJ_AUX_CUT_OFF_REDUCAO_PRE_CORTE, false);

                if (valor != 1) {
                    valor = 0;
                    motorMapa.set(MapaEnum.B1_INJ_AUX_CUT_OFF2_ETPS, valor, false);
                }
                if (valor2 < valor3 || valor2 > 250) {
                    valor2 = valor3;
                    motorMapa.set(MapaEnum.B1_INJ_AUX_CUT_OFF_RPM_FRIO, valor2, false);
                }
                if (valor4 < 45 || valor4 > 205) {
                    valor4 = 125;
                    motorMapa.set(MapaEnum.B1_INJ_AUX_CUT_OFF_REDUCAO_PRE_CORTE, valor4, false);
                }

                // The flag is 0/1. The RPM window is 10..160 with default 40, and a POPS_BANGS
                // level above 10 becomes 0.
                valor = (int) motorMapa.get(MapaEnum.B2_CUT_OFF_ATRASAR_IGN_LIG_DESLIG, false);
                valor2 = (int) motorMapa.get(MapaEnum.B2_CUT_OFF_RPM_ATRASAR_IGN, false);
                valor3 = (int) motorMapa.get(MapaEnum.B2_CUT_OFF_POPS_BANGS_NIVEL_CORTE, false);

                if (valor != 1) {
                    valor = 0;
                    motorMapa.set(MapaEnum.B2_CUT_OFF_ATRASAR_IGN_LIG_DESLIG, valor, false);
                }
                if (valor2 < 10 || valor2 > 160) {
                    valor2 = 40;
                    motorMapa.set(MapaEnum.B2_CUT_OFF_RPM_ATRASAR_IGN, valor2, false);
                }
                if (valor3 > 10) {
                    valor3 = 0;
                    motorMapa.set(MapaEnum.B2_CUT_OFF_POPS_BANGS_NIVEL_CORTE, valor3, false);
                }

                // Above 100 this resets to 0.
                valor = (int) motorMapa.get(MapaEnum.B2_CUT_OFF_AR_CONDICIONADO, false);
                if (valor > 100) {
                    valor = 0;
                    motorMapa.set(MapaEnum.B2_CUT_OFF_AR_CONDICIONADO, valor, false);
                }

                // Each of the three fields has only an upper cap and is replaced by its own
                // default: 5, 30 and 0.
                valor = (int) motorMapa.get(MapaEnum.B3_B1_INJ_AUX_CUT_OFF_SUAVIZAR_QUEDA_RPM, false);
                valor2 = (int) motorMapa.get(MapaEnum.B3_B1_INJ_AUX_CUT_OFF_ENRIQUECIMENTO_RETORNO, false);
                valor3 = (int) motorMapa.get(MapaEnum.B3_B1_INJ_AUX_CUT_OFF_POPS_BANGS_AR, false);
                if (valor > 10) {
                    valor = 5;
                    motorMapa.set(MapaEnum.B3_B1_INJ_AUX_CUT_OFF_SUAVIZAR_QUEDA_RPM, valor, false);
                }
                if (valor2 > 250) {
                    valor2 = 30;
                    motorMapa.set(MapaEnum.B3_B1_INJ_AUX_CUT_OFF_ENRIQUECIMENTO_RETORNO, valor2, false);
                }
                if (valor3 > 100) {
                    valor3 = 0;
                    motorMapa.set(MapaEnum.B3_B1_INJ_AUX_CUT_OFF_POPS_BANGS_AR, valor3, false);
                }

                // The three ramp values share the window 5..65, but TPS_50 defaults to 60 while
                // the other two default to 30. The POPS_AND_BANGS TPS value is clamped to 100.
                valor = (int) motorMapa.get(MapaEnum.B3_CUT_OFF_RAMPA_IGN_ENTRADA, false);
                valor2 = (int) motorMapa.get(MapaEnum.B3_CUT_OFF_RAMPA_IGN_SAIDA_TPS_0, false);
                valor3 = (int) motorMapa.get(MapaEnum.B3_CUT_OFF_RAMPA_IGN_SAIDA_TPS_50, false);
                valor4 = (int) motorMapa.get(MapaEnum.B3_CUT_OFF_POPS_AND_BANGS_TPS, false);
                if (valor < 5 || valor > 65) {
                    valor = 30;
                    motorMapa.set(MapaEnum.B3_CUT_OFF_RAMPA_IGN_ENTRADA, valor, false);
                }
                if (valor2 < 5 || valor2 > 65) {
                    valor2 = 30;
                    motorMapa.set(MapaEnum.B3_CUT_OFF_RAMPA_IGN_SAIDA_TPS_0, valor2, false);
                }
                if (valor3 < 5 || valor3 > 65) {
                    valor3 = 60;
                    motorMapa.set(MapaEnum.B3_CUT_OFF_RAMPA_IGN_SAIDA_TPS_50, valor3, false);
                }
                if (valor4 > 100) {
                    valor4 = 100;
                    motorMapa.set(MapaEnum.B3_CUT_OFF_POPS_AND_BANGS_TPS, valor4, false);
                }

                // Partida
                valor = (int) motorMapa.get(MapaEnum.B2_AUX_PARTIDA4_PARTIDA_TI_FRIO_HI, false);
                // All start-related fields are read before any is fixed. The two TI_HI fields
                // reset to 0 above 3, the post-start corrections reset to 0 above 100, and the
                // post-start times reset to 0 above 60.
                valor2 = (int) motorMapa.get(MapaEnum.B2_AUX_PARTIDA4_PARTIDA_TI_QUENTE_HI, false);
                valor3 = (int) motorMapa.get(MapaEnum.B2_PARTIDA_POS_FRIO_CORRECAO);
                valor4 = (int) motorMapa.get(MapaEnum.B2_PARTIDA_POS_FRIO_TEMPO);
                valor5 = (int) motorMapa.get(MapaEnum.B2_PARTIDA_POS_QUENTE_CORRECAO);
                valor6 = (int) motorMapa.get(MapaEnum.B2_PARTIDA_POS_QUENTE_TEMPO);
                valor8 = (int) motorMapa.get(MapaEnum.B1_INJ_AUX_PARTIDA2_ETPS, false);
                valor9 = (int) motorMapa.get(MapaEnum.B1_INJ_AUX_PARTIDA2_ETPS_TEMPO, false);

                valor10 = (int) motorMapa.get(MapaEnum.B2_INJ_GASOLINA_TELA, false);
                valor11 = (int) motorMapa.get(MapaEnum.B2_INJ_GASOLINA_INICIO_TEMPERATURA, false);
                valor12 = (int) motorMapa.get(MapaEnum.B2_INJ_GASOLINA_INICIO_TEMPO, false);
                int valor80 = (int) motorMapa.get(MapaEnum.B2_INJ_GASOLINA_FIM_TEMPERATURA, false);
                int valor81 = (int) motorMapa.get(MapaEnum.B2_INJ_GASOLINA_FIM_TEMPO, false);

                int valor15 = (int) motorMapa.get(MapaEnum.B1_FLAG_PULSAR_BICOS_TELA_LIG_DESLIG, false);
                int valor16 = (int) motorMapa.get(MapaEnum.B2_AUX_PARTIDA3_PULSAR_BICOS_AUTO_LIG_DESLIG, false);
                int valor17 = (int) motorMapa.get(MapaEnum.B2_AUX_PARTIDA3_PULSAR_BICOS_AUTO_TEMP, false);
                int valor18 = (int) motorMapa.get(MapaEnum.B2_AUX_PARTIDA3_PULSAR_BICOS_AUTO_PULSOS, false);

                if (valor > 3) {
                    valor = 0;
                    motorMapa.set(MapaEnum.B2_AUX_PARTIDA4_PARTIDA_TI_FRIO_HI, valor, false);
                }
                if (valor2 > 3) {
                    valor2 = 0;
                    motorMapa.set(MapaEnum.B2_AUX_PARTIDA4_PARTIDA_TI_QUENTE_HI, valor2, false);
                }
                if (valor3 > 100) {
                    valor3 = 0;
                    motorMapa.set(MapaEnum.B2_PARTIDA_POS_FRIO_CORRECAO, valor3, false);
                }
                if (valor4 > 60) {
                    valor4 = 0;
                    motorMapa.set(MapaEnum.B2_PARTIDA_POS_FRIO_TEMPO, valor4, false);
                }
                if (valor5 > 100) {
                    valor5 = 0;
                    motorMapa.set(MapaEnum.B2_PARTIDA_POS_QUENTE_CORRECAO, valor5, false);
                }
                if (valor6 > 60) {
                    valor6 = 0;
                    motorMapa.set(MapaEnum.B2_PARTIDA_POS_QUENTE_TEMPO, valor6, false);
                }
                // ETPS above 20 becomes 8. The ETPS time must be 1..10 and otherwise becomes 5.
                if (valor8 > 20) {
                    valor8 = 8;
                    motorMapa.set(MapaEnum.B1_INJ_AUX_PARTIDA2_ETPS, valor8, false);
                }
                if (valor9 > 10 || valor9 < 1) {
                    valor9 = 5;
                    motorMapa.set(MapaEnum.B1_INJ_AUX_PARTIDA2_ETPS_TEMPO, valor9, false);
                }
                // The screen flag keeps only 0 and turns any other value into 1, the reverse of
                // the usual 0/1 checks.
                if (valor10 != 0) {
                    valor10 = 1;
                    motorMapa.set(MapaEnum.B2_INJ_GASOLINA_TELA, valor10, false);
                }
                if (valor11 > 49) {
                    valor11 = 5;
                    motorMapa.set(MapaEnum.B2_INJ_GASOLINA_INICIO_TEMPERATURA, valor11, false);
                }
                if (valor12 > 100) {
                    valor12 = 40;
                    motorMapa.set(MapaEnum.B2_INJ_GASOLINA_INICIO_TEMPO, valor12, false);
                }
                // The end temperature must exceed the start temperature. An invalid end first
                // becomes 25, and if that is still not above the start, it becomes start + 1.
                // Example: start 30 and end 10 gives 10 < 31, so end becomes 25; 25 < 31, so end
                // becomes 31. The start is capped at 49, so the end never needs more than 50.
                if (valor80 < valor11 + 1) {
                    valor80 = 25;
                    motorMapa.set(MapaEnum.B2_INJ_GASOLINA_FIM_TEMPERATURA, valor80, false);
                }
                if (valor80 < valor11 + 1) {
                    valor80 = valor11 + 1;
                    motorMapa.set(MapaEnum.B2_INJ_GASOLINA_FIM_TEMPERATURA, valor80, false);
                }
                if (valor81 > 100) {
                    valor81 = 10;
                    motorMapa.set(MapaEnum.B2_INJ_GASOLINA_FIM_TEMPO, valor81, false);
                }
                // Both flags are 0/1. The automatic pulse temperature has window 10..110 with
                // default 60, and the pulse count has window 1..20 with default 1.
                if (valor15 != 1) {
                    valor15 = 0;
                    motorMapa.set(MapaEnum.B1_FLAG_PULSAR_BICOS_TELA_LIG_DESLIG, valor15, false);
                }
                if (valor16 != 1) {
                    valor16 = 0;
                    motorMapa.set(MapaEnum.B2_AUX_PARTIDA3_PULSAR_BICOS_AUTO_LIG_DESLIG, valor16, false);
                }
                if (valor17 < 10 || valor17 > 110) {
                    valor17 = 60;
                    motorMapa.set(MapaEnum.B2_AUX_PARTIDA3_PULSAR_BICOS_AUTO_TEMP, valor17, false);
                }
                if (valor18 < 1 || valor18 > 20) {
                    valor18 = 1;
                    motorMapa.set(MapaEnum.B2_AUX_PARTIDA3_PULSAR_BICOS_AUTO_PULSOS, valor18, false);
                }

                // QUENTE gets a floor of 1. FRIO outside 1..254 copies QUENTE, clipped to 254. For
                // example, QUENTE 300 with FRIO 0 stores FRIO 254.
                valor = (int) motorMapa.get(MapaEnum.B1_INJ_AUX_PULSAR_BICOS_QUENTE_MS, false);
                valor2 = (int) motorMapa.get(MapaEnum.B0_INJ_AUX_PULSAR_BICOS_FRIO_MS, false);

                if (valor < 1) {
                    valor = 1;
                    motorMapa.set(MapaEnum.B1_INJ_AUX_PULSAR_BICOS_QUENTE_MS, valor, false);
                }
                if (valor2 < 1 || valor2 > 254) {
                    valor2 = valor;
                    if (valor2 > 254) {
                        valor2 = 254;
                    }
                    motorMapa.set(MapaEnum.B0_INJ_AUX_PULSAR_BICOS_FRIO_MS, valor2, false);
                }

                // Powershift
                valor = (int) motorMapa.get(MapaEnum.B2_POWERSHIFT_GEAR_LIG_DESLIG, false);
                // The flag and INVERTIDO are 0/1. TPS resets to 30 above 100, and RPM has window
                // 10..160 with default 30. The fuel correction has only a floor of 45 with default
                // 125. The three time fields use 1..100 with defaults 50, 12 and 10, and QTDE_IGN
                // resets to 0 above 10.
                valor2 = (int) motorMapa.get(MapaEnum.B2_POWERSHIFT_GEAR_TPS_MIN, false);
                valor3 = (int) motorMapa.get(MapaEnum.B2_POWERSHIFT_GEAR_RPM_MIN, false);
                valor4 = (int) motorMapa.get(MapaEnum.B2_POWERSHIFT_GEAR_TEMPO_CORTE, false);
                valor5 = (int) motorMapa.get(MapaEnum.B2_POWERSHIFT_GEAR_CORR_COMB, false);
                valor6 = (int) motorMapa.get(MapaEnum.B2_POWERSHIFT_GEAR_CORR_TEMPO, false);
                valor8 = (int) motorMapa.get(MapaEnum.B2_POWERSHIFT_GEAR_BOTAO_SOLTO, false);
                valor9 = (int) motorMapa.get(MapaEnum.B2_POWERSHIFT_GEAR_INVERTIDO, false);
                valor10 = (int) motorMapa.get(MapaEnum.B2_POWERSHIFT_QTDE_IGN, false);

                if (valor != 1) {
                    valor = 0;
                    motorMapa.set(MapaEnum.B2_POWERSHIFT_GEAR_LIG_DESLIG, valor, false);
                }
                if (valor2 > 100) {
                    valor2 = 30;
                    motorMapa.set(MapaEnum.B2_POWERSHIFT_GEAR_TPS_MIN, valor2, false);
                }
                if (valor3 < 10 || valor3 > 160) {
                    valor3 = 30;
                    motorMapa.set(MapaEnum.B2_POWERSHIFT_GEAR_RPM_MIN, valor3, false);
                }
                if (valor4 < 1 || valor4 > 100) {
                    valor4 = 50;
                    motorMapa.set(MapaEnum.B2_POWERSHIFT_GEAR_TEMPO_CORTE, valor4, false);
                }
                if (valor5 < 45) {
                    valor5 = 125;
                    motorMapa.set(MapaEnum.B2_POWERSHIFT_GEAR_CORR_COMB, valor5, false);
                }
                if (valor6 < 1 || valor6 > 100) {
                    valor6 = 12;
                    motorMapa.set(MapaEnum.B2_POWERSHIFT_GEAR_CORR_TEMPO, valor6, false);
                }
                if (valor8 < 1 || valor8 > 100) {
                    valor8 = 10;
                    motorMapa.set(MapaEnum.B2_POWERSHIFT_GEAR_BOTAO_SOLTO, valor8, false);
                }
                if (valor9 != 1) {
                    valor9 = 0;
                    motorMapa.set(MapaEnum.B2_POWERSHIFT_GEAR_INVERTIDO, valor9, false);
                }
                if (valor10 > 10) {
                    valor10 = 0;
                    motorMapa.set(MapaEnum.B2_POWERSHIFT_QTDE_IGN, valor10, false);
                }

                // 3Step2
                valor = (int) motorMapa.get(MapaEnum.B1_3STEP2_ARRANCADA_TEMPO_PERMANECIA, false);
                // Each value above 200 resets to 0.
                valor2 = (int) motorMapa.get(MapaEnum.B1_3STEP2_ARRANCADA_TEMPO_DECAIMENTO, false);

                if (valor > 200) {
                    valor = 0;
                    motorMapa.set(MapaEnum.B1_3STEP2_ARRANCADA_TEMPO_PERMANECIA, valor, false);
                }
                if (valor2 > 200) {
                    valor2 = 0;
                    motorMapa.set(MapaEnum.B1_3STEP2_ARRANCADA_TEMPO_DECAIMENTO, valor2, false);
                }

                // These are written on every run regardless of what was stored: LARGADA_CORTE_T1
                // is set to 0 and LARGADA_CORTE_RPM8 copies B2_LIMITADOR_RPM_CORTE.
                valor = 0;
                motorMapa.set(MapaEnum.B1_LARGADA_CORTE_T1, valor, false);
                valor2 = (int) motorMapa.get(MapaEnum.B2_LIMITADOR_RPM_CORTE);
                motorMapa.set(MapaEnum.B1_LARGADA_CORTE_RPM8, valor2);

                // Boost PWM
                valor = (int) motorMapa.get(MapaEnum.B2_BOOST_PWM_LIG_DESLIG, false);
                // MODO has two states: only VELOCIDADE is kept and anything else becomes ROTACAO.
                // This keeps the values() lookup in checkLinhaRpmBoostPwm inside the array.
                valor2 = (int) motorMapa.get(MapaEnum.B2_BOOST_PWM_ACIONAR, false);
                valor3 = (int) motorMapa.get(MapaEnum.B2_BOOST_PWM_PROGRESSIVO_TPS, false);
                valor4 = (int) motorMapa.get(MapaEnum.B2_BOOST_PWM_FREQUENCIA, false);
                valor5 = (int) motorMapa.get(MapaEnum.B2_BOOST_PWM_MODO, false);
                valor6 = (int) motorMapa.get(MapaEnum.B2_BOOST_PWM_FIXO_LIG_DESLIG, false);
                valor8 = (int) motorMapa.get(MapaEnum.B2_BOOST_PWM_BURNOUT, false);
                valor9 = (int) motorMapa.get(MapaEnum.B2_BOOST_PWM_ARRANCADA, false);

                if (valor != 1) {
                    valor = 0;
                    motorMapa.set(MapaEnum.B2_BOOST_PWM_LIG_DESLIG, valor, false);
                }
                if (valor2 != 1) {
                    valor2 = 0;
                    motorMapa.set(MapaEnum.B2_BOOST_PWM_ACIONAR, valor2, false);
                }
                if (valor3 != 1) {
                    valor3 = 0;
                    motorMapa.set(MapaEnum.B2_BOOST_PWM_PROGRESSIVO_TPS, valor3, false);
                }
                if (valor4 < 1 || valor4 > 10) {
                    valor4 = 1;
                    motorMapa.set(MapaEnum.B2_BOOST_PWM_FREQUENCIA, valor4, false);
                }
                if (valor5 != ModoBoostPwmEnum.VELOCIDADE.ordinal()) {
                    valor5 = ModoBoostPwmEnum.ROTACAO.ordinal();
                    motorMapa.set(MapaEnum.B2_BOOST_PWM_MODO, valor5, false);
                }
                // FIXO_LIG_DESLIG uses the 5/10 pair. BURNOUT and ARRANCADA reset to 0 above 100.
                if (valor6 != 10) {
                    valor6 = 5;
                    motorMapa.set(MapaEnum.B2_BOOST_PWM_FIXO_LIG_DESLIG, valor6, false);
                }
                if (valor8 > 100) {
                    valor8 = 0;
                    motorMapa.set(MapaEnum.B2_BOOST_PWM_BURNOUT, valor8, false);
                }
                if (valor9 > 100) {
                    valor9 = 0;
                    motorMapa.set(MapaEnum.B2_BOOST_PWM_ARRANCADA, valor9, false);
                }
                // Faixa valida do eixo (rotacao ou velocidade)
                valor = 5;
                // Axis window for point i: RPM mode allows 5..151 + i and speed mode allows 0..246
                // + i. These are the same caps that checkLinhaRpmBoostPwm applies.
                valor2 = 151;
                if (valor5 == ModoBoostPwmEnum.VELOCIDADE.ordinal()) {
                    valor = 0;
                    valor2 = 246; // (250-4)
                }
                // Any point whose axis value falls outside the window, or whose duty is above 100,
                // replaces all ten duty/axis pairs with a fixed table and stops the scan. That
                // table has axis values 20 to 65 in steps of 5 and duty falling from 100 to 0, and
                // it fits both windows.
                for (int i = 0; i < 10; i++) {
                    MapaEnum nt_duty = MapaEnum.valueOf("B2_BOOST_POR_PWM_DUTY_" + i);
                    MapaEnum nt_rpm = MapaEnum.valueOf("B2_BOOST_POR_PWM_RPM_" + i);
                    int duty = (int) motorMapa.get(nt_duty, false);
                    int rpm = (int) motorMapa.get(nt_rpm, false);
                    if (rpm < valor || rpm > valor2 + i || duty > 100) {
                        motorMapa.set(MapaEnum.B2_BOOST_POR_PWM_DUTY_0, 100, false);
                        motorMapa.set(MapaEnum.B2_BOOST_POR_PWM_RPM_0, 20, false);
                        motorMapa.set(MapaEnum.B2_BOOST_POR_PWM_DUTY_1, 100, false);
                        motorMapa.set(MapaEnum.B2_BOOST_POR_PWM_RPM_1, 25, false);
                        motorMapa.set(MapaEnum.B2_BOOST_POR_PWM_DUTY_2, 90, false);
                        motorMapa.set(MapaEnum.B2_BOOST_POR_PWM_RPM_2, 30, false);
                        motorMapa.set(MapaEnum.B2_BOOST_POR_PWM_DUTY_3, 80, false);
                        motorMapa.set(MapaEnum.B2_BOOST_POR_PWM_RPM_3, 35, false);
                        motorMapa.set(MapaEnum.B2_BOOST_POR_PWM_DUTY_4, 75, false);
                        motorMapa.set(MapaEnum.B2_BOOST_POR_PWM_RPM_4, 40, false);
                        motorMapa.set(MapaEnum.B2_BOOST_POR_PWM_DUTY_5, 70, false);
                        motorMapa.set(MapaEnum.B2_BOOST_POR_PWM_RPM_5, 45, false);
                        motorMapa.set(MapaEnum.B2_BOOST_POR_PWM_DUTY_6, 55, false);
                        motorMapa.set(MapaEnum.B2_BOOST_POR_PWM_RPM_6, 50, false);
                        motorMapa.set(MapaEnum.B2_BOOST_POR_PWM_DUTY_7, 40, false);
                        motorMapa.set(MapaEnum.B2_BOOST_POR_PWM_RPM_7, 55, false);
                        motorMapa.set(MapaEnum.B2_BOOST_POR_PWM_DUTY_8, 30, false);
                        motorMapa.set(MapaEnum.B2_BOOST_POR_PWM_RPM_8, 60, false);
                        motorMapa.set(MapaEnum.B2_BOOST_POR_PWM_DUTY_9, 0, false);
                        motorMapa.set(MapaEnum.B2_BOOST_POR_PWM_RPM_9, 65, false);
                        break;
                    }
                }
                // This runs whether or not the table was reset. It caps each point and forces a
                // strictly rising axis.
                checkLinhaRpmBoostPwm(motorMapa);

                // Injetor Individual
                valor = (int) motorMapa.get(MapaEnum.B2_INJ_CORR_INDIVIDUAL_LIG_DESLIG, false);// Checar se esta
                                                                                               // ativado
                if (valor != 1) {
                    valor = 0;
                    motorMapa.set(MapaEnum.B2_INJ_CORR_INDIVIDUAL_LIG_DESLIG, valor, false);
                }
                // This is stricter than the lambda check above: the bank A output count must equal
                // the cylinder count exactly. For example, 4 cylinders with 2 outputs turns
                // individual correction off.
                if (qtd_saidas_injetores != config_cilindros // Checar se todos os cilindros estao com injetores ativos
                        || ordemIgnicao == FiringOrderEnum.FIRING_ORDER_NAO_CONFIGURADA.getCodigo()) { // Checar se a ordem de ignicao esta configurada
                    valor = 0;
                    motorMapa.set(MapaEnum.B2_INJ_CORR_INDIVIDUAL_LIG_DESLIG, valor, false);
                }
                // There are 16 rows of five columns. Each cell outside 65..185 becomes 125, and
                // all five cells of each row are written back whether or not they changed.
                for (int i = 0; i < 16; i++) {
                    int valor1 = (int) motorMapa.get(MapaEnum.B2_INJ_CORR_INDIVIDUAL_1, i, false);// Injetor Individual 1
                    valor2 = (int) motorMapa.get(MapaEnum.B2_INJ_CORR_INDIVIDUAL_2, i, false);// Injetor Individual 2
                    valor3 = (int) motorMapa.get(MapaEnum.B2_INJ_CORR_INDIVIDUAL_3, i, false);// Injetor Individual 3
                    valor4 = (int) motorMapa.get(MapaEnum.B2_INJ_CORR_INDIVIDUAL_4, i, false);// Injetor Individual 4
                    valor5 = (int) motorMapa.get(MapaEnum.B2_INJ_CORR_INDIVIDUAL_5, i, false);// Injetor Individual 5
                    if (valor1 < 65 || valor1 > 185) {
                        valor1 = 125;
                    }
                    if (valor2 < 65 || valor2 > 185) {
                        valor2 = 125;
                    }
                    if (valor3 < 65 || valor3 > 185) {
                        valor3 = 125;
                    }
                    if (valor4 < 65 || valor4 > 185) {
                        valor4 = 125;
                    }
                    if (valor5 < 65 || valor5 > 185) {
                        valor5 = 125;
                    }
                    motorMapa.set(MapaEnum.B2_INJ_CORR_INDIVIDUAL_1, valor1, i, false);
                    motorMapa.set(MapaEnum.B2_INJ_CORR_INDIVIDUAL_2, valor2, i, false);
                    motorMapa.set(MapaEnum.B2_INJ_CORR_INDIVIDUAL_3, valor3, i, false);
                    motorMapa.set(MapaEnum.B2_INJ_CORR_INDIVIDUAL_4, valor4, i, false);
                    motorMapa.set(MapaEnum.B2_INJ_CORR_INDIVIDUAL_5, valor5, i, false);
                }
                // Avancar/Recuar Injecao
                valor = (int) motorMapa.get(MapaEnum.B2_INJ_AVANCO_LIG_DESLIG, false);// Checar se esta ativado
                // Both flags are 0/1.
                valor2 = (int) motorMapa.get(MapaEnum.B2_INJ_AVANCO_ABERTURA_FECHAMENTO, false);// Tipo de abertura
                if (valor != 1) {
                    valor = 0;
                    motorMapa.set(MapaEnum.B2_INJ_AVANCO_LIG_DESLIG, valor, false);
                }
                if (valor2 != 1) {
                    valor2 = 0;
                    motorMapa.set(MapaEnum.B2_INJ_AVANCO_ABERTURA_FECHAMENTO, valor2, false);
                }
                // If any of the 16 degree entries is above 720, the whole row is replaced with a
                // falling default from 390 down to 250 and the scan stops. Lower values, 0
                // included, pass.
                for (int i = 0; i < 16; i++) {
                    valor3 = (int) motorMapa.get(MapaEnum.B3_INJ_AVANCO_GRAUS, i, false);// Graus de avanco
                    if (valor3 > 720) {
                        motorMapa.set(MapaEnum.B3_INJ_AVANCO_GRAUS, 390, 0, false);
                        motorMapa.set(MapaEnum.B3_INJ_AVANCO_GRAUS, 385, 1, false);
                        motorMapa.set(MapaEnum.B3_INJ_AVANCO_GRAUS, 380, 2, false);
                        motorMapa.set(MapaEnum.B3_INJ_AVANCO_GRAUS, 370, 3, false);
                        motorMapa.set(MapaEnum.B3_INJ_AVANCO_GRAUS, 350, 4, false);
                        motorMapa.set(MapaEnum.B3_INJ_AVANCO_GRAUS, 330, 5, false);
                        motorMapa.set(MapaEnum.B3_INJ_AVANCO_GRAUS, 320, 6, false);
                        motorMapa.set(MapaEnum.B3_INJ_AVANCO_GRAUS, 315, 7, false);
                        motorMapa.set(MapaEnum.B3_INJ_AVANCO_GRAUS, 310, 8, false);
                        motorMapa.set(MapaEnum.B3_INJ_AVANCO_GRAUS, 305, 9, false);
                        motorMapa.set(MapaEnum.B3_INJ_AVANCO_GRAUS, 300, 10, false);
                        motorMapa.set(MapaEnum.B3_INJ_AVANCO_GRAUS, 290, 11, false);
                        motorMapa.set(MapaEnum.B3_INJ_AVANCO_GRAUS, 280, 12, false);
                        motorMapa.set(MapaEnum.B3_INJ_AVANCO_GRAUS, 270, 13, false);
                        motorMapa.set(MapaEnum.B3_INJ_AVANCO_GRAUS, 260, 14, false);
                        motorMapa.set(MapaEnum.B3_INJ_AVANCO_GRAUS, 250, 15, false);
                        break;
                    }
                }
                // Nivel Combustivel
                valor = (int) motorMapa.get(MapaEnum.B3_CALIB_NIVEL_COMB_PULL_UP, false);// Pull Up
                // PULL_UP keeps only 0 and otherwise becomes 1. LITROS_PORCENTAGEM keeps only 1
                // and otherwise becomes 0. VELOCIDADE above 250 becomes 100.
                valor2 = (int) motorMapa.get(MapaEnum.B3_CALIB_NIVEL_COMB_LITROS_PORCENTAGEM, false);// Litros ou
                                                                                                     // Porcentagem
                valor3 = (int) motorMapa.get(MapaEnum.B3_CALIB_NIVEL_COMB_VELOCIDADE, false);// Velocidade Combustivel
                if (valor != 0) {
                    valor = 1;
                    motorMapa.set(MapaEnum.B3_CALIB_NIVEL_COMB_PULL_UP, valor, false);
                }
                if (valor2 != 1) {
                    valor2 = 0;
                    motorMapa.set(MapaEnum.B3_CALIB_NIVEL_COMB_LITROS_PORCENTAGEM, valor2, false);
                }
                if (valor3 > 250) {
                    valor3 = 100;
                    motorMapa.set(MapaEnum.B3_CALIB_NIVEL_COMB_VELOCIDADE, valor3, false);
                }
                // checkLinhaNivelCombustivel repairs the litre row in place and reports whether it
                // changed anything. On any change the whole calibration is replaced by defaults,
                // including the voltage row and the three flags, so its own repairs do not
                // survive.
                if (checkLinhaNivelCombustivel(motorMapa)) {
                    loadPadraoNivelCombustivel(motorMapa);
                }

                // Checar Mapa Configurado
                valor = (int) motorMapa.get(MapaEnum.B0_CHECK_MAPA_CONFIGURADO);
                // Any earlier repair that wrote 0 sends this into the error branch. On success, a
                // B2_STEP_CONFIG_PRODUTO of 1 is cleared to 0 and other values are left alone. On
                // error, any non-zero value is normalised to 1 and 0 stays 0.
                valor2 = (int) motorMapa.get(MapaEnum.B2_STEP_CONFIG_PRODUTO);
                if (valor == 51) { // CHECK OK
                    if (valor2 == 1) {
                        valor2 = 0;
                        motorMapa.set(MapaEnum.B2_STEP_CONFIG_PRODUTO, valor2);
                    }
                } else { // CHECK ERRO
                    if (valor2 != 0) {
                        valor2 = 1;
                        motorMapa.set(MapaEnum.B2_STEP_CONFIG_PRODUTO, valor2);
                    }
                }

                // The shared listener is unregistered here. This return is the only way out of the
                // nested learning loops.
                motorMapa.getListenersGlobais().remove(eventoAleracao);
                return;
            }
        }
    }

    private static final int QTDE_SAIDAS_INJETORES_FUEL_POWER_PRO = 2;
    private static final int QTDE_SAIDAS_INJETORES_BOX = 5;
    /**
     * This is the upper bound for each entry of B0_INJ_MAP_A/B and B0_INJ_TPS_A/B while the
     * injection map is 2D.
     */
    private static final int LIMITE_TEMPO_INJ = 30000;
    private static final int POSICOES_MAPA_MAP = 65;
    private static final int POSICAO_ASPIRADO_MAPA_MAP = 23;
    private static final int POSICAO_0BAR_MAPA_MAP = 19;

	//---------------------------------------------------------------------------------------------------------------//
	/**
	 * Marks as not configured every input (1 to 7) currently set to the given input type.
	 */
	private void cancelarConfigEntrada(int tipoEntrada, MotorMapa motorMapa)
	{
		// Reads all seven input slots: inputs 1 to 3 are B0 fields and inputs 4 to 7 are B2
		// fields. Every slot equal to tipoEntrada is cleared, so a type assigned to several inputs
		// is removed from all of them.
		int entrada1 = (int) motorMapa.get(MapaEnum.B0_CONFIG_ENTRADA_1);
		int entrada2 = (int) motorMapa.get(MapaEnum.B0_CONFIG_ENTRADA_2);
		int entrada3 = (int) motorMapa.get(MapaEnum.B0_CONFIG_ENTRADA_3);
		int entrada4 = (int) motorMapa.get(MapaEnum.B2_ENTRADAS_4);
		int entrada5 = (int) motorMapa.get(MapaEnum.B2_ENTRADAS_5);
		int entrada6 = (int) motorMapa.get(MapaEnum.B2_ENTRADAS_6);
		int entrada7 = (int) motorMapa.get(MapaEnum.B2_ENTRADAS_7);

		if (entrada1 == tipoEntrada)
		{
			entrada1 = EntradaEnum.E_NAO_CONFIGURADA.ordinal();
		}

		if (entrada2 == tipoEntrada)
		{
			entrada2 = EntradaEnum.E_NAO_CONFIGURADA.ordinal();
		}

		if (entrada3 == tipoEntrada)
		{
			entrada3 = EntradaEnum.E_NAO_CONFIGURADA.ordinal();
		}

		if (entrada4 == tipoEntrada)
		{
			entrada4 = EntradaEnum.E_NAO_CONFIGURADA.ordinal();
		}

		if (entrada5 == tipoEntrada)
		{
			entrada5 = EntradaEnum.E_NAO_CONFIGURADA.ordinal();
		}

		if (entrada6 == tipoEntrada)
		{
			entrada6 = EntradaEnum.E_NAO_CONFIGURADA.ordinal();
		}

		if (entrada7 == tipoEntrada)
		{
			entrada7 = EntradaEnum.E_NAO_CONFIGURADA.ordinal();
		}

		// All seven slots are written back, unchanged ones included.
		motorMapa.set(MapaEnum.B0_CONFIG_ENTRADA_1, entrada1);
		motorMapa.set(MapaEnum.B0_CONFIG_ENTRADA_2, entrada2);
		motorMapa.set(MapaEnum.B0_CONFIG_ENTRADA_3, entrada3);

		motorMapa.set(MapaEnum.B2_ENTRADAS_4, entrada4);
		motorMapa.set(MapaEnum.B2_ENTRADAS_5, entrada5);
		motorMapa.set(MapaEnum.B2_ENTRADAS_6, entrada6);
		motorMapa.set(MapaEnum.B2_ENTRADAS_7, entrada7);
	}
	//---------------------------------------------------------------------------------------------------------------//
	/**
	 * Resets the settings that the map's ECU model does not support, then runs the rounding pass.
	 */
	private void checkBloqueiosPorModulo(MotorMapa motorMapa)
	{
		// These values are read once at the start and each branch compares and rewrites them for
		// its model. A model not named below, such as BOX_INJECT, gets only the rounding pass at
		// the end.
		int cilindros = (int) motorMapa.get(MapaEnum.B0_CONFIG_CILINDROS);
		int modoIgnicao = (int) motorMapa.get(MapaEnum.B0_CONFIG_MODO_IGNICAO);
		int ventoinhaAuxRef = (int) motorMapa.get(MapaEnum.B2_VENTOINHA_AUX_REFERENCIA, false);
		int qtdeSondaInstalada = (int) motorMapa.get(MapaEnum.B2_WIDEBAND_EGT_QTDE_INSTALADA);
		int mapaCorrecaoInj = (int) motorMapa.get(MapaEnum.B2_INJ_CORR_SONDA_PRINCIPAL);
		int mapaEtpsQtdeModulos = (int) motorMapa.get(MapaEnum.B2_MAPA_ETPS_QTDE_MODULOS);
		int largadaTipo = (int) motorMapa.get(MapaEnum.B2_LARGADA_TIPO, false);
		int tipoSolenBoosterCtrl = (int) motorMapa.get(MapaEnum.B2_BOOSTER_MODO_CONTROLE);

		//---------------------------------------------------------------------------------------------------------------//
		ModeloECU modeloECU = motorMapa.getModeloECU();

		// FUEL_INJECT has the most restrictions: both maps become 2D, and the cylinder count,
		// ignition mode, booster and largada modes, inputs, outputs, sonda and ETPS counts and
		// several features are narrowed.
		if (modeloECU == ModeloECU.FUEL_INJECT)
		{
			int modoMapaInjetor = ModoMapaInjecaoIgnicao.MAPA_2D.ordinal();
			motorMapa.set(MapaEnum.B2_CONFIG2_MAPA_INJ_3D_2D, modoMapaInjetor);

			int modoMapaIgnicao = ModoMapaInjecaoIgnicao.MAPA_2D.ordinal();
			motorMapa.set(MapaEnum.B2_CONFIG2_MAPA_IGN_3D_2D, modoMapaIgnicao);

			// 3 and 5 cylinders become 4 and B0_CHECK_MAPA_CONFIGURADO is cleared. Other counts
			// are left for executar's own cylinder check.
			if (cilindros == 3 || cilindros == 5)
			{
				cilindros = 4;
				motorMapa.set(MapaEnum.B0_CONFIG_CILINDROS, cilindros);
				motorMapa.set(MapaEnum.B0_CHECK_MAPA_CONFIGURADO, 0);
			}

			// Sequential ignition becomes IGN_CENTELHA_PERDIDA and B0_CHECK_MAPA_CONFIGURADO is
			// cleared.
			if (modoIgnicao == ModoIgnicaoEnum.IGN_SEQUENCIAL.ordinal())
			{
				modoIgnicao = ModoIgnicaoEnum.IGN_CENTELHA_PERDIDA.ordinal();

				motorMapa.set(MapaEnum.B0_CONFIG_MODO_IGNICAO, modoIgnicao);
				motorMapa.set(MapaEnum.B0_CHECK_MAPA_CONFIGURADO, 0);
			}

			// Booster control by speed becomes POR_BOTAO_CORTE, and below, largada by speed
			// becomes POR_TEMPO.
			if (tipoSolenBoosterCtrl == SolenoideBoosterModoEnum.POR_VELOCIDADE.ordinal())
			{
				tipoSolenBoosterCtrl = SolenoideBoosterModoEnum.POR_BOTAO_CORTE.ordinal();

				motorMapa.set(MapaEnum.B2_BOOSTER_MODO_CONTROLE, tipoSolenBoosterCtrl);
			}

			if (largadaTipo == LargadaTipoEnum.POR_VELOCIDADE.ordinal())
			{
				largadaTipo = LargadaTipoEnum.POR_TEMPO.ordinal();
				
				motorMapa.set(MapaEnum.B2_LARGADA_TIPO, largadaTipo, false);
			}

			motorMapa.set(MapaEnum.B2_INJ_CORR_INDIVIDUAL_LIG_DESLIG, false);

			// Clears every input set to one of nine input types, then forces input 5 to E_TEMP_AR
			// and inputs 6 and 7 to not configured. The direct writes come after the clearing, so
			// they take effect.
			cancelarConfigEntrada(EntradaEnum.E_SENSOR_FASE.ordinal(), motorMapa);
			cancelarConfigEntrada(EntradaEnum.E_BOTAO_ALS.ordinal(), motorMapa);
			cancelarConfigEntrada(EntradaEnum.E_BOTAO_POWERSHIFT.ordinal(), motorMapa);
			cancelarConfigEntrada(EntradaEnum.E_BOTAO_POWERSHIFT_2STEP.ordinal(), motorMapa);
			cancelarConfigEntrada(EntradaEnum.E_BOTAO_VALET.ordinal(), motorMapa);
			cancelarConfigEntrada(EntradaEnum.E_VELOCIDADE_RODA.ordinal(), motorMapa);
			cancelarConfigEntrada(EntradaEnum.E_VELOCIDADE_RODA_2STEP.ordinal(), motorMapa);
			cancelarConfigEntrada(EntradaEnum.E_RPM_AUX_1.ordinal(), motorMapa);
			cancelarConfigEntrada(EntradaEnum.E_NIVEL_COMBUSTIVEL.ordinal(), motorMapa);

			motorMapa.set(MapaEnum.B2_ENTRADAS_5, EntradaEnum.E_TEMP_AR.ordinal());
			motorMapa.set(MapaEnum.B2_ENTRADAS_6, EntradaEnum.E_NAO_CONFIGURADA.ordinal());
			motorMapa.set(MapaEnum.B2_ENTRADAS_7, EntradaEnum.E_NAO_CONFIGURADA.ordinal());

			// Outputs 7 and 8 and injector outputs 3 to 5 are unassigned. checkSaidasInjetores
			// later reassigns injector slots from the bank counts, which are at most 2 for this
			// model.
			motorMapa.set(MapaEnum.B0_CONFIG_SAIDA_7, SaidaEnum.S_NAO_CONFIGURADA.ordinal());
			motorMapa.set(MapaEnum.B0_CONFIG_SAIDA_8, SaidaEnum.S_NAO_CONFIGURADA.ordinal());

			motorMapa.set(MapaEnum.B2_CONFIG2_INJETORES_3, SaidaEnum.S_NAO_CONFIGURADA.ordinal());
			motorMapa.set(MapaEnum.B2_CONFIG2_INJETORES_4, SaidaEnum.S_NAO_CONFIGURADA.ordinal());
			motorMapa.set(MapaEnum.B2_CONFIG2_INJETORES_5, SaidaEnum.S_NAO_CONFIGURADA.ordinal());

			// The aux fan reference is limited to engine or air temperature here. executar's later
			// check accepts two more inputs, but they cannot appear after this for this model.
			if (ventoinhaAuxRef != EntradaEnum.E_TEMP_MOTOR.ordinal() && ventoinhaAuxRef != EntradaEnum.E_TEMP_AR.ordinal())
			{
				ventoinhaAuxRef = EntradaEnum.E_TEMP_MOTOR.ordinal();
				motorMapa.set(MapaEnum.B2_VENTOINHA_AUX_REFERENCIA, ventoinhaAuxRef, false);
			}

			motorMapa.set(MapaEnum.B2_BOOST_PWM_MODO, ModoBoostPwmEnum.ROTACAO.ordinal());
			motorMapa.set(MapaEnum.B2_MAPA_ALS_LIG_DESLIG, false);
			motorMapa.set(MapaEnum.B2_POWERSHIFT_GEAR_LIG_DESLIG, false);
			motorMapa.set(MapaEnum.B2_FLAG_LIMITADOR_VALET_LIG_DESLIG, false);

			// The sonda count, the principal sonda and the ETPS module count are each capped at 1.
			// Lower values pass unchanged.
			if (qtdeSondaInstalada > 1)
			{
				qtdeSondaInstalada = 1;

				motorMapa.set(MapaEnum.B2_WIDEBAND_EGT_QTDE_INSTALADA, qtdeSondaInstalada);
			}

			if (mapaCorrecaoInj > 1)
			{
				mapaCorrecaoInj = 1;

				motorMapa.set(MapaEnum.B2_INJ_CORR_SONDA_PRINCIPAL, mapaCorrecaoInj);
			}

			if (mapaEtpsQtdeModulos > 1)
			{
				mapaEtpsQtdeModulos = 1;

				motorMapa.set(MapaEnum.B2_MAPA_ETPS_QTDE_MODULOS, mapaEtpsQtdeModulos);
			}

			// The wide digital datalogger channels 2 to 8 are switched off.
			motorMapa.set(MapaEnum.B3_FLAG_DATALOGGER_CANAL_WIDE_DIGITAL2, false);
			motorMapa.set(MapaEnum.B3_FLAG_DATALOGGER_CANAL_WIDE_DIGITAL3, false);
			motorMapa.set(MapaEnum.B3_FLAG_DATALOGGER_CANAL_WIDE_DIGITAL4, false);
			motorMapa.set(MapaEnum.B3_FLAG_DATALOGGER_CANAL_WIDE_DIGITAL5, false);
			motorMapa.set(MapaEnum.B3_FLAG_DATALOGGER_CANAL_WIDE_DIGITAL6, false);
			motorMapa.set(MapaEnum.B3_FLAG_DATALOGGER_CANAL_WIDE_DIGITAL7, false);
			motorMapa.set(MapaEnum.B3_FLAG_DATALOGGER_CANAL_WIDE_DIGITAL8, false);
		}
		else if (modeloECU == ModeloECU.POWER_INJECT || modeloECU == ModeloECU.POWER_INJECT_LCD)
		{
			// POWER_INJECT and POWER_INJECT_LCD share a smaller set of restrictions: 2D maps,
			// individual correction off, five input types cleared, inputs 6 and 7 and injector
			// outputs 3 to 5 unassigned, booster-by-speed replaced, boost PWM by RPM, and the
			// valet flag off. Cylinders and ignition mode are left as they are.
			int modoMapaInjetor = ModoMapaInjecaoIgnicao.MAPA_2D.ordinal();
			motorMapa.set(MapaEnum.B2_CONFIG2_MAPA_INJ_3D_2D, modoMapaInjetor);

			int modoMapaIgnicao = ModoMapaInjecaoIgnicao.MAPA_2D.ordinal();
			motorMapa.set(MapaEnum.B2_CONFIG2_MAPA_IGN_3D_2D, modoMapaIgnicao);

			motorMapa.set(MapaEnum.B2_INJ_CORR_INDIVIDUAL_LIG_DESLIG, false);

			cancelarConfigEntrada(EntradaEnum.E_BOTAO_VALET.ordinal(), motorMapa);
			cancelarConfigEntrada(EntradaEnum.E_VELOCIDADE_RODA.ordinal(), motorMapa);
			cancelarConfigEntrada(EntradaEnum.E_VELOCIDADE_RODA_2STEP.ordinal(), motorMapa);
			cancelarConfigEntrada(EntradaEnum.E_RPM_AUX_1.ordinal(), motorMapa);
			cancelarConfigEntrada(EntradaEnum.E_NIVEL_COMBUSTIVEL.ordinal(), motorMapa);

			motorMapa.set(MapaEnum.B2_ENTRADAS_6, EntradaEnum.E_NAO_CONFIGURADA.ordinal());
			motorMapa.set(MapaEnum.B2_ENTRADAS_7, EntradaEnum.E_NAO_CONFIGURADA.ordinal());

			motorMapa.set(MapaEnum.B2_CONFIG2_INJETORES_3, SaidaEnum.S_NAO_CONFIGURADA.ordinal());
			motorMapa.set(MapaEnum.B2_CONFIG2_INJETORES_4, SaidaEnum.S_NAO_CONFIGURADA.ordinal());
			motorMapa.set(MapaEnum.B2_CONFIG2_INJETORES_5, SaidaEnum.S_NAO_CONFIGURADA.ordinal());

			if (tipoSolenBoosterCtrl == SolenoideBoosterModoEnum.POR_VELOCIDADE.ordinal())
			{
				tipoSolenBoosterCtrl = SolenoideBoosterModoEnum.POR_BOTAO_CORTE.ordinal();

				motorMapa.set(MapaEnum.B2_BOOSTER_MODO_CONTROLE, tipoSolenBoosterCtrl);
			}

			motorMapa.set(MapaEnum.B2_BOOST_PWM_MODO, ModoBoostPwmEnum.ROTACAO.ordinal());
			motorMapa.set(MapaEnum.B2_FLAG_LIMITADOR_VALET_LIG_DESLIG, false);
		}
		else if (modeloECU == ModeloECU.PRO_INJECT)
		{
			// PRO_INJECT gets only the 2D maps, individual correction off, inputs 6 and 7
			// unassigned, and injector outputs 3 to 5 unassigned.
			int modoMapaInjetor = ModoMapaInjecaoIgnicao.MAPA_2D.ordinal();
			motorMapa.set(MapaEnum.B2_CONFIG2_MAPA_INJ_3D_2D, modoMapaInjetor);

			int modoMapaIgnicao = ModoMapaInjecaoIgnicao.MAPA_2D.ordinal();
			motorMapa.set(MapaEnum.B2_CONFIG2_MAPA_IGN_3D_2D, modoMapaIgnicao);

			motorMapa.set(MapaEnum.B2_INJ_CORR_INDIVIDUAL_LIG_DESLIG, false);

			motorMapa.set(MapaEnum.B2_ENTRADAS_6, EntradaEnum.E_NAO_CONFIGURADA.ordinal());
			motorMapa.set(MapaEnum.B2_ENTRADAS_7, EntradaEnum.E_NAO_CONFIGURADA.ordinal());

			motorMapa.set(MapaEnum.B2_CONFIG2_INJETORES_3, SaidaEnum.S_NAO_CONFIGURADA.ordinal());
			motorMapa.set(MapaEnum.B2_CONFIG2_INJETORES_4, SaidaEnum.S_NAO_CONFIGURADA.ordinal());
			motorMapa.set(MapaEnum.B2_CONFIG2_INJETORES_5, SaidaEnum.S_NAO_CONFIGURADA.ordinal());
		}

		// This runs for every model after the model branch, so the rounding pass sees the
		// restricted values.
		new ArredondamentoMapa(motorMapa).processar();
	}
	//---------------------------------------------------------------------------------------------------------------//

    private void checkSaidasInjetores(MotorMapa motor) {
        // Settles the bank A and bank B output counts and modes first, then derives the injector
        // output slots from their total. The cylinder count read here already reflects any change
        // made by checkBloqueiosPorModulo.
        int modoInjecaoBancadaA = (int) motor.get(MapaEnum.B0_CONFIG_MODO_INJECAO);
        int numeroCilindros = (int) motor.get(MapaEnum.B0_CONFIG_CILINDROS);
        int qtdeSaidasBancadaA = (int) motor.get(MapaEnum.B2_CONFIG2_QTDE_SAIDAS_BANCADA_A);
        int qtdeSaidasBancadaB = (int) motor.get(MapaEnum.B2_CONFIG2_QTDE_SAIDAS_BANCADA_B);
        int modoBancadaB = (int) motor.get(MapaEnum.B0_CONFIG_MODO_BANCADA_B);
        ModeloECU modeloEcu = motor.getModeloECU();

        // The four injection-only models allow at most two bank A outputs and at most one output
        // per bank when bank B is independent.
        if (   modeloEcu == ModeloECU.FUEL_INJECT
                || modeloEcu == ModeloECU.POWER_INJECT
                || modeloEcu == ModeloECU.POWER_INJECT_LCD
                || modeloEcu == ModeloECU.PRO_INJECT) {
            // ECU INJEÇÃO
            // A bancada A tem 1 ou 2 saídas.
            if (qtdeSaidasBancadaA < 1 || qtdeSaidasBancadaA > 2) {
                qtdeSaidasBancadaA = 1;
                motor.set(MapaEnum.B2_CONFIG2_QTDE_SAIDAS_BANCADA_A, qtdeSaidasBancadaA);
            }

            // FUEL_INJECT and the POWER_INJECT pair accept only normal or alternating injection.
            // PRO_INJECT also accepts semi-sequential.
            if (modeloEcu == ModeloECU.FUEL_INJECT
                    || modeloEcu == ModeloECU.POWER_INJECT
                    || modeloEcu == ModeloECU.POWER_INJECT_LCD) {
                if (   modoInjecaoBancadaA != ModoInjecaoEnum.INJ_NORMAL.ordinal()
                        && modoInjecaoBancadaA != ModoInjecaoEnum.INJ_ALTERNADA.ordinal()) {
                    modoInjecaoBancadaA = ModoInjecaoEnum.INJ_ALTERNADA.ordinal();
                    motor.set(MapaEnum.B0_CONFIG_MODO_INJECAO, modoInjecaoBancadaA);
                }
            } else {
                // Injeção SEQUENCIAL não é aceita.
                if (   modoInjecaoBancadaA != ModoInjecaoEnum.INJ_NORMAL.ordinal()
                        && modoInjecaoBancadaA != ModoInjecaoEnum.INJ_ALTERNADA.ordinal()
                        && modoInjecaoBancadaA != ModoInjecaoEnum.INJ_SEMI_SEQUENCIAL.ordinal()) {
                    modoInjecaoBancadaA = ModoInjecaoEnum.INJ_ALTERNADA.ordinal();
                    motor.set(MapaEnum.B0_CONFIG_MODO_INJECAO, modoInjecaoBancadaA);
                }
                // Injeção semi-sequencial exige 4 cilindros e
                // que a Bancada B não esteja no modo independente.
                if (   modoInjecaoBancadaA == ModoInjecaoEnum.INJ_SEMI_SEQUENCIAL.ordinal()
                        && (   numeroCilindros != 4
                        ||   modoBancadaB == ModoBancadaBEnum.B_INDEPENDENTE.ordinal())) {
                    modoInjecaoBancadaA = ModoInjecaoEnum.INJ_ALTERNADA.ordinal();
                    motor.set(MapaEnum.B0_CONFIG_MODO_INJECAO, modoInjecaoBancadaA);
                }
                // Para injeção semi sequencial, a quantidade de saídas é
                // pelo menos metade do número de cilindros
                if (   modoInjecaoBancadaA == ModoInjecaoEnum.INJ_SEMI_SEQUENCIAL.ordinal()
                        && qtdeSaidasBancadaA < (numeroCilindros / 2)) {
                    // Semi-sequential survives here only with 4 cylinders, so this always raises
                    // bank A to 4 / 2 = 2 outputs.
                    qtdeSaidasBancadaA = numeroCilindros / 2;
                    motor.set(MapaEnum.B2_CONFIG2_QTDE_SAIDAS_BANCADA_A, qtdeSaidasBancadaA);
                }
            }

            if (modoBancadaB == ModoBancadaBEnum.B_INDEPENDENTE.ordinal()) {
                // Bancada B independente usa o mesmo modo de injeção da bancada A
                // e uma saída em cada bancada.
                int modoInjecaoBancadaB = modoInjecaoBancadaA;
                qtdeSaidasBancadaA = 1;
                qtdeSaidasBancadaB = 1;
                motor.set(MapaEnum.B2_CONFIG2_MODO_INJECAO_BANCADA_B, modoInjecaoBancadaB);
                motor.set(MapaEnum.B2_CONFIG2_QTDE_SAIDAS_BANCADA_A, qtdeSaidasBancadaA);
                motor.set(MapaEnum.B2_CONFIG2_QTDE_SAIDAS_BANCADA_B, qtdeSaidasBancadaB);
            } else {
                // Outside independent mode, bank B ends unused with 0 outputs. Simultaneous mode
                // first sets bank A to 2 outputs.
                if (modoBancadaB == ModoBancadaBEnum.B_SIMULTANEO.ordinal()) {
                    qtdeSaidasBancadaA = 2;
                    motor.set(MapaEnum.B2_CONFIG2_QTDE_SAIDAS_BANCADA_A, qtdeSaidasBancadaA);
                }
                modoBancadaB = ModoBancadaBEnum.B_NAO_UTILIZADA.ordinal();
                qtdeSaidasBancadaB = 0;
                motor.set(MapaEnum.B0_CONFIG_MODO_BANCADA_B, modoBancadaB);
                motor.set(MapaEnum.B2_CONFIG2_QTDE_SAIDAS_BANCADA_B, qtdeSaidasBancadaB);
            }
        } else {
            // Demais modelos de ECU

            if (qtdeSaidasBancadaA < 1 || qtdeSaidasBancadaA > 5
                    // Acima de 2 saídas, a quantidade na bancada A
                    // não pode ser maior do que o número de cilindros.
                    || (qtdeSaidasBancadaA > 2
                    && qtdeSaidasBancadaA > numeroCilindros)) {
                qtdeSaidasBancadaA = 1;
                motor.set(MapaEnum.B2_CONFIG2_QTDE_SAIDAS_BANCADA_A, qtdeSaidasBancadaA);
            }

            // Acima de 2 saídas, a quantidade na bancada A deve ser igual ao
            // número de cilindros ou à metade dele.
            if (qtdeSaidasBancadaA > 2
                    && qtdeSaidasBancadaA * 2 != numeroCilindros
                    && qtdeSaidasBancadaA != numeroCilindros) {
                // Example: with 6 cylinders a count of 3 passes, since 3 * 2 = 6, while 4 fails
                // both tests and drops to 1.
                qtdeSaidasBancadaA = 1;
                motor.set(MapaEnum.B2_CONFIG2_QTDE_SAIDAS_BANCADA_A, qtdeSaidasBancadaA);
            }

            // Injeção sequencial não é aceita com mais que 5 cilindros.
            // Trocar o modo de injeção para alternada.
            if (   numeroCilindros > 5
                    && modoInjecaoBancadaA == ModoInjecaoEnum.INJ_SEQUENCIAL.ordinal()) {
                modoInjecaoBancadaA = ModoInjecaoEnum.INJ_ALTERNADA.ordinal();
                motor.set(MapaEnum.B0_CONFIG_MODO_INJECAO, modoInjecaoBancadaA);
            }

            // Semi-sequential raises bank A to at least half the cylinders, so 8 cylinders gives
            // 4. Sequential sets bank A to exactly the cylinder count, after the step above has
            // moved counts above 5 to alternating.
            if (modoInjecaoBancadaA == ModoInjecaoEnum.INJ_SEMI_SEQUENCIAL.ordinal()) {
                if (qtdeSaidasBancadaA < numeroCilindros / 2) {
                    qtdeSaidasBancadaA = numeroCilindros / 2;
                    motor.set(MapaEnum.B2_CONFIG2_QTDE_SAIDAS_BANCADA_A, qtdeSaidasBancadaA);
                }
            } else if (modoInjecaoBancadaA == ModoInjecaoEnum.INJ_SEQUENCIAL.ordinal()) {
                qtdeSaidasBancadaA = numeroCilindros;
                motor.set(MapaEnum.B2_CONFIG2_QTDE_SAIDAS_BANCADA_A, qtdeSaidasBancadaA);
            }

            if (qtdeSaidasBancadaA >= 5) {
                // Com 5 ou mais saídas na bancada A, a bancada B não é utilizada.
                modoBancadaB = ModoBancadaBEnum.B_NAO_UTILIZADA.ordinal();
                qtdeSaidasBancadaB = 0;
                motor.set(MapaEnum.B0_CONFIG_MODO_BANCADA_B, modoBancadaB);
                motor.set(MapaEnum.B2_CONFIG2_QTDE_SAIDAS_BANCADA_B, qtdeSaidasBancadaB);
            } else {
                if (modoBancadaB == ModoBancadaBEnum.B_INDEPENDENTE.ordinal()) {
                    // Na BancadaB independente, BancadaA + BancadaB tem no máximo 5 saídas.
                    if (qtdeSaidasBancadaB < 1
                            || qtdeSaidasBancadaA + qtdeSaidasBancadaB > 5) {
                        // Example: A = 3 and B = 3 sum to 6, which is above 5, so B becomes 1. B =
                        // 0 also becomes 1.
                        qtdeSaidasBancadaB = 1;
                        motor.set(MapaEnum.B2_CONFIG2_QTDE_SAIDAS_BANCADA_B, qtdeSaidasBancadaB);
                    }
                } else {
                    // Se a BancadaB estiver no modo simultaneo,
                    // Saídas A = 2. Bancada B não utilizada.
                    if (modoBancadaB == ModoBancadaBEnum.B_SIMULTANEO.ordinal()) {
                        qtdeSaidasBancadaA = 2;
                        motor.set(MapaEnum.B2_CONFIG2_QTDE_SAIDAS_BANCADA_A, qtdeSaidasBancadaA);
                    }
                    modoBancadaB = ModoBancadaBEnum.B_NAO_UTILIZADA.ordinal();
                    qtdeSaidasBancadaB = 0;
                    motor.set(MapaEnum.B0_CONFIG_MODO_BANCADA_B, modoBancadaB);
                    motor.set(MapaEnum.B2_CONFIG2_QTDE_SAIDAS_BANCADA_B, qtdeSaidasBancadaB);
                }
            }
        }

        // Slots 2 to 8 are read so that a slot not needed is cleared only if it still holds its
        // own injector letter. Slot 1 is always set to injector A.
        int injetor2 = (int) motor.get(MapaEnum.B2_CONFIG2_INJETORES_2);
        int injetor3 = (int) motor.get(MapaEnum.B2_CONFIG2_INJETORES_3);
        int injetor4 = (int) motor.get(MapaEnum.B2_CONFIG2_INJETORES_4);
        int injetor5 = (int) motor.get(MapaEnum.B2_CONFIG2_INJETORES_5);
        int injetor6 = (int) motor.get(MapaEnum.B2_CONFIG2_INJETORES_6);
        int injetor7 = (int) motor.get(MapaEnum.B2_CONFIG2_INJETORES_7);
        int injetor8 = (int) motor.get(MapaEnum.B2_CONFIG2_INJETORES_8);

        // The total number of outputs in use decides the slots: slot n gets the nth injector
        // letter when the total is at least n. Example: A = 2 and B = 1 gives 3, so slots 1 to 3
        // become A, B and C. Slot 4 holding S_INJETORES_D is cleared, but slot 4 holding any other
        // output keeps it.
        int qtdeUsada = qtdeSaidasBancadaA + qtdeSaidasBancadaB;

        int injetor1 = SaidaEnum.S_INJETORES_A.ordinal();

        if (qtdeUsada >= 2) {
            injetor2 = SaidaEnum.S_INJETORES_B.ordinal();
        } else if (injetor2 == SaidaEnum.S_INJETORES_B.ordinal()) {
            injetor2 = SaidaEnum.S_NAO_CONFIGURADA.ordinal();
        }
        if (qtdeUsada >= 3) {
            injetor3 = SaidaEnum.S_INJETORES_C.ordinal();
        } else if (injetor3 == SaidaEnum.S_INJETORES_C.ordinal()) {
            injetor3 = SaidaEnum.S_NAO_CONFIGURADA.ordinal();
        }
        if (qtdeUsada >= 4) {
            injetor4 = SaidaEnum.S_INJETORES_D.ordinal();
        } else if (injetor4 == SaidaEnum.S_INJETORES_D.ordinal()) {
            injetor4 = SaidaEnum.S_NAO_CONFIGURADA.ordinal();
        }
        if (qtdeUsada >= 5) {
            injetor5 = SaidaEnum.S_INJETORES_E.ordinal();
        } else if (injetor5 == SaidaEnum.S_INJETORES_E.ordinal()) {
            injetor5 = SaidaEnum.S_NAO_CONFIGURADA.ordinal();
        }
        if (qtdeUsada >= 6) {
            injetor6 = SaidaEnum.S_INJETORES_F.ordinal();
        } else if (injetor6 == SaidaEnum.S_INJETORES_F.ordinal()) {
            injetor6 = SaidaEnum.S_NAO_CONFIGURADA.ordinal();
        }
        if (qtdeUsada >= 7) {
            injetor7 = SaidaEnum.S_INJETORES_G.ordinal();
        } else if (injetor7 == SaidaEnum.S_INJETORES_G.ordinal()) {
            injetor7 = SaidaEnum.S_NAO_CONFIGURADA.ordinal();
        }
        if (qtdeUsada >= 8) {
            injetor8 = SaidaEnum.S_INJETORES_H.ordinal();
        } else if (injetor8 == SaidaEnum.S_INJETORES_H.ordinal()) {
            injetor8 = SaidaEnum.S_NAO_CONFIGURADA.ordinal();
        }
        // All eight slots are written back, unchanged ones included.
        motor.set(MapaEnum.B2_CONFIG2_INJETORES_1, injetor1);
        motor.set(MapaEnum.B2_CONFIG2_INJETORES_2, injetor2);
        motor.set(MapaEnum.B2_CONFIG2_INJETORES_3, injetor3);
        motor.set(MapaEnum.B2_CONFIG2_INJETORES_4, injetor4);
        motor.set(MapaEnum.B2_CONFIG2_INJETORES_5, injetor5);
        motor.set(MapaEnum.B2_CONFIG2_INJETORES_6, injetor6);
        motor.set(MapaEnum.B2_CONFIG2_INJETORES_7, injetor7);
        motor.set(MapaEnum.B2_CONFIG2_INJETORES_8, injetor8);
    }

    /**
     * Clamps the stored MAP table limit. With an offset of 2 removed, the value must be 18..64 for
     * TURBO_MAP and 18..22 for the other modes, so the stored result is 20..66 or 20..24. Example:
     * stored 70 in TURBO_MAP becomes 68, then 64, and 66 is stored.
     */
    private void atualizarLimiteMapaMap(MotorMapa motor) {
        int limiteMapaMap = (int)motor.get(MapaEnum.B0_CONFIG_LIMITE_MAPA_MAP_FLASH, false);
        int modoMotor = (int)motor.get(MapaEnum.B0_CONFIG_MODO_OPERACAO);

        // O limite é ajustado sem o deslocamento de 2 e restaurado no final.
        limiteMapaMap = limiteMapaMap - 2;
        if (modoMotor == ModoOperacaoEnum.TURBO_MAP.ordinal()) {
            if (limiteMapaMap >= 65) {
                limiteMapaMap = 64;
            }
        } else if (limiteMapaMap >= 23) {
            limiteMapaMap = 22;
        }

        // Only raising to the floor clears B0_CHECK_MAPA_CONFIGURADO. Example: stored 10 becomes
        // 8, then 18, and 20 is stored. Capping from above does not clear the field.
        if (limiteMapaMap < 18) {
            limiteMapaMap = 18;
            motor.set(MapaEnum.B0_CHECK_MAPA_CONFIGURADO, 0);
        }

        limiteMapaMap = limiteMapaMap + 2;
        motor.set(MapaEnum.B0_CONFIG_LIMITE_MAPA_MAP_FLASH, limiteMapaMap, false);
    }

    /**
     * The default MAP breakpoints are 4 to 12 in steps of 2. They lie within the 2..70 window and
     * already rise strictly, so checkLinhaSondaFaixa leaves them unchanged.
     */
    private void loadSondaAprendizadoMapPadrao(MotorMapa motor) {
        motor.set(MapaEnum.B2_INJ_CORR_SONDA_MAP_1, 4,  false);
        motor.set(MapaEnum.B2_INJ_CORR_SONDA_MAP_2, 6,  false);
        motor.set(MapaEnum.B2_INJ_CORR_SONDA_MAP_3, 8,  false);
        motor.set(MapaEnum.B2_INJ_CORR_SONDA_MAP_4, 10, false);
        motor.set(MapaEnum.B2_INJ_CORR_SONDA_MAP_5, 12, false);
    }

    /**
     * The default TPS breakpoints are 0 to 8 in steps of 2. They lie within the cap of 20 and rise
     * strictly.
     */
    private void loadSondaAprendizadoTpsPadrao(MotorMapa motor) {
        motor.set(MapaEnum.B2_INJ_CORR_SONDA_TPS_1, 0, false);
        motor.set(MapaEnum.B2_INJ_CORR_SONDA_TPS_2, 2, false);
        motor.set(MapaEnum.B2_INJ_CORR_SONDA_TPS_3, 4, false);
        motor.set(MapaEnum.B2_INJ_CORR_SONDA_TPS_4, 6, false);
        motor.set(MapaEnum.B2_INJ_CORR_SONDA_TPS_5, 8, false);
    }

    /**
     * Makes the five MAP and the five TPS breakpoints rise strictly, working forward through four
     * adjacent pairs. In each pair, the current point is capped at a bound that grows by one per
     * index, and the next point is raised to one above the current if it is not already higher.
     */
    private void checkLinhaSondaFaixa(MotorMapa motorMapa) {
        int x = 0;
        for (x = 0; x < 4; x++) {
            MapaEnum enumInjCorrSondaMap = MapaEnum.valueOf("B2_INJ_CORR_SONDA_MAP_" + String.valueOf(x + 1));
            MapaEnum enumInjCorrSondaMapProximo = MapaEnum.valueOf("B2_INJ_CORR_SONDA_MAP_" + String.valueOf((x + 1) + 1));
            int injCorrSondaMap = (int) motorMapa.get(enumInjCorrSondaMap, false);
            int injCorrSondaMapProximo = (int) motorMapa.get(enumInjCorrSondaMapProximo, false);

            // The cap 66 + x on point x + 1 leaves room for the rest to rise by one each: point 4
            // is at most 69, so point 5 can reach 70, the top of the MAP window checked in
            // executar.
            if (injCorrSondaMap > 66 + x) {
                injCorrSondaMap = 66 + x;
                motorMapa.set(enumInjCorrSondaMap, injCorrSondaMap, false);
            }

            // The raised value is stored at once, so the next iteration caps and compares it.
            // Example: MAP_1 = 70 and MAP_2 = 50 become 66 and 67.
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

            // For TPS the cap on point x + 1 is 16 + x, so point 4 is at most 19 and point 5 can
            // reach 20, the TPS limit in executar.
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
     * Makes the ten boost axis points rise strictly within the mode's window. Example in RPM mode
     * with every point at 155: the first pass caps points 0 to 3 to 151, 152, 153 and 154. The
     * second pass lifts points 5 to 9 to 156 through 160, ending at 151 + 9.
     */
    private void checkLinhaRpmBoostPwm(MotorMapa motorMapa) {
        int x = 0;
        int y = 0;

        // values() is indexed with the stored mode. executar reduced that mode to ROTACAO or
        // VELOCIDADE just before this call, so the index is in range.
        ModoBoostPwmEnum modo = ModoBoostPwmEnum.values()[(int)motorMapa.get(MapaEnum.B2_BOOST_PWM_MODO)];

        if (modo == ModoBoostPwmEnum.VELOCIDADE) {
            y = 246;
        } else {
            y = 151;
        }

        for (x = 0; x < 10; x++) {
            MapaEnum enumBoostPorPwmRpm = MapaEnum.valueOf("B2_BOOST_POR_PWM_RPM_" + String.valueOf(x));
            int boostPorPwmRpm = (int) motorMapa.get(enumBoostPorPwmRpm, false);

            // Point x is capped at y + x, which gives a maximum of 160 for the last point in RPM
            // mode and 255 in speed mode.
            if (boostPorPwmRpm > y + x) {
                boostPorPwmRpm = y + x;
                motorMapa.set(enumBoostPorPwmRpm, boostPorPwmRpm, false);
            }
        }

        // The second pass starts at point 1 and works forward, so a raised point is used in the
        // next comparison.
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
     * Returns true if any of the four litre points had to be changed. Every point is written back,
     * and points are repaired in place before the caller decides whether to replace the whole
     * table.
     */
    private boolean checkLinhaNivelCombustivel(MotorMapa motorMapa) {
        int i;
        boolean corrigiu = false;

        for (i = 0; i < 4; i++) {
            int valor = (int)motorMapa.get(MapaEnum.B3_CALIB_NIVEL_COMBUSTIVEL_LITROS, i, false);

            // Each point i must lie in i..252 + i, which leaves room for a strictly rising row of
            // four. Example: point 2 = 300 becomes 254, and the method reports a correction.
            if (valor > 252 + i) {
                valor = 252 + i;
                corrigiu = true;
            }

            if (valor < i) {
                valor = i;
                corrigiu = true;
            }

            motorMapa.set(MapaEnum.B3_CALIB_NIVEL_COMBUSTIVEL_LITROS, valor, i, false);
        }

        for (i = 0; i < 3; i++) {
            int valor = (int)motorMapa.get(MapaEnum.B3_CALIB_NIVEL_COMBUSTIVEL_LITROS, i, false);
            int valorProximo = (int)motorMapa.get(MapaEnum.B3_CALIB_NIVEL_COMBUSTIVEL_LITROS, i + 1, false);

            // Each point must be below the next. The raised next point is stored at once and used
            // in the following comparison, so the last point can reach 255 at most.
            if (valor >= valorProximo) {
                valorProximo = valor + 1;
                corrigiu = true;
                motorMapa.set(MapaEnum.B3_CALIB_NIVEL_COMBUSTIVEL_LITROS, valorProximo, i + 1, false);
            }
        }

        return corrigiu;
    }

    /**
     * Loads four litre points rising from 10 to 45 and five voltage points falling from 110 to 18.
     * The three flags are set to values that executar's checks accept as they are.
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
     * Loads 16 strictly rising points from 4 to 80. All are below the 146 + i bound of the axis
     * check in executar, so a freshly reset axis passes the remaining comparisons.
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
     * Loads 16 strictly rising points from 4 to 60. All are below the 126 + i bound used outside
     * ASPIRADO_TPS mode.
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
     * Loads a TPS axis rising from 0 to 200. The last point compared with its bound, index 14, is
     * 180, within 186 + 14 = 200. The method is public and static, so it needs no instance.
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
     * Writes all thirteen learning limits together. Each pair passes both loops in executar: TPS 0
     * and 100, RPM 5 and 160, MAP 0 and 70, air 10 and 190, engine 80 and 120, and battery 130 and
     * 150, plus a minimum speed of 0. This is what lets those loops finish after a single reset.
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
