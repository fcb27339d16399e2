/*
 * Builds, once, a table that maps a channel id and a per-sample byte count to the converter for
 * that channel's raw datalogger bytes, and answers lookups from it. The private constructor fills
 * the table through vincular, where each call binds one shared converter instance, for one byte
 * size, to a list of channels. get first tries the exact channel and size pair, then falls back to
 * a plain integer converter chosen only by the byte count. getInstance creates the single instance
 * on first use, so the table is built then and afterwards only read.
 */
package br.com.galnotix.ecumanager.datalogger.data;

import br.com.galnotix.ecumanager.data.enuns.DataloggerEnum;
import br.com.galnotix.ecumanager.datalogger.converter.AvancoInjecaoConverter;
import br.com.galnotix.ecumanager.datalogger.converter.BarConverter;
import br.com.galnotix.ecumanager.datalogger.converter.BarPressaoConverter;
import br.com.galnotix.ecumanager.datalogger.converter.BarWastegateConverter;
import br.com.galnotix.ecumanager.datalogger.converter.DutyConverter;
import br.com.galnotix.ecumanager.datalogger.converter.DwellConverter;
import br.com.galnotix.ecumanager.datalogger.converter.GrausApmsConverter;
import br.com.galnotix.ecumanager.datalogger.converter.GrausCelsiusConverter;
import br.com.galnotix.ecumanager.datalogger.converter.IDataloggerConverter;
import br.com.galnotix.ecumanager.datalogger.converter.Int16Converter;
import br.com.galnotix.ecumanager.datalogger.converter.Int24Converter;
import br.com.galnotix.ecumanager.datalogger.converter.Int32Converter;
import br.com.galnotix.ecumanager.datalogger.converter.Int8Converter;
import br.com.galnotix.ecumanager.datalogger.converter.LentaEtpsConverter;
import br.com.galnotix.ecumanager.datalogger.converter.Ms0001Converter;
import br.com.galnotix.ecumanager.datalogger.converter.NivelCombustivelConverter;
import br.com.galnotix.ecumanager.datalogger.converter.ObjetivoMvConverter;
import br.com.galnotix.ecumanager.datalogger.converter.PorcentagemConverter;
import br.com.galnotix.ecumanager.datalogger.converter.PowergearForcaConverter;
import br.com.galnotix.ecumanager.datalogger.converter.PowergearTensaoConverter;
import br.com.galnotix.ecumanager.datalogger.converter.SondaMvConverter;
import br.com.galnotix.ecumanager.datalogger.converter.SondaWideAnalogicaConverter;
import br.com.galnotix.ecumanager.datalogger.converter.SondaWideDigitalConverter;
import br.com.galnotix.ecumanager.datalogger.converter.TcBoostConverter;
import br.com.galnotix.ecumanager.datalogger.converter.TensaoBateriaConverter;
import br.com.galnotix.ecumanager.datalogger.converter.TpsConverter;
import br.com.galnotix.ecumanager.datalogger.converter.TractionDestracConverter;
import br.com.galnotix.ecumanager.datalogger.converter.TractionRetardoConverter;
import br.com.galnotix.ecumanager.datalogger.converter.TransmissaoConverter;
import br.com.galnotix.ecumanager.datalogger.converter.VelocidadeConverter;

import java.util.HashMap;
import java.util.Map;

/**
 * Vincula cada canal do datalogger ao conversor dos seus bytes brutos. O conversor depende do id
 * do canal e da quantidade de bytes que a ECU grava por amostra; quando o par não tem conversor
 * próprio, o valor é lido como inteiro sem sinal do tamanho informado.
 */
public class CanalVinculadorConverter {

	/**
	 * Set on the first getInstance call; since the constructor is private, this is the only
	 * instance code outside the class can reach.
	 */
	private static CanalVinculadorConverter instance;

	/** Chave: id do canal; valor: conversor por quantidade de bytes */
	private final Map<Integer, Map<Integer, IDataloggerConverter>> vinculos = new HashMap<>();

	/**
	 * These four converters are the fallbacks that get returns when a pair has no binding;
	 * int16Converter is also bound directly to the 2-byte counter channels, so lookups of those
	 * channels return this same object.
	 */
	private final IDataloggerConverter int8Converter = new Int8Converter();
	private final IDataloggerConverter int16Converter = new Int16Converter();
	private final IDataloggerConverter int24Converter = new Int24Converter();
	private final IDataloggerConverter int32Converter = new Int32Converter();

