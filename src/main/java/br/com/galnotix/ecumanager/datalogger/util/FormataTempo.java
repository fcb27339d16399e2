/*
 * Formats elapsed time as text that starts at the largest nonzero unit, days, hours, minutes or
 * seconds, and lists every smaller unit after it.
 */
package br.com.galnotix.ecumanager.datalogger.util;

public class FormataTempo {
	
	/**
	 * Whole seconds are samples divided by frequency, truncated; 7500 samples at 100 give 75 s,
	 * printed as 01 min 15 s.
	 */
	public static String formatarTempo(int frequencia, int amostras) {
		
		// A zero frequency counts as 1, which avoids division by zero.
		if (frequencia == 0) {
			frequencia = 1;
		}
		
		int tempoEmSegundos = (amostras / frequencia); 
		
		final int DIAS = 24 * 60 * 60;
		final int HORAS = 60 * 60;
		final int MINUTOS = 60;
		
		int tempoEmDias = tempoEmSegundos / DIAS;
		int tempoEmHoras = (tempoEmSegundos % DIAS) / HORAS;
		int tempoEmMinutos = (tempoEmSegundos % DIAS % HORAS) / MINUTOS;
		tempoEmSegundos = tempoEmSegundos % DIAS % HORAS % MINUTOS;
		
		if (tempoEmDias > 0) {
			return String.format("%02d dias %02d h %02d min %02d s", tempoEmDias, tempoEmHoras, tempoEmMinutos, tempoEmSegundos);
		} else if (tempoEmHoras > 0) {
			return String.format("%02d h %02d min %02d s", tempoEmHoras, tempoEmMinutos, tempoEmSegundos);
		} else if (tempoEmMinutos > 0) {
			return String.format("%02d min %02d s", tempoEmMinutos, tempoEmSegundos);
		} else {
			return String.format("%02d s", tempoEmSegundos);
		}
		
	}

	public static String formatarTempo(float segundos) {
		
		final int DIAS = 24 * 60 * 60;
		final int HORAS = 60 * 60;
		final int MINUTOS = 60;
		
		// The cast truncates toward zero, and only this whole part is split into days, hours and
		// minutes.
		int tempoEmSegundos = (int) segundos;
		
		int tempoEmDias = tempoEmSegundos / DIAS;
		int tempoEmHoras = (tempoEmSegundos % DIAS) / HORAS;
		int tempoEmMinutos = (tempoEmSegundos % DIAS % HORAS) / MINUTOS;
		tempoEmSegundos = tempoEmSegundos % DIAS % HORAS % MINUTOS;

		// Adds the fraction back to the leftover seconds, so 3725.4 splits into 01 h 02 min and
		// 5.4 s, printed with one decimal in the default locale.
		segundos = segundos - (int) segundos + tempoEmSegundos;  

		if (tempoEmDias > 0) {
			return String.format("%02d dias %02d h %02d min %02.1f s", tempoEmDias, tempoEmHoras, tempoEmMinutos, segundos);
		} else if (tempoEmHoras > 0) {
			return String.format("%02d h %02d min %02.1f s", tempoEmHoras, tempoEmMinutos, segundos);
		} else if (tempoEmMinutos > 0) {
			return String.format("%02d min %02.1f s", tempoEmMinutos, segundos);
		} else {
			return String.format("%02.1f s", segundos);
		}
		
	}
	
}
