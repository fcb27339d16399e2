/*
 * Scales the engine map's injection times by one correction factor per bank and writes them back
 * clamped to each table's range. processar runs five adjustments in a fixed order on the shared
 * MotorMapa from MotorMapaFactory: the main map (2D MAP and TPS tables, or the 3D tables through
 * MotorMapa3d's static accessors), the idle time, the starting times, the cold and hot nozzle
 * pulses, and the fast-acceleration times. Each step reads a stored value, multiplies, truncates
 * toward zero and clamps, so calling processar twice applies the factors twice.
 */
package br.com.galnotix.ecumanager.data;

import br.com.galnotix.ecumanager.data.enuns.ModoMapaInjecaoIgnicao;
import br.com.galnotix.ecumanager.data.limiter.BarLimiter;
import br.com.galnotix.ecumanager.data.mapa3d.MotorMapa3d;

public class AjusteModoInjecao {
	/**
	 * Multipliers applied per bank; 1.0 leaves a value unchanged and 1.5 raises it by half.
	 */
	private float valorAjusteBancadaA;
	private float valorAjusteBancadaB;
	/**
	 * Upper clamp for main map and TPS injection times after scaling.
	 */
	private static final int MAX_TEMPO_INJ = 30000;
	private BarLimiter barLimiter = new BarLimiter();
	private MotorMapa motorMapa = MotorMapaFactory.getInstance();

	public AjusteModoInjecao(float valorAjusteBancadaA, float valorAjusteBancadaB) {
		this.valorAjusteBancadaA = valorAjusteBancadaA;
		this.valorAjusteBancadaB = valorAjusteBancadaB;
	}

	public void processar() {
		ajusteCorrModoInjMapaPrincipal();
		ajusteTiMarchaLendaTps();
		ajusteCorrModoInjAuxPartida();
		ajusteCorrModoInjPartidaFrio();
		ajusteCorrModoInjAccRapida();
	}

	@SuppressWarnings("unchecked")
	private void ajusteCorrModoInjMapaPrincipal() {
		// The stored mode is used as an ordinal into ModoMapaInjecaoIgnicao; a value outside the
		// enum range throws ArrayIndexOutOfBoundsException.
		ModoMapaInjecaoIgnicao modoMapaInj = ModoMapaInjecaoIgnicao.values()[(int) motorMapa.get(MapaEnum.B2_CONFIG2_MAPA_INJ_3D_2D)];
		int t;

		if (modoMapaInj == ModoMapaInjecaoIgnicao.MAPA_2D) {
			// Only positions 0 up to the bar limiter's final position, inclusive, are scaled;
			// cells past it keep their stored values.
			int limiteMapaMap = barLimiter.getFinalPosition();

			for (int x = 0; x <= limiteMapaMap; x++) {
				t = (int) motorMapa.get(MapaEnum.B0_INJ_MAP_A, x, false);
				// Example: 1000 with factor 1.5 becomes 1500; 25000 with factor 1.5 becomes 37500
				// and is clamped to 30000; a negative factor gives a negative product that is
				// clamped to 0.
				t = (int) (t * this.valorAjusteBancadaA);
				if (t > MAX_TEMPO_INJ) t = MAX_TEMPO_INJ;
				if (t < 0) t = 0;
				t &= 0xFFFF;
				motorMapa.set(MapaEnum.B0_INJ_MAP_A, t, x, false);

				t = (int) motorMapa.get(MapaEnum.B0_INJ_MAP_B, x, false);
				t = (int) (t * this.valorAjusteBancadaB);
				if (t > MAX_TEMPO_INJ) t = MAX_TEMPO_INJ;
				if (t < 0) t = 0;
				t &= 0xFFFF;
				motorMapa.set(MapaEnum.B0_INJ_MAP_B, t, x, false);
			}

			// The TPS tables have all 21 positions scaled, independent of the limiter.
			for (int x = 0; x < 21; x++) {
				t = (int) motorMapa.get(MapaEnum.B0_INJ_TPS_A, x, false);
				t = (int) (t * this.valorAjusteBancadaA);
				if (t > MAX_TEMPO_INJ) t = MAX_TEMPO_INJ;
				if (t < 0) t = 0;
				t &= 0xFFFF;
				motorMapa.set(MapaEnum.B0_INJ_TPS_A, t, x, false);

				t = (int) motorMapa.get(MapaEnum.B0_INJ_TPS_B, x, false);
				t = (int) (t * this.valorAjusteBancadaB);
				if (t > MAX_TEMPO_INJ) t = MAX_TEMPO_INJ;
				if (t < 0) t = 0;
				t &= 0xFFFF;
				motorMapa.set(MapaEnum.B0_INJ_TPS_B, t, x, false);
			}
		} else {
			// 3D mode scales 256 cells of the first table and 100 cells of the second through
			// MotorMapa3d's static accessors instead of motorMapa.
			for (int x = 0; x < 256; x++) { // B2_INJ_TI_3D_A
				t = (int) MotorMapa3d.getValorInj3dA(x, false);
				t = (int) (t * this.valorAjusteBancadaA);
				if (t > MAX_TEMPO_INJ) t = MAX_TEMPO_INJ;
				if (t < 0) t = 0;
				t &= 0xFFFF;
				MotorMapa3d.setValorInj3dA(x, t, false);
			}

			for (int x = 0; x < 100; x++) { // B5_INJ_TI_3D_B
				t = (int) MotorMapa3d.getValorInj3dB(x, false);
				t = (int) (t * this.valorAjusteBancadaA);
				if (t > MAX_TEMPO_INJ) t = MAX_TEMPO_INJ;
				if (t < 0) t = 0;
				t &= 0xFFFF;
				MotorMapa3d.setValorInj3dB(x, t, false);
			}
		}
	}

