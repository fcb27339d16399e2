/*
 * Converts an injection time in milliseconds into a duty value capped at 255, using the injection
 * mode, dead time, cylinder count and RPM limit cached from the shared MotorMapa.
 * carregarDefinicoes runs in the constructor and must be called again after those settings change.
 * calcular uses the configured RPM limit with integer division, while calcular3D takes the RPM per
 * cell and keeps the fraction.
 */
package br.com.galnotix.ecumanager.data;

import br.com.galnotix.ecumanager.data.enuns.ModoInjecaoEnum;

public class CalculoDutyMapa {
	private MapaEnum campoModoInjecao;
	private MapaEnum campoDeadTime;
	private ModoInjecaoEnum modoInjecao;
	private int deadTime;
	private int numCilindros;
	private int limiteRpm;

	public CalculoDutyMapa(MapaEnum campoModoInjecao, MapaEnum campoDeadTime) {
		this.campoModoInjecao = campoModoInjecao;
		this.campoDeadTime = campoDeadTime;
		carregarDefinicoes();
	}

	public void carregarDefinicoes() {
		MotorMapa motorMapa = MotorMapaFactory.getInstance();
		modoInjecao = ModoInjecaoEnum.values()[(Integer) motorMapa.get(campoModoInjecao)];
		// Stored dead time is scaled by 10 before being subtracted from the interval.
		deadTime = (Integer) motorMapa.get(campoDeadTime, false) * 10;
		numCilindros = (Integer) motorMapa.get(MapaEnum.B0_CONFIG_CILINDROS);
		limiteRpm = (Integer) motorMapa.get(MapaEnum.B0_CONFIG_LIMITE_MAPA_RPM, false);
	}

	public int calcular(double valorMs) {
		int tempoIntervalo;
		int constanteRpm;
		int valor = (int) Math.round((valorMs * 1000));

		if (valor == 0) {
			return 0;
		}

		constanteRpm = loadConstanteRpm();

		// Example: 4 cylinders and limit 30 give 4000 rpm, so 300000000/40000 = 7500; sequential
		// makes 30000; dead time 1000 leaves 29000; 2.5 ms becomes 2500, and 250000/29000 = 8
		// after integer division.
		tempoIntervalo = constanteRpm / (converteFaixaRpm(limiteRpm) * 10);

		if (modoInjecao == ModoInjecaoEnum.INJ_SEQUENCIAL) {
			tempoIntervalo *= numCilindros;
		} else if (modoInjecao == ModoInjecaoEnum.INJ_SEMI_SEQUENCIAL) {
			tempoIntervalo *= numCilindros;
			tempoIntervalo /= 2;
		} else if (modoInjecao == ModoInjecaoEnum.INJ_ALTERNADA) {
			tempoIntervalo *= 2;
		}

		// A dead time reaching the interval sets the divisor to 1 instead of letting it fall to
		// zero or below.
		if (deadTime >= tempoIntervalo) {
			tempoIntervalo = 1;
		} else {
			tempoIntervalo -= deadTime;
		}

		valor = valor * 100 / tempoIntervalo;
		
		if (valor > 255) {
			return 255;
		}
	    
		return valor;
	}

	public float calcular3D(double valorMs, int rpm) {
		int tempoIntervalo;
		int constanteRpm;
		float valor = Math.round((valorMs * 1000));

		if (valor == 0 || rpm == 0) {
			return 0;
		}

		constanteRpm = loadConstanteRpm();

		tempoIntervalo = constanteRpm / (rpm * 10);

		if (modoInjecao == ModoInjecaoEnum.INJ_SEQUENCIAL) {
			tempoIntervalo *= numCilindros;
		} else if (modoInjecao == ModoInjecaoEnum.INJ_SEMI_SEQUENCIAL) {
			tempoIntervalo *= numCilindros;
			tempoIntervalo /= 2;
		} else if (modoInjecao == ModoInjecaoEnum.INJ_ALTERNADA) {
			tempoIntervalo *= 2;
		}

		if (deadTime >= tempoIntervalo) {
			tempoIntervalo = 1;
		} else {
			tempoIntervalo -= deadTime;
		}

		valor = valor * 100f / tempoIntervalo;
		if (valor > 255f) {
			return 255f;
		}

		return valor;
	}

	private int loadConstanteRpm() {
		switch (numCilindros) {
		case 1:  return 600000000;
		case 2:  return 300000000;
		case 3:  return 400000000;
		case 4:  return 300000000;
		case 5:  return 240000000;
		case 6:  return 200000000;
		case 8:  return 150000000;
		case 10: return 120000000;
		case 12: return 100000000;
		// Counts not listed, such as 7, fall back to the four-cylinder constant.
		default: return 300000000;
		}
	}

	private int converteFaixaRpm(int valor) {
		// Settings above 90 count as 90; below 21 each step is 100 rpm (15 gives 1500), from 21
		// each step adds 200 to 2000 (30 gives 4000, 90 gives 16000).
		if (valor > 90) valor = 90;
		if (valor < 21) return valor * 100;
		else return (2000 + ((valor-20) * 200));
	}
}
