/*
 * Builds the byte layout of a 512-byte PowerGRIP map. criarBloco appends each named entry in order
 * with its unit converter, and at three points it rewinds the write position with setPos so that
 * alternative tables describe the same bytes. The static initializers call criarInstancia twice.
 * The first call builds the layout, registers the boost and traction rule listeners and the
 * operational-value check, and stores the resulting descriptions; the second call only reuses
 * those descriptions. getInstance and getBasedMapa return these two motors, and any layout change
 * must still total exactly 512 bytes or class loading fails.
 */
package br.com.galnotix.ecumanager.data;

import br.com.galnotix.ecumanager.data.checkvaloresoperacionais.ValoresOperacionaisPowerGrip;
import br.com.galnotix.ecumanager.data.converter.Bar5Converter;
import br.com.galnotix.ecumanager.data.converter.Boolean5_10Converter;
import br.com.galnotix.ecumanager.data.converter.BooleanConverter;
import br.com.galnotix.ecumanager.data.converter.BoostAutomaticoMapConverter;
import br.com.galnotix.ecumanager.data.converter.Converter;
import br.com.galnotix.ecumanager.data.converter.GrausApmsAtrasoConverter;
import br.com.galnotix.ecumanager.data.converter.GrausApmsAtrasoNegativoConverter;
import br.com.galnotix.ecumanager.data.converter.GrausApmsConverter;
import br.com.galnotix.ecumanager.data.converter.Int10Converter;
import br.com.galnotix.ecumanager.data.converter.MarchaRatioConverter;
import br.com.galnotix.ecumanager.data.converter.Ms010Converter;
import br.com.galnotix.ecumanager.data.converter.Ms10Converter;
import br.com.galnotix.ecumanager.data.converter.Ms2Converter;
import br.com.galnotix.ecumanager.data.converter.QtdTrocasGearConverter;
import br.com.galnotix.ecumanager.data.converter.Rpm100Converter;
import br.com.galnotix.ecumanager.data.converter.SensibilidadeGearConverter;
import br.com.galnotix.ecumanager.data.converter.VelocidadeRoda_5Converter;
import br.com.galnotix.ecumanager.data.converter.VelocidadeTractionConverter;
import br.com.galnotix.ecumanager.data.rules.PowerBoostRules;
import br.com.galnotix.ecumanager.data.rules.PowerTractionRules;

import java.util.HashMap;

/**
 * Classe responsável por criar, com todas suas dependências, as instâncias do
 * motor de mapa do powergrip. A instância retornada por getInstance é
 * compartilhada em memória. Qualquer alteração de mapas em um ponto de acesso
 * é refletido em todos os pontos. Este ponto demonstra o exemplo de como criar
 * instância de um motor de mapa, o qual vai possuir todos os atributos binários
 * de mapeamentos do binário que o gera e seus conversores respectivos.
 * 
 */
public class MotorMapaPowerGripFactory {

	/**
	 * Holds the descriptions taken from the first motor built; it is null until then, and once it
	 * is non-null every later criarInstancia call takes the reuse branch.
	 */
	private static HashMap<MapaEnum,DescricaoItemMapa> descricoesMapa;
	
	private MotorMapaPowerGripFactory(){}
	
	/**
	 * Static initializers run in textual order, so this call finds descricoesMapa null and builds
	 * the full layout while the next line takes the reuse branch; swapping the two lines would
	 * swap which motor gets the listeners and the check.
	 */
	private static final MotorMapa mapa = criarInstancia();
	private static final MotorMapa basedMapa = criarInstancia();
	
	// Conversores de unidades
	private Converter grausApmsConverterInstance = new GrausApmsConverter(true);
	/**
	 * These converters are instance fields, created only when criarInstancia constructs a factory,
	 * and a single instance of each is passed to every entry that uses that unit.
	 */
	private Converter grausApmsAtrasoConverter = new GrausApmsAtrasoConverter();
	private Converter grausApmsTractionNegativoConverter = new GrausApmsAtrasoNegativoConverter();
	private Converter bar5ConverterInstance = new Bar5Converter();
	private Converter rpm100ConverterInstance = new Rpm100Converter();
	private Converter rpm10ConverterInstance = new Int10Converter();
	private Converter booleanConverterInstance = new BooleanConverter();
	private Converter boolean5_10ConverterInstance = new Boolean5_10Converter();
	private Converter ms2Converter = new Ms2Converter();
	private Converter ms010ConverterInstance = new Ms010Converter();
	private Converter sensibilidadeGearConverter = new SensibilidadeGearConverter();
	private Converter qtdTrocasGearConverter = new QtdTrocasGearConverter();
	private Converter velocidadeRoda_5ConverterInstance = new VelocidadeRoda_5Converter();
	private Converter velocidadeTractionConverter = new VelocidadeTractionConverter();
	private Converter marchaRatioConverter = new MarchaRatioConverter();
	private Converter ms10Converter = new Ms10Converter();
	private Converter boostAutomaticoMapConverter = new BoostAutomaticoMapConverter();
	