	/**
	 * Bindings are per size: H_AVANCO is bound only for 1 byte, so get(its id, 2) finds no entry
	 * and returns int16Converter. Binding the same channel and size twice would keep the later
	 * converter, because put overwrites.
	 */
	private CanalVinculadorConverter() {
		// Inteiros de 2 bytes
		vincular(2, int16Converter, DataloggerEnum.H_RPM, DataloggerEnum.H_ROTACAO_AUXILIAR, DataloggerEnum.H_TRACTION_RPM_LIMITE,
				DataloggerEnum.H_EGT_1, DataloggerEnum.H_EGT_2, DataloggerEnum.H_EGT_3, DataloggerEnum.H_EGT_4,
				DataloggerEnum.H_EGT_5, DataloggerEnum.H_EGT_6, DataloggerEnum.H_EGT_7, DataloggerEnum.H_EGT_8,
				DataloggerEnum.H_POWERGEAR_TROCAS, DataloggerEnum.H_POWERGEAR_CORTES);

		// Injetores
		vincular(2, new Ms0001Converter(), DataloggerEnum.H_TI_A, DataloggerEnum.H_TI_B, DataloggerEnum.H_TI_A_CIL_1,
				DataloggerEnum.H_TI_A_CIL_2, DataloggerEnum.H_TI_A_CIL_3, DataloggerEnum.H_TI_A_CIL_4, DataloggerEnum.H_TI_A_CIL_5);
		// All seven duty channels receive the very same DutyConverter object, and every call in
		// this constructor that lists several channels shares its converter the same way.
		vincular(2, new DutyConverter(), DataloggerEnum.H_DUTY_A_LOHI, DataloggerEnum.H_DUTY_B_LOHI, DataloggerEnum.H_DUTY_A_CIL_1,
				DataloggerEnum.H_DUTY_A_CIL_2, DataloggerEnum.H_DUTY_A_CIL_3, DataloggerEnum.H_DUTY_A_CIL_4, DataloggerEnum.H_DUTY_A_CIL_5);
		vincular(2, new AvancoInjecaoConverter(), DataloggerEnum.H_INJ_AVANCO);

		// Runtime
		vincular(2, new BarConverter(), DataloggerEnum.H_MAP);
		vincular(2, new TpsConverter(), DataloggerEnum.H_TPS_LOHI);
		// Only the 1-byte form of this channel has a dedicated converter; samples of any other
		// size are read as plain unsigned integers.
		vincular(1, new GrausApmsConverter(true), DataloggerEnum.H_AVANCO);
		vincular(1, new DwellConverter(), DataloggerEnum.H_DWELL);
		vincular(1, new TensaoBateriaConverter(), DataloggerEnum.H_BATERIA);
		vincular(1, new LentaEtpsConverter(), DataloggerEnum.H_LENTA_ETPS);
		vincular(2, new TransmissaoConverter(), DataloggerEnum.H_TRANSMISSAO);
		vincular(2, new NivelCombustivelConverter(), DataloggerEnum.H_NIVEL_COMB_LITROS, DataloggerEnum.H_NIVEL_COMB_PORCENTAGEM);

		// Temperaturas e pressões
		vincular(1, new GrausCelsiusConverter(), DataloggerEnum.H_TEMP_MOTOR, DataloggerEnum.H_TEMP_AR, DataloggerEnum.H_TEMP_AGUA,
				DataloggerEnum.H_TEMP_COMB, DataloggerEnum.H_TEMP_COOLER, DataloggerEnum.H_TEMP_OLEO);
		vincular(1, new BarPressaoConverter(), DataloggerEnum.H_OLEO, DataloggerEnum.H_COMB, DataloggerEnum.H_CONTRAPRESSAO,
				DataloggerEnum.H_PRESSAO_AUX_1);

		// Sonda lambda
		vincular(1, new SondaMvConverter(), DataloggerEnum.H_SONDA_NARROW);
		vincular(1, new SondaWideAnalogicaConverter(), DataloggerEnum.H_SONDA_WIDE);
		// The wide-band objective correction shares the digital wide sensor converter, while its
		// narrow-band counterpart gets its own converter a few lines below.
		vincular(1, new SondaWideDigitalConverter(), DataloggerEnum.H_WIDE_DIGITAL1, DataloggerEnum.H_WIDE_DIGITAL2,
				DataloggerEnum.H_WIDE_DIGITAL3, DataloggerEnum.H_WIDE_DIGITAL4, DataloggerEnum.H_WIDE_DIGITAL5,
				DataloggerEnum.H_WIDE_DIGITAL6, DataloggerEnum.H_WIDE_DIGITAL7, DataloggerEnum.H_WIDE_DIGITAL8,
				DataloggerEnum.H_CORRECAO_SONDA_OBJETIVO_WIDE);
		vincular(1, new ObjetivoMvConverter(), DataloggerEnum.H_CORRECAO_SONDA_OBJETIVO_NARROW);
		vincular(1, new PorcentagemConverter(), DataloggerEnum.H_CORRECAO_SONDA_FATOR, DataloggerEnum.H_CORRECAO_SONDA_FATOR_1,
				DataloggerEnum.H_CORRECAO_SONDA_FATOR_2, DataloggerEnum.H_CORRECAO_SONDA_FATOR_3,
				DataloggerEnum.H_CORRECAO_SONDA_FATOR_4, DataloggerEnum.H_CORRECAO_SONDA_FATOR_5);

		// Boost
		vincular(1, new BarWastegateConverter(), DataloggerEnum.H_BOOST_WASTEGATE, DataloggerEnum.H_POWERBOOST_WASTEGATE_LEGACY,
				DataloggerEnum.H_BOOST_OBJETIVO);

		// PowerGear
		vincular(1, new PowergearTensaoConverter(), DataloggerEnum.H_POWERGEAR_TENSAO);
		vincular(1, new PowergearForcaConverter(), DataloggerEnum.H_POWERGEAR_FORCA);

		// Traction
		vincular(2, new TcBoostConverter(), DataloggerEnum.H_TRACTION_BOOST);
		// Both traction speed channels share one converter.
		vincular(2, new VelocidadeConverter(), DataloggerEnum.H_TRACTION_COM_TRACAO, DataloggerEnum.H_TRACTION_SEM_TRACAO);
		vincular(2, new TractionDestracConverter(), DataloggerEnum.H_TRACTION_DESTRACIONAMENTO);
		vincular(1, new TractionRetardoConverter(), DataloggerEnum.H_TRACTION_RETARDO_IGN);
	}

