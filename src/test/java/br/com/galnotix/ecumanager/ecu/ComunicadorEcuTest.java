/*
 * Sends each group of ECU commands through the ComunicadorEcu singleton to the EcuSimulada
 * singleton, and checks both what ComunicadorEcu returns and the state EcuSimulada keeps. Both
 * objects are static and shared by every test, so conectar waits for the connection once. Before
 * each test, estadoInicial restores EcuSimulada, turns real-time mode off and reads the
 * identification. Tests that alter replies add a TransmissaoListener to the shared list and remove
 * it in a finally block. Tests that change the mode or model restore it the same way. aguardar
 * polls for steps that finish later, such as reconnecting after the bootloader.
 */
package br.com.galnotix.ecumanager.ecu;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import br.com.galnotix.ecumanager.data.DispositivoConectadoEnum;
import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.DataloggerEnum;
import br.com.galnotix.ecumanager.data.enuns.ModoBancadaBEnum;
import br.com.galnotix.ecumanager.data.enuns.MonitoramentoComandoEnum;
import br.com.galnotix.ecumanager.data.enuns.PartidaMotorEnum;
import br.com.galnotix.ecumanager.data.enuns.SenhaEnum;
import br.com.galnotix.ecumanager.data.mapa3d.MotorMapa3d;
import br.com.galnotix.ecumanager.data.mapa3d.MotorSondaLearn;
import br.com.galnotix.ecumanager.datalogger.data.CanalVinculadorConverter;
import br.com.galnotix.ecumanager.ecu.datalogger.LogEcu;
import br.com.galnotix.ecumanager.ecu.datalogger.LogEcuValue;
import br.com.galnotix.ecumanager.ecu.exception.EcuErrorResultException;
import br.com.galnotix.ecumanager.gui.monitoramento.data.MonitoramentoEnum;
import br.com.galnotix.ecumanager.gui.monitoramento.data.MotorMonitor;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import simuladorecu.DataloggerSimulado;
import simuladorecu.EcuSimulada;
import simuladorecu.RedeCanSimulada;

/**
 * Each command group through ComunicadorEcu, with the ECU stand-in on the USB HID stand-in.
 */
class ComunicadorEcuTest {

	private static ComunicadorEcu ecu;
	private static EcuSimulada simulada;

	@BeforeAll
	static void conectar() throws Exception {
		// Points the program's configuration folder at a new temporary folder, so the tests never
		// touch the real user's files.
		System.setProperty("user.home", Files.createTempDirectory("ecu-home").toString());
		simulada = EcuSimulada.getInstance();
		ecu = ComunicadorEcu.getCurrentInstance();
		ecu.setListenerPrioritario(new ComunicadorEcuListener() {
			@Override
			public void dispositivoConectado(TipoConexaoEcu tipoConexao) {
			}

			@Override
			public void dispositivoDesconectado(TipoConexaoEcu tipoConexao) {
			}
		});
		// The connection is set up asynchronously, so no command is sent until isEcuConectada
		// turns true or aguardar gives up after 20 s.
		aguardar(ecu::isEcuConectada);
	}

	@BeforeEach
	void estadoInicial() throws Exception {
		// Every test starts from the same EcuSimulada state: slot 1 current, slots 1 and 2
		// configured, one stored log and the engine off.
		simulada.iniciarEstado();
		ecu.setModoTempoReal(false);
		// The identification is read again after each reset, the same step conectarProInject takes
		// before getModeloECU is checked.
		ecu.getIdentificacao();
	}

	@Test
	void identificaAEcuEAlternaOModoDtc() throws Exception {
		// The bootloader data is asked of the running ECU, without entering bootloader mode.
		EcuBootloaderIdentificacao bootloader = ecu.getInformacaoBootloaderPelaEcu();
		assertEquals("2901-1234", bootloader.getNumSerie());
		assertEquals(65, bootloader.getVersaoSoftware());

		ecu.habilitarDtc(true);
		EcuIdentificacao identificacao = ecu.getIdentificacao();
		assertEquals(ModeloECU.BOX_INJECT, identificacao.getModelo());
		assertEquals("2901-1234", identificacao.getSerial());
		// The software version comes back as "0.65" here, the same number that getVersaoSoftware
		// returns as 65 from the bootloader.
		assertEquals("0.65", identificacao.getVersaoSoftware());
		assertTrue(identificacao.isModoDtc());
		assertEquals(DispositivoConectadoEnum.ECU, ecu.getDispositivoConectado());
		assertEquals(1, ecu.getMapaAtual());
		assertEquals("Mapa 1", ecu.getNomeMapa());
	}

