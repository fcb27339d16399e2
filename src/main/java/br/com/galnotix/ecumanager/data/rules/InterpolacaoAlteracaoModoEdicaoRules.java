/*
 * Reacts to a change of edit mode by reworking the injection and ignition tables of the shared
 * MotorMapa, but only when the new mode is MODO_SIMPLES; any other mode leaves them unchanged. The
 * first pass sends the even positions of some tables through TxtDouble.tratarMinMax, using a range
 * and step set for each table. The second pass replaces every odd position up to each table's
 * limit with the midpoint of its two even neighbours. The static transition flags of MotorMapa3d
 * and the stored 2D/3D modes decide whether the MAP- and RPM-indexed tables take part.
 */
package br.com.galnotix.ecumanager.data.rules;

import static br.com.galnotix.ecumanager.data.MapaEnum.*;

import br.com.galnotix.ecumanager.data.ChangeEventMotorMapa;
import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.enuns.ModoEdicaoEnum;
import br.com.galnotix.ecumanager.data.enuns.ModoMapaInjecaoIgnicao;
import br.com.galnotix.ecumanager.data.limiter.BarLimiter;
import br.com.galnotix.ecumanager.data.limiter.RpmLimiter;
import br.com.galnotix.ecumanager.data.limiter.TemperaturaLimiter;
import br.com.galnotix.ecumanager.data.limiter.TensaoBateriaLimiter;
import br.com.galnotix.ecumanager.data.limiter.TpsLimiter;
import br.com.galnotix.ecumanager.data.mapa3d.MotorMapa3d;
import br.com.galnotix.ecumanager.gui.control.TxtDouble;
import br.com.galnotix.ecumanager.gui.control.TxtPorcentagem;

public class InterpolacaoAlteracaoModoEdicaoRules implements ChangeEventMotorMapa {

	private MotorMapa motorMapa;

	public InterpolacaoAlteracaoModoEdicaoRules(MotorMapa motorMapa) {
		this.motorMapa = motorMapa;
	}

