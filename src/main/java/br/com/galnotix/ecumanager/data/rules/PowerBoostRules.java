/*
 * Keeps the Power Boost reference tables strictly increasing after the changeover option or the
 * stage count changes. Whichever of these two fields fired the event is read from newValue, and
 * the other is read from the map. The changeover option then selects the single time table or each
 * stage's time or RPM table, and any point not above the one before it is raised.
 */
package br.com.galnotix.ecumanager.data.rules;

import static br.com.galnotix.ecumanager.data.MapaEnum.*;

import br.com.galnotix.ecumanager.data.ChangeEventMotorMapa;
import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.enuns.PowerBoostTrocaEnum;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class PowerBoostRules implements ChangeEventMotorMapa {

	private MotorMapa motorMapa;

	public PowerBoostRules(MotorMapa motorMapa) {
		this.motorMapa = motorMapa;
	}

	@Override
	public boolean changeEvent(MapaEnum campo, Object oldValue, Object newValue, int index) {
		int opcaoTroca;
		
		int numEstagio;
		
		if(campo == GERAL_POWER_BOOST_TROCA_ESTAGIO) {
			opcaoTroca = (Integer)newValue;
		} else {
			opcaoTroca = (Integer)motorMapa.get(GERAL_POWER_BOOST_TROCA_ESTAGIO);
		}
		
		if(campo == GERAL_POWER_BOOST_QTDE_ESTAGIOS) {
			numEstagio = (Integer)newValue;
		} else {
			numEstagio = (Integer)motorMapa.get(GERAL_POWER_BOOST_QTDE_ESTAGIOS);
		}
		
		PowerBoostTrocaEnum opcaoTrocaEnum = PowerBoostTrocaEnum.values()[opcaoTroca];
		
		switch (opcaoTrocaEnum) {
			case POR_TEMPO:
				
				double tempoAnterior = 0;
				
				// There are twelve time points, and each must exceed the previous one. A first
				// point of 0 or less becomes 0.1, and for example 0.5, 0.5, 0.3 becomes 0.5, 0.6,
				// 0.7.
				for (int i = 0; i < 12; i++) {
					double tempoAtual = (Double)motorMapa.get(GERAL_POWER_BOOST_TEMPO, i);
					
					
					if(tempoAtual <= tempoAnterior) {
						tempoAtual = round(tempoAnterior + 0.1);
					}
					
					motorMapa.set(GERAL_POWER_BOOST_TEMPO, tempoAtual, i);
					tempoAnterior = tempoAtual;
				}
				
				
				
			break;

			case POR_GEAR_E_TEMPO:
			case POR_MARCHA_E_TEMPO:
			case POR_BOTAO_E_TEMPO:
				
				// Stages 1 through numEstagio each have an enum constant found by name, and
				// valueOf throws IllegalArgumentException for a name with no constant. Each
				// stage's five time points start again from 0.
				for (int estagio = 1; estagio <= numEstagio; estagio++) {
					tempoAnterior = 0;
					
					for (int i = 0; i < 5; i++) {
						double tempoAtual = (Double)motorMapa.get(MapaEnum.valueOf("GERAL_POWER_BOOST_REFERENCIA_TEMPO" + estagio), i);
						
						
						if(tempoAtual <= tempoAnterior) {
							tempoAtual = round(tempoAnterior + 0.1);
						}
						
						motorMapa.set(MapaEnum.valueOf("GERAL_POWER_BOOST_REFERENCIA_TEMPO" + estagio), tempoAtual, i);
						tempoAnterior = tempoAtual;
					}
				}
				
				break;
	
			case POR_GEAR_E_ROTACAO:
			case POR_MARCHA_E_ROTACAO:
			case POR_BOTAO_E_ROTACAO:
				
				for (int estagio = 1; estagio <= numEstagio; estagio++) {
					int rpmAnterior = 0;
					
					for (int i = 0; i < 6; i++) {
						int rpmAtual = (Integer)motorMapa.get(MapaEnum.valueOf("GERAL_POWER_BOOST_REFERENCIA_RPM" + estagio), i);	
						
						if(rpmAtual <= rpmAnterior) {
							// Each of the six RPM points must be at least 100 above the one before
							// it, so for example 3000, 2500 becomes 3000, 3100, and a first point
							// of 0 or less becomes 100.
							rpmAtual = rpmAnterior + 100;
						}
						
						motorMapa.set(MapaEnum.valueOf("GERAL_POWER_BOOST_REFERENCIA_RPM" + estagio), rpmAtual, i);
						rpmAnterior = rpmAtual;
					}
				}
				
				break;
				
			default:
			break;	
		}
		
		return true;
	}
	
	/**
	 * Rounds HALF_UP to two decimals to remove the binary error from adding 0.1; for example, 0.2
	 * + 0.1 = 0.30000000000000004 becomes 0.3.
	 */
	private double round(double valor) {
		BigDecimal big = new BigDecimal(valor);
        big = big.setScale(2, RoundingMode.HALF_UP);
        
        return big.doubleValue();
	}

}
