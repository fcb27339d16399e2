package br.com.galnotix.ecumanager.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.galnotix.ecumanager.data.enuns.CargaBobinaMapaBasicoEnum;
import br.com.galnotix.ecumanager.data.enuns.ComandoValvulaEnum;
import br.com.galnotix.ecumanager.data.enuns.CombustivelEnum;
import br.com.galnotix.ecumanager.data.enuns.ModoBancadaBEnum;
import br.com.galnotix.ecumanager.data.enuns.TaxaCompressaoMotorEnum;
import br.com.galnotix.ecumanager.data.enuns.VazaoInjetoresBancadaAEnum;
import br.com.galnotix.ecumanager.data.limiter.BarLimiter;
import br.com.galnotix.ecumanager.data.limiter.LimiterItem;

import org.junit.jupiter.api.Test;

class GeradorMapaBasicoTest {

	private static int posicaoBar(double bar) {
		for (LimiterItem item : new BarLimiter().getTodosItens()) {
			// Positions are found by value with a 1e-6 tolerance, because bar values are doubles.
			// An unknown bar fails the test.
			if (Math.abs(item.getValor() - bar) < 1e-6) {
				return item.getPosicao();
			}
		}
		throw new IllegalArgumentException("bar " + bar);
	}

	private static double valor(MapaEnum campo, int posicao) {
		// get returns a boxed value, so the cast needs a double-valued field.
		return (double) MotorMapaFactory.getInstance().get(campo, posicao);
	}

	@Test
	void mapaBasicoPreencheTabelas() {
		MotorMapa motor = MotorMapaFactory.getInstance();
		motor.set(MapaEnum.B0_CONFIG_MODO_BANCADA_B, ModoBancadaBEnum.B_INDEPENDENTE.ordinal());
		// Set to false first, so the final assertion proves processar sets it.
		motor.set(MapaEnum.B0_FLAG_GERAR_MAPA_INCIAL_OK, false);

		new GeradorMapaBasico(TaxaCompressaoMotorEnum.MEDIA, ComandoValvulaEnum.ORIGINAL, VazaoInjetoresBancadaAEnum.MEDIA,
				CargaBobinaMapaBasicoEnum.PADRAO, 1.0, CombustivelEnum.GASOLINA).processar();

		// Injeção por MAP proporcional à pressão absoluta: 6 ms a 0 bar, 3 ms a -0,5 bar.
		assertEquals(6.0, valor(MapaEnum.B0_INJ_MAP_A, posicaoBar(0)), 1e-9);
		assertEquals(3.0, valor(MapaEnum.B0_INJ_MAP_A, posicaoBar(-0.5)), 1e-9);
		// Bancada B independente: nada abaixo de 1 bar; acima, a A fica no tempo de 1 bar e a B injeta o resto.
		assertEquals(0.0, valor(MapaEnum.B0_INJ_MAP_B, posicaoBar(0.5)), 1e-9);
		double tempo1Bar = valor(MapaEnum.B0_INJ_MAP_A, posicaoBar(1.0));
		assertEquals(tempo1Bar, valor(MapaEnum.B0_INJ_MAP_A, posicaoBar(2.0)), 1e-9);
		assertTrue(valor(MapaEnum.B0_INJ_MAP_B, posicaoBar(2.0)) > 5);
		// TPS: 25% do tempo com a borboleta fechada, 100% aberta.
		assertEquals(1.5, valor(MapaEnum.B0_INJ_TPS_A, 0), 1e-9);
		assertEquals(6.0, valor(MapaEnum.B0_INJ_TPS_A, 20), 1e-9);
		// Rotação: 4000 rpm (posição 30) com +5% de injeção e 32° de avanço.
		assertEquals(5.0, valor(MapaEnum.B1_INJ_CORR_RPM, 30), 1e-9);
		assertEquals(32.0, valor(MapaEnum.B1_IGN_AVANCO_RPM, 30), 1e-9);
		// Pressão positiva atrasa, vácuo adianta.
		assertEquals(-8.0, valor(MapaEnum.B1_IGN_CORR_MAP, posicaoBar(1.0)), 1e-9);
		assertEquals(5.0, valor(MapaEnum.B1_IGN_CORR_MAP, posicaoBar(-0.5)), 1e-9);
		assertEquals(6.0, valor(MapaEnum.B1_IGN_DWELL, 0), 1e-9);
		assertEquals(3.6, valor(MapaEnum.B1_IGN_DWELL, 4), 1e-9);
		assertTrue((boolean) motor.get(MapaEnum.B0_FLAG_GERAR_MAPA_INCIAL_OK));
	}
}
