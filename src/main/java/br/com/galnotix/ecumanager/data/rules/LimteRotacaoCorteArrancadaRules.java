/*
 * Copies a new launch-cut RPM into B1_LARGADA_CORTE_RPM8 of the given map. When the ECU
 * communicator is in real-time mode and its model is not FUEL_INJECT, it also writes the value as
 * GERAL_POWER_TRACTION_RPM_LIMITE of the PowerGrip map.
 */
package br.com.galnotix.ecumanager.data.rules;

import br.com.galnotix.ecumanager.data.ChangeEventMotorMapa;
import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaPowerGripFactory;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;

public class LimteRotacaoCorteArrancadaRules implements ChangeEventMotorMapa {

	private MotorMapa motorMapa;

	public LimteRotacaoCorteArrancadaRules(MotorMapa motorMapa) {
		this.motorMapa = motorMapa;
	}

	@Override
	public boolean changeEvent(MapaEnum campo, Object oldValue, Object newValue, int index) {
		int rpmLimite = (Integer)newValue;
		
		// The given map is updated whatever the connection state, and the method returns true in
		// every case.
		motorMapa.set(MapaEnum.B1_LARGADA_CORTE_RPM8, rpmLimite);

		ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
		
		if(comunicadorEcu.isModoTempoReal()) {
			if(comunicadorEcu.getModeloECU() != ModeloECU.FUEL_INJECT) {
				MotorMapa motorMapaPowerGrip = MotorMapaPowerGripFactory.getInstance();
				
				motorMapaPowerGrip.set(MapaEnum.GERAL_POWER_TRACTION_RPM_LIMITE, rpmLimite);
			}
		}
		
		return true;
	}

}