	/**
	 * Creates a 512-byte motor and either fills it through a fresh factory or, once descriptions
	 * exist, only reuses them; both paths name the motor PowerGRIP.
	 */
	private static MotorMapa criarInstancia() {
		MotorMapa motor = new MotorMapa(512);
		
		if(descricoesMapa == null) {
			MotorMapaPowerGripFactory factory = new MotorMapaPowerGripFactory();
			// criarBloco must run before getDescricoes so that the stored descriptions cover the
			// whole layout.
			factory.criarBloco(motor);
			descricoesMapa = motor.getDescricoes();
			
			// Regras para o boost
			PowerBoostRules powerBoostRules = new PowerBoostRules(motor);
			// The same PowerBoostRules object listens on both the stage-change entry and the
			// stage-count entry.
			motor.addListener(MapaEnum.GERAL_POWER_BOOST_TROCA_ESTAGIO, powerBoostRules);
			motor.addListener(MapaEnum.GERAL_POWER_BOOST_QTDE_ESTAGIOS,powerBoostRules);
			
			PowerTractionRules powerTractionRules = new PowerTractionRules(motor);
			motor.addListener(MapaEnum.GERAL_POWER_TRACTION_MARCHA_VELOCIDADE, powerTractionRules);
			
			motor.setCheckValoresOperacionais(new ValoresOperacionaisPowerGrip());
		} else {
			// Passes the map reference stored from the first motor and registers no listeners and
			// no operational-value check, so the motor returned by getBasedMapa gets neither.
			motor.setDescricoes(descricoesMapa);
		}
		
		motor.setNomeMapa("PowerGRIP");
		
		return motor;
	}

	/**
	 * Returns the motor built by the first static initializer, the one with the rules and the
	 * check attached.
	 */
	public static MotorMapa getInstance() {
		return mapa;
	}
	
	/**
	 * Returns the second motor, which carries only the stored descriptions.
	 */
	public static MotorMapa getBasedMapa() {
		return basedMapa;
	}
	
