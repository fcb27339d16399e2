/*
 * Checks how the shared monitor turns raw packets into channel values. Each test builds a 64-byte
 * packet with a '*' marker and a two-character command name, then writes little-endian integers
 * into the payload, which starts at byte 4. It passes the packet to processarPacote and reads
 * channels back through get, which converts the value, and getRaw, which does not. getInstance
 * hands every test the same monitor, so a decoded value stays until a later valid packet
 * overwrites it, and the invalid-packet test relies on that.
 */
package br.com.galnotix.ecumanager.gui.monitoramento.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.junit.jupiter.api.Test;

class MotorMonitorTest {

	/**
	 * Byte 0 is '*', bytes 1 and 2 hold the command name, byte 3 stays 0 and every other byte
	 * starts at zero.
	 */
	private static byte[] pacote(char c1, char c2) {
		byte[] pacote = new byte[64];
		pacote[0] = '*';
		pacote[1] = (byte) c1;
		pacote[2] = (byte) c2;
		return pacote;
	}

	/** Grava um inteiro little-endian no payload, que comeca no byte 4 do pacote. */
	private static void escrever(byte[] pacote, int offset, int tamanho, long valor) {
		// The lowest byte goes first. For example, 3500 (0x0DAC) with tamanho 2 at offset 0 puts
		// 0xAC in byte 4 and 0x0D in byte 5, and any bits above 8 * tamanho are dropped.
		for (int i = 0; i < tamanho; i++) {
			pacote[4 + offset + i] = (byte) (valor >> (8 * i));
		}
	}

	@Test
	void pacoteDecodificadoPelosOffsetsDoLayout() {
		MotorMonitor monitor = MotorMonitor.getInstance();

		byte[] f1 = pacote('F', '1');
		escrever(f1, 0, 2, 3500);        // F1_RPM
		escrever(f1, 2, 2, 0x13E8);      // F1_SONDA: digital 1, lambda 1.000
		escrever(f1, 8, 2, 350);         // F1_MAP: 2.5 bar
		escrever(f1, 10, 2, 0xFFFF);     // F1_TPS desconectado
		escrever(f1, 20, 2, 2000);       // F1_AVANCO: 5 graus
		escrever(f1, 24, 2, 1380);       // F1_BAT: 13.8 V
		escrever(f1, 44, 4, 123456);     // F1_DISTANCIA_PERCORRIDA: 12.3
		escrever(f1, 54, 1, 3);          // F1_MARCHA_ATUAL
		escrever(f1, 55, 1, 1);          // F1_BOTAO_VALET
		monitor.processarPacote(f1);

		byte[] s1 = pacote('S', '1');
		escrever(s1, 0, 1, 100);         // S1_TEMP_MOTOR: 90 graus
		escrever(s1, 17, 4, 36000);      // S1_TEMPO_MOTOR_LIGADO: 3600 s
		monitor.processarPacote(s1);

		assertEquals(3500f, monitor.get(MonitoramentoEnum.F1_RPM));
		// get returns the stored word 0x13E8 (5096) unchanged for this channel.
		assertEquals((float) 0x13E8, monitor.get(MonitoramentoEnum.F1_SONDA));
		assertEquals(2.5f, monitor.get(MonitoramentoEnum.F1_MAP));
		// get converts even the 0xFFFF word: 65535 / 10 gives 6553.5, while getRaw on the next
		// line keeps 65535.
		assertEquals(6553.5f, monitor.get(MonitoramentoEnum.F1_TPS));
		assertEquals((float) 0xFFFF, monitor.getRaw(MonitoramentoEnum.F1_TPS));
		assertEquals(5f, monitor.get(MonitoramentoEnum.F1_AVANCO));
		assertEquals(13.8f, monitor.get(MonitoramentoEnum.F1_BAT));
		assertEquals(12.3f, monitor.get(MonitoramentoEnum.F1_DISTANCIA_PERCORRIDA));
		assertEquals(3f, monitor.get(MonitoramentoEnum.F1_MARCHA_ATUAL));
		assertEquals(1f, monitor.get(MonitoramentoEnum.F1_BOTAO_VALET));
		// get gives 90 and getRaw gives 100 for the same byte, so get applies a conversion that
		// getRaw skips.
		assertEquals(90f, monitor.get(MonitoramentoEnum.S1_TEMP_MOTOR));
		assertEquals((float) 100, monitor.getRaw(MonitoramentoEnum.S1_TEMP_MOTOR));
		assertEquals(3600f, monitor.get(MonitoramentoEnum.S1_TEMPO_MOTOR_LIGADO));
	}

	@Test
	void pacotesInvalidosSaoIgnorados() {
		MotorMonitor monitor = MotorMonitor.getInstance();

		byte[] d1 = pacote('D', '1');
		escrever(d1, 8, 2, 7200);        // D1_DD_RPM_MAX
		// Stores a known D1 value first, so that decoding any of the invalid packets below would
		// change it.
		monitor.processarPacote(d1);

		// Nome de comando desconhecido, pacote sem '*' e pacote curto: nada muda
		byte[] nomeInvalido = pacote('Z', '9');
		// Writes 1 at the same payload offset as D1_DD_RPM_MAX, so decoding the unknown name with
		// the D1 layout would change the asserted 7200.
		escrever(nomeInvalido, 8, 2, 1);
		monitor.processarPacote(nomeInvalido);
		byte[] semAsterisco = pacote('D', '1');
		semAsterisco[0] = '/';
		monitor.processarPacote(semAsterisco);
		// Five bytes only: the three-byte header plus two payload bytes.
		monitor.processarPacote(new byte[] {'*', 'D', '1', 0, 1});
		// null has to be ignored without throwing, because an exception here fails the test.
		monitor.processarPacote(null);

		assertEquals(7200f, monitor.get(MonitoramentoEnum.D1_DD_RPM_MAX));
	}

	@Test
	void todoCanalTemPosicaoNoLayout() {
		MotorMonitor monitor = MotorMonitor.getInstance();
		// Every channel except VAZIO must give a Float from get; a null or an exception fails the
		// test, with the channel name as the message.
		for (MonitoramentoEnum canal : MonitoramentoEnum.values()) {
			if (canal != MonitoramentoEnum.VAZIO) {
				assertInstanceOf(Float.class, monitor.get(canal), canal.name());
			}
		}
	}
}
