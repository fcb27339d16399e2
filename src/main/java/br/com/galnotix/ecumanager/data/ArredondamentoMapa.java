/*
 * For three ECU models, passes each cell of the main, TPS and idle injection tables of the given
 * MotorMapa through a TxtDouble bounded to 0.0..30.0 with a 0.01 step and stores the result; other
 * models are left untouched.
 */
package br.com.galnotix.ecumanager.data;

import br.com.galnotix.ecumanager.data.limiter.BarLimiter;
import br.com.galnotix.ecumanager.data.limiter.TpsLimiter;
import br.com.galnotix.ecumanager.gui.control.TxtDouble;

public class ArredondamentoMapa {
	private MotorMapa motorMapa;

	public ArredondamentoMapa(MotorMapa motorMapa) {
		this.motorMapa = motorMapa;
	}

	public void processar() {
		ModeloECU modeloECU = motorMapa.getModeloECU();

		if (modeloECU == ModeloECU.FUEL_INJECT || modeloECU == ModeloECU.POWER_INJECT || modeloECU == ModeloECU.POWER_INJECT_LCD) {
			TxtDouble txtMs = new TxtDouble(2, 2).minMax(0.0, 30.0).setIncrDescr(0.01);

			// The MAP limit is derived from the limit stored in the map, while the TPS limit comes
			// from a fresh TpsLimiter.
			int limiteMap = new BarLimiter().findLimitPosition((double)motorMapa.get(MapaEnum.B0_CONFIG_LIMITE_MAPA_MAP_FLASH));
			int limiteTps = new TpsLimiter().getFinalPosition();

			executarArredondamento(MapaEnum.B0_INJ_MAP_A,  		limiteMap, txtMs);
			executarArredondamento(MapaEnum.B0_INJ_MAP_B,  		limiteMap, txtMs);
			executarArredondamento(MapaEnum.B0_INJ_TPS_A,  		limiteTps, txtMs);
			executarArredondamento(MapaEnum.B0_INJ_TPS_B,  		limiteTps, txtMs);
			// A limit of 0 processes only position 0, the single idle value.
			executarArredondamento(MapaEnum.B0_INJ_LENTA_TPS_TI, 0,        txtMs);
		}
	}

	private void executarArredondamento(MapaEnum campo, int posLimite, TxtDouble txtCampo) {
		// Positions run inclusively, so a limit of n touches n+1 cells.
		for (int i = 0; i <= posLimite; i++) {
			double valor;
			valor = (double)motorMapa.get(campo, i);
			motorMapa.set(campo, txtCampo.tratarMinMax(valor), i);
		}
	}
}
