/*
 * Describes, for each monitoring command, which channels its 60-byte payload carries and in what
 * order, by feeding a MotorMonitor one add call per channel. vincular walks fourteen private
 * helpers, and each names its command with setComandoAtual and then adds that command's channels
 * front to back. A size in bytes is passed where it is not one, and a converter where the raw
 * integer needs one. The converters are created once here, and the same instance goes to every
 * channel that uses it.
 */
package br.com.galnotix.ecumanager.gui.monitoramento.data;

import static br.com.galnotix.ecumanager.gui.monitoramento.data.MonitoramentoEnum.*;

import br.com.galnotix.ecumanager.data.enuns.MonitoramentoComandoEnum;
import br.com.galnotix.ecumanager.datalogger.converter.BarConverter;
import br.com.galnotix.ecumanager.datalogger.converter.BarPressaoConverter;
import br.com.galnotix.ecumanager.datalogger.converter.GrausCelsiusConverter;
import br.com.galnotix.ecumanager.datalogger.converter.LentaEtpsConverter;
import br.com.galnotix.ecumanager.datalogger.converter.Ms0001Converter;
import br.com.galnotix.ecumanager.datalogger.converter.TcBoostConverter;
import br.com.galnotix.ecumanager.datalogger.converter.TractionRetardoConverter;
import br.com.galnotix.ecumanager.datalogger.converter.TransmissaoConverter;
import br.com.galnotix.ecumanager.gui.monitoramento.data.converter.ADConverter;
import br.com.galnotix.ecumanager.gui.monitoramento.data.converter.BarBoostObjetivoConverter;
import br.com.galnotix.ecumanager.gui.monitoramento.data.converter.BateriaConverter;
import br.com.galnotix.ecumanager.gui.monitoramento.data.converter.DestracionamentoConverter;
import br.com.galnotix.ecumanager.gui.monitoramento.data.converter.DistanciaPercorridaConverter;
import br.com.galnotix.ecumanager.gui.monitoramento.data.converter.DwellConverter;
import br.com.galnotix.ecumanager.gui.monitoramento.data.converter.FatorCorrecaoSondaConverter;
import br.com.galnotix.ecumanager.gui.monitoramento.data.converter.GrausApmsConverter;
import br.com.galnotix.ecumanager.gui.monitoramento.data.converter.Int16DivididoPor10Converter;
import br.com.galnotix.ecumanager.gui.monitoramento.data.converter.PorcentagemDTConverter;
import br.com.galnotix.ecumanager.gui.monitoramento.data.converter.SondaWideDigitalConverter;
import br.com.galnotix.ecumanager.gui.monitoramento.data.converter.Tempo10Converter;
import br.com.galnotix.ecumanager.gui.monitoramento.data.converter.TempoConverter;

/**
 * Declara o layout dos pacotes de monitoramento ('*' + nome do comando + 1 byte livre + 60 bytes
 * de dados). Cada comando recebe seus canais na ordem em que aparecem nos 60 bytes; o MotorMonitor
 * calcula a posicao de cada canal somando os tamanhos dos anteriores. Todos os inteiros sao
 * little-endian sem sinal. Sem converter, o tamanho escolhe Int8/16/24/32.
 *
 * O comentario de cada linha traz a posicao (offset nos 60 bytes de dados, ou seja, byte 4 + offset
 * do pacote), o tamanho e a codificacao do valor bruto.
 */
public class MotorMonitorVinculador {

	/**
	 * Converters from the monitoring package, one instance each. int16DivididoPor10Converter, for
	 * example, is shared by channels of F1, F3, M1, D1, D2, D3 and C2, so replacing an instance
	 * here changes all of them at once.
	 */
	private ADConverter adConverter = new ADConverter();
	private BarBoostObjetivoConverter barBoostObjetivoConverter = new BarBoostObjetivoConverter();
	private BateriaConverter bateriaConverter = new BateriaConverter();
	private DestracionamentoConverter destracionamentoConverter = new DestracionamentoConverter();
	private DistanciaPercorridaConverter distanciaPercorridaConverter = new DistanciaPercorridaConverter();
	private DwellConverter dwellConverter = new DwellConverter();
	private FatorCorrecaoSondaConverter fatorCorrecaoSondaConverter = new FatorCorrecaoSondaConverter();
	private GrausApmsConverter grausApmsConverter = new GrausApmsConverter();
	private Int16DivididoPor10Converter int16DivididoPor10Converter = new Int16DivididoPor10Converter();
	private PorcentagemDTConverter porcentagemDTConverter = new PorcentagemDTConverter();
	private SondaWideDigitalConverter sondaWideDigitalConverter = new SondaWideDigitalConverter();
	private Tempo10Converter tempo10Converter = new Tempo10Converter();
	private TempoConverter tempoConverter = new TempoConverter();

	/**
	 * Converters from the datalogger package, shared the same way. barConverter, for one, serves
	 * F1_MAP, F2_BOOST_MAP and D1_DD_MAP_MAX.
	 */
	private BarConverter barConverter = new BarConverter();
	private BarPressaoConverter barPressaoConverter = new BarPressaoConverter();
	private GrausCelsiusConverter grausCelsiusConverter = new GrausCelsiusConverter();
	private LentaEtpsConverter lentaEtpsConverter = new LentaEtpsConverter();
	private Ms0001Converter ms0001Converter = new Ms0001Converter();
	private TcBoostConverter tcBoostConverter = new TcBoostConverter();
	private TractionRetardoConverter tractionRetardoConverter = new TractionRetardoConverter();
	private TransmissaoConverter transmissaoConverter = new TransmissaoConverter();

