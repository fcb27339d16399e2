package br.com.galnotix.ecumanager.gui.principal.mapa3d.control;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Campo de tempo de injeção da gravação de células do mapa 3D (0 a 30 ms, 2 dígitos inteiros e 3
 * decimais).
 */
class TxtDoubleMapa3dTest {

	@Test
	void valorAlemDoLimiteDoCampoERecusado() {
		// The constructor allows 2 integer digits, so typed text is cut to "45", and minMax(0, 30)
		// is the range the verifier clamps to.
		TxtDoubleMapa3d txt = new TxtDoubleMapa3d(2, 3).minMax(0, 30).format("0.000").setNaoGravaNoMapa();
		txt.setValue(0);

		// a third integer digit is not taken
		txt.setText("456");
		assertEquals("45", txt.getText());

		// leaving the field brings 45 ms down to the 30 ms limit
		txt.getInputVerifier().verify(txt);
		assertEquals(30.0, txt.getValue(), 0.0005);
	}
}