	private void ajusteTiMarchaLendaTps() {
		int t = (int) motorMapa.get(MapaEnum.B0_INJ_LENTA_TPS_TI, false);
		t = (int) (t * this.valorAjusteBancadaA);
		// Idle TPS injection time is clamped to 200..10000 rather than 0..30000, so even a zero
		// factor leaves 200.
		if (t < 200) t = 200;
		else if (t > 10000) t = 10000;

		motorMapa.set(MapaEnum.B0_INJ_LENTA_TPS_TI, t, false);
	}

	private void ajusteCorrModoInjAuxPartida() {
		int t;
		// The bank-count setting picks the factor: 2 uses bank B, any other value bank A.
		int partidaBancadas = (int) motorMapa.get(MapaEnum.B1_INJ_AUX_PARTIDA_BANCADAS);
		float referenciaAjuste;

		if (partidaBancadas == 2) {
			referenciaAjuste = this.valorAjusteBancadaB;
		} else {
			referenciaAjuste = this.valorAjusteBancadaA;
		}

		// ======= Tempo de injeção em partida com frio ======== //
		int hi = (int) motorMapa.get(MapaEnum.B2_AUX_PARTIDA4_PARTIDA_TI_FRIO_HI, false); // /* MSB */
		int lo = (int) motorMapa.get(MapaEnum.B1_INJ_AUX_PARTIDA_TI_FRIO, false); // /* LSB */
		// The time is split across two bytes and rebuilt as hi*256+lo: hi 1 and lo 44 give 300,
		// factor 1.5 gives 450, stored back as lo 194 and hi 1; the 1023 clamp keeps hi at most 3.
		t = (hi & 0xff);
		t <<= 8;
		t |= (lo & 0xff);
		t = (int) (t * referenciaAjuste);
		if (t > 1023) t = 1023;
		if (t < 0) t = 0;

		// Both bytes are written back; writing only lo would pair the old high byte with the new
		// low byte.
		lo = (t & 0xff);
		hi = (t >> 8) & 0xff;
		motorMapa.set(MapaEnum.B1_INJ_AUX_PARTIDA_TI_FRIO, lo, false);
		motorMapa.set(MapaEnum.B2_AUX_PARTIDA4_PARTIDA_TI_FRIO_HI, hi, false);

		// ======= Tempo de injeção em partida com quente ======== //
		hi = (int) motorMapa.get(MapaEnum.B2_AUX_PARTIDA4_PARTIDA_TI_QUENTE_HI, false); // /* MSB */
		lo = (int) motorMapa.get(MapaEnum.B1_INJ_AUX_PARTIDA_TI_QUENTE, false); // /* LSB */
		t = (hi & 0xff);
		t <<= 8;
		t |= (lo & 0xff);
		t = (int) (t * referenciaAjuste);
		if (t > 1023) t = 1023;
		if (t < 0) t = 0;

		lo = (t & 0xff);
		hi = (t >> 8) & 0xff;
		motorMapa.set(MapaEnum.B1_INJ_AUX_PARTIDA_TI_QUENTE, lo, false);
		motorMapa.set(MapaEnum.B2_AUX_PARTIDA4_PARTIDA_TI_QUENTE_HI, hi, false);
	}

