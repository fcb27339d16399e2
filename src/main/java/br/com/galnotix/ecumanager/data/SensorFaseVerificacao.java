/*
 * Decides from four engine-map configuration values whether temSensorFase comes out true. The
 * no-argument overload reads the injection mode, rotation reading, ignition mode and wheel
 * settings from the shared MotorMapaFactory instance and passes them to the four-int overload.
 * That overload turns each int into its enum and applies the rules. Sequential injection or
 * sequential ignition gives true. INJ_SEMI_SEQUENCIAL or IGN_CENTELHA_PERDIDA gives true only with
 * certain wheels. DISTRIBUIDOR or the CRESCENTE/DECRESCENTE wheels always give false.
 */
package br.com.galnotix.ecumanager.data;

import br.com.galnotix.ecumanager.data.enuns.ModoIgnicaoEnum;
import br.com.galnotix.ecumanager.data.enuns.ModoInjecaoEnum;
import br.com.galnotix.ecumanager.data.enuns.RodaFonicaEnum;
import br.com.galnotix.ecumanager.data.enuns.SensorRotacaoEnum;

public class SensorFaseVerificacao {

    public static boolean verificarNecessidade() {
        MotorMapa motorMapa = MotorMapaFactory.getInstance();
        // MotorMapa.get returns Object, so each (int) cast needs the entry to hold an Integer, or
        // it throws ClassCastException.
        int pModoInjecaoBancadaA = (int) motorMapa.get(MapaEnum.B0_CONFIG_MODO_INJECAO);
        int pSensorRotacao = (int) motorMapa.get(MapaEnum.B0_CONFIG_LEITURA_ROTACAO);
        int pModoIgnicao = (int) motorMapa.get(MapaEnum.B0_CONFIG_MODO_IGNICAO);
        int pRodaFonica = (int) motorMapa.get(MapaEnum.B0_CONFIG_RODA_FONICA_DENTES);
        return verificarNecessidade(pModoInjecaoBancadaA, pSensorRotacao, pModoIgnicao, pRodaFonica);
    }
    public static boolean verificarNecessidade(int pModoInjecaoBancadaA, int pSensorRotacao, int pModoIgnicao, int pRodaFonica) {
        // Each int is used as an enum ordinal, so a value outside the enum's range throws
        // ArrayIndexOutOfBoundsException, and reordering enum constants changes what stored
        // numbers mean.
        ModoInjecaoEnum modoInjecaoBancadaA = ModoInjecaoEnum.values()[pModoInjecaoBancadaA];
        SensorRotacaoEnum sensorRotacao = SensorRotacaoEnum.values()[pSensorRotacao];
        ModoIgnicaoEnum modoIgnicao = ModoIgnicaoEnum.values()[pModoIgnicao];
        RodaFonicaEnum rodaFonica = RodaFonicaEnum.values()[pRodaFonica];



        boolean temSensorFase = false;

        // This outer test returns false for DISTRIBUIDOR or a CRESCENTE/DECRESCENTE wheel,
        // whatever the injection and ignition modes.
        if (sensorRotacao != SensorRotacaoEnum.DISTRIBUIDOR && rodaFonica != RodaFonicaEnum.FONICA_CRESCENTE && rodaFonica != RodaFonicaEnum.FONICA_DECRESCENTE) {
            if (modoInjecaoBancadaA == ModoInjecaoEnum.INJ_SEQUENCIAL || modoIgnicao ==  ModoIgnicaoEnum.IGN_SEQUENCIAL) {
                temSensorFase = true;
            }
            else if (modoInjecaoBancadaA == ModoInjecaoEnum.INJ_SEMI_SEQUENCIAL || modoIgnicao ==  ModoIgnicaoEnum.IGN_CENTELHA_PERDIDA) {
                // This branch is reached only when neither mode is sequential. Example:
                // INJ_SEMI_SEQUENCIAL with FONICA_3_VIRA gives true, but with any unlisted wheel
                // it stays false.
                if (rodaFonica == RodaFonicaEnum.FONICA_2_1_2_1 ||
                        rodaFonica == RodaFonicaEnum.FONICA_2_1_2_1_2_1 ||
                        rodaFonica == RodaFonicaEnum.FONICA_2_VIRA ||
                        rodaFonica == RodaFonicaEnum.FONICA_3_VIRA ||
                        rodaFonica == RodaFonicaEnum.FONICA_4_VIRA ||
                        rodaFonica == RodaFonicaEnum.FONICA_12_VIRA)
                    temSensorFase = true;
            }

        }

        return temSensorFase;
    }

}