	@Test
	void leOSlotPedidoComOsBytesQueAEcuGuarda() throws Exception {
		EcuSimulada.Mapa slot = simulada.getSlot(2);
		for (int i = 0; i < 2048; i++) {
			// The cast wraps each value to a byte, e.g. i = 40 gives 280, stored as 24, so all
			// 2048 bytes follow a pattern that is not flat.
			slot.dados[i] = (byte) (i * 7);
		}
		slot.nome = "Arrancada";

		assertArrayEquals(slot.dados, ecu.lerMapa(2));
		// The slot name comes back together with the map bytes, so lerMapa also updates
		// getNomeMapa.
		assertEquals("Arrancada", ecu.getNomeMapa());
	}

	@Test
	void mapaLidoDuasVezesDiferenteERecusado() {
		// Every complete read changes the slot, so no confirmation read matches the first one.
		TransmissaoListener alterarAposLeitura = new TransmissaoListener() {
			@Override
			public void tx(byte[] pacote) {
			}

			@Override
			public void rx(byte[] pacote) {
				// Each received packet starting 'E','E' with 122 in its fourth byte bumps the
				// first byte of slot 2, so no two reads of the slot can match.
				if (pacote[0] == 'E' && pacote[1] == 'E' && pacote[3] == 122) {
					simulada.getSlot(2).dados[0]++;
				}
			}
		};
		ecu.getTransmissaoListeners().add(alterarAposLeitura);
		try {
			assertThrows(EcuErrorResultException.class, () -> ecu.lerMapa(2));
		} finally {
			// The listener list belongs to the shared ComunicadorEcu, so a listener left behind
			// would change the replies seen by the later tests.
			ecu.getTransmissaoListeners().remove(alterarAposLeitura);
		}
	}

	@Test
	void mapaEnviadoEmTempoRealVaiParaARamEDepoisParaAFlash() throws Exception {
		// The copy differs from slot 1 only at byte 100, which shows whether the write reached the
		// working map or the slot.
		byte[] mapa = simulada.getSlot(1).dados.clone();
		mapa[100] = 55;
		ecu.setModoTempoReal(true);
		try {
			// With real-time mode on, target 0 lands only in the working map: the working map now
			// equals the sent array, while slot 1 keeps its old byte 100.
			ecu.enviarMapaEcu(0, mapa, "Rua", "Modulo Teste", ecu.getNumSerie());
			assertArrayEquals(mapa, simulada.getMapaTrabalho().dados);
			assertFalse(mapa[100] == simulada.getSlot(1).dados[100]);

			// gravarMapaRam copies the working map into the current slot, which is 1 after the
			// reset, and stores the name and module sent with it.
			ecu.gravarMapaRam();
			assertArrayEquals(mapa, simulada.getSlot(1).dados);
			assertArrayEquals(mapa, ecu.lerMapa(0));
			assertEquals("Rua", ecu.getNomeMapa());
			assertEquals("Modulo Teste", ecu.getNomeModulo());

			// A numbered target writes straight into that slot together with its name, even in
			// real-time mode.
			ecu.enviarMapaEcu(3, mapa, "Pista", "Modulo Teste", ecu.getNumSerie());
			assertArrayEquals(mapa, simulada.getSlot(3).dados);
			assertEquals("Pista", simulada.getSlot(3).nome);
		} finally {
			// Real-time mode is turned off even on failure, since estadoInicial is not the only
			// test that relies on it being off.
			ecu.setModoTempoReal(false);
		}
	}