	/**
	 * Each helper opens its own command with setComandoAtual before its first add. Calling this
	 * method a second time on the same monitor runs every add again.
	 */
	public void vincular(MotorMonitor monitor) {
		vincularF1(monitor);
		vincularF2(monitor);
		vincularF3(monitor);
		vincularM1(monitor);
		vincularS1(monitor);
		vincularD1(monitor);
		vincularD2(monitor);
		vincularD3(monitor);
		vincularC1(monitor);
		vincularC2(monitor);
		vincularN1(monitor);
		vincularN2(monitor);
		vincularN3(monitor);
		vincularN4(monitor);
	}

	// Fluxo 1: 56 bytes
	private void vincularF1(MotorMonitor monitor) {
		// The add calls below name no command, so this call is what ties them to F1 and must stay
		// above them. F1 uses 56 of the 60 data bytes. A new channel of up to 4 bytes fits only
		// when appended after F1_BOTAO_VALET, because inserting it anywhere else moves every later
		// offset.
		monitor.setComandoAtual(MonitoramentoComandoEnum.COMANDO_F1);
		monitor.add(F1_RPM, 2);                                              //  0  2  rpm
		// Added with size 2 and no converter, so by the class rule it is read as a plain 16-bit
		// value with the type bits still packed in its top nibble. F1_OBJETIVO_SONDA below is read
		// the same way.
		monitor.add(F1_SONDA, 2);                                            //  2  2  bits 15-12 tipo da sonda, bits 11-0 valor (lambda x1000 ou mV/5)
		monitor.add(F1_OBJETIVO_SONDA, 2);                                   //  4  2  bits 11-0 objetivo, mesma escala da sonda
		monitor.add(F1_FATOR_INJ_CORR_SONDA, 2, fatorCorrecaoSondaConverter); //  6  2  % x10 + 1000
		monitor.add(F1_MAP, 2, barConverter);                                //  8  2  bar x100 + 100
		monitor.add(F1_TPS, 2, int16DivididoPor10Converter);                 // 10  2  % x10, 0xFFFF desconectado
		monitor.add(F1_TI_A, 2, ms0001Converter);                            // 12  2  ms x1000
		monitor.add(F1_DUTY_A, 2, int16DivididoPor10Converter);              // 14  2  % x10
		monitor.add(F1_TI_B, 2, ms0001Converter);                            // 16  2  ms x1000
		monitor.add(F1_DUTY_B, 2, int16DivididoPor10Converter);              // 18  2  % x10
		monitor.add(F1_AVANCO, 2, grausApmsConverter);                       // 20  2  graus x100 + 1500
		monitor.add(F1_DWELL, 2, dwellConverter);                            // 22  2  ms x10
		monitor.add(F1_BAT, 2, bateriaConverter);                            // 24  2  volts x100
		// First channel with neither size nor converter. Such an add takes one byte, as the
		// offsets show: 24 plus the 2 bytes of F1_BAT gives 26, and each flag then steps by one up
		// to 35.
		monitor.add(F1_BOTAO_CORTE);                                         // 26  1  0/1, 0xFF desconectado
		monitor.add(F1_BOTAO_BURNOUT);                                       // 27  1
		monitor.add(F1_BOTAO_NITRO);                                         // 28  1
		monitor.add(F1_BOTAO_AR_CONDICIONADO);                               // 29  1
		monitor.add(F1_BOTAO_ALS);                                           // 30  1
		monitor.add(F1_BOTAO_POWERSHIFT);                                    // 31  1
		monitor.add(F1_SITUACAO_BURNOUT);                                    // 32  1  0/1
		monitor.add(F1_SITUACAO_CORTE_ARRANCADA);                            // 33  1
		monitor.add(F1_SITUACAO_TWO_STEP);                                   // 34  1
		monitor.add(F1_CONTROLE_LARGADA);                                    // 35  1
		// Back to two-byte values after the run of one-byte flags: 35 plus 1 gives 36, and these
		// two speeds occupy 36 to 39.
		monitor.add(F1_RPM_COM_TRACAO, 2);                                   // 36  2  rpm, 0xFFFF desconectado
		monitor.add(F1_RPM_SEM_TRACAO, 2);                                   // 38  2
		monitor.add(F1_KM_H_RODA_TRACAO, 2, int16DivididoPor10Converter);    // 40  2  km/h x10
		monitor.add(F1_KM_H_RODA_ARRASTO, 2, int16DivididoPor10Converter);   // 42  2  km/h x10
		// The only four-byte channel in F1. It spans 44 to 47, so changing its size would shift
		// F1_RPM_AUX and every channel after it.
		monitor.add(F1_DISTANCIA_PERCORRIDA, 4, distanciaPercorridaConverter); // 44  4  x10000
		monitor.add(F1_RPM_AUX, 2);                                          // 48  2  rpm
		monitor.add(F1_AVANCO_INJ_APLICADO, 2, int16DivididoPor10Converter); // 50  2  graus x10, 0xFFFF desconectado
		monitor.add(F1_TRANSMISSAO, 2, transmissaoConverter);                // 52  2  x1000
		// One byte without a converter, so the gear stays the raw code listed beside it.
		monitor.add(F1_MARCHA_ATUAL);                                        // 54  1  0=R 1=N 2..7=1a..6a
		monitor.add(F1_BOTAO_VALET);                                         // 55  1  0/1, 0xFF desconectado
	}

