/*
 * Keeps the ignition outputs of the engine map in line with its rotation-sensor and coil settings
 * whenever the map reports a change. changeEvent reads the current sensor type, cylinder count and
 * coil type from the shared MotorMapa to work out how many ignition channels are needed.
 * processarSaidasIgnicao then walks outputs 1 to 8 in order, and setarValorIgnicao decides for
 * each output whether to claim it for ignition or hand it back to its default function. All of
 * these settings are stored in the map as enum ordinals.
 */
package br.com.galnotix.ecumanager.data.rules;

import br.com.galnotix.ecumanager.data.ChangeEventMotorMapa;
import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.enuns.SaidaEnum;
import br.com.galnotix.ecumanager.data.enuns.SensorRotacaoEnum;
import br.com.galnotix.ecumanager.data.enuns.TipoBobinaEnum;

public class SaidasRules implements ChangeEventMotorMapa {
	
	//======================================================================
	// Atributos
	//----------------------------------------------------------------------
	private MotorMapa motorMapa;
	
	//======================================================================
	// Construtores
	//----------------------------------------------------------------------
	public SaidasRules(MotorMapa motorMapa) {
		this.motorMapa = motorMapa;
	}
	
	//======================================================================
	// Metodos
	//----------------------------------------------------------------------
	@Override
	public boolean changeEvent(MapaEnum campo, Object oldValue, Object newValue, int index) {
		// The changed field and values passed in are not read; the count is recomputed from the
		// map's current settings on every call, and true is returned even when no branch matches
		// and nothing is written.
		int numIgnicoes = 0;
		int numCilindros = 0;
		
		// The map stores the sensor type as its ordinal, which indexes values() directly.
		SensorRotacaoEnum leituraRotacao = SensorRotacaoEnum.values()[(Integer) motorMapa.get(MapaEnum.B0_CONFIG_LEITURA_ROTACAO)];
		
		if(leituraRotacao == SensorRotacaoEnum.DISTRIBUIDOR || leituraRotacao == SensorRotacaoEnum.RODA_FONICA_DISTR) {
			//Distribuidor ou Roda Fonica Distribuidor => Ignicao unica
			numIgnicoes = 1;
			
			processarSaidasIgnicao(numIgnicoes);
		} else if(leituraRotacao == SensorRotacaoEnum.RODA_FONICA) {
			//Roda Fonica
			numCilindros = (Integer) motorMapa.get(MapaEnum.B0_CONFIG_CILINDROS);
			// The coil type is only consulted for the phonic-wheel sensor; the distributor
			// variants always use a single ignition.
			TipoBobinaEnum tipoBobina = TipoBobinaEnum.values()[(Integer) motorMapa.get(MapaEnum.B0_CONFIG_TIPO_BOBINA)];
			
			if(tipoBobina == TipoBobinaEnum.TIPO_BOBINA_INDIVIDUAL) {
				//Bobina individual => Numero de ignicoes eh o mesmo que o de cilindros
				numIgnicoes = numCilindros;
				
				processarSaidasIgnicao(numIgnicoes);
			} else if(tipoBobina == TipoBobinaEnum.TIPO_BOBINA_DUPLA) {
				//Bobina dupla => Numero de ignicoes e metade de cilindros
				numIgnicoes = (numCilindros / 2); //FIXME: Pesquisar que tipo de ignicao usa para motor de 5 cilindros
				
				// Integer division halves the cylinder count, so 6 cylinders give 3 ignitions and
				// 4 give 2.
				processarSaidasIgnicao(numIgnicoes);
			}
		}
		
		return true;
	}
	
	private void processarSaidasIgnicao(int numIgnicoes) {
		// Output 1 gets ignition A whatever the count. With 2 ignitions, output 2 becomes IGN_B,
		// and outputs 3 to 8 are released only if they held IGN_C to IGN_H.
		motorMapa.set(MapaEnum.B0_CONFIG_SAIDA_1, SaidaEnum.S_IGN_A.ordinal());
		
		setarValorIgnicao((numIgnicoes >= 2), 
			MapaEnum.B0_CONFIG_SAIDA_2, SaidaEnum.S_IGN_B, SaidaEnum.S_SOLENOIDE_LENTA);
		setarValorIgnicao((numIgnicoes >= 3), 
			MapaEnum.B0_CONFIG_SAIDA_3, SaidaEnum.S_IGN_C, SaidaEnum.S_BOMBA_COMBUSTIVEL);
		setarValorIgnicao((numIgnicoes >= 4), 
			MapaEnum.B0_CONFIG_SAIDA_4, SaidaEnum.S_IGN_D, SaidaEnum.S_VENTOINHA_MOTOR);
		setarValorIgnicao((numIgnicoes >= 5), 
			MapaEnum.B0_CONFIG_SAIDA_5, SaidaEnum.S_IGN_E, SaidaEnum.S_BOOSTER_2);
		setarValorIgnicao((numIgnicoes >= 6), 
			MapaEnum.B0_CONFIG_SAIDA_6, SaidaEnum.S_IGN_F, SaidaEnum.S_SHIFT_LIGHT);
		setarValorIgnicao((numIgnicoes >= 7), 
			MapaEnum.B0_CONFIG_SAIDA_7, SaidaEnum.S_IGN_G, SaidaEnum.S_SHIFT_STAGE);
		setarValorIgnicao((numIgnicoes >= 8), 
			MapaEnum.B0_CONFIG_SAIDA_8, SaidaEnum.S_IGN_H, SaidaEnum.S_BOOSTER_1);
	}
	
	/**
	 * Sets campoMapa to saidaIgnicao when configuraIgnicao is true. Otherwise it resets the output
	 * to saidaPadrao only if it currently holds that same ignition, so an output already assigned
	 * to another function keeps that function.
	 */
	private void setarValorIgnicao(
			boolean configuraIgnicao, MapaEnum campoMapa, 
			SaidaEnum saidaIgnicao, SaidaEnum saidaPadrao) {
		if(configuraIgnicao) {
			motorMapa.set(campoMapa, saidaIgnicao.ordinal());
		} else {
			SaidaEnum saida = SaidaEnum.values()[(Integer) motorMapa.get(campoMapa)];
			if(saida == saidaIgnicao) {
				motorMapa.set(campoMapa, saidaPadrao.ordinal());
			}
		}
	}
}