	@Test
	void slotsSaoTrocadosCopiadosEResetados() throws Exception {
		EcuMapaAtual atual = ecu.pesquisarMapaAtual();
		assertEquals(1, atual.getMapaAtual());
		assertArrayEquals(new boolean[] { true, true, false, false, false }, atual.getMapaConfigurado());
		assertArrayEquals(new String[] { "Mapa 1", "Mapa 2", "Mapa 3", "Mapa 4", "Mapa 5" }, ecu.pesquisarNomeMapas());

		// After the switch to slot 2, the copy goes to slot 4, and the reset clears slot 2 while
		// it stays current: configured flags go from {1,2} to {1,4}.
		ecu.trocarMapaAtual(2);
		ecu.salvarCopiaMapaAtual(4);
		assertArrayEquals(simulada.getSlot(2).dados, simulada.getSlot(4).dados);
		ecu.resetarMapaAtual();
		atual = ecu.pesquisarMapaAtual();
		assertEquals(2, atual.getMapaAtual());
		assertArrayEquals(new boolean[] { true, false, false, true, false }, atual.getMapaConfigurado());

		simulada.setMotorLigado(true);
		// Switching slots with the engine running is refused, and the exception message carries
		// the ECU's text.
		EcuErrorResultException erro = assertThrows(EcuErrorResultException.class, () -> ecu.trocarMapaAtual(1));
		assertTrue(erro.getMessage().startsWith("Desligue o motor"));
	}

	@Test
	void mapasPowerGripSondaLearnEComumVaoEVoltam() throws Exception {
		byte[] powerGrip = new byte[512];
		byte[] sondaLearn = new byte[512];
		byte[] comum = new byte[512];
		for (int i = 0; i < 512; i++) {
			// (byte) i wraps at 256, so the second half of powerGrip repeats the first, and each
			// table has a distinct pattern that would expose a mixed-up transfer.
			powerGrip[i] = (byte) i;
			// Only the first 256 learned bytes are filled, from 0 up to 85, and the rest stay
			// zero.
			sondaLearn[i] = (byte) (i < 256 ? i / 3 : 0);
			comum[i] = (byte) (255 - i);
		}

		ecu.enviarMapaPowergripEcu(powerGrip, new byte[4]);
		assertArrayEquals(powerGrip, ecu.lerMapaPowergrip());
		ecu.enviarMapaSondaLearn(sondaLearn);
		assertArrayEquals(sondaLearn, ecu.lerMapaSondaLearn());
		ecu.enviarMapaComumEcu(comum);
		assertArrayEquals(comum, ecu.lerMapaComum());
	}

	@Test
	void sondaLearnZeradaFicaSemCorrecaoEAplicadaCorrigeOMapa3dComoOAplicarDoPrograma() throws Exception {
		byte[] semCorrecao = new byte[512];
		// After zerarSondaLearn, every one of the 512 bytes reads back as 125.
		Arrays.fill(semCorrecao, (byte) 125);
		byte[] aprendido = new byte[512];
		for (int i = 0; i < 256; i++) {
			// The learned cells cycle from 100 to 159 over the first 256 entries, and the
			// remaining 256 stay zero.
			aprendido[i] = (byte) (100 + i % 60);
		}
		ecu.enviarMapaSondaLearn(aprendido);
		ecu.zerarSondaLearn();
		assertArrayEquals(semCorrecao, ecu.lerMapaSondaLearn());

		MotorMapa motorMapa = MotorMapaFactory.getInstance();
		// Copies the ECU's 2048-byte working map into the program's MotorMapa, so the offline
		// apply and the ECU start from the same bytes.
		System.arraycopy(simulada.getMapaTrabalho().dados, 0, motorMapa.getMapa(), 0, 2048);
		for (int i = 0; i < 256; i++) {
			// Bank A gets a ramp from 2.0 at cell 0 up to 2 + 255/64 ≈ 5.98 at cell 255.
			MotorMapa3d.setValorInj3dA(i, 2 + i / 64d);
		}
		// Bank B is switched to independent mode before its 100 cells are filled with 3.0 up to 3
		// + 99/25 = 6.96.
		motorMapa.set(MapaEnum.B0_CONFIG_MODO_BANCADA_B, ModoBancadaBEnum.B_INDEPENDENTE.ordinal());
		for (int i = 0; i < 100; i++) {
			MotorMapa3d.setValorInj3dB(i, 3 + i / 25d);
		}
		// The edited map is put straight into the ECU's working map, so both apply paths work on
		// the same input.
		simulada.getMapaTrabalho().dados = motorMapa.getMapa().clone();
		// zerarSondaLearn cleared the learned table, so it is sent again before aplicarSondaLearn.
		ecu.enviarMapaSondaLearn(aprendido);
		ecu.aplicarSondaLearn();
		// the program's offline Aplicar, on the same map and learned table
		MotorSondaLearn.getInstance().setMapa(Arrays.copyOf(aprendido, 256));
		MotorSondaLearn.getInstance().aplicarMapa();
		// bank B's last cell is the table's cell 255, learned byte 100 + 255 % 60
		assertNotEquals(3 + 99 / 25d, MotorMapa3d.getValorInj3dB(99));
		// The ECU's working map after aplicarSondaLearn must equal, byte for byte, the map
		// produced by the program's own Aplicar.
		assertArrayEquals(motorMapa.getMapa(), ecu.lerMapa(0));
		// Applying also leaves the learned table back at 125 in every byte.
		assertArrayEquals(semCorrecao, ecu.lerMapaSondaLearn());
	}