	/**
	 * Appends entries in order, counting one byte per addInt8 and n bytes per addMatriz8, and
	 * reads getSizeMapa as the current write offset; the check at the end confirms the count
	 * reaches 512. Entries with no unit are added through the overloads that take no converter.
	 */
	private void criarBloco(MotorMapa motor) {
		// inicio das configuracoes gerais
		motor.addInt8(MapaEnum.GERAL_PG_CONFIG,	booleanConverterInstance);
		motor.addInt8(MapaEnum.GERAL_POWER_BOOST_LIG_DESLIG,booleanConverterInstance);
		motor.addInt8(MapaEnum.GERAL_POWER_BOOST_AUTOMATICO_MAP,boostAutomaticoMapConverter);
		// A VAZIO entry is a gap that keeps the following entries at their offsets; adding or
		// removing any entry shifts everything after it.
		motor.addInt8(MapaEnum.VAZIO);
		motor.addInt8(MapaEnum.GERAL_POWER_GEAR_RETORNO_TROCA_3,ms10Converter);
		motor.addInt8(MapaEnum.GERAL_POWER_GEAR_RETORNO_TROCA_4,ms10Converter);
		motor.addInt8(MapaEnum.GERAL_POWER_GEAR_GEAR_NIVEL_CORTE_1);
		motor.addInt8(MapaEnum.GERAL_POWER_GEAR_GEAR_NIVEL_CORTE_2);
		motor.addInt8(MapaEnum.GERAL_POWER_GEAR_GEAR_NIVEL_CORTE_3);
		motor.addInt8(MapaEnum.GERAL_POWER_GEAR_GEAR_NIVEL_CORTE_4);
		motor.addInt8(MapaEnum.GERAL_DETECCAO_MARCA_LIG_DESLIG,booleanConverterInstance );
		motor.addInt8(MapaEnum.GERAL_DETECCAO_MARCA_MODO);
		motor.addInt8(MapaEnum.GERAL_DETECCAO_QTDE_MARCHA);
		motor.addInt8(MapaEnum.GERAL_DETECCAO_MARCHA_R_RATIO,marchaRatioConverter);
		motor.addInt8(MapaEnum.GERAL_DETECCAO_MARCHA_N_RATIO,marchaRatioConverter );
		motor.addInt8(MapaEnum.GERAL_DETECCAO_MARCHA_1_RATIO,marchaRatioConverter);
		motor.addInt8(MapaEnum.GERAL_DETECCAO_MARCHA_2_RATIO, marchaRatioConverter);
		motor.addInt8(MapaEnum.GERAL_DETECCAO_MARCHA_3_RATIO, marchaRatioConverter);
		motor.addInt8(MapaEnum.GERAL_DETECCAO_MARCHA_4_RATIO, marchaRatioConverter);
		motor.addInt8(MapaEnum.GERAL_DETECCAO_MARCHA_5_RATIO,marchaRatioConverter );
		motor.addInt8(MapaEnum.GERAL_DETECCAO_MARCHA_6_RATIO,marchaRatioConverter);
		motor.addInt8(MapaEnum.GERAL_POWER_GEAR_LIG_DESLIG,	booleanConverterInstance);
		motor.addInt8(MapaEnum.GERAL_POWER_GEAR_CORTE_LIG_DESLIG,booleanConverterInstance);
		motor.addInt8(MapaEnum.GERAL_POWER_GEAR_RPM_CORTE, rpm100ConverterInstance);
		motor.addInt8(MapaEnum.GERAL_POWER_GEAR_QTDE_TROCAS, qtdTrocasGearConverter);
		
		motor.addInt8(MapaEnum.GERAL_POWER_GEAR_T1, ms2Converter);
		motor.addInt8(MapaEnum.GERAL_POWER_GEAR_T2, ms2Converter);
		motor.addInt8(MapaEnum.GERAL_POWER_GEAR_T3, ms2Converter);
		motor.addInt8(MapaEnum.GERAL_POWER_GEAR_T4, ms2Converter);
		
		motor.addInt8(MapaEnum.GERAL_POWER_GEAR_INVERVALO, ms010ConverterInstance);
		motor.addInt8(MapaEnum.GERAL_POWER_GEAR_IGN_LIG_DESLIG, booleanConverterInstance);
		motor.addInt8(MapaEnum.GERAL_POWER_GEAR_CORTE_FRENTE);
		motor.addInt8(MapaEnum.GERAL_POWER_GEAR_REARME_FRENTE);
		motor.addInt8(MapaEnum.GERAL_POWER_GEAR_DETECCAO_MARCHA, booleanConverterInstance); // checkbox
		motor.addInt8(MapaEnum.GERAL_POWER_GEAR_CORTE_TRAS);
		motor.addInt8(MapaEnum.GERAL_POWER_GEAR_REARME_TRAS);
		motor.addInt8(MapaEnum.GERAL_POWER_GEAR_SENSIBILIDADE,sensibilidadeGearConverter);
		motor.addInt8(MapaEnum.GERAL_POWER_GEAR_TPS_MIN);
		motor.addInt8(MapaEnum.GERAL_POWER_GEAR_PRIMEIRA_TROCA);
		motor.addInt8(MapaEnum.GERAL_POWER_GEAR_SENTIDO);
		motor.addInt8(MapaEnum.GERAL_POWER_GEAR_INVERTIDO, booleanConverterInstance); //checkbox
		motor.addInt8(MapaEnum.GERAL_POWER_GEAR_FORCA_VOLTS);
		motor.addInt8(MapaEnum.GERAL_POWER_GEAR_DURANTE_BURNOUT, booleanConverterInstance); //checkbox
		motor.addInt8(MapaEnum.GERAL_POWER_GEAR_IGN_TROCA_1,grausApmsConverterInstance);
		motor.addInt8(MapaEnum.GERAL_POWER_GEAR_IGN_TROCA_2,grausApmsConverterInstance);
		motor.addInt8(MapaEnum.GERAL_POWER_GEAR_IGN_TROCA_3,grausApmsConverterInstance);
		motor.addInt8(MapaEnum.GERAL_POWER_GEAR_IGN_TROCA_4,grausApmsConverterInstance);
		motor.addInt8(MapaEnum.GERAL_POWER_GEAR_RETORNO_TROCA_1, ms10Converter);
		motor.addInt8(MapaEnum.GERAL_POWER_GEAR_RETORNO_TROCA_2, ms10Converter);

		//---- Configuração do sistema de trigger boost
		motor.addInt8(MapaEnum.GERAL_POWER_GRIP_ENTRADA_1);
		motor.addInt8(MapaEnum.GERAL_POWER_GRIP_ENTRADA_2);
		motor.addInt8(MapaEnum.GERAL_POWER_GRIP_ENTRADA_3);
		motor.addInt8(MapaEnum.GERAL_POWER_GRIP_ENTRADA_4);
		motor.addInt8(MapaEnum.GERAL_POWER_GRIP_ENTRADA_5);
		motor.addInt8(MapaEnum.GERAL_POWER_GRIP_ENTRADA_6);
		motor.addInt8(MapaEnum.GERAL_POWER_GRIP_ENTRADA_7);
		motor.addInt8(MapaEnum.GERAL_POWER_GRIP_ENTRADA_8);
		
		//reserva
		motor.addMatriz8(MapaEnum.VAZIO, 2);
		
		motor.addInt8(MapaEnum.GERAL_POWER_GRIP_SAIDA_1);
		motor.addInt8(MapaEnum.GERAL_POWER_GRIP_SAIDA_2);
		motor.addInt8(MapaEnum.GERAL_POWER_GRIP_SAIDA_3);
		motor.addInt8(MapaEnum.GERAL_POWER_GRIP_SAIDA_4);
		motor.addInt8(MapaEnum.GERAL_POWER_GRIP_SAIDA_5);
		motor.addInt8(MapaEnum.GERAL_POWER_GRIP_SAIDA_6);
		motor.addInt8(MapaEnum.GERAL_POWER_GRIP_SAIDA_7);
		motor.addInt8(MapaEnum.GERAL_POWER_GRIP_SAIDA_8);
		motor.addInt8(MapaEnum.GERAL_POWER_GRIP_SAIDA_9);
		
		motor.addInt8(MapaEnum.VAZIO);  //reservado
		//--- Configuração de Boost 
		motor.addInt8(MapaEnum.GERAL_POWER_BOOST_TROCA_ESTAGIO);
		// These two entries are the ones PowerBoostRules is registered on in criarInstancia.
		motor.addInt8(MapaEnum.GERAL_POWER_BOOST_QTDE_ESTAGIOS);
		
		//Pressão
		motor.addInt8(MapaEnum.GERAL_POWER_BOOST_PRESSAO_BURNOUT_TWO_STEP, bar5ConverterInstance);
		motor.addInt8(MapaEnum.GERAL_POWER_BOOST_PRESSAO_BURNOUT, bar5ConverterInstance);
		motor.addInt8(MapaEnum.GERAL_POWER_BOOST_PRESSAO_LARGADA, bar5ConverterInstance);
		motor.addInt8(MapaEnum.GERAL_POWER_BOOST_PRESSAO_INICIAL, bar5ConverterInstance);
		motor.addInt8(MapaEnum.GERAL_POWER_BOOST_BOOST_MAIS, bar5ConverterInstance);
		motor.addInt8(MapaEnum.GERAL_POWER_BOOST_BOOST_MENOS, bar5ConverterInstance);
		motor.addInt8(MapaEnum.GERAL_POWER_BOOST_AUTO_DESATIVAR);
		
		// pos is 78 here: 25 general entries, 4 gear times, 20 more gear entries, 8 inputs, 2
		// reserved, 9 outputs, 1 reserved, 2 stage entries and 7 pressure entries.
		int pos = motor.getSizeMapa();
		motor.addMatriz8(MapaEnum.GERAL_POWER_BOOST_TEMPO, 12, ms010ConverterInstance);
		motor.addMatriz8(MapaEnum.GERAL_POWER_BOOST_PRESSAO, 12, bar5ConverterInstance);
		// The 12 + 12 + 87 = 111 bytes run from 78 to 189, which is exactly what the loop below
		// plus the 39-byte reserve after it cover (6 × 12 + 39 = 111).
		motor.addMatriz8(MapaEnum.VAZIO, 87);//reservado
		// volta ao início da área acima para mapear as tabelas de referência sobre os mesmos bytes
		motor.setPos(pos);

		// Each pass lays TEMPOi and RPMi over the same six bytes, then PRESSAOi over the next six,
		// and moves pos forward by 12; i = 1 covers 78 to 89 and i = 6 ends at 150.
		// MapaEnum.valueOf throws IllegalArgumentException if a name built here has no matching
		// constant.
		for(int i = 1; i <= 6; i++) {
			motor.addMatriz8(MapaEnum.valueOf("GERAL_POWER_BOOST_REFERENCIA_TEMPO" + i), 6, ms010ConverterInstance);
			// Rewinding here makes the RPM table share the time table's bytes instead of following
			// it.
			motor.setPos(pos);
			motor.addMatriz8(MapaEnum.valueOf("GERAL_POWER_BOOST_REFERENCIA_RPM" + i), 6, rpm100ConverterInstance);
			motor.addMatriz8(MapaEnum.valueOf("GERAL_POWER_BOOST_PRESSAO" + i), 6, bar5ConverterInstance);
			pos = motor.getSizeMapa();
		}
		
		//BOOST 
		motor.addMatriz8(MapaEnum.VAZIO, 39);//reservado
		
		//GERAL POWER TRACTION
		motor.addInt8(MapaEnum.GERAL_POWER_TRACTION_LIG_DESLIG, booleanConverterInstance);
		// This is the entry PowerTractionRules is registered on in criarInstancia.
		motor.addInt8(MapaEnum.GERAL_POWER_TRACTION_MARCHA_VELOCIDADE);
		
		// PNEU COM TRAÇÃO
		motor.addInt8(MapaEnum.GERAL_POWER_TRACTION_PNEU_COM_TRACAO_TIPO);
		motor.addInt8(MapaEnum.GERAL_POWER_TRACTION_PNEU_COM_TRACAO_A,velocidadeRoda_5ConverterInstance);
		motor.addInt8(MapaEnum.GERAL_POWER_TRACTION_PNEU_COM_TRACAO_B,velocidadeRoda_5ConverterInstance);
		motor.addInt8(MapaEnum.GERAL_POWER_TRACTION_PNEU_COM_TRACAO_C);
		motor.addInt8(MapaEnum.GERAL_POWER_TRACTION_PNEU_COM_TRACAO_SENSOR);
		motor.addInt8(MapaEnum.GERAL_POWER_TRACTION_PNEU_COM_TRACAO_DENTES);
		
		// PNEU SEM TRAÇÃO
		motor.addInt8(MapaEnum.GERAL_POWER_TRACTION_PNEU_SEM_TRACAO_TIPO);
		motor.addInt8(MapaEnum.GERAL_POWER_TRACTION_PNEU_SEM_TRACAO_A,velocidadeRoda_5ConverterInstance);
		motor.addInt8(MapaEnum.GERAL_POWER_TRACTION_PNEU_SEM_TRACAO_B,velocidadeRoda_5ConverterInstance);
		motor.addInt8(MapaEnum.GERAL_POWER_TRACTION_PNEU_SEM_TRACAO_C);
		motor.addInt8(MapaEnum.GERAL_POWER_TRACTION_PNEU_SEM_TRACAO_SENSOR);
		motor.addInt8(MapaEnum.GERAL_POWER_TRACTION_PNEU_SEM_TRACAO_DENTES);
		
		motor.addInt8(MapaEnum.GERAL_POWER_TRACTION_PNEU_INVERTIDO);
		motor.addInt8(MapaEnum.GERAL_POWER_TRACTION_CRONOMETRO,ms010ConverterInstance);
		motor.addInt8(MapaEnum.GERAL_POWER_TRACTION_PINHEIRINHO, booleanConverterInstance);
		motor.addInt8(MapaEnum.GERAL_POWER_TRACTION_PNEU_2STEP_LIG_DESLIG, boolean5_10ConverterInstance);
		
		//reservado
		motor.addMatriz8(MapaEnum.VAZIO, 2);
		
		// Mapa 1 Traction Retorno
		motor.addInt8(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_ATRASO,ms010ConverterInstance);
		motor.addInt8(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_CONTROLE,booleanConverterInstance);
		motor.addInt8(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_TPS_MIN);
		motor.addInt8(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_TRACTION_BOOST_LIG_DESLIG, booleanConverterInstance);
		motor.addInt8(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_BOOST_VELOCIDADE_MIN);
		motor.addInt8(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_BOOST_DESTR_MIN);
		motor.addInt8(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_BOOST_INC,ms010ConverterInstance);
		motor.addInt8(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_BOOST_INC_MAX,bar5ConverterInstance);
		motor.addInt8(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_BOOST_DESTR_MAX);
		motor.addInt8(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_BOOST_DEC,ms010ConverterInstance);
		motor.addInt8(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_BOOST_DEC_MAX,bar5ConverterInstance);
		
		// pos is 220 here: 189 plus 2 traction entries, 6 and 6 tyre entries, 4 more, 2 reserved
		// and 11 map-1 entries.
		pos = motor.getSizeMapa();
		// Matriz de velocidade
		motor.addMatriz8(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_VELOCIDADE, 6, velocidadeTractionConverter);
		motor.addMatriz8(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_PERMITE,6);
		motor.addMatriz8(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_SLIP,8);
		motor.addMatriz8(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_RETARDO,5, grausApmsAtrasoConverter);
		// The map-1 tables span 6 + 6 + 8 + 5 + 3 = 28 bytes, from 220 up to 248.
		motor.addMatriz8(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_NIVEL_CORTE, 3);
		// os itens seguintes ocupam os mesmos bytes das matrizes acima
		motor.setPos(pos);		
		
		//corte por marcha 	
		motor.addInt8(MapaEnum.GERAL_POWER_TRACTION_QTDE_MARCHA);
		// The cut-by-gear layout over the same bytes is 2 single entries plus 6 + 6 + 7 + 7 table
		// bytes, also 28, so it also ends at 248 and the entries after it land at the same offset
		// under both layouts.
		motor.addInt8(MapaEnum.GERAL_POWER_TRACTION_RPM_LIMITE, rpm100ConverterInstance);
		
		// Tabela 4
		motor.addMatriz8(MapaEnum.GERAL_POWER_TRACTION_TEMPO4,6,ms010ConverterInstance);
		motor.addMatriz8(MapaEnum.GERAL_POWER_TRACTION_RPM4,6, rpm100ConverterInstance);
		motor.addMatriz8(MapaEnum.GERAL_POWER_TRACTION_CORTE4,7);
		motor.addMatriz8(MapaEnum.GERAL_POWER_TRACTION_ATRASO4,7, grausApmsTractionNegativoConverter);
		
		// Continues at 248, straight after both overlaid layouts.
		motor.addInt8(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_ENTRADA_CORTE);
		motor.addInt8(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_SAIDA_CORTE);
		motor.addInt8(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_BOOST_ZERAR_TROCA_ESTAGIO, booleanConverterInstance);
		motor.addInt8(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_BOOST_TPS_MIN);
		
		//reserva
		motor.addMatriz8(MapaEnum.VAZIO, 12);
		
		// pos is 264 after the 12-byte reserve, and the 80-byte reserve that follows reaches 344.
		pos = motor.getSizeMapa();
		// reserva
		motor.addMatriz8(MapaEnum.VAZIO, 80);
		// as tabelas seguintes são mapeadas sobre a reserva acima
		motor.setPos(pos); 

		// Overlaid on the 80 reserved bytes: 2 range entries plus three passes of 6 + 6 + 7 + 7 =
		// 26 bytes give 80, ending again at 344.
		motor.addInt8(MapaEnum.GERAL_POWER_TRACTION_FAIXA_CORTE, rpm10ConverterInstance);		
		motor.addInt8(MapaEnum.GERAL_POWER_TRACTION_FAIXA_ATRASO, rpm10ConverterInstance);
		
		// Each pass looks up GERAL_POWER_TRACTION_TEMPOi, RPMi, CORTEi and ATRASOi by name; tables
		// 1 to 3 come from this loop and table 4 from the explicit entries above.
		for (int i = 1; i <= 3; i++) {
			motor.addMatriz8(MapaEnum.valueOf("GERAL_POWER_TRACTION_TEMPO" + i), 6, ms010ConverterInstance);
			motor.addMatriz8(MapaEnum.valueOf("GERAL_POWER_TRACTION_RPM" + i), 6, rpm100ConverterInstance);
			motor.addMatriz8(MapaEnum.valueOf("GERAL_POWER_TRACTION_CORTE" + i), 7);
			motor.addMatriz8(MapaEnum.valueOf("GERAL_POWER_TRACTION_ATRASO" + i), 7, grausApmsTractionNegativoConverter);
		}
		
		// Bloco reservado
		motor.addMatriz8(MapaEnum.VAZIO, 168);
		
		// 344 + 168 = 512 when every count above holds. Any other total throws, and because this
		// runs inside a static initializer, the class then fails to load.
		if(motor.getSizeMapa() != 512)
			throw new RuntimeException("Bloco tamanho incorreto (512 bytes) ");
		
	}
}