	private void ajusteCorrModoInjPartidaFrio() {
		int t;
		int partidaBancadas = (int) motorMapa.get(MapaEnum.B1_INJ_AUX_PARTIDA_BANCADAS);
		float referenciaAjuste;

		if (partidaBancadas == 2) {
			referenciaAjuste = this.valorAjusteBancadaB;
		} else {
			referenciaAjuste = this.valorAjusteBancadaA;
		}

		// Cold pulse is clamped to 1..254 and hot pulse to 1..255, so a zero factor still leaves
		// 1.
		t = (int) motorMapa.get(MapaEnum.B0_INJ_AUX_PULSAR_BICOS_FRIO_MS, false);
		t = (int) (t * referenciaAjuste);
		if (t > 254) t = 254;
		if (t < 1) t = 1;

		t &= 0xFF;
		motorMapa.set(MapaEnum.B0_INJ_AUX_PULSAR_BICOS_FRIO_MS, t, false);

		t = (int) motorMapa.get(MapaEnum.B1_INJ_AUX_PULSAR_BICOS_QUENTE_MS, false);
		t = (int) (t * referenciaAjuste);
		if (t > 255) t = 255;
		if (t < 1) t = 1;

		t &= 0xFF;
		motorMapa.set(MapaEnum.B1_INJ_AUX_PULSAR_BICOS_QUENTE_MS, t, false);
	}

	private void ajusteCorrModoInjAccRapida() {
		int t;
		int partidaBancadas = (int) motorMapa.get(MapaEnum.B1_INJ_AUX_PARTIDA_BANCADAS);
		float referenciaAjuste;

		if (partidaBancadas == 2) {
			referenciaAjuste = this.valorAjusteBancadaB;
		} else {
			referenciaAjuste = this.valorAjusteBancadaA;
		}

		// TAb_Acc_Rap_TI_Frio
		int hi = (int) motorMapa.get(MapaEnum.B2_ACC_RAPIDA3_ACC_TI_FRIO_HI, false); // /* MSB */
		int lo = (int) motorMapa.get(MapaEnum.B1_INJ_AUX_ACC_TI_FRIO, false); /* LSB */
		// Same two-byte rebuild, scaling and 0..1023 clamp as the starting times, applied to the
		// cold and hot fast-acceleration values.
		t = (hi & 0xff);
		t <<= 8;
		t |= (lo & 0xff);
		t = (int) (t * referenciaAjuste);
		if (t > 1023) t = 1023;
		if (t < 0) t = 0;

		lo = (t & 0xff);
		hi = (t >> 8) & 0xff;
		motorMapa.set(MapaEnum.B1_INJ_AUX_ACC_TI_FRIO, lo, false);
		motorMapa.set(MapaEnum.B2_ACC_RAPIDA3_ACC_TI_FRIO_HI, hi, false);

		// TAb_Acc_Rap_TI_Quente
		hi = (int) motorMapa.get(MapaEnum.B2_ACC_RAPIDA3_ACC_TI_QUENTE_HI, false); // /* MSB */
		lo = (int) motorMapa.get(MapaEnum.B1_INJ_AUX_ACC_TI_QUENTE, false); /* LSB */
		t = (hi & 0xff);
		t <<= 8;
		t |= (lo & 0xff);
		t = (int) (t * referenciaAjuste);
		if (t > 1023) t = 1023;
		if (t < 0) t = 0;
		lo = (t & 0xff);
		hi = (t >> 8) & 0xff;
		motorMapa.set(MapaEnum.B1_INJ_AUX_ACC_TI_QUENTE, lo, false);
		motorMapa.set(MapaEnum.B2_ACC_RAPIDA3_ACC_TI_QUENTE_HI, hi, false);
	}
}