	@Test
	void senhaErradaERecusadaECertaDesbloqueia() throws Exception {
		simulada.setSenhaMapa("1234");
		EcuSenhaResult errada = ecu.enviarSenha("0000");
		assertEquals(SenhaEnum.ERROU_SENHA, errada.getRetorno());
		// The wrong attempt comes back with 2 map tries left, as EcuSimulada reports them.
		assertEquals(2, errada.getQtdTentativasMapas());
		assertEquals(SenhaEnum.ACERTOU_SENHA, ecu.enviarSenha("1234").getRetorno());

		ecu.configurarSenha(true, false, "5678".toCharArray());
		assertArrayEquals(new boolean[] { true, true }, ecu.verificarSenha());
		// With the second flag set, the current password is required: "0000" is refused with an
		// exception, while "5678" is accepted and clears the first flag reported by
		// verificarSenha.
		assertThrows(EcuErrorResultException.class, () -> ecu.configurarSenha(true, true, "0000".toCharArray()));
		ecu.configurarSenha(true, true, "5678".toCharArray());
		assertArrayEquals(new boolean[] { false, true }, ecu.verificarSenha());
	}

	@Test
	void monitoramentoSegueOLayoutDoMonitorEGuardaMinimosEMaximos() throws Exception {
		simulada.setMotorLigado(true);
		MotorMonitor monitor = MotorMonitor.getInstance();
		// The two monitoring commands are queued without waiting; their replies fill MotorMonitor
		// asynchronously.
		monitor.processarComandoEcuIndividual(MonitoramentoComandoEnum.COMANDO_F1);
		monitor.processarComandoEcuIndividual(MonitoramentoComandoEnum.COMANDO_S1);
		// the replies come in request order, so F1 is in once S1 is
		aguardar(() -> Float.valueOf(63f).equals(monitor.get(MonitoramentoEnum.S1_DTL_QTDE_DIR_LIVRE)));
		// With the engine on, EcuSimulada reports 950 rpm, a battery value of 14.2 and an advance
		// of 15.
		assertEquals(950f, (Float) monitor.get(MonitoramentoEnum.F1_RPM), 0.001f);
		assertEquals(14.2f, (Float) monitor.get(MonitoramentoEnum.F1_BAT), 0.001f);
		assertEquals(15f, (Float) monitor.get(MonitoramentoEnum.F1_AVANCO), 0.001f);

		simulada.setMotorLigado(false);
		// The maximum rpm stays at 950 after the engine stops, and only zerarMinimosEMaximos
		// brings it back to 0.
		assertEquals(950, simulada.getValores().get(MonitoramentoEnum.D1_DD_RPM_MAX));
		ecu.zerarMinimosEMaximos();
		assertEquals(0, simulada.getValores().get(MonitoramentoEnum.D1_DD_RPM_MAX));
	}

	@Test
	void alertasSaoLidosEDesbloqueados() throws Exception {
		simulada.setAlertaAtivo(2, true);
		simulada.setAlertaAtivo(9, true);
		byte[] resposta = ecu.receberAlertas();
		// Alert n lands in byte 3 + n / 8 at bit n % 8: alert 2 sets bit 2 of byte 3 (0b100), and
		// alert 9 sets bit 1 of byte 4 (0b10).
		assertEquals(0b100, resposta[3]);
		assertEquals(0b10, resposta[4]);
		ecu.desbloquearAlertas();
		// Unlocking clears all ten alert bytes in EcuSimulada.
		assertArrayEquals(new byte[10], simulada.getAlertas());
	}

