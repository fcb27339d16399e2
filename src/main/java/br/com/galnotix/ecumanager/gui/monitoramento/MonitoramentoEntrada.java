/*
 * Turns an engine input into a display string built from the live monitor channels linked to it.
 * getValor asks getMonitoramento for the input's channels. It then looks up each channel's format
 * through CanalMonitorProvider and checks the raw value against a per-group sentinel so it can
 * show a disconnected label. Otherwise it formats the value read from MotorMonitor as a time, an
 * oxygen sensor reading, a gear voltage, a text list entry or a DecimalFormat pattern. The class
 * is a lazily created singleton: the constructor fills its channel group lists, and the
 * input-to-channel map is built on first lookup; after that both are only read.
 */
package br.com.galnotix.ecumanager.gui.monitoramento;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.EntradaEnum;
import br.com.galnotix.ecumanager.data.enuns.NivelCombustivelEnum;
import br.com.galnotix.ecumanager.gui.monitoramento.data.Canal;
import br.com.galnotix.ecumanager.gui.monitoramento.data.CanalMonitorProvider;
import br.com.galnotix.ecumanager.gui.monitoramento.data.MonitoramentoEnum;
import br.com.galnotix.ecumanager.gui.monitoramento.data.MotorMonitor;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MonitoramentoEntrada {
	/**
	 * Created on the first getInstance call and reused by every later call.
	 */
	private static MonitoramentoEntrada instance;

	/**
	 * Filled the first time getMonitoramento runs; null until then.
	 */
	private Map<EntradaEnum, MonitoramentoEnum[]> entradasMonitoramento;
	/**
	 * Channel groups used only by verificarValorDesconectado to choose which raw value means
	 * disconnected for a channel.
	 */
	private List<MonitoramentoEnum> canaisTemperatura = new ArrayList<MonitoramentoEnum>();
	private List<MonitoramentoEnum> canaisPressao = new ArrayList<MonitoramentoEnum>();
	private List<MonitoramentoEnum> canaisBotao = new ArrayList<MonitoramentoEnum>();
	private List<MonitoramentoEnum> canaisRotacao = new ArrayList<MonitoramentoEnum>();
	private List<MonitoramentoEnum> canaisCombustivel = new ArrayList<MonitoramentoEnum>();

	/**
	 * Private so that instances come only from getInstance; the group lists are filled here once
	 * and never changed afterwards.
	 */
	private MonitoramentoEntrada() {
		canaisTemperatura.add(MonitoramentoEnum.S1_TEMP_MOTOR);
		canaisTemperatura.add(MonitoramentoEnum.S1_TEMP_AR);
		canaisTemperatura.add(MonitoramentoEnum.S1_TEMP_OLEO);
		canaisTemperatura.add(MonitoramentoEnum.S1_TEMP_AGUA);
		canaisTemperatura.add(MonitoramentoEnum.S1_TEMP_COMB);
		canaisTemperatura.add(MonitoramentoEnum.S1_TEMP_COOLER);

		canaisPressao.add(MonitoramentoEnum.M1_PRESSAO_OLEO);
		canaisPressao.add(MonitoramentoEnum.M1_PRESSAO_COMB);
		canaisPressao.add(MonitoramentoEnum.M1_CONTRAPRESSAO);
		canaisPressao.add(MonitoramentoEnum.M1_PRESSAO_AUXILIAR);

		canaisBotao.add(MonitoramentoEnum.F1_BOTAO_CORTE);
		canaisBotao.add(MonitoramentoEnum.F1_BOTAO_BURNOUT);
		canaisBotao.add(MonitoramentoEnum.F1_BOTAO_NITRO);
		canaisBotao.add(MonitoramentoEnum.F1_BOTAO_AR_CONDICIONADO);
		canaisBotao.add(MonitoramentoEnum.F1_BOTAO_ALS);
		canaisBotao.add(MonitoramentoEnum.F1_BOTAO_POWERSHIFT);
		canaisBotao.add(MonitoramentoEnum.F1_BOTAO_VALET);
		canaisBotao.add(MonitoramentoEnum.F2_BOTAO_EMBREAGEM);
		canaisBotao.add(MonitoramentoEnum.F2_BOTAO_BOOST_MAIS);
		canaisBotao.add(MonitoramentoEnum.F2_BOTAO_BOOST_MENOS);
		canaisBotao.add(MonitoramentoEnum.F2_SITUACAO_2_STEP_BOTAO_CORTE);
		canaisBotao.add(MonitoramentoEnum.F2_SITUACAO_2_STEP_POWERSHIFT);
		canaisBotao.add(MonitoramentoEnum.F2_SITUACAO_2_STEP_VELOCIDADE);

		canaisRotacao.add(MonitoramentoEnum.F1_KM_H_RODA_TRACAO);
		canaisRotacao.add(MonitoramentoEnum.F1_RPM_COM_TRACAO);
		canaisRotacao.add(MonitoramentoEnum.F1_KM_H_RODA_ARRASTO);
		canaisRotacao.add(MonitoramentoEnum.F1_RPM_SEM_TRACAO);
		canaisRotacao.add(MonitoramentoEnum.F1_RPM_AUX);

		canaisCombustivel.add(MonitoramentoEnum.M1_NIVEL_COMB_PORCENTAGEM);
		canaisCombustivel.add(MonitoramentoEnum.M1_NIVEL_COMB_LITROS);
	}

	/**
	 * Retorna a única instancia da classe
	 * 
	 * @return {@link MonitoramentoEntrada}
	 */
	public static MonitoramentoEntrada getInstance() {
		if (instance == null) {
			instance = new MonitoramentoEntrada();
		}
		return instance;
	}

	/**
	 * Retorna os canais de monitoramento referentes a entrada
	 * 
	 * @param entrada
	 *            {@link EntradaEnum}
	 * @return Array de {@link MonitoramentoEnum}
	 */
	private MonitoramentoEnum[] getMonitoramento(EntradaEnum entrada) {
		// The map is built on the first lookup, so addMonitoramento is only ever called while this
		// block runs.
		if (entradasMonitoramento == null) {
			entradasMonitoramento = new HashMap<EntradaEnum, MonitoramentoEnum[]>();

			addMonitoramento(EntradaEnum.E_PRESSAO_OLEO, MonitoramentoEnum.M1_PRESSAO_OLEO);
			addMonitoramento(EntradaEnum.E_PRESSAO_COMBUSTIVEL, MonitoramentoEnum.M1_PRESSAO_COMB);
			// An input may feed several channels; getValor shows them in this array order, joined
			// by " / ".
			addMonitoramento(EntradaEnum.E_BOTAO_CORTE,
					MonitoramentoEnum.F1_BOTAO_CORTE,
					MonitoramentoEnum.F2_SITUACAO_2_STEP_BOTAO_CORTE);
			addMonitoramento(EntradaEnum.E_BOTAO_BURNOUT, MonitoramentoEnum.F1_BOTAO_BURNOUT);
			addMonitoramento(EntradaEnum.E_BOTAO_NITRO, MonitoramentoEnum.F1_BOTAO_NITRO);
			addMonitoramento(EntradaEnum.E_BOTAO_AR_CONDICIONADO, MonitoramentoEnum.F1_BOTAO_AR_CONDICIONADO);
			addMonitoramento(EntradaEnum.E_SENSOR_RPM_MOTOR, MonitoramentoEnum.F1_RPM);
			addMonitoramento(EntradaEnum.E_SONDA_NARROW_ANALOG, MonitoramentoEnum.F1_SONDA);
			addMonitoramento(EntradaEnum.E_SONDA_WIDE_ANALOG, MonitoramentoEnum.F1_SONDA);
			addMonitoramento(EntradaEnum.E_TEMP_AR, MonitoramentoEnum.S1_TEMP_AR);
			addMonitoramento(EntradaEnum.E_TEMP_AR_BURNOUT, MonitoramentoEnum.S1_TEMP_AR,
					MonitoramentoEnum.F1_BOTAO_BURNOUT);
			addMonitoramento(EntradaEnum.E_TEMP_AR_NITRO, MonitoramentoEnum.S1_TEMP_AR,
					MonitoramentoEnum.F1_BOTAO_NITRO);
			addMonitoramento(EntradaEnum.E_TEMP_MOTOR, MonitoramentoEnum.S1_TEMP_MOTOR);
			addMonitoramento(EntradaEnum.E_BOTAO_EMBREAGEM, MonitoramentoEnum.F2_BOTAO_EMBREAGEM);
			addMonitoramento(EntradaEnum.E_BOOST_MAIS, MonitoramentoEnum.F2_BOTAO_BOOST_MAIS);
			addMonitoramento(EntradaEnum.E_BOOST_MENOS, MonitoramentoEnum.F2_BOTAO_BOOST_MENOS);
			addMonitoramento(EntradaEnum.E_BOTAO_ALS, MonitoramentoEnum.F1_BOTAO_ALS);
			addMonitoramento(EntradaEnum.E_TEMP_AGUA, MonitoramentoEnum.S1_TEMP_AGUA);
			addMonitoramento(EntradaEnum.E_TEMP_COMB, MonitoramentoEnum.S1_TEMP_COMB);
			addMonitoramento(EntradaEnum.E_TEMP_COOLER, MonitoramentoEnum.S1_TEMP_COOLER);
			addMonitoramento(EntradaEnum.E_TEMP_OLEO, MonitoramentoEnum.S1_TEMP_OLEO);
			addMonitoramento(EntradaEnum.E_TEMP_AR_ALS, MonitoramentoEnum.S1_TEMP_AR, MonitoramentoEnum.F1_BOTAO_ALS);
			addMonitoramento(EntradaEnum.E_CONTRAPRESSAO, MonitoramentoEnum.M1_CONTRAPRESSAO);
			addMonitoramento(EntradaEnum.E_PRESSAO_AUX_1, MonitoramentoEnum.M1_PRESSAO_AUXILIAR);
			addMonitoramento(EntradaEnum.E_BOTAO_POWERSHIFT, MonitoramentoEnum.F1_BOTAO_POWERSHIFT);
			addMonitoramento(EntradaEnum.E_BOTAO_VALET, MonitoramentoEnum.F1_BOTAO_VALET);
			addMonitoramento(EntradaEnum.E_TPS, MonitoramentoEnum.F1_TPS);
			addMonitoramento(EntradaEnum.E_MAP, MonitoramentoEnum.F1_MAP);
			addMonitoramento(EntradaEnum.E_RODA_COM_TRACAO, MonitoramentoEnum.F1_KM_H_RODA_TRACAO);
			addMonitoramento(EntradaEnum.E_RODA_DE_ARRASTO, MonitoramentoEnum.F1_KM_H_RODA_ARRASTO);
			addMonitoramento(EntradaEnum.E_WASTEGATE,
					MonitoramentoEnum.F2_BOOST_MAP);
			addMonitoramento(EntradaEnum.E_ALAVANCA_GEAR, MonitoramentoEnum.F2_TENSAO_GEAR);
			addMonitoramento(EntradaEnum.E_BOTAO_POWERSHIFT_2STEP,
					MonitoramentoEnum.F1_BOTAO_POWERSHIFT,
					MonitoramentoEnum.F2_SITUACAO_2_STEP_POWERSHIFT);
			addMonitoramento(EntradaEnum.E_TEMP_AR_BOTAO_CORTE, MonitoramentoEnum.S1_TEMP_AR,
					MonitoramentoEnum.F1_BOTAO_CORTE,
					MonitoramentoEnum.F2_SITUACAO_2_STEP_BOTAO_CORTE);
			addMonitoramento(EntradaEnum.E_TEMP_AR_POWERSHIFT,
					MonitoramentoEnum.S1_TEMP_AR,
					MonitoramentoEnum.F1_BOTAO_POWERSHIFT);
			addMonitoramento(EntradaEnum.E_TEMP_AR_POWERSHIFT_2STEP,
					MonitoramentoEnum.S1_TEMP_AR,
					MonitoramentoEnum.F1_BOTAO_POWERSHIFT,
					MonitoramentoEnum.F2_SITUACAO_2_STEP_POWERSHIFT);
			// Called with no channels, so this input maps to an empty array and getValor returns
			// an empty string for it.
			addMonitoramento(EntradaEnum.E_VELOCIDADE_RODA);
			addMonitoramento(EntradaEnum.E_VELOCIDADE_RODA_2STEP,
					MonitoramentoEnum.F2_SITUACAO_2_STEP_VELOCIDADE);
			addMonitoramento(EntradaEnum.E_RPM_AUX_1, MonitoramentoEnum.F1_RPM_AUX);
		}

		// Fuel level has no fixed entry in the map; the channel is picked from the calibration
		// value stored in the engine map.
		if (entrada == EntradaEnum.E_NIVEL_COMBUSTIVEL) {
			MotorMapa motorMapa = MotorMapaFactory.getInstance();
			// The stored Integer is used as an ordinal into NivelCombustivelEnum, so it must lie
			// inside that enum's range or values() throws.
			NivelCombustivelEnum nivelComb =
					NivelCombustivelEnum.values()[(Integer) motorMapa.get(MapaEnum.B3_CALIB_NIVEL_COMB_LITROS_PORCENTAGEM)];

			switch (nivelComb) {
			case PORCENTAGEM:
				return new MonitoramentoEnum[] { MonitoramentoEnum.M1_NIVEL_COMB_PORCENTAGEM };
			case LITROS:
				return new MonitoramentoEnum[] { MonitoramentoEnum.M1_NIVEL_COMB_LITROS };
			// Any other level type falls through to the map lookup, which has no fuel entry and
			// returns null, so getValor then yields an empty string.
			default:
				break;
			}
		}

		// Returns null for inputs never registered above; getValor treats that as no channels.
		return entradasMonitoramento.get(entrada);
	}

	/**
	 * Adiciona as entradas de monitoramento
	 * 
	 * @param entrada
	 * @param canais
	 */
	private void addMonitoramento(EntradaEnum entrada, MonitoramentoEnum... canais) {
		// The varargs array is stored as given, so an empty call stores an empty array, not null.
		entradasMonitoramento.put(entrada, canais);
	}

	/**
	 * Retorna se o canal esta desconectado ou nao
	 * 
	 * @param canalId
	 * @return
	 */
	private boolean verificarValorDesconectado(MonitoramentoEnum canalId) {
		// desconectado nunca chega
		int valorDesconectado = Integer.MAX_VALUE;
		// Only channels in one of the groups below can be reported disconnected; for every other
		// channel this method returns false before reading the monitor.
		boolean estaNaLista = false;

		// The groups are tested in this order, and the first match decides the sentinel.
		if (canaisTemperatura.contains(canalId)) {
			valorDesconectado = 0xFF;
			estaNaLista = true;
		}
		else if (canalId == MonitoramentoEnum.F1_TPS) {
			valorDesconectado = 0xFFFF;
			estaNaLista = true;
		}
		else if (canaisPressao.contains(canalId)) {
			valorDesconectado = 0xFF;
			estaNaLista = true;
		}
		else if (canaisBotao.contains(canalId)) {
			valorDesconectado = 0xFF;
			estaNaLista = true;
		}
		else if (canaisRotacao.contains(canalId)) {
			valorDesconectado = 0xFFFF;
			estaNaLista = true;
		}
		else if (canaisCombustivel.contains(canalId)) {
			valorDesconectado = 0xFFFF;
			estaNaLista = true;
		}
		else if (canalId == MonitoramentoEnum.F1_DISTANCIA_PERCORRIDA) {
			// For the distance channel, a raw value of -1 marks it as disconnected.
			valorDesconectado = -1;
			estaNaLista = true;
		}
		if (!estaNaLista) {
			return false;
		}

		MotorMonitor motorMonitor = MotorMonitor.getInstance();
		// The raw value must be a Float; it is truncated to int before being compared with the
		// sentinel. For example, a temperature channel with a raw value of 255.0 matches 0xFF.
		int valor = (int) (float) (Float) motorMonitor.getRaw(canalId);
		return (valor == valorDesconectado ? true : false);
	}

	/**
	 * Retorna o valor formatado da entrada passada
	 * 
	 * @param entrada
	 *            {@link EntradaEnum} entrada
	 * 
	 * @return String
	 */
	public String getValor(EntradaEnum entrada) {
		StringBuilder retorno = new StringBuilder();

		// Can be null or empty; in both cases the result is an empty string.
		MonitoramentoEnum[] canais = getMonitoramento(entrada);
		CanalMonitorProvider canalProvider = CanalMonitorProvider.getInstance();
		MotorMonitor motorMonitor = MotorMonitor.getInstance();

		if (canais != null) {
			for (MonitoramentoEnum canalId : canais) {
				Canal canal = null;
				String formato;
				// The single sensor channel and the digital wideband range are found by ordinal,
				// which assumes that F2_WIDE_DIGITAL_1 to F2_WIDE_DIGITAL_8 are declared next to
				// each other. These channels skip the provider lookup and use the sensor
				// formatter.
				if (canalId == MonitoramentoEnum.F1_SONDA
						|| (canalId.ordinal() >= MonitoramentoEnum.F2_WIDE_DIGITAL_1.ordinal() && canalId.ordinal() <= MonitoramentoEnum.F2_WIDE_DIGITAL_8.ordinal())) {
					formato = "sonda";
				}
				else {
					canal = canalProvider.procurarPorId(canalId);

					if (canal == null) {
						// Channels the provider does not know are skipped without adding a
						// separator.
						continue;
					}
					formato = canal.getFormato();
				}

				// The separator is added before every channel except the first one written.
				if (retorno.length() > 0) {
					retorno.append(" / ");
				}

				if (verificarValorDesconectado(canalId)) {
					retorno.append(R.get("op.violeta.entrdassaidas.desconectado"));
				}
				else {
					float valor = (float) motorMonitor.get(canalId);

					// The time, sensor, gear and text cases use the rounded value; the
					// DecimalFormat case formats the original float.
					int valorInt = Math.round(valor);

					switch (formato) {
					case "tempo":
						// Splits a count of seconds. For example, 3725 gives 1 h, 2 min and 5 s,
						// which prints as "01 h 02 min 05 s". The leading units are dropped when
						// they are zero.
						int segundo = valorInt % 60;
						int minuto = (valorInt / 60) % 60;
						int hora = (valorInt / 60) / 60;

						if (hora > 0) {
							retorno.append(String.format("%02d h %02d min %02d s", hora, minuto, segundo));
						}
						else if (minuto > 0) {
							retorno.append(String.format("%02d min %02d s", minuto, segundo));
						}
						else {
							retorno.append(String.format("%02d s", segundo));
						}
						break;
					case "sonda":
						retorno.append(processarSonda(valorInt));
						break;
					case "tensao_gear":
						retorno.append(processarTensaoGear(valorInt));
						break;
					default:
						// canal is null only on the sensor path, which is handled by its own case
						// above, so this branch needs a provider channel.
						if (canal == null) {
							return "";
						}
						// textos
						if (canal.getTextos() == null) {
							// The channel's format string is used here as a DecimalFormat pattern,
							// followed by its unit when the unit is not empty.
							DecimalFormat format = new DecimalFormat(canal.getFormato());
							String unidadeMedida = canal.getUnidadeMedida();

							// Adiciona o valor formatado ao buffer
							retorno.append(format.format(valor));
							if (!unidadeMedida.isEmpty()) {
								retorno.append(" ").append(unidadeMedida);
							}
						}
						else {
							String texto;
							// The comparison uses the float value, but the lookup uses its rounded
							// int. Values at or above the list length are shown as plain numbers.
							if (valor < canal.getTextos().length) {
								texto = canal.getTextos()[valorInt];
							}
							else {
								texto = String.valueOf(valor);
							}
							retorno.append(texto);
						}
						break;
					}
				}
			}
		}

		return retorno.toString();
	}

	/**
	 * Retorna o valor da sonda processada
	 * 
	 * @param valorInt
	 * @return String
	 */
	private String processarSonda(int valorInt) {
		boolean sondaWidebandAnalogica = false;
		boolean sondaWidebandDigital = false;
		boolean sondaNarrowband = false;

		// The top four bits of the 16-bit reading give the sensor kind: 0 is analog wideband, 1 to
		// 8 are digital wideband and 15 is narrowband. Any other kind gives an empty string.
		int tipo = (valorInt >> 12) & 0xF;

		switch (tipo) {
		case 0:
			sondaWidebandAnalogica = true;
			break;
		case 15:
			sondaNarrowband = true;
			break;
		default:
			if (tipo >= 1 && tipo <= 8) {
				sondaWidebandDigital = true;
			}
			else {
				return "";
			}
			break;
		}

		// The low 12 bits hold the reading itself.
		valorInt = valorInt & 0xFFF;

		float valor;
		float rangeMin = 0;
		float rangeMax = 0;

		String formato;
		String unidadeMedida;

		if (sondaNarrowband) {
			// Narrowband readings are scaled by 5 into millivolts. For example, 0xF064 has a low
			// part of 100 and shows "500 mV".
			valor = (valorInt * 5);
			formato = "#,##0";
			unidadeMedida = "mV";
		}
		else {
			if (sondaWidebandDigital) {
				// faixa de 0.58 a 1.31 lambda
				rangeMin = 0.58f;
				rangeMax = 1.31f;
			}
			else {
				// faixa de 0.64 a 1.31 lambda
				rangeMin = 0.64f;
				rangeMax = 1.31f;
			}

			// Wideband readings are thousandths of lambda. For example, 0x13E8 is digital with a
			// low part of 1000, giving 1.00 λ, which is inside 0.58 to 1.31 and is printed with
			// the default locale's separators.
			valor = valorInt / 1000f;
			valor = round(valor);
			formato = "#,##0.00";
			unidadeMedida = "\u03bb";
		}

		DecimalFormat format = new DecimalFormat(formato);

		String valorStr;
		boolean sondaWideDigitalComErro = false;

		if (sondaWidebandAnalogica || sondaWidebandDigital) {
			// Out-of-range wideband values are shown as "---" for an analog zero, as an error code
			// below 0.2, and as "...." otherwise. For example, a digital low part of 150 gives
			// 0.15, which shows "E15".
			if (valor < rangeMin || valor > rangeMax) {
				if (valor == 0 && sondaWidebandAnalogica) {
					valorStr = "---";
				}
				else if (valor < 0.2f) {
					sondaWideDigitalComErro = true;
					valorStr = String.format("E%02d", Math.round(valor * 100));
				}
				else {
					valorStr = "....";
				}
			}
			else if (valor == rangeMin) {
				valorStr = "Lo";
			}
			else if (valor >= rangeMax) {
				valorStr = "Hi";
			}
			else {
				valorStr = format.format(valor);
			}
		}
		else {
			valorStr = format.format(valor);
		}

		// Error codes are returned without the lambda unit.
		if (sondaWideDigitalComErro) {
			return valorStr;
		}
		else {
			return valorStr + " " + unidadeMedida;
		}
	}

	/**
	 * Retorna o valor da tensao gear processada
	 * 
	 * @param valorInt
	 * @return String
	 */
	private String processarTensaoGear(int valorInt) {
		boolean forca = false;
		boolean volts = false;

		// Same layout as the sensor reading: the top four bits choose volts (0) or force (1), and
		// any other kind shows "---".
		int tipo = (valorInt >> 12) & 0xF;

		switch (tipo) {
		case 0:
			volts = true;
			break;
		case 1:
			forca = true;
			break;
		default:
			return "---";
		}

		valorInt = valorInt & 0xFFF;

		float valorProcessado;
		String formato;
		String unidadeMedida;

		if (volts) {
			// Volts are the low 12 bits divided by 50. For example, 250 shows "5.00 Volts".
			valorProcessado = valorInt / 50f;
			valorProcessado = round(valorProcessado);
			formato = "#,##0.00";
			unidadeMedida = "Volts";
		}
		else {
			// Force is centered on 125 and always signed. For example, 130 shows "+5 força" and
			// 120 shows "-5 força".
			valorProcessado = valorInt - 125;
			formato = "+#,##0;-#";
			unidadeMedida = "força";
		}

		DecimalFormat format = new DecimalFormat(formato);
		return format.format(valorProcessado) + " " + unidadeMedida;
	}

	private float round(float valor) {
		// new BigDecimal(float) keeps the float's exact binary value, so halves are rounded
		// HALF_UP at three decimals from that exact value before converting back to float.
		BigDecimal bd = new BigDecimal(valor).setScale(3, RoundingMode.HALF_UP);
		return bd.floatValue();
	}
}