	// Fluxo 2: 34 bytes
	private void vincularF2(MotorMonitor monitor) {
		// F2 opens with eight one-byte probe readings. An add with a converter but no size takes
		// one byte, which is why WIDE_DIGITAL_1 to 8 sit at 0 to 7. The last byte used is 33, so
		// F2 takes 34.
		monitor.setComandoAtual(MonitoramentoComandoEnum.COMANDO_F2);
		monitor.add(F2_WIDE_DIGITAL_1, sondaWideDigitalConverter);           //  0  1  lambda x100 (abaixo de 20 = codigo de erro)
		monitor.add(F2_WIDE_DIGITAL_2, sondaWideDigitalConverter);           //  1  1
		monitor.add(F2_WIDE_DIGITAL_3, sondaWideDigitalConverter);           //  2  1
		monitor.add(F2_WIDE_DIGITAL_4, sondaWideDigitalConverter);           //  3  1
		monitor.add(F2_WIDE_DIGITAL_5, sondaWideDigitalConverter);           //  4  1
		monitor.add(F2_WIDE_DIGITAL_6, sondaWideDigitalConverter);           //  5  1
		monitor.add(F2_WIDE_DIGITAL_7, sondaWideDigitalConverter);           //  6  1
		monitor.add(F2_WIDE_DIGITAL_8, sondaWideDigitalConverter);           //  7  1
		monitor.add(F2_ESTAGIO_BOOST);                                       //  8  1
		// Offsets need no alignment: after the one-byte boost stage at 8, this two-byte value
		// starts at the odd offset 9 and the next one at 11.
		monitor.add(F2_BOOST_MAP, 2, barConverter);                          //  9  2  bar x100 + 100
		monitor.add(F2_BOOST_PRESSAO_OBJ, 2, barBoostObjetivoConverter);     // 11  2  bar x100
		monitor.add(F2_TRACTION_BOOST, 2, tcBoostConverter);                 // 13  2  bar x100 + 600
		monitor.add(F2_DESTRACIONAMENTO, 2, destracionamentoConverter);      // 15  2  % x10
		// Converter with the implicit one-byte size: 15 plus 2 gives 17, and TRACTION_CORTE
		// follows at 18.
		monitor.add(F2_TRACTION_RETARDO, tractionRetardoConverter);          // 17  1  graus x4
		monitor.add(F2_TRACTION_CORTE);                                      // 18  1
		// No converter, so the mode bits and the value stay together as one raw 16-bit number.
		monitor.add(F2_TENSAO_GEAR, 2);                                      // 19  2  bits 15-12 modo (0 volts, 1 forca), bits 11-0 valor
		monitor.add(F2_GEAR_SENTIDO_ATUAL);                                  // 21  1
		monitor.add(F2_GEAR_TROCA_ATUAL, 2);                                 // 22  2
		monitor.add(F2_GEAR_CORTES_EXECUTADOS, 2);                           // 24  2
		monitor.add(F2_GEAR_CALIBRADO);                                      // 26  1  0 nao, 1 sim, 2 calibrando
		monitor.add(F2_GEAR_ERRO);                                           // 27  1
		monitor.add(F2_BOTAO_BOOST_MAIS);                                    // 28  1  0/1, 0xFF desconectado
		monitor.add(F2_BOTAO_BOOST_MENOS);                                   // 29  1
		monitor.add(F2_BOTAO_EMBREAGEM);                                     // 30  1
		monitor.add(F2_SITUACAO_2_STEP_BOTAO_CORTE);                         // 31  1
		monitor.add(F2_SITUACAO_2_STEP_POWERSHIFT);                          // 32  1
		monitor.add(F2_SITUACAO_2_STEP_VELOCIDADE);                          // 33  1
	}

	// Fluxo 3, valores aplicados por cilindro: 30 bytes
	private void vincularF3(MotorMonitor monitor) {
		// Three groups of five two-byte values per cylinder: injection time, duty and correction
		// factor. 3 times 5 times 2 gives the 30 bytes. The group order fixes the offsets, so
		// DUTY_A_1 starts at 10 and FATOR_1 at 20.
		monitor.setComandoAtual(MonitoramentoComandoEnum.COMANDO_F3);
		monitor.add(F3_TI_A_1_APLICADO, 2, ms0001Converter);                 //  0  2  ms x1000, 0xFFFF desconectado
		monitor.add(F3_TI_A_2_APLICADO, 2, ms0001Converter);                 //  2  2
		monitor.add(F3_TI_A_3_APLICADO, 2, ms0001Converter);                 //  4  2
		monitor.add(F3_TI_A_4_APLICADO, 2, ms0001Converter);                 //  6  2
		monitor.add(F3_TI_A_5_APLICADO, 2, ms0001Converter);                 //  8  2
		monitor.add(F3_DUTY_A_1_APLICADO, 2, int16DivididoPor10Converter);   // 10  2  % x10, 0xFFFF desconectado
		monitor.add(F3_DUTY_A_2_APLICADO, 2, int16DivididoPor10Converter);   // 12  2
		monitor.add(F3_DUTY_A_3_APLICADO, 2, int16DivididoPor10Converter);   // 14  2
		monitor.add(F3_DUTY_A_4_APLICADO, 2, int16DivididoPor10Converter);   // 16  2
		monitor.add(F3_DUTY_A_5_APLICADO, 2, int16DivididoPor10Converter);   // 18  2
		monitor.add(F3_FATOR_INJ_CORR_SONDA_1, 2, fatorCorrecaoSondaConverter); // 20  2  % x10 + 1000
		monitor.add(F3_FATOR_INJ_CORR_SONDA_2, 2, fatorCorrecaoSondaConverter); // 22  2
		monitor.add(F3_FATOR_INJ_CORR_SONDA_3, 2, fatorCorrecaoSondaConverter); // 24  2
		monitor.add(F3_FATOR_INJ_CORR_SONDA_4, 2, fatorCorrecaoSondaConverter); // 26  2
		monitor.add(F3_FATOR_INJ_CORR_SONDA_5, 2, fatorCorrecaoSondaConverter); // 28  2
	}

