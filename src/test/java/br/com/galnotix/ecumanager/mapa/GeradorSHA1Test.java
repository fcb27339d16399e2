package br.com.galnotix.ecumanager.mapa;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class GeradorSHA1Test {

	@Test
	void sha1DeTextoConhecido() throws Exception {
		// "abc" is the standard SHA-1 test vector; the result is uppercase hex with no separators.
		assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", GeradorSHA1.getSHA1("abc"));
	}
}
