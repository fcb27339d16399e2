/*
 * Reacts to a change in the RPM axis limit the same way: on an increase, each affected table
 * copies the cell at the old limit position into the positions up to the new limit. Two limiters
 * are used because the per-cylinder injection tables and the injection angle table are indexed
 * differently from the rpm correction and ignition advance tables, so positions are recomputed
 * before filling them. Injection and ignition tables are each gated by their own 3D mode and
 * transition flags.
 */
package br.com.galnotix.ecumanager.data.rules;

import br.com.galnotix.ecumanager.data.ChangeEventMotorMapa;
import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.enuns.ModoMapaInjecaoIgnicao;
import br.com.galnotix.ecumanager.data.limiter.RpmAjusteIndividualLimiter;
import br.com.galnotix.ecumanager.data.limiter.RpmLimiter;
import br.com.galnotix.ecumanager.data.mapa3d.MotorMapa3d;

public class CompletaMapaRpmRules implements ChangeEventMotorMapa {

	private MotorMapa						motorMapa;
	private RpmLimiter					limiter					= new RpmLimiter();
	private RpmAjusteIndividualLimiter	limiterAjusteIndividual	= new RpmAjusteIndividualLimiter();

	public CompletaMapaRpmRules(MotorMapa motorMapa) {
		this.motorMapa = motorMapa;
	}

	@Override
	public boolean changeEvent(MapaEnum campo, Object oldValue, Object newValue, int index) {
		ModoMapaInjecaoIgnicao modoMapaInjecao = ModoMapaInjecaoIgnicao.values()[(int) motorMapa.get(MapaEnum.B2_CONFIG2_MAPA_INJ_3D_2D)];
		ModoMapaInjecaoIgnicao modoMapaIgnicao = ModoMapaInjecaoIgnicao.values()[(int) motorMapa.get(MapaEnum.B2_CONFIG2_MAPA_IGN_3D_2D)];

		int rpmOld = (Integer) oldValue;
		int rpmNew = (Integer) newValue;

		// An old limit of 0 is treated as no previous limit, and a decrease leaves all tables as
		// they are.
		if (rpmOld == 0 || rpmNew < rpmOld) {
			return true;
		}

		int posAtual = limiter.findLimitPosition(rpmOld);
		int posUltima = limiter.findLimitPosition(rpmNew);

		// Injection rpm correction is filled only when injection is not in 3D mode or a 2D-to-3D
		// transition is underway, and not during a 3D-to-2D transition.
		if ((modoMapaInjecao != ModoMapaInjecaoIgnicao.MAPA_3D || MotorMapa3d.TRANSICAO_2D_3D_INJ) && !MotorMapa3d.TRANSICAO_3D_2D_INJ) {
			preecherMapa(MapaEnum.B1_INJ_CORR_RPM, posAtual, posUltima);
		}

		// Ignition advance follows the same rule using the ignition mode and the ignition
		// transition flags.
		if ((modoMapaIgnicao != ModoMapaInjecaoIgnicao.MAPA_3D || MotorMapa3d.TRANSICAO_2D_3D_IGN) && !MotorMapa3d.TRANSICAO_3D_2D_IGN) {
			preecherMapa(MapaEnum.B1_IGN_AVANCO_RPM, posAtual, posUltima);
		}

		// Positions are recomputed with the individual-adjustment limiter since these tables use
		// their own rpm breakpoints.
		posAtual = limiterAjusteIndividual.findLimitPosition(rpmOld);
		posUltima = limiterAjusteIndividual.findLimitPosition(rpmNew);

		// These tables are filled whatever the 3D/2D mode is.
		preecherMapa(MapaEnum.B2_INJ_CORR_INDIVIDUAL_1, posAtual, posUltima);
		preecherMapa(MapaEnum.B2_INJ_CORR_INDIVIDUAL_2, posAtual, posUltima);
		preecherMapa(MapaEnum.B2_INJ_CORR_INDIVIDUAL_3, posAtual, posUltima);
		preecherMapa(MapaEnum.B2_INJ_CORR_INDIVIDUAL_4, posAtual, posUltima);
		preecherMapa(MapaEnum.B2_INJ_CORR_INDIVIDUAL_5, posAtual, posUltima);
		preecherMapa(MapaEnum.B3_INJ_AVANCO_GRAUS, posAtual, posUltima);

		return true;
	}

	/**
	 * Example: posAtual 2, posUltima 4 copies the value at 2 into 3 and 4.
	 */
	private void preecherMapa(MapaEnum campo, int posAtual, int posUltima) {
		double valor = (Double) motorMapa.get(campo, posAtual);
		for (int pos = posAtual + 1; pos <= posUltima; pos++) {
			motorMapa.set(campo, valor, pos);
		}
	}

}