	@Test
	void partidaNoMotorLigaComOBotaoSeguradoEDesligaNoToqueSeguinte() throws Exception {
		for (int i = 0; i < 5; i++) {
			// Each of the first five calls reports LIGANDO, as if the button were held; only after
			// them is the engine on, and a sixth call reports SEM_ACAO.
			assertEquals(PartidaMotorEnum.LIGANDO, ecu.partidaNoMotor());
		}
		assertTrue(simulada.isMotorLigado());
		assertEquals(PartidaMotorEnum.SEM_ACAO, ecu.partidaNoMotor());

		// The 400 ms pause separates the next call from the held sequence, and that call turns the
		// engine off.
		Thread.sleep(400);
		assertEquals(PartidaMotorEnum.DESLIGANDO, ecu.partidaNoMotor());
		assertFalse(simulada.isMotorLigado());
	}

	@Test
	void calibracoesEOTesteDeSaidaDependemDoMotor() throws Exception {
		// EcuSimulada answers the two TPS calibration steps with 1 and then 5.
		assertEquals(1, ecu.calibrarTps(0).getRetornoEtps1());
		assertEquals(5, ecu.calibrarTps(1).getRetornoEtps1());
		ecu.calibrarMap();
		ecu.calibrarWastegate(false);
		ecu.calibrarAlavancaGear(false);
		// Gear calibration leaves EcuSimulada's F2_GEAR_CALIBRADO at 2.
		assertEquals(2, simulada.getValores().get(MonitoramentoEnum.F2_GEAR_CALIBRADO));
		ecu.reconfigurarWidebandDigital(true);
		ecu.testarSaida(1, 3);
		// Ignition calibration is refused with the engine off.
		assertThrows(EcuErrorResultException.class, () -> ecu.calibrarIgnicao(true));

		simulada.setMotorLigado(true);
		// With the engine running the rule flips: ignition calibration goes through, while MAP
		// calibration and the output test are refused.
		ecu.calibrarIgnicao(true);
		assertThrows(EcuErrorResultException.class, () -> ecu.calibrarMap());
		assertThrows(EcuErrorResultException.class, () -> ecu.testarSaida(1, 3));
	}

	@Test
	void odometroGuardaTotalParcialEAlerta() throws Exception {
		ecu.setarOdometroTotal(1234.5);
		ecu.resetarOdometro();
		// The partial distance counts from the reset at 1234.5, so setting the total to 1300 gives
		// a partial of 1300 - 1234.5 = 65.5.
		ecu.setarOdometroTotal(1300);
		ecu.setarOdometroAlerta(true, 5000, 500);
		ecu.setarOdometroHabitar(false);

		EcuOdometro odometro = ecu.checkOdometro();
		assertEquals(1300, odometro.getTotal(), 0.001);
		assertEquals(65.5, odometro.getParcial(), 0.001);
		assertTrue(odometro.isAlertaHabilitado());
		assertEquals(5000, odometro.getAlertaKm(), 0.001);
		assertEquals(500, odometro.getAlertaKmAntes(), 0.001);
		assertFalse(odometro.isHabilitado());
	}

	@Test
	void dataloggerGravaListaBaixaRenumeraEApaga() throws Exception {
		// The first quick command starts recording; the second, 300 ms later, stops it and leaves
		// a second log.
		assertTrue(ecu.processarComandoRapidoDatalogger(false).isGravando());
		Thread.sleep(300);
		assertFalse(ecu.processarComandoRapidoDatalogger(false).isGravando());

		List<LogEcu> logs = ecu.dataloggerCarregarLogs();
		// Log 1 is the one already present in the initial state, and log 2 is the recording just
		// made.
		assertEquals(List.of(1, 2), logs.stream().map(LogEcu::getNumLog).collect(Collectors.toList()));
		// EcuSimulada reports 62 free directories once two logs are stored.
		assertEquals(62, ecu.dataloggerGetStatus().getQtdDiretoriosLivres());

		// the first log (100 samples) takes two pages of the download
		DataloggerSimulado.Log guardado = simulada.getDatalogger().getLogs().get(0);
		// The log is addressed by both its sequence number and its physical number.
		LogEcu log = ecu.dataloggerLerLog(1, guardado.numFisico, null);
		assertEquals(100, log.getQtdAmostras());
		assertEquals(List.of(1, 7, 10, 16, 18), log.getValores().stream().map(LogEcuValue::getCanalId).collect(Collectors.toList()));
		// The raw content must arrive complete across both pages, down to its last byte.
		assertEquals(guardado.conteudo.length, log.getConteudoRaw().size());
		assertEquals(guardado.conteudo[guardado.conteudo.length - 1], log.getConteudoRaw().get(guardado.conteudo.length - 1));

		ecu.dataloggerExcluirLog(1, guardado.numFisico);
		assertEquals(1, simulada.getDatalogger().getLogs().size());
		ecu.dataloggerAlterarSeqNumerica(1);
		ecu.dataloggerFormatarEcu(true);
		// Formatting empties the log list and sets the last sequence number back to 0.
		assertEquals(0, ecu.dataloggerGetStatus().getSeqUltimoLog());
		assertTrue(simulada.getDatalogger().getLogs().isEmpty());
	}

