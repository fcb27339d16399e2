/*
 * Loads fixed default Power Traction tables into the given map when the control mode enters or
 * leaves POR_VELOCIDADE. A change that keeps the same value, or where neither side is
 * POR_VELOCIDADE, returns false and writes nothing. Entering POR_VELOCIDADE fills the speed map 1
 * tables. Switching to POR_GEAR or POR_MARCHA fills the time, RPM, cut and delay tables of four
 * gears plus the shared limits. Any other new mode writes nothing but still returns true. Every
 * write passes false as its last argument.
 */
package br.com.galnotix.ecumanager.data.rules;

import static br.com.galnotix.ecumanager.data.MapaEnum.*;

import br.com.galnotix.ecumanager.data.ChangeEventMotorMapa;
import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.PowerTractionControleEnum;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;

public class PowerTractionRules implements ChangeEventMotorMapa {
	
	private MotorMapa motorMapa;
	
	
	/**
	 * Number of time and RPM points in each gear table; the cut and delay tables hold one point
	 * more.
	 */
	private static final int QTD_PONTOS = 6;

	public PowerTractionRules(MotorMapa motorMapa) {
		this.motorMapa = motorMapa;
	}

	@Override
	public boolean changeEvent(MapaEnum campo, Object oldValue, Object newValue, int index) {
		
		// Both values are mode ordinals boxed as Integer, so equals compares the ordinals.
		if(oldValue.equals(newValue)) {
			return false;
		}
		
		// Goes on only when one side is POR_VELOCIDADE; for example, POR_GEAR to POR_MARCHA
		// returns false and keeps the tables as they are.
		if( ((Integer)oldValue) != PowerTractionControleEnum.POR_VELOCIDADE.ordinal() && 
				((Integer)newValue) != PowerTractionControleEnum.POR_VELOCIDADE.ordinal()) {
			return false;
		}
		
		PowerTractionControleEnum modoControle = PowerTractionControleEnum.values()[(Integer) newValue];
		
		
		
		switch (modoControle) {
			case POR_VELOCIDADE:
				// Speed map 1 receives six speed points, six allowed points, eight slip points,
				// five delay points and three cut-level points.
				motorMapa.set(GERAL_POWER_TRACTION_MAPA_1_VELOCIDADE,30,0,false);
				motorMapa.set(GERAL_POWER_TRACTION_MAPA_1_VELOCIDADE,50,1,false);
				motorMapa.set(GERAL_POWER_TRACTION_MAPA_1_VELOCIDADE,80,2,false);
				motorMapa.set(GERAL_POWER_TRACTION_MAPA_1_VELOCIDADE,100,3,false);
				motorMapa.set(GERAL_POWER_TRACTION_MAPA_1_VELOCIDADE,115,4,false);
				motorMapa.set(GERAL_POWER_TRACTION_MAPA_1_VELOCIDADE,150,5,false);
	
				motorMapa.set(GERAL_POWER_TRACTION_MAPA_1_PERMITE,80,0,false);
				motorMapa.set(GERAL_POWER_TRACTION_MAPA_1_PERMITE,60,1,false);
				motorMapa.set(GERAL_POWER_TRACTION_MAPA_1_PERMITE,40,2,false);
				motorMapa.set(GERAL_POWER_TRACTION_MAPA_1_PERMITE,30,3,false);
				motorMapa.set(GERAL_POWER_TRACTION_MAPA_1_PERMITE,25,4,false);
				motorMapa.set(GERAL_POWER_TRACTION_MAPA_1_PERMITE,15,5,false);
	
				motorMapa.set(GERAL_POWER_TRACTION_MAPA_1_SLIP,5,0,false);
				motorMapa.set(GERAL_POWER_TRACTION_MAPA_1_SLIP,10,1,false);
				motorMapa.set(GERAL_POWER_TRACTION_MAPA_1_SLIP,15,2,false);
				motorMapa.set(GERAL_POWER_TRACTION_MAPA_1_SLIP,25,3,false);
				motorMapa.set(GERAL_POWER_TRACTION_MAPA_1_SLIP,50,4,false);
				motorMapa.set(GERAL_POWER_TRACTION_MAPA_1_SLIP,75,5,false);
				motorMapa.set(GERAL_POWER_TRACTION_MAPA_1_SLIP,125,6,false);
				motorMapa.set(GERAL_POWER_TRACTION_MAPA_1_SLIP,150,7,false);
	
				motorMapa.set(GERAL_POWER_TRACTION_MAPA_1_RETARDO,20,0,false);
				motorMapa.set(GERAL_POWER_TRACTION_MAPA_1_RETARDO,30,1,false);
				motorMapa.set(GERAL_POWER_TRACTION_MAPA_1_RETARDO,50,2,false);
				motorMapa.set(GERAL_POWER_TRACTION_MAPA_1_RETARDO,90,3,false);
				motorMapa.set(GERAL_POWER_TRACTION_MAPA_1_RETARDO,120,4,false);
	
				motorMapa.set(GERAL_POWER_TRACTION_MAPA_1_NIVEL_CORTE,2,0,false);
				motorMapa.set(GERAL_POWER_TRACTION_MAPA_1_NIVEL_CORTE,3,1,false);
				motorMapa.set(GERAL_POWER_TRACTION_MAPA_1_NIVEL_CORTE,5,2,false);
	
				break;
			case POR_GEAR:
			case POR_MARCHA:
				// Defaults for each gear are six RPM values plus seven cut and seven delay values,
				// sized to the QTD_PONTOS + 1 loop below. Gears 2 and 3 share the same RPM and
				// delay values.
				int rpm1[]   = {40, 37, 39, 45, 55, 67};
				int corte1[]  = {5, 4, 3, 2, 1, 0, 0};
	            int atraso1[] = {40, 25, 20, 12, 8, 6, 4};
	            
				int rpm2[]   = {54, 61, 68, 74, 77, 79};
				int corte2[]  = {5, 3, 1, 1, 0, 0, 0};
	            int atraso2[] = {30, 10, 5, 3, 2, 1, 0};
	            
				int rpm3[]   = {54, 61, 68, 74, 77, 79};
				int corte3[]  = {3, 2, 1, 0, 0, 0, 0};
	            int atraso3[] = {30, 10, 5, 3, 2, 1, 0};
	            
				int rpm4[]   = {62, 64, 68, 74, 77, 79};
				int corte4[]  = {2, 1, 0, 0, 0, 0, 0};
	            int atraso4[] = {20, 8, 4, 2, 0, 0, 0};
				
				
				
				motorMapa.set(GERAL_POWER_TRACTION_QTDE_MARCHA, 3,false);
				
				// Starts at 80 and is replaced by the ECU map's B2_LIMITADOR_RPM_CORTE when in
				// real-time mode.
				int rpmLimite = 80;
				
				if(ComunicadorEcu.getCurrentInstance().isModoTempoReal()) {
					rpmLimite = (int)MotorMapaFactory.getInstance().get(MapaEnum.B2_LIMITADOR_RPM_CORTE,false);
				}
				
				motorMapa.set(GERAL_POWER_TRACTION_RPM_LIMITE, rpmLimite, false);
				
				motorMapa.set(GERAL_POWER_TRACTION_FAIXA_CORTE, 10, false);
				motorMapa.set(GERAL_POWER_TRACTION_FAIXA_ATRASO, 50, false);
				
				for (int i = 0; i < QTD_PONTOS ; i++) {
					// For i from 0 to 5 the time axis is 5, 10, 15, 20, 25, 30, and all four gears
					// share it.
					int j = ((i+1) * 5);

					motorMapa.set(GERAL_POWER_TRACTION_TEMPO1, j, i, false);
					motorMapa.set(GERAL_POWER_TRACTION_TEMPO2, j, i, false);
					motorMapa.set(GERAL_POWER_TRACTION_TEMPO3, j, i, false);
					motorMapa.set(GERAL_POWER_TRACTION_TEMPO4, j, i, false);
					
					motorMapa.set(GERAL_POWER_TRACTION_RPM1, rpm1[i], i, false);
					motorMapa.set(GERAL_POWER_TRACTION_RPM2, rpm2[i], i, false);
					motorMapa.set(GERAL_POWER_TRACTION_RPM3, rpm3[i], i, false);
					motorMapa.set(GERAL_POWER_TRACTION_RPM4, rpm4[i], i, false);
				}
				
				
			    // Runs over seven points, so every cut and delay array must keep at least seven
			    // entries.
			    for (int i = 0; i < QTD_PONTOS + 1 ; i++) {
			    	motorMapa.set(GERAL_POWER_TRACTION_CORTE1, corte1[i], i, false);
			    	motorMapa.set(GERAL_POWER_TRACTION_CORTE2, corte2[i], i, false);
			    	motorMapa.set(GERAL_POWER_TRACTION_CORTE3, corte3[i], i, false);
			    	motorMapa.set(GERAL_POWER_TRACTION_CORTE4, corte4[i], i, false);
			    	
			    	motorMapa.set(GERAL_POWER_TRACTION_ATRASO1, atraso1[i], i, false);
			    	motorMapa.set(GERAL_POWER_TRACTION_ATRASO2, atraso2[i], i, false);
			    	motorMapa.set(GERAL_POWER_TRACTION_ATRASO3, atraso3[i], i, false);
			    	motorMapa.set(GERAL_POWER_TRACTION_ATRASO4, atraso4[i], i, false);
			    }
				
				break;
			default:
				break;
		}
		
		return true;
	}

}
