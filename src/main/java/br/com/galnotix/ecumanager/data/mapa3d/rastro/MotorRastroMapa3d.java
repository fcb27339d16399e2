/*
 * Records a live trace of engine samples onto a 16x16 grid whose rows follow the MAP/TPS axis of
 * the 3D map and whose columns follow its RPM axis. A single shared instance is used:
 * iniciaGravacao resets everything and turns recording on, then each processar call snaps a sample
 * to the nearest row and column and keeps, per cell, the sample whose rpm lies closest to that
 * column's axis rpm. Recording stops by itself once throttle has passed 80 and then dropped below
 * 50, or once rpm falls back to an earlier column. getValor reads cells under the same per-row
 * lock that processar uses.
 */
package br.com.galnotix.ecumanager.data.mapa3d.rastro;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.ModoOperacaoEnum;
import br.com.galnotix.ecumanager.data.mapa3d.MotorMapa3d;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MotorRastroMapa3d {

	/**
	 * Indexed as [row on the MAP/TPS axis][column on the RPM axis]; a null cell means no sample
	 * has landed there yet.
	 */
	private final RastroMapa3d[][]			rastros						= new RastroMapa3d[16][16];

	private static MotorRastroMapa3d		instance;
	private boolean							gravando;
	/**
	 * Highest rpm column reached so far; zerar sets it to -1 so the first sample always passes the
	 * backward check.
	 */
	private int								ultimaPosProcessada;
	/**
	 * Armed once a rounded tps exceeds 80; after that, a tps below 50 ends the recording.
	 */
	private boolean							tpsEstagioFinal;

	public static MotorRastroMapa3d getInstance() {
		if (instance == null) {
			instance = new MotorRastroMapa3d();
			instance.zerar();
		}
		return instance;
	}

	private StringBuilder					valores										= new StringBuilder();

	/**
	 * Returns true when the sample was taken into the grid, and false when not recording or when
	 * this very sample ended the recording.
	 */
	public boolean processar(int rpm, double map, double tps, int tpsRaw, int sonda, int row, int col) {
		if (!gravando) {
			return false;
		}
		// Rounding to two places happens before the tps thresholds and the axis comparisons, so
		// both see the same value that gets stored.
		map = round(map);
		tps = round(tps);
		boolean finalizar = false;
		// Two-stage stop: tps 85 arms the final stage, and a later tps 45 finishes; tps exactly 50
		// does not.
		if (!tpsEstagioFinal) {
			if (tps > 80d) {
				tpsEstagioFinal = true;
			}
		} else if (tps < 50) {
			finalizar = true;
		}

		// procurando rpm
		int posRpm = -1;
		// With <= below, a tie goes to the higher column: if columns 3 and 4 hold 1000 and 2000,
		// rpm 1500 picks column 4.
		int diferenca = Integer.MAX_VALUE;
		int rpmAlvo = 0;
		if (!finalizar) {
			for (int c = 0; c < 16; c++) {
				int rpmAtual = (Integer) MotorMapa3d.getValorEixoRpm(c);
				int difAtual = Math.abs(rpm - rpmAtual);
				if (difAtual <= diferenca) {
					rpmAlvo = rpmAtual;
					diferenca = difAtual;
					posRpm = c;
				}
			}

			// verificando se o rpm finalizou
			if (ultimaPosProcessada > posRpm) {
				finalizar = true;
			} else {
				ultimaPosProcessada = posRpm;
			}
		}
		if (finalizar) {
			gravando = false;
			System.out.println("Gravação do rastro finalizada...");
			System.out.println(valores.toString());
			return false;
		}

		// procurando mapTps
		boolean modoOperacaoTps = isModoOperacaoTps();
		// The row is chosen by tps or by map depending on the configured operation mode.
		double mapTps = modoOperacaoTps ? tps : map;
		double diferencaMapTps = Double.MAX_VALUE;
		double mapTpsAlvo = 0;
		int posMapTps = -1;

		for (int l = 0; l < 16; l++) {
			double mapTpsAtual = (Double) MotorMapa3d.getValorEixoMapTps(l);
			double difAtual = round(Math.abs(mapTps - mapTpsAtual));
			// Strict < keeps the lower row on a tie, unlike the rpm search; the difference is
			// rounded so near-equal distances tie.
			if (difAtual < diferencaMapTps) {
				mapTpsAlvo = mapTpsAtual;
				diferencaMapTps = difAtual;
				posMapTps = l;
			}
		}

		// armazenando o rastro
		RastroMapa3d rastro = null;
		// Locks the row array; getValor takes the same lock, so a reader never sees a half-filled
		// cell.
		synchronized (rastros[posMapTps]) {

			// An empty cell always takes the sample; a filled one is overwritten only if the new
			// rpm is strictly closer to the axis rpm, e.g. axis 3000, stored 3100, new 2950 gives
			// 50 < 100, so it is replaced.
			if (rastros[posMapTps][posRpm] == null) {
				rastro = new RastroMapa3d();
				rastros[posMapTps][posRpm] = rastro;
			} else {
				int difAtual = Math.abs(rpmAlvo - rpm);
				int difArmazenado = Math.abs(rpmAlvo - rastros[posMapTps][posRpm].getRpm());
				if (difAtual < difArmazenado) {
					rastro = rastros[posMapTps][posRpm];
				}
			}

			if (rastro != null) {
				rastro.setRpm(rpm);
				rastro.setMap(map);
				rastro.setTps(tps);
				rastro.setTpsRaw(tpsRaw);
				rastro.setSonda(sonda);
			}
		}

		return true;
	}

	private boolean isModoOperacaoTps() {
		MotorMapa motorMapa = MotorMapaFactory.getInstance();
		// The stored config value is used as an ordinal into ModoOperacaoEnum; only ASPIRADO_TPS
		// selects the tps axis.
		return ModoOperacaoEnum.values()[(int) motorMapa.get(MapaEnum.B0_CONFIG_MODO_OPERACAO)] == ModoOperacaoEnum.ASPIRADO_TPS;
	}

	/**
	 * Stops recording and replaces every row with a fresh array of 16 empty cells.
	 */
	public void zerar() {
		System.out.println("Zerando rastro...");
		gravando = false;
		ultimaPosProcessada = -1;
		tpsEstagioFinal = false;
		valores = new StringBuilder();
		synchronized (rastros) {
			for (int l = 0; l < rastros.length; l++) {
				rastros[l] = new RastroMapa3d[16];
				for (int c = 0; c < rastros.length; c++) {
					rastros[l][c] = null;
				}
			}
		}
	}

	public void iniciaGravacao() {
		zerar();
		System.out.println("Grvando rastro...");
		// Set after zerar, because zerar turns gravando off.
		gravando = true;
	}

	public boolean isGravando() {
		return gravando;
	}

	/**
	 * Returns null for cells that received no sample.
	 */
	public RastroMapa3d getValor(int posMapTps, int posRpm) {
		synchronized (rastros[posMapTps]) {
			return rastros[posMapTps][posRpm];

		}
	}

	private double round(double valor) {
		// new BigDecimal(double) uses the exact binary value, so 1.005, stored as 1.00499...,
		// rounds to 1.0 rather than 1.01.
		return new BigDecimal(valor).setScale(2, RoundingMode.HALF_UP).doubleValue();
	}

}