	// Modulo 1, pressoes e niveis: 28 bytes
	private void vincularM1(MotorMonitor monitor) {
		// Eight one-byte values come first. Then two two-byte fuel levels sit at 8 and 10, and
		// eight two-byte EGT readings fill 12 to 27, for 28 bytes.
		monitor.setComandoAtual(MonitoramentoComandoEnum.COMANDO_M1);
		// One byte each through the same barPressaoConverter instance that D2 uses for its oil and
		// fuel extremes. The four pressures occupy 0 to 3.
		monitor.add(M1_PRESSAO_OLEO, barPressaoConverter);                   //  0  1  bar x10, 0xFF desconectado
		monitor.add(M1_PRESSAO_COMB, barPressaoConverter);                   //  1  1
		monitor.add(M1_CONTRAPRESSAO, barPressaoConverter);                  //  2  1
		monitor.add(M1_PRESSAO_AUXILIAR, barPressaoConverter);               //  3  1
		monitor.add(M1_LENTA_PWM);                                           //  4  1  %
		monitor.add(M1_LENTA_E_TPS, lentaEtpsConverter);                     //  5  1  % x10
		monitor.add(M1_BOOSTER_ATUAL);                                       //  6  1
		monitor.add(M1_BOOST_PWM_DUTY);                                      //  7  1  %
		// Two-byte fuel levels at 8 and 10, right after the eight single bytes, reusing
		// int16DivididoPor10Converter.
		monitor.add(M1_NIVEL_COMB_PORCENTAGEM, 2, int16DivididoPor10Converter); //  8  2  % x10, 0xFFFF desconectado
		monitor.add(M1_NIVEL_COMB_LITROS, 2, int16DivididoPor10Converter);   // 10  2  litros x10
		// The EGT readings carry no converter, so each is a plain unsigned 16-bit number. The same
		// eight-channel pattern returns as the maximums in D3.
		monitor.add(M1_TEMP_EGT_1, 2);                                       // 12  2  graus C, 1501 ou mais desconectado
		monitor.add(M1_TEMP_EGT_2, 2);                                       // 14  2
		monitor.add(M1_TEMP_EGT_3, 2);                                       // 16  2
		monitor.add(M1_TEMP_EGT_4, 2);                                       // 18  2
		monitor.add(M1_TEMP_EGT_5, 2);                                       // 20  2
		monitor.add(M1_TEMP_EGT_6, 2);                                       // 22  2
		monitor.add(M1_TEMP_EGT_7, 2);                                       // 24  2
		monitor.add(M1_TEMP_EGT_8, 2);                                       // 26  2
	}

	// Status 1, temperaturas e datalogger: 21 bytes
	private void vincularS1(MotorMonitor monitor) {
		// Six temperatures and the ALS stage take one byte each, 0 to 6. The datalogger percentage
		// takes 7 and 8, and the two four-byte times fill 13 to 20, so S1 uses 21 bytes.
		monitor.setComandoAtual(MonitoramentoComandoEnum.COMANDO_S1);
		monitor.add(S1_TEMP_MOTOR, grausCelsiusConverter);                   //  0  1  graus C + 10, 0xFF desconectado
		monitor.add(S1_TEMP_AR, grausCelsiusConverter);                      //  1  1
		monitor.add(S1_TEMP_OLEO, grausCelsiusConverter);                    //  2  1
		monitor.add(S1_TEMP_AGUA, grausCelsiusConverter);                    //  3  1
		monitor.add(S1_TEMP_COMB, grausCelsiusConverter);                    //  4  1
		monitor.add(S1_TEMP_COOLER, grausCelsiusConverter);                  //  5  1
		monitor.add(S1_ESTAGIO_ALS);                                         //  6  1
		monitor.add(S1_PORCENTAGEM_DTL, 2, porcentagemDTConverter);          //  7  2  % x10
		monitor.add(S1_DTL_OPERANDO);                                        //  9  1  0 parado, 1 gravando
		monitor.add(S1_DTL_QTDE_DIR_LIVRE);                                  // 10  1
		monitor.add(S1_DTL_NUMERO_LOG, 2);                                   // 11  2
		// First of two four-byte channels sharing tempoConverter. It covers 13 to 16, so the
		// engine-running time starts at 17.
		monitor.add(S1_TEMPO_INICIALIZACAO, 4, tempoConverter);              // 13  4  segundos x10
		monitor.add(S1_TEMPO_MOTOR_LIGADO, 4, tempoConverter);               // 17  4  segundos x10
	}