	@Test
	void resetDeFabricaApagaMapasSenhasELogs() throws Exception {
		ecu.configurarSenha(false, false, "1111".toCharArray());
		ecu.resetDeFabrica();
		// A factory reset clears the password, every slot's configured flag and every log.
		assertNull(simulada.getSenhaMapa());
		assertArrayEquals(new boolean[5], ecu.pesquisarMapaAtual().getMapaConfigurado());
		assertTrue(simulada.getDatalogger().getLogs().isEmpty());
	}

	@Test
	void bootloaderGravaOFirmwareEAEcuVoltaComANovaVersao() throws Exception {
		byte[] firmware = new byte[200];
		long soma = 0;
		for (int i = 0; i < firmware.length; i++) {
			firmware[i] = (byte) (i * 3);
			// & 0xFF adds each byte unsigned: e.g. i = 50 gives 150, stored as -106, but it adds
			// 150, matching the master checksum the bootloader reports.
			soma += firmware[i] & 0xFF;
		}

		ecu.entrarEmBootloader();
		// Entering the bootloader reconnects the device, so the test waits for the bootloader
		// connection before sending commands.
		aguardar(ecu::isBootloaderConectado);
		assertEquals(65, ecu.getInformacaoBootloader().getVersaoSoftware());
		ecu.apagarMemoriaFlashBootloader();
		ecu.gravarDadosMemoriaFlashBootloader(0x1000, firmware, null);
		assertEquals(soma, ecu.getInformacaoBootloader().getMasterChecksum());
		ecu.gravarVersaoBootloader(70, new Date());
		ecu.sairDoBootloader();

		// Leaving the bootloader reconnects as a normal ECU, and the new version 70 then shows as
		// "0.70".
		aguardar(() -> ecu.isEcuConectada() && !ecu.isBootloaderConectado());
		assertEquals("0.70", ecu.getIdentificacao().getVersaoSoftware());
	}

	/** A ECU simulada volta ao estado inicial como Pro Inject, que tem banco de imagens. */
	private static void conectarProInject() throws Exception {
		// EcuSimulada reads this property when iniciarEstado runs; clearing it in finally makes
		// the next reset come back as the default model.
		System.setProperty("simuladorecu.modelo", ModeloECU.PRO_INJECT.name());
		try {
			simulada.iniciarEstado();
			ecu.getIdentificacao();
		} finally {
			System.clearProperty("simuladorecu.modelo");
		}
	}

	@Test
	void bancoDeImagensDeUmaProInjectRecebeAsPaginas() throws Exception {
		conectarProInject();
		assertEquals(ModeloECU.PRO_INJECT, ecu.getModeloECU());
		byte[] pagina = new byte[512];
		for (int i = 0; i < pagina.length; i++) {
			// XOR with 0x5A gives each byte its own value, e.g. 0 → 0x5A and 1 → 0x5B, so a
			// shifted or dropped byte shows up.
			pagina[i] = (byte) (i ^ 0x5A);
		}
		ecu.entrarModoBancoImagem();
		ecu.gravarPaginaBootLoaderEcu(pagina, 4090);
		ecu.sairModoBancoImagem();
		assertArrayEquals(pagina, simulada.getPaginaImagem(4090));
	}

