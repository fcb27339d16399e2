package br.com.galnotix.ecumanager.data.checkvaloresoperacionais;

import br.com.galnotix.ecumanager.data.CheckValoresOperacionais;
import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.enuns.ModoBancadaBEnum;
import br.com.galnotix.ecumanager.data.enuns.ModoInjecaoEnum;
import br.com.galnotix.ecumanager.data.enuns.ModoOperacaoEnum;
import br.com.galnotix.ecumanager.data.enuns.SaidaEnum;

/**
 * Normalizes operational configuration fields of a MotorMapa in place, overwriting out-of-range
 * values with fallbacks so later steps see a consistent combination.
 */
public class ValoresOperacionais implements CheckValoresOperacionais {

    /**
     * Order matters: injection mode is corrected before output counts, and bank A/B counts are
     * settled before the injector output table is rebuilt from their sum.
     */
    private void checkSaidasInjetores(MotorMapa motor) {
        int modoInjecaoBancadaA = (int) motor.get(MapaEnum.B0_CONFIG_MODO_INJECAO);
        int numeroCilindros = (int) motor.get(MapaEnum.B0_CONFIG_CILINDROS);
        int qtdeSaidasBancadaA = (int) motor.get(MapaEnum.B2_CONFIG2_QTDE_SAIDAS_BANCADA_A);
        int qtdeSaidasBancadaB = (int) motor.get(MapaEnum.B2_CONFIG2_QTDE_SAIDAS_BANCADA_B);
        int modoBancadaB = (int) motor.get(MapaEnum.B0_CONFIG_MODO_BANCADA_B);
        ModeloECU modeloEcu = motor.getModeloECU();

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
                    // With 4 cylinders this forces at least 2 outputs, which can overwrite the 1
                    // set above for an out-of-range count.
                    qtdeSaidasBancadaA = numeroCilindros / 2;
                    motor.set(MapaEnum.B2_CONFIG2_QTDE_SAIDAS_BANCADA_A, qtdeSaidasBancadaA);
                }
            }

            // In independent mode any count set just above is overwritten with 1 per bank, and
            // bank B copies bank A's final mode.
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
                // Simultaneous mode forces 2 outputs on bank A, then bank B is marked unused
                // anyway, so only independent mode keeps bank B outputs.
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
                // A count of 0, more than 5, or above 2 but over the cylinder count falls back to
                // 1 output.
                qtdeSaidasBancadaA = 1;
                motor.set(MapaEnum.B2_CONFIG2_QTDE_SAIDAS_BANCADA_A, qtdeSaidasBancadaA);
            }

            // Acima de 2 saídas, a quantidade na bancada A deve ser igual ao
            // número de cilindros ou à metade dele.
            if (qtdeSaidasBancadaA > 2
                    && qtdeSaidasBancadaA * 2 != numeroCilindros
                    && qtdeSaidasBancadaA != numeroCilindros) {
                // Example: 6 cylinders accepts 3 or 6 outputs; 4 falls back to 1.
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

            if (modoInjecaoBancadaA == ModoInjecaoEnum.INJ_SEMI_SEQUENCIAL.ordinal()) {
                // Integer division: 5 cylinders need at least 2 outputs.
                if (qtdeSaidasBancadaA < numeroCilindros / 2) {
                    qtdeSaidasBancadaA = numeroCilindros / 2;
                    motor.set(MapaEnum.B2_CONFIG2_QTDE_SAIDAS_BANCADA_A, qtdeSaidasBancadaA);
                }
            } else if (modoInjecaoBancadaA == ModoInjecaoEnum.INJ_SEQUENCIAL.ordinal()) {
                // Sequential uses one output per cylinder, replacing whatever count was set
                // before.
                qtdeSaidasBancadaA = numeroCilindros;
                motor.set(MapaEnum.B2_CONFIG2_QTDE_SAIDAS_BANCADA_A, qtdeSaidasBancadaA);
            }

            // Reachable through sequential with 5 cylinders; bank B is then dropped whatever mode
            // it had.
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

        int injetor2 = (int) motor.get(MapaEnum.B2_CONFIG2_INJETORES_2);
        int injetor3 = (int) motor.get(MapaEnum.B2_CONFIG2_INJETORES_3);
        int injetor4 = (int) motor.get(MapaEnum.B2_CONFIG2_INJETORES_4);
        int injetor5 = (int) motor.get(MapaEnum.B2_CONFIG2_INJETORES_5);
        int injetor6 = (int) motor.get(MapaEnum.B2_CONFIG2_INJETORES_6);
        int injetor7 = (int) motor.get(MapaEnum.B2_CONFIG2_INJETORES_7);
        int injetor8 = (int) motor.get(MapaEnum.B2_CONFIG2_INJETORES_8);

        // Total outputs in use drives injector slots 2..8; e.g. A=3, B=1 gives 4, so slots 2-4 get
        // outputs B-D and slots 5-8 drop their default outputs.
        int qtdeUsada = qtdeSaidasBancadaA + qtdeSaidasBancadaB;

        // Slot 1 always gets output A, since bank A ends every branch with at least one output.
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
        motor.set(MapaEnum.B2_CONFIG2_INJETORES_1, injetor1);
        motor.set(MapaEnum.B2_CONFIG2_INJETORES_2, injetor2);
        motor.set(MapaEnum.B2_CONFIG2_INJETORES_3, injetor3);
        motor.set(MapaEnum.B2_CONFIG2_INJETORES_4, injetor4);
        motor.set(MapaEnum.B2_CONFIG2_INJETORES_5, injetor5);
        motor.set(MapaEnum.B2_CONFIG2_INJETORES_6, injetor6);
        motor.set(MapaEnum.B2_CONFIG2_INJETORES_7, injetor7);
        motor.set(MapaEnum.B2_CONFIG2_INJETORES_8, injetor8);
    }

    private void atualizarLimiteMapaMap(MotorMapa motor) {
        // Read and written with the extra false argument, unlike the other fields here.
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

        // A limit under 18 is raised to 18 and the map is marked as not configured, so this floor
        // applies in every operating mode.
        if (limiteMapaMap < 18) {
            limiteMapaMap = 18;
            motor.set(MapaEnum.B0_CHECK_MAPA_CONFIGURADO, 0);
        }

        limiteMapaMap = limiteMapaMap + 2;
        motor.set(MapaEnum.B0_CONFIG_LIMITE_MAPA_MAP_FLASH, limiteMapaMap, false);
    }

    /**
     * Default MAP breakpoints for lambda-sensor learning correction, written with the false flag
     * like the MAP limit.
     */
    private void loadSondaAprendizadoMapPadrao(MotorMapa motor) {
        motor.set(MapaEnum.B2_INJ_CORR_SONDA_MAP_1, 4,  false);
        motor.set(MapaEnum.B2_INJ_CORR_SONDA_MAP_2, 6,  false);
        motor.set(MapaEnum.B2_INJ_CORR_SONDA_MAP_3, 8,  false);
        motor.set(MapaEnum.B2_INJ_CORR_SONDA_MAP_4, 10, false);
        motor.set(MapaEnum.B2_INJ_CORR_SONDA_MAP_5, 12, false);
    }

    /**
     * Default TPS breakpoints for lambda-sensor learning correction, evenly spaced by 2 from 0.
     */
    private void loadSondaAprendizadoTpsPadrao(MotorMapa motor) {
        motor.set(MapaEnum.B2_INJ_CORR_SONDA_TPS_1, 0, false);
        motor.set(MapaEnum.B2_INJ_CORR_SONDA_TPS_2, 2, false);
        motor.set(MapaEnum.B2_INJ_CORR_SONDA_TPS_3, 4, false);
        motor.set(MapaEnum.B2_INJ_CORR_SONDA_TPS_4, 6, false);
        motor.set(MapaEnum.B2_INJ_CORR_SONDA_TPS_5, 8, false);
    }
}