	// Digital dash e memoria dos limitadores, aba 1: 59 bytes
	private void vincularD1(MotorMonitor monitor) {
		// D1 uses 59 of the 60 data bytes, so at most one more one-byte channel can be appended; a
		// two-byte one would run past the payload. The size switches between one and two bytes at
		// 26, 38, 44, 45 and 49.
		monitor.setComandoAtual(MonitoramentoComandoEnum.COMANDO_D1);
		monitor.add(D1_DD_TI_A, 2, ms0001Converter);                         //  0  2  ms x1000
		monitor.add(D1_DD_TI_B, 2, ms0001Converter);                         //  2  2
		monitor.add(D1_DD_TI_C, 2, ms0001Converter);                         //  4  2
		monitor.add(D1_DD_MAP_MAX, 2, barConverter);                         //  6  2  bar x100 + 100
		monitor.add(D1_DD_RPM_MAX, 2);                                       //  8  2  rpm
		monitor.add(D1_DD_DESTRACIONAMENTO_MAX, 2, destracionamentoConverter); // 10  2  % x10
		monitor.add(D1_DD_COM_TRACAO_KM_H_MAX, 2, int16DivididoPor10Converter); // 12  2  km/h x10
		monitor.add(D1_DD_SEM_TRACAO_KM_H_MAX, 2, int16DivididoPor10Converter); // 14  2
		monitor.add(D1_DD_VELOCIDADE_60_PES, 2, int16DivididoPor10Converter); // 16  2  km/h x10
		monitor.add(D1_DD_VELOCIDADE_330_PES, 2, int16DivididoPor10Converter); // 18  2
		monitor.add(D1_DD_VELOCIDADE_1_8_MILE, 2, int16DivididoPor10Converter); // 20  2
		monitor.add(D1_DD_VELOCIDADE_1000_PES, 2, int16DivididoPor10Converter); // 22  2
		monitor.add(D1_DD_VELOCIDADE_1_4_MILE, 2, int16DivididoPor10Converter); // 24  2
		// Twelve one-byte flags in a row follow, 26 to 37, and 26 plus 12 reaches 38, where the
		// duties resume.
		monitor.add(D1_MEM_LIMITADOR_RPM);                                   // 26  1  1 = limitador atuou
		monitor.add(D1_MEM_LIMITADOR_MAP);                                   // 27  1
		monitor.add(D1_MEM_LIMITADOR_TEMP);                                  // 28  1
		monitor.add(D1_MEM_LIMITADOR_APMS);                                  // 29  1
		monitor.add(D1_MEM_LIMITADOR_OLEO_MAX);                              // 30  1
		monitor.add(D1_MEM_LIMITADOR_OLEO_MIN);                              // 31  1
		monitor.add(D1_MEM_LIMITADOR_COMB_MIN);                              // 32  1
		monitor.add(D1_MEM_LIMITADOR_EARTH);                                 // 33  1
		monitor.add(D1_MEM_LIMITADOR_BANCADA_A);                             // 34  1
		monitor.add(D1_MEM_LIMITADOR_BANCADA_B);                             // 35  1
		monitor.add(D1_MEM_LIMITADOR_WOT);                                   // 36  1
		monitor.add(D1_MEM_LIMITADOR_SYNC_FASE);                             // 37  1
		// Two bytes each, so the duties cover 38 to 43 and the valet flag lands on 44.
		monitor.add(D1_DD_DUTY_A, 2, int16DivididoPor10Converter);           // 38  2  % x10
		monitor.add(D1_DD_DUTY_B, 2, int16DivididoPor10Converter);           // 40  2
		monitor.add(D1_DD_DUTY_C, 2, int16DivididoPor10Converter);           // 42  2
		monitor.add(D1_MEM_LIMITADOR_VALET);                                 // 44  1
		monitor.add(D1_DD_NIVEL_COMB_MIN, 2, int16DivididoPor10Converter);   // 45  2  % x10
		monitor.add(D1_DD_NIVEL_COMB_MAX, 2, int16DivididoPor10Converter);   // 47  2
		monitor.add(D1_MEM_LIMITADOR_TEMP_AR);                               // 49  1
		// These EGT flags are listed in byte order, not numeric order: EGT_1 at 50, EGT_3 at 51,
		// EGT_4 at 52 and EGT_2 at 53. Sorting these lines by number would change which byte each
		// flag reads.
		monitor.add(D1_MEM_LIMITADOR_EGT_1_MAX);                             // 50  1
		monitor.add(D1_MEM_LIMITADOR_EGT_3_MAX);                             // 51  1
		monitor.add(D1_MEM_LIMITADOR_EGT_4_MAX);                             // 52  1
		monitor.add(D1_MEM_LIMITADOR_EGT_2_MAX);                             // 53  1
		monitor.add(D1_MEM_LIMITADOR_EGT_5_MAX);                             // 54  1
		monitor.add(D1_MEM_LIMITADOR_EGT_6_MAX);                             // 55  1
		monitor.add(D1_MEM_LIMITADOR_EGT_7_MAX);                             // 56  1
		monitor.add(D1_MEM_LIMITADOR_EGT_8_MAX);                             // 57  1
		monitor.add(D1_MEM_LIMITADOR_SYNC_RPM);                              // 58  1
	}

