package br.com.galnotix.ecumanager.datalogger.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.galnotix.ecumanager.data.enuns.DataloggerEnum;

import org.junit.jupiter.api.Test;

class CanalVinculadorConverterTest {

	@Test
	void conversorDependeDoCanalEDaQuantidadeDeBytes() {
		// Conversion is chosen by channel id and sample width. For unknown id 250 with 3 bytes,
		// {1, 0, 1} gives 1·65536 + 0·256 + 1 = 65537.
		CanalVinculadorConverter vinculador = CanalVinculadorConverter.getInstance();

		// MAP em 2 bytes: (350 - 100) / 100 bar
		assertEquals(2.5f, vinculador.get(DataloggerEnum.H_MAP.getValue(), 2).convert(new byte[] { 0x5E, 0x01 }));
		// Temperatura: 1 byte com deslocamento de 10
		assertEquals(90f, vinculador.get(DataloggerEnum.H_TEMP_MOTOR.getValue(), 1).convert(new byte[] { 100 }));
		// TPS gravado em 1 byte não tem conversor próprio: valor bruto
		assertEquals(200f, vinculador.get(DataloggerEnum.H_TPS.getValue(), 1).convert(new byte[] { (byte) 200 }));
		// Canal desconhecido: inteiro sem sinal do tamanho informado
		assertEquals(65537f, vinculador.get(250, 3).convert(new byte[] { 1, 0, 1 }));
	}
}
