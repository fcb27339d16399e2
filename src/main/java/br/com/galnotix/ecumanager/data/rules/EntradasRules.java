/*
 * Keeps input 3 consistent with the need for a phase sensor: on any notified change it reads
 * injection mode, rpm reading type, trigger wheel teeth and ignition mode, asks
 * SensorFaseVerificacao whether a phase sensor is required, and forces or clears the phase-sensor
 * assignment on input 3. The event's field and values are not read; the current config is always
 * re-read.
 */
package br.com.galnotix.ecumanager.data.rules;

import br.com.galnotix.ecumanager.data.ChangeEventMotorMapa;
import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.SensorFaseVerificacao;
import br.com.galnotix.ecumanager.data.enuns.EntradaEnum;

public class EntradasRules implements ChangeEventMotorMapa {

    private MotorMapa motorMapa;

    public EntradasRules(MotorMapa motorMapa) {
        this.motorMapa = motorMapa;
    }

    @Override
    public boolean changeEvent(MapaEnum campo, Object oldValue, Object newValue, int index) {

        int modoInjecaoBancadaA = (Integer) motorMapa.get(MapaEnum.B0_CONFIG_MODO_INJECAO);
        int sensorRotacao = (Integer) motorMapa.get(MapaEnum.B0_CONFIG_LEITURA_ROTACAO);
        int rodaFonica = (Integer) motorMapa.get(MapaEnum.B0_CONFIG_RODA_FONICA_DENTES);
        int modoIgnicao = (Integer) motorMapa.get(MapaEnum.B0_CONFIG_MODO_IGNICAO);

        boolean temSensorFase = SensorFaseVerificacao.verificarNecessidade(modoInjecaoBancadaA,sensorRotacao,modoIgnicao,rodaFonica);
        if (temSensorFase) {
            // Input 3 is stored as the enum ordinal, overwriting whatever it held before.
            motorMapa.set(MapaEnum.B0_CONFIG_ENTRADA_3,EntradaEnum.E_SENSOR_FASE.ordinal());
        } else {
            EntradaEnum entrada3 = EntradaEnum.values()[(int) motorMapa.get(MapaEnum.B0_CONFIG_ENTRADA_3)];
            // Only a phase-sensor assignment is cleared; any other choice on input 3 is kept.
            if (entrada3 == EntradaEnum.E_SENSOR_FASE) {
                motorMapa.set(MapaEnum.B0_CONFIG_ENTRADA_3,EntradaEnum.E_NAO_CONFIGURADA.ordinal());
            }
        }
        return true;
    }
}