	// Digital dash, aba 2: 37 bytes
	private void vincularD2(MotorMonitor monitor) {
		// D2 holds mostly one-byte values. The two-byte ones are TPS, the two ignition-timing
		// extremes and the two battery extremes at 4 to 13, and the last byte used is 36, so D2
		// takes 37.
		monitor.setComandoAtual(MonitoramentoComandoEnum.COMANDO_D2);
		monitor.add(D2_DD_TEMP_MOTOR_MIN, grausCelsiusConverter);            //  0  1  graus C + 10
		monitor.add(D2_DD_TEMP_MOTOR_MAX, grausCelsiusConverter);            //  1  1
		monitor.add(D2_DD_TEMP_AR_MIN, grausCelsiusConverter);               //  2  1
		monitor.add(D2_DD_TEMP_AR_MAX, grausCelsiusConverter);               //  3  1
		monitor.add(D2_DD_TPS_MAX, 2, int16DivididoPor10Converter);          //  4  2  % x10
		monitor.add(D2_DD_PONTO_MAX, 2, grausApmsConverter);                 //  6  2  graus x100 + 1500
		monitor.add(D2_DD_PONTO_MIN, 2, grausApmsConverter);                 //  8  2
		monitor.add(D2_DD_BAT_MAX, 2, bateriaConverter);                     // 10  2  volts x100
		monitor.add(D2_DD_BAT_MIN, 2, bateriaConverter);                     // 12  2
		monitor.add(D2_DD_OLEO_MAX, barPressaoConverter);                    // 14  1  bar x10
		monitor.add(D2_DD_OLEO_MIN, barPressaoConverter);                    // 15  1
		monitor.add(D2_DD_COMB_MAX, barPressaoConverter);                    // 16  1
		monitor.add(D2_DD_COMB_MIN, barPressaoConverter);                    // 17  1
		monitor.add(D2_DD_TEMP_AGUA_MIN, grausCelsiusConverter);             // 18  1  graus C + 10
		monitor.add(D2_DD_TEMP_AGUA_MAX, grausCelsiusConverter);             // 19  1
		monitor.add(D2_DD_TEMP_COMB_MIN, grausCelsiusConverter);             // 20  1
		monitor.add(D2_DD_TEMP_COMB_MAX, grausCelsiusConverter);             // 21  1
		monitor.add(D2_DD_TEMP_COOLER_MIN, grausCelsiusConverter);           // 22  1
		monitor.add(D2_DD_TEMP_COOLER_MAX, grausCelsiusConverter);           // 23  1
		monitor.add(D2_DD_TEMP_OLEO_MIN, grausCelsiusConverter);             // 24  1
		monitor.add(D2_DD_TEMP_OLEO_MAX, grausCelsiusConverter);             // 25  1
		monitor.add(D2_DD_RETARDO_MAX, tractionRetardoConverter);            // 26  1  graus x4
		monitor.add(D2_DD_NIVEL_CORTE_MAX);                                  // 27  1
		// From here to the end, nine one-byte times share tempo10Converter, and 28 plus 9 gives
		// the 37 bytes of D2.
		monitor.add(D2_DD_TEMPO_60_PES, tempo10Converter);                   // 28  1  segundos x10
		monitor.add(D2_DD_TEMPO_330_PES, tempo10Converter);                  // 29  1
		monitor.add(D2_DD_TEMPO_1_8_MILE, tempo10Converter);                 // 30  1
		monitor.add(D2_DD_TEMPO_1000_PES, tempo10Converter);                 // 31  1
		monitor.add(D2_DD_TEMPO_1_4_MILE, tempo10Converter);                 // 32  1
		monitor.add(D2_DD_TEMPO_0_A_100_KM_H, tempo10Converter);             // 33  1
		monitor.add(D2_DD_BEST_TEMPO_1_8_MILE, tempo10Converter);            // 34  1
		monitor.add(D2_DD_BEST_TEMPO_1_4_MILE, tempo10Converter);            // 35  1
		monitor.add(D2_DD_BEST_TEMPO_0_A_100_KM_H, tempo10Converter);        // 36  1
	}

	// Digital dash, aba 3 (por cilindro e EGT): 52 bytes
	private void vincularD3(MotorMonitor monitor) {
		// Four groups of eight two-byte values plus the two injection-timing extremes: 16 + 16 + 4
		// + 16 = 52 bytes. The group order places D3_DD_EGT_1_MAX at 36.
		monitor.setComandoAtual(MonitoramentoComandoEnum.COMANDO_D3);
		monitor.add(D3_DD_TI_A_1, 2, ms0001Converter);                       //  0  2  ms x1000
		monitor.add(D3_DD_TI_A_2, 2, ms0001Converter);                       //  2  2
		monitor.add(D3_DD_TI_A_3, 2, ms0001Converter);                       //  4  2
		monitor.add(D3_DD_TI_A_4, 2, ms0001Converter);                       //  6  2
		monitor.add(D3_DD_TI_A_5, 2, ms0001Converter);                       //  8  2
		monitor.add(D3_DD_TI_A_6, 2, ms0001Converter);                       // 10  2
		monitor.add(D3_DD_TI_A_7, 2, ms0001Converter);                       // 12  2
		monitor.add(D3_DD_TI_A_8, 2, ms0001Converter);                       // 14  2
		monitor.add(D3_DD_DUTY_A_1, 2, int16DivididoPor10Converter);         // 16  2  % x10
		monitor.add(D3_DD_DUTY_A_2, 2, int16DivididoPor10Converter);         // 18  2
		monitor.add(D3_DD_DUTY_A_3, 2, int16DivididoPor10Converter);         // 20  2
		monitor.add(D3_DD_DUTY_A_4, 2, int16DivididoPor10Converter);         // 22  2
		monitor.add(D3_DD_DUTY_A_5, 2, int16DivididoPor10Converter);         // 24  2
		monitor.add(D3_DD_DUTY_A_6, 2, int16DivididoPor10Converter);         // 26  2
		monitor.add(D3_DD_DUTY_A_7, 2, int16DivididoPor10Converter);         // 28  2
		monitor.add(D3_DD_DUTY_A_8, 2, int16DivididoPor10Converter);         // 30  2
		monitor.add(D3_DD_AVANCO_INJ_MIN, 2, int16DivididoPor10Converter);   // 32  2  graus x10
		monitor.add(D3_DD_AVANCO_INJ_MAX, 2, int16DivididoPor10Converter);   // 34  2
		monitor.add(D3_DD_EGT_1_MAX, 2);                                     // 36  2  graus C
		monitor.add(D3_DD_EGT_2_MAX, 2);                                     // 38  2
		monitor.add(D3_DD_EGT_3_MAX, 2);                                     // 40  2
		monitor.add(D3_DD_EGT_4_MAX, 2);                                     // 42  2
		monitor.add(D3_DD_EGT_5_MAX, 2);                                     // 44  2
		monitor.add(D3_DD_EGT_6_MAX, 2);                                     // 46  2
		monitor.add(D3_DD_EGT_7_MAX, 2);                                     // 48  2
		monitor.add(D3_DD_EGT_8_MAX, 2);                                     // 50  2
	}