	@Test
	void paginaDeImagemQueAEcuNaoConfirmaEDesistidaAposCincoTentativas() throws Exception {
		conectarProInject();
		// the ECU answers each write of the page with an error instead of MW
		TransmissaoListener recusarGravacao = new TransmissaoListener() {
			@Override
			public void tx(byte[] pacote) {
			}

			@Override
			public void rx(byte[] pacote) {
				if (pacote[0] == 'M' && pacote[1] == 'W') {
					// Overwriting the second byte in the received array turns every MW reply into
					// ME before ComunicadorEcu checks it.
					pacote[1] = 'E';
				}
			}
		};
		ecu.entrarModoBancoImagem();
		ecu.getTransmissaoListeners().add(recusarGravacao);
		try {
			// The write must end with an exception; the 40 s limit fails the test if the retries
			// never stop.
			assertTimeoutPreemptively(Duration.ofSeconds(40),
					() -> assertThrows(EcuErrorResultException.class, () -> ecu.gravarPaginaBootLoaderEcu(new byte[512], 4090)));
		} finally {
			ecu.getTransmissaoListeners().remove(recusarGravacao);
			// Image-bank mode is left even on failure, so later tests talk to the ECU in its
			// normal mode.
			ecu.sairModoBancoImagem();
		}
	}

	@Test
	void redeCanListaGravaFlashEEpromESerie() throws Exception {
		List<DispositivoRedeCan> dispositivos = ecu.redeCanListarDispositivos();
		// The network lists three modules, in the order of their ids.
		assertEquals(List.of(53, 61, 71), dispositivos.stream().map(d -> d.getModuloCan().getId()).collect(Collectors.toList()));

		RedeCanSimulada.Modulo etps = simulada.getRedeCan().getModulos().get(0);
		// The serial of the first module held by RedeCanSimulada is used for all the id 71 calls
		// that follow.
		ecu.redeCanEntrarBootloader(71, etps.serie);
		assertEquals('S', ecu.redeCanIdentificarDispositivo(71, etps.serie).getBootloader());
		byte[] firmware = new byte[128];
		for (int i = 0; i < firmware.length; i++) {
			firmware[i] = (byte) (200 - i);
		}
		ecu.redeCanGravarDadosMemoriaFlash(71, etps.serie, 0, 127, firmware, (atual, total, progresso) -> {
		});
		ecu.redeCanSairBootloader(71, etps.serie);
		// Byte 127 of the firmware is 200 - 127 = 73, so this checks that the last byte of the
		// range reached the module's flash.
		assertEquals((byte) 73, etps.flash.get(127));

		ecu.redeCanGravarEEprom(71, etps.serie, 10, 0x5A);
		assertEquals(0x5A, ecu.redeCanLerMemoriaEEProm(71, etps.serie, (atual, total, progresso) -> {
		})[10]);
		ecu.redeCanGravarNumSerie(71, etps.serie, 0x0A0B);
		// After the serial is changed, the module answers only to the new serial 0x0A0B.
		assertEquals(0x0A0B, ecu.redeCanIdentificarDispositivo(71, 0x0A0B).getNumSerie());
	}

	@Test
	void respostaQueNaoVemEsgotaOTempo() {
		// no module on the network answers to this serial
		long inicio = System.currentTimeMillis();
		assertThrows(EcuErrorResultException.class, () -> ecu.redeCanIdentificarDispositivo(71, 0x7777));
		// No module answers serial 0x7777, so the exception comes only after a wait of at least
		// 3000 ms.
		assertTrue(System.currentTimeMillis() - inicio >= 3000);
	}

	private static void aguardar(BooleanSupplier condicao) throws InterruptedException {
		// Polls every 50 ms and fails the test after 20 s rather than hanging it.
		long limite = System.currentTimeMillis() + 20000;
		while (!condicao.getAsBoolean()) {
			if (System.currentTimeMillis() > limite) {
				fail("a ECU simulada não respondeu a tempo");
			}
			Thread.sleep(50);
		}
	}

	@Test
	void logBaixadoDaEcuMostraABateriaEmVolts() throws Exception {
		DataloggerSimulado.Log guardado = simulada.getDatalogger().getLogs().get(0);
		LogEcuValue bateria = ecu.dataloggerLerLog(guardado.numero, guardado.numFisico, null).getValores().stream()
				.filter(v -> v.getCanalId() == DataloggerEnum.H_BATERIA.getValue()).findFirst().get();
		// Takes the first sample of the battery channel, as many raw bytes as the channel's size,
		// and converts it the way a downloaded log would be shown.
		byte[] amostra = new byte[bateria.getQtdBytes()];
		for (int i = 0; i < amostra.length; i++) {
			amostra[i] = bateria.getRawBytes().get(i);
		}
		assertEquals(12.6f, CanalVinculadorConverter.getInstance().get(bateria.getCanalId(), bateria.getQtdBytes()).convert(amostra));
	}
}