	/**
	 * The table is built on the first call, and every later call returns that same object.
	 */
	public static CanalVinculadorConverter getInstance() {
		if (instance == null) {
			instance = new CanalVinculadorConverter();
		}
		return instance;
	}

	/**
	 * computeIfAbsent creates a channel's inner size map the first time the channel is bound, so
	 * one channel can collect converters for several sizes; an empty canais list registers
	 * nothing.
	 */
	private void vincular(int qtdBytes, IDataloggerConverter converter, DataloggerEnum... canais) {
		for (DataloggerEnum canal : canais) {
			vinculos.computeIfAbsent(canal.getValue(), id -> new HashMap<>()).put(qtdBytes, converter);
		}
	}

	/**
	 * @param idCanal
	 *            id do canal (DataloggerEnum)
	 * @param qtdBytes
	 *            quantidade de bytes de cada amostra
	 * @return o conversor do canal; nunca null
	 */
	public IDataloggerConverter get(int idCanal, int qtdBytes) {
		// A channel that was never bound gives null here and goes straight to the fallback.
		Map<Integer, IDataloggerConverter> porTamanho = vinculos.get(idCanal);
		// containsKey is checked so that a channel bound only for other sizes also falls back,
		// instead of returning null.
		if (porTamanho != null && porTamanho.containsKey(qtdBytes)) {
			return porTamanho.get(qtdBytes);
		}
		// The fallback depends only on the byte count: 2, 3 and 4 pick the 16-, 24- and 32-bit
		// readers, and any other value, including 1, 0, negative or above 4, picks the 8-bit
		// reader. For example, get(id of H_RPM, 4) has no 4-byte binding, so it returns
		// int32Converter. Every branch returns a field set at construction, so the result is never
		// null.
		switch (qtdBytes) {
		case 2:
			return int16Converter;
		case 3:
			return int24Converter;
		case 4:
			return int32Converter;
		default:
			return int8Converter;
		}
	}
}