	@Override
	public boolean changeEvent(MapaEnum campo, Object oldValue, Object newValue, int index) {
		// newValue holds the ordinal of the new edit mode, and the map stores the injection and
		// ignition 2D/3D modes as ordinals too.
		ModoEdicaoEnum modoEdicao = ModoEdicaoEnum.values()[(Integer) newValue];
		ModoMapaInjecaoIgnicao modoMapaInj = ModoMapaInjecaoIgnicao.values()[(Integer) motorMapa.get(B2_CONFIG2_MAPA_INJ_3D_2D)];
		ModoMapaInjecaoIgnicao modoMapaIgn = ModoMapaInjecaoIgnicao.values()[(Integer) motorMapa.get(B2_CONFIG2_MAPA_IGN_3D_2D)];
		
		if(modoEdicao == ModoEdicaoEnum.MODO_SIMPLES) {
			TxtDouble txtPorcentagem = new TxtPorcentagem();
			TxtDouble txtMs = new TxtDouble(2, 3).minMax(0d, 30d).setIncrDescr(0.04d);
			TxtDouble txtTensaoBat = new TxtDouble(2, 2).minMax(-0.55d, 2d).setIncrDescr(0.05d);
			TxtDouble txtAvancoIgn = new TxtDouble(2, 2).minMax(-15d, 48.75d).setIncrDescr(0.25d);
			TxtDouble txtAvancoIgnCorrecao = new TxtDouble(2, 2).minMax(-20d, 43.75d).setIncrDescr(0.25d);
			
			
			// MAP and RPM tables stop at the position that matches the configured limit, while the
			// TPS, battery and temperature tables run to their limiter's last position.
			int limiteMap = new BarLimiter().findLimitPosition((Double)motorMapa.get(B0_CONFIG_LIMITE_MAPA_MAP_FLASH));
			int limiteRpm = new RpmLimiter().findLimitPosition((Integer)motorMapa.get(B0_CONFIG_LIMITE_MAPA_RPM));
			
			int limiteTps = new TpsLimiter().getFinalPosition();
			int limiteTensaoBateria = new TensaoBateriaLimiter().getFinalPosition();
			int limiteTemperatura = new TemperaturaLimiter().getFinalPosition();
			
			
			// MAP injection tables are not touched here while a 3D-to-2D injection transition is
			// flagged.
			if(!MotorMapa3d.TRANSICAO_3D_2D_INJ) {
				executarArredondamento(B0_INJ_MAP_A, limiteMap, txtMs);
				executarArredondamento(B0_INJ_MAP_B, limiteMap, txtMs);
			}
			
			executarArredondamento(B0_INJ_TPS_A, limiteTps, txtMs);
			executarArredondamento(B0_INJ_TPS_B, limiteTps, txtMs);
			
			executarArredondamento(B1_INJ_CORR_BAT, limiteTensaoBateria, txtTensaoBat);
			
			
			// The steps are narrowed only after the even points are processed, so the
			// interpolation pass below uses the finer step on these same TxtDouble objects.
			txtMs.setIncrDescr(0.001d);
			txtTensaoBat.setIncrDescr(0.01d);
			
			// RPM- and MAP-indexed injection tables are interpolated only in 2D mode or during a
			// 2D-to-3D transition, and never while a 3D-to-2D transition is flagged.
			if( (modoMapaInj == ModoMapaInjecaoIgnicao.MAPA_2D || MotorMapa3d.TRANSICAO_2D_3D_INJ) && 
					!MotorMapa3d.TRANSICAO_3D_2D_INJ) {
				executarInterpolacao(B0_INJ_MAP_A, limiteMap, txtMs);
				executarInterpolacao(B0_INJ_MAP_B, limiteMap, txtMs);
				
				executarInterpolacao(B0_INJ_TPS_A, limiteTps, txtMs);
				executarInterpolacao(B0_INJ_TPS_B, limiteTps, txtMs);
				
				executarInterpolacao(B1_INJ_CORR_RPM, limiteRpm, txtPorcentagem);
			}
			

			executarInterpolacao(B0_INJ_CORR_MAP,			limiteMap, 				txtPorcentagem);
			executarInterpolacao(B0_INJ_CORR_TPS, 			limiteTps, 				txtPorcentagem);
			
			executarInterpolacao(B1_INJ_CORR_TEMP_MOTOR, 	limiteTemperatura, 		txtPorcentagem);
			executarInterpolacao(B0_INJ_CORR_TEMP_AR, 		limiteTemperatura, 		txtPorcentagem);
			executarInterpolacao(B1_INJ_CORR_BAT, 			limiteTensaoBateria, 	txtTensaoBat);

			
			// The ignition advance by RPM follows the same rule, using the ignition mode and the
			// ignition flags.
			if( (modoMapaIgn == ModoMapaInjecaoIgnicao.MAPA_2D || MotorMapa3d.TRANSICAO_2D_3D_IGN) && 
					!MotorMapa3d.TRANSICAO_3D_2D_IGN) {
				executarInterpolacao(B1_IGN_AVANCO_RPM,			limiteRpm, 			txtAvancoIgn);
			}
			
			
			executarInterpolacao(B1_IGN_CORR_TPS,			limiteTps, 			txtAvancoIgnCorrecao);
			executarInterpolacao(B1_IGN_CORR_MAP, 			limiteMap, 			txtAvancoIgnCorrecao);
			
			executarInterpolacao(B1_IGN_CORR_TEMP_MOTOR, 	limiteTemperatura, txtAvancoIgnCorrecao);
			executarInterpolacao(B1_IGN_CORR_TEMP_AR, 		limiteTemperatura, txtAvancoIgnCorrecao);
		}
	
		
		return true;
	}
	
	/**
	 * Visits only the even positions 0, 2, 4 and so on, up to and including posLimite, and writes
	 * each value back after tratarMinMax.
	 */
	private void executarArredondamento(MapaEnum campo, int posLimite, TxtDouble txtCampo) {
		for (int i = 0; i <= posLimite; i++) {
			if (i % 2 == 0) {
				double valor = (Double) motorMapa.get(campo, i);
				
				motorMapa.set(campo, txtCampo.tratarMinMax(valor), i);
			}
		}
	}

	/**
	 * Rewrites only the odd positions and reads position i + 1, so an odd posLimite makes it read
	 * one position past the limit. All three branches yield the midpoint: neighbours 2.0 and 3.0
	 * give 2.5, and equal neighbours keep their value.
	 */
	private void executarInterpolacao(MapaEnum campo, int posLimite, TxtDouble txtCampo) {
		for (int i = 0; i <= posLimite; i++) {
			if (i % 2 != 0) {
				double valorAnterior = (Double) motorMapa.get(campo, i - 1);
				double valorProximo = (Double) motorMapa.get(campo, i + 1);
				double valorCalculado;
				
				if (valorAnterior > valorProximo) {
					valorCalculado = ((valorAnterior - valorProximo) / 2d) + valorProximo;
				} else if (valorAnterior < valorProximo) {
					valorCalculado = ((valorProximo - valorAnterior) / 2d) + valorAnterior;
				} else {
					valorCalculado = valorAnterior;
				}

				valorCalculado = txtCampo.tratarMinMax(valorCalculado);

				motorMapa.set(campo, valorCalculado, i);
			}
		}
	}
}
