// Stand-in for the CAN network modules behind the ECU (part of the ECU stand-in, see EcuSimulada):
// each module has a product code, serial, versions, bootloader state, flash and a 1 KB EEPROM, and
// the 'RT' requests (identify, bootloader, flash blocks, EEPROM, factory reset, serial) and the
// network channels of the monitoring payloads are answered from them.
package simuladorecu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RedeCanSimulada {

	public static class Modulo {
		public int produto;
		public int serie;
		public int placa;
		public int versao;
		public boolean bootloader;
		public final byte[] eeprom = new byte[1024];
		public final TreeMap<Integer, Byte> flash = new TreeMap<>();
		private final byte[] bloco = new byte[64];

		Modulo(int produto, int serie, int placa, int versao) {
			this.produto = produto;
			this.serie = serie;
			this.placa = placa;
			this.versao = versao;
		}
	}

	private static final Pattern INDICE = Pattern.compile("_(\\d)_");

	private final List<Modulo> modulos = new ArrayList<>();

	void iniciarEstado() {
		modulos.clear();
		modulos.add(new Modulo(71, 0x0101, 2, 12));
		modulos.add(new Modulo(53, 0x0202, 3, 15));
		modulos.add(new Modulo(61, 0x0303, 1, 20));
	}

	public List<Modulo> getModulos() {
		return modulos;
	}

	boolean temModulo(int produto) {
		return modulos.stream().anyMatch(m -> m.produto == produto);
	}

	/** The wideband module at the given position (1 onwards) of the network, or null. */
	Modulo getModuloWideband(int posicao) {
		List<Modulo> lista = daFamilia(2);
		return posicao >= 1 && posicao <= lista.size() ? lista.get(posicao - 1) : null;
	}

	/** Family digit of the monitoring channels: 1 E-TPS, 2 wideband, 3 PowerGrip, 4 none here. */
	private List<Modulo> daFamilia(int familia) {
		List<Modulo> lista = new ArrayList<>();
		for (Modulo m : modulos) {
			boolean pertence = familia == 1 ? m.produto == 71 : familia == 2 ? m.produto >= 52 && m.produto <= 55 : familia == 3 && m.produto == 61;
			if (pertence) {
				lista.add(m);
			}
		}
		return lista;
	}

	/** Network channels (N1..N4), e.g. N2_WIDEBAND_1_SERIAL_HI, from the module in that position. */
	int valorMonitoramento(String canal) {
		Matcher m = INDICE.matcher(canal);
		int posicao = m.find() ? Integer.parseInt(m.group(1)) : 1;
		List<Modulo> lista = daFamilia(canal.charAt(1) - '0');
		if (posicao > lista.size()) {
			return 0;
		}
		Modulo modulo = lista.get(posicao - 1);
		if (canal.endsWith("CONFIGURADO") || canal.endsWith("CONECTADO")) {
			return 1;
		} else if (canal.endsWith("CODIGO_PRODUTO")) {
			return modulo.produto;
		} else if (canal.endsWith("VERSAO_PLACA")) {
			return modulo.placa;
		} else if (canal.endsWith("SERIAL_HI")) {
			return modulo.serie >> 8;
		} else if (canal.endsWith("SERIAL_LO")) {
			return modulo.serie & 0xFF;
		} else if (canal.endsWith("VERSAO_SOFTWARE")) {
			return modulo.versao;
		}
		return 0;
	}

	void processar(byte[] p, Consumer<byte[]> saida) {
		int produto = p[2] & 0xFF;
		int serie = (int) EcuSimulada.lerBE(p, 3, 2);
		for (Modulo modulo : new ArrayList<>(modulos)) {
			if (modulo.produto != produto || (modulo.serie != serie && !(serie == 0xFFFF && p[5] == 'A'))) {
				continue;
			}
			byte[] r = EcuSimulada.quadro("RC");
			r[2] = (byte) produto;
			EcuSimulada.escreverBE(r, 3, 2, modulo.serie);
			if (responder(modulo, p, r)) {
				saida.accept(r);
			}
		}
	}

	private boolean responder(Modulo modulo, byte[] p, byte[] r) {
		char operacao = (char) p[5];
		int endereco = (int) EcuSimulada.lerBE(p, 6, 2);
		switch (operacao) {
			case 'A':
				r[5] = 'S';
				r[6] = (byte) modulo.placa;
				r[7] = (byte) modulo.versao;
				r[8] = (byte) (modulo.bootloader ? 'S' : 'N');
				r[9] = (byte) (modulo.bootloader ? 'V' : 'N');
				return true;
			case 'B':
			case 'X':
				modulo.bootloader = operacao == 'B';
				r[5] = (byte) (modulo.bootloader ? 'P' : 'F');
				return true;
			case 'W': {
				if (!modulo.bootloader) {
					return false;
				}
				int soma = 0;
				for (byte b : modulo.bloco) {
					soma += b & 0xFF;
				}
				boolean confere = (soma & 0xFFFF) == EcuSimulada.lerBE(p, 8, 2);
				if (confere) {
					for (int i = 0; i < 64; i++) {
						modulo.flash.put(endereco + i, modulo.bloco[i]);
					}
				}
				r[5] = (byte) (confere ? 'Y' : 'N');
				return true;
			}
			case 'D':
				r[5] = 'T';
				System.arraycopy(p, 6, r, 6, 2);
				r[8] = modulo.eeprom[endereco % 1024];
				return true;
			case 'E':
				modulo.eeprom[endereco % 1024] = p[8];
				r[5] = 'E';
				r[9] = 'S';
				return true;
			case 'C':
				Arrays.fill(modulo.eeprom, (byte) 0xFF);
				r[5] = 'R';
				return true;
			case 'N':
				modulo.serie = endereco;
				r[5] = 'O';
				return true;
			default:
				if (operacao >= 'a' && operacao <= 'p' && modulo.bootloader) {
					System.arraycopy(p, 6, modulo.bloco, (operacao - 'a') * 4, 4);
					r[5] = p[5];
					return true;
				}
				return false;
		}
	}
}