	// Contadores e entradas analogicas do modulo 1: 40 bytes
	private void vincularC1(MotorMonitor monitor) {
		// Eight two-byte pulse counters fill 0 to 15 with no converter. Then twelve two-byte AD
		// readings fill 16 to 39, and 16 plus 24 gives 40.
		monitor.setComandoAtual(MonitoramentoComandoEnum.COMANDO_C1);
		monitor.add(C1_CONTADOR_PULSOS_RPM, 2);                              //  0  2
		monitor.add(C1_CONTADOR_SINCRONISMOS_RPM, 2);                        //  2  2
		monitor.add(C1_CONTADOR_FILTRO_RPM, 2);                              //  4  2
		monitor.add(C1_CONTADOR_PULSOS_FASE, 2);                             //  6  2
		monitor.add(C1_CONTADOR_SINCRONISMOS_FASE, 2);                       //  8  2
		monitor.add(C1_CONTADOR_FILTRO_FASE, 2);                             // 10  2
		monitor.add(C1_CONTADOR_PULSOS_VELOCIDADE_RODA, 2);                  // 12  2
		monitor.add(C1_CONTADOR_PULSOS_RPM_AUX, 2);                          // 14  2
		// The analog inputs start right after the counters, at 8 times 2, which is 16. Every one
		// of them uses the same adConverter instance, and C2 reuses it too.
		monitor.add(C1_AD_EARTH, 2, adConverter);                            // 16  2  AD 12 bits, 819 = 1 volt
		monitor.add(C1_AD_MAP, 2, adConverter);                              // 18  2
		monitor.add(C1_AD_TPS, 2, adConverter);                              // 20  2
		monitor.add(C1_AD_TEMP_MOTOR, 2, adConverter);                       // 22  2
		monitor.add(C1_AD_BAT, 2, adConverter);                              // 24  2
		monitor.add(C1_AD_ANALOG1, 2, adConverter);                          // 26  2
		monitor.add(C1_AD_ANALOG2, 2, adConverter);                          // 28  2
		monitor.add(C1_AD_ANALOG3, 2, adConverter);                          // 30  2
		monitor.add(C1_AD_ANALOG4, 2, adConverter);                          // 32  2
		monitor.add(C1_AD_ANALOG5, 2, adConverter);                          // 34  2
		monitor.add(C1_AD_ANALOG6, 2, adConverter);                          // 36  2
		monitor.add(C1_AD_ANALOG7, 2, adConverter);                          // 38  2
	}

	// Contadores e entradas analogicas do modulo 2 (PowerGrip e ETPS): 48 bytes
	private void vincularC2(MotorMonitor monitor) {
		// Two counters take 4 bytes and eight external AD inputs take 16, reaching 20. Each ETPS
		// block then takes four AD readings and three percentages, 14 bytes, so ETPS 1 spans 20 to
		// 33, ETPS 2 spans 34 to 47, and C2 uses 48.
		monitor.setComandoAtual(MonitoramentoComandoEnum.COMANDO_C2);
		monitor.add(C2_CONTADOR_DENTES_SEM_TRACAO, 2);                       //  0  2
		monitor.add(C2_CONTADOR_DENTES_COM_TRACAO, 2);                       //  2  2
		monitor.add(C2_AD_EXT_ANALOG1, 2, adConverter);                      //  4  2  AD 12 bits, 819 = 1 volt
		monitor.add(C2_AD_EXT_ANALOG2, 2, adConverter);                      //  6  2
		monitor.add(C2_AD_EXT_ANALOG3, 2, adConverter);                      //  8  2
		monitor.add(C2_AD_EXT_ANALOG4, 2, adConverter);                      // 10  2
		monitor.add(C2_AD_EXT_ANALOG5, 2, adConverter);                      // 12  2
		monitor.add(C2_AD_EXT_ANALOG6, 2, adConverter);                      // 14  2
		monitor.add(C2_AD_EXT_ANALOG7, 2, adConverter);                      // 16  2
		monitor.add(C2_AD_EXT_ANALOG8, 2, adConverter);                      // 18  2
		monitor.add(C2_ETPS_1_AD_PEDAL, 2, adConverter);                     // 20  2
		monitor.add(C2_ETPS_1_AD_PISTA_A, 2, adConverter);                   // 22  2
		monitor.add(C2_ETPS_1_AD_PISTA_B, 2, adConverter);                   // 24  2
		monitor.add(C2_ETPS_1_AD_CORRENTE, 2, adConverter);                  // 26  2
		// After the four AD readings at 20 to 27, the three ETPS 1 percentages sit at 28, 30 and
		// 32. ETPS 2 repeats the same seven-channel pattern from 34.
		monitor.add(C2_ETPS_1_PEDAL, 2, int16DivididoPor10Converter);        // 28  2  % x10
		monitor.add(C2_ETPS_1_PISTA, 2, int16DivididoPor10Converter);        // 30  2
		monitor.add(C2_ETPS_1_OBJETIVO, 2, int16DivididoPor10Converter);     // 32  2
		monitor.add(C2_ETPS_2_AD_PEDAL, 2, adConverter);                     // 34  2
		monitor.add(C2_ETPS_2_AD_PISTA_A, 2, adConverter);                   // 36  2
		monitor.add(C2_ETPS_2_AD_PISTA_B, 2, adConverter);                   // 38  2
		monitor.add(C2_ETPS_2_AD_CORRENTE, 2, adConverter);                  // 40  2
		monitor.add(C2_ETPS_2_PEDAL, 2, int16DivididoPor10Converter);        // 42  2  % x10
		monitor.add(C2_ETPS_2_PISTA, 2, int16DivididoPor10Converter);        // 44  2
		monitor.add(C2_ETPS_2_OBJETIVO, 2, int16DivididoPor10Converter);     // 46  2
	}

