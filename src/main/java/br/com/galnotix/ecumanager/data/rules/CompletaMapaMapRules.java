/*
 * Reacts to a change in the MAP axis limit: when the limit grows, each affected table copies the
 * cell at the old limit position into every position up to the new one, so the newly reachable
 * cells start from the last edited value. Both positions come from BarLimiter, and the injection
 * base tables are filled only under the mode and transition conditions checked below.
 */
package br.com.galnotix.ecumanager.data.rules;

import br.com.galnotix.ecumanager.data.ChangeEventMotorMapa;
import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.enuns.ModoMapaInjecaoIgnicao;
import br.com.galnotix.ecumanager.data.limiter.BarLimiter;
import br.com.galnotix.ecumanager.data.mapa3d.MotorMapa3d;

public class CompletaMapaMapRules implements ChangeEventMotorMapa {

	private MotorMapa		motorMapa;
	private BarLimiter	limiter	= new BarLimiter();

	public CompletaMapaMapRules(MotorMapa motorMapa) {
		this.motorMapa = motorMapa;
	}

	@Override
	public boolean changeEvent(MapaEnum campo, Object oldValue, Object newValue, int index) {

		ModoMapaInjecaoIgnicao modoMapaInjecao = ModoMapaInjecaoIgnicao.values()[(int) motorMapa.get(MapaEnum.B2_CONFIG2_MAPA_INJ_3D_2D)];

		double mapOld = (Double) oldValue;
		double mapNew = (Double) newValue;

		// A lower limit leaves the tables untouched; an equal one reaches the fill but copies
		// nothing when both positions match.
		if (mapNew < mapOld) {
			return true;
		}

		int posAtual = limiter.findLimitPosition(mapOld);
		int posUltima = limiter.findLimitPosition(mapNew);

		// Base injection tables A and B are filled only when injection is not in 3D mode or a
		// 2D-to-3D transition is underway, and never during a 3D-to-2D transition.
		if ((modoMapaInjecao != ModoMapaInjecaoIgnicao.MAPA_3D || MotorMapa3d.TRANSICAO_2D_3D_INJ) && !MotorMapa3d.TRANSICAO_3D_2D_INJ) {

			preecherMapa(MapaEnum.B0_INJ_MAP_A, posAtual, posUltima);
			preecherMapa(MapaEnum.B0_INJ_MAP_B, posAtual, posUltima);
		}

		preecherMapa(MapaEnum.B0_INJ_CORR_MAP, posAtual, posUltima);
		preecherMapa(MapaEnum.B1_IGN_CORR_MAP, posAtual, posUltima);

		return true;
	}

	/**
	 * Example: posAtual 5, posUltima 8 copies the value at 5 into 6, 7 and 8.
	 */
	private void preecherMapa(MapaEnum campo, int posAtual, int posUltima) {
		double valor = (Double) motorMapa.get(campo, posAtual);
		for (int pos = posAtual + 1; pos <= posUltima; pos++) {
			motorMapa.set(campo, valor, pos);
		}
	}
}
