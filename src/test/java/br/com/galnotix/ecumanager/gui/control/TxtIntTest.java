package br.com.galnotix.ecumanager.gui.control;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;

import org.junit.jupiter.api.Test;

class TxtIntTest {

	/**
	 * O campo "pulsar bicos a frio" do painel de auxiliar de partida: um valor fora de 1..254 não
	 * entra no mapa, fica o limite.
	 */
	@Test
	void valorForaDoLimiteERecusadoEOMapaRecebeOLimite() {
		// The limits 1..254 are applied when the verifier runs: 999 becomes 254 and 0 becomes 1.
		// The same clamped value goes into the map singleton through the bound MapaEnum field.
		TxtInt txt = new TxtInt(3).minMax(1, 254).setIncrDescr(1).setCampoMapa(MapaEnum.B0_INJ_AUX_PULSAR_BICOS_FRIO_MS);

		txt.setText("999");
		txt.getInputVerifier().verify(txt);
		assertEquals(254, txt.getValue());
		assertEquals(254, MotorMapaFactory.getInstance().get(MapaEnum.B0_INJ_AUX_PULSAR_BICOS_FRIO_MS));

		txt.setText("0");
		txt.getInputVerifier().verify(txt);
		assertEquals(1, txt.getValue());
		assertEquals(1, MotorMapaFactory.getInstance().get(MapaEnum.B0_INJ_AUX_PULSAR_BICOS_FRIO_MS));
	}
}