	// Rede CAN: cada dispositivo ocupa 7 bytes de 1 byte cada (o BTCAN, 6, sem o CONFIGURADO):
	// configurado, conectado, codigo do produto, versao da placa, serial alto, serial baixo e
	// versao do software (x100).

	// ETPS 1 e 2: 14 bytes
	private void vincularN1(MotorMonitor monitor) {
		// The device channels are looked up by name, so the loop bound must match the N1_ETPS_
		// constants that exist. Two devices of 7 bytes give N1 its 14 bytes.
		monitor.setComandoAtual(MonitoramentoComandoEnum.COMANDO_N1);
		// Builds N1_ETPS_1 and then N1_ETPS_2. Device 2 starts where device 1 ends, at 7.
		for (int i = 1; i <= 2; i++) {
			adicionarDispositivoCan(monitor, "N1_ETPS_" + i);                //  0 (ETPS 1), 7 (ETPS 2)
		}
	}

	// WideBand 1 a 8: 56 bytes
	private void vincularN2(MotorMonitor monitor) {
		// Eight WideBand devices of 7 bytes fill all 56 bytes of N2. WideBand 3, for example,
		// starts at 7 times 2, which is 14, and its software version lands at 14 + 6 = 20.
		monitor.setComandoAtual(MonitoramentoComandoEnum.COMANDO_N2);
		for (int i = 1; i <= 8; i++) {
			adicionarDispositivoCan(monitor, "N2_WIDEBAND_" + i);            //  7 * (i - 1)
		}
	}

	// PowerGrip: 7 bytes
	private void vincularN3(MotorMonitor monitor) {
		// A single device, so N3 is just the seven bytes of one adicionarDispositivoCan call.
		monitor.setComandoAtual(MonitoramentoComandoEnum.COMANDO_N3);
		adicionarDispositivoCan(monitor, "N3_POWERGRIP");                    //  0
	}

	// BTCAN escravo: 6 bytes
	private void vincularN4(MotorMonitor monitor) {
		// Listed by hand because this device has no CONFIGURADO byte. The helper would ask valueOf
		// for N4_BTCAN_CONFIGURADO, which throws unless such a constant exists, and it would shift
		// every later channel by one byte.
		monitor.setComandoAtual(MonitoramentoComandoEnum.COMANDO_N4);
		// Starts at offset 0 with the connection flag, where the other devices have CONFIGURADO,
		// so every later byte sits one position earlier than in the seven-byte pattern.
		monitor.add(N4_BTCAN_CONECTADO);                                     //  0  1
		monitor.add(N4_BTCAN_CODIGO_PRODUTO);                                //  1  1
		monitor.add(N4_BTCAN_VERSAO_PLACA);                                  //  2  1
		monitor.add(N4_BTCAN_SERIAL_HI);                                     //  3  1
		monitor.add(N4_BTCAN_SERIAL_LO);                                     //  4  1
		monitor.add(N4_BTCAN_VERSAO_SOFTWARE);                               //  5  1
	}

	/**
	 * Adds the seven one-byte channels of one CAN device under the command currently set, building
	 * each constant name from the prefix and a fixed suffix. The order of these calls is the order
	 * of the bytes, so ETPS 2 in N1 gets its SERIAL_HI at 7 + 4 = 11.
	 */
	private void adicionarDispositivoCan(MotorMonitor monitor, String prefixo) {
		// Enum.valueOf throws IllegalArgumentException for a name with no matching constant, so a
		// wrong prefix or suffix fails when vincular runs rather than at compile time.
		monitor.add(MonitoramentoEnum.valueOf(prefixo + "_CONFIGURADO"));      // +0  1  0/1
		monitor.add(MonitoramentoEnum.valueOf(prefixo + "_CONECTADO"));        // +1  1  0/1
		monitor.add(MonitoramentoEnum.valueOf(prefixo + "_CODIGO_PRODUTO"));   // +2  1
		monitor.add(MonitoramentoEnum.valueOf(prefixo + "_VERSAO_PLACA"));     // +3  1
		monitor.add(MonitoramentoEnum.valueOf(prefixo + "_SERIAL_HI"));        // +4  1
		monitor.add(MonitoramentoEnum.valueOf(prefixo + "_SERIAL_LO"));        // +5  1
		monitor.add(MonitoramentoEnum.valueOf(prefixo + "_VERSAO_SOFTWARE"));  // +6  1
	}
}
