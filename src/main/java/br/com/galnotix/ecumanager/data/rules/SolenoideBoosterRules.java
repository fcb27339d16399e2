/*
 * Clamps the booster timing values in the engine map when the booster count or control mode
 * changes. changeEvent takes the changed setting from newValue and the other setting from the
 * shared MotorMapa. Only the timed and speed-based modes adjust the B1_BOOSTER_n_TEMPO fields. The
 * first pass caps each field to a ceiling that leaves room for the ones after it, and the second
 * pushes each later value above its predecessor so the sequence rises strictly.
 */
package br.com.galnotix.ecumanager.data.rules;

import br.com.galnotix.ecumanager.data.ChangeEventMotorMapa;
import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.enuns.SolenoideBoosterModoEnum;

public class SolenoideBoosterRules implements ChangeEventMotorMapa {
	
	//======================================================================
	// Atributos
	//----------------------------------------------------------------------
	private MotorMapa motorMapa;
	
	//======================================================================
	// Construtores
	//----------------------------------------------------------------------
	public SolenoideBoosterRules(MotorMapa motorMapa) {
		this.motorMapa = motorMapa;
	}
	
	//======================================================================
	// Metodos
	//----------------------------------------------------------------------
	@Override
	public boolean changeEvent(MapaEnum campo, Object oldValue, Object newValue, int index) {
		// An unchanged value returns false and skips all clamping.
		if(oldValue.equals(newValue)) {
			return false;
		}
		
		// For any other field the count stays 0 and the mode stays POR_BOTAO_CORTE, so no value is
		// touched.
		int qtdBooster = 0;
		SolenoideBoosterModoEnum modoControle = SolenoideBoosterModoEnum.POR_BOTAO_CORTE;
		
		//Captura os valores modificados
		switch(campo) {
			case B2_BOOSTER_MODO_CONTROLE:
				qtdBooster = (Integer) motorMapa.get(MapaEnum.B1_BOOSTER_QTDE);
				modoControle = SolenoideBoosterModoEnum.values()[(Integer) newValue];
				break;
				
			case B1_BOOSTER_QTDE:
				qtdBooster = (Integer) newValue;
				modoControle = SolenoideBoosterModoEnum.values()[(Integer) motorMapa.get(MapaEnum.B2_BOOSTER_MODO_CONTROLE)];
				break;
				
			default:
				break;
		}
		
		// With 3 boosters the ceilings are 198, 199 and 200 for boosters 1 to 3, so each can still
		// sit one step above the previous one within 200.
		if(modoControle == SolenoideBoosterModoEnum.POR_TEMPO || modoControle == SolenoideBoosterModoEnum.POR_VELOCIDADE) {
			//Limitar os valores a quantidade de boosters
			int valorAux0 = 200 - ( qtdBooster - 1);
			
			//Limitar valor maximo
			for(int i = 0; i < qtdBooster; i++) {
				// Field names are built from the index, so every booster from 1 to qtdBooster
				// needs a matching B1_BOOSTER_n_TEMPO constant for valueOf to resolve.
				MapaEnum campoItem = MapaEnum.valueOf("B1_BOOSTER_" + (i + 1) + "_TEMPO");
				int valor = (Integer) motorMapa.get(campoItem, false);
				
				if(valor > valorAux0) {
					valor = valorAux0;
					motorMapa.set(campoItem, valor, false);
				}
				
				valorAux0++;
			}
			
			//Limitar valores de acordo com os de cima
			if(qtdBooster > 1) {
				for(int i = 0; i < (qtdBooster - 1); i++) {
					MapaEnum campoItem = MapaEnum.valueOf("B1_BOOSTER_" + (i + 1) + "_TEMPO");
					MapaEnum campoItemProximo = MapaEnum.valueOf("B1_BOOSTER_" + (i + 2) + "_TEMPO");
					
					int valor = (Integer) motorMapa.get(campoItem, false);
					int valorProximo = (Integer) motorMapa.get(campoItemProximo, false);
					
					// Ties and descending pairs are fixed forward, and each update is read by the
					// next iteration. For example, 150, 150, 120 becomes 150, 151, 152.
					if(valor >= valorProximo) {
						valorProximo = valor + 1;
						motorMapa.set(campoItemProximo, valorProximo, false);
					}
				}
			}
		}
		
		return true;
	}
}
