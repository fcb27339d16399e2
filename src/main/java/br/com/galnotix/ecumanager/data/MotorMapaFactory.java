/*
 * Builds the 2048-byte layout of named fields behind the engine map and hands out two shared
 * instances of it. criarInstancia lays out four consecutive 512-byte blocks through criarBloco0 to
 * criarBloco3. Each block appends 8- and 16-bit entries, matrices and flag bits in a fixed order,
 * rewinds with setPos where two sets of entries cover the same span, and throws if it does not end
 * on its 512-byte boundary. The first call also writes marker values, caches the field
 * descriptions in a static map and attaches rule listeners to configuration keys; later calls only
 * reuse the cached descriptions. Both instances are created during class initialization and
 * returned by the static getters.
 */
package br.com.galnotix.ecumanager.data;

import br.com.galnotix.ecumanager.data.checkvaloresoperacionais.ValoresOperacionais;
import br.com.galnotix.ecumanager.data.converter.AccRapidaReducaoConverter;
import br.com.galnotix.ecumanager.data.converter.AvancoInjecaoConverter;
import br.com.galnotix.ecumanager.data.converter.BarConfigConverter;
import br.com.galnotix.ecumanager.data.converter.BarConverter;
import br.com.galnotix.ecumanager.data.converter.BarZeroConverter;
import br.com.galnotix.ecumanager.data.converter.BatVoltsConverter;
import br.com.galnotix.ecumanager.data.converter.Boolean5_10Converter;
import br.com.galnotix.ecumanager.data.converter.BooleanConverter;
import br.com.galnotix.ecumanager.data.converter.Converter;
import br.com.galnotix.ecumanager.data.converter.Etps05Converter;
import br.com.galnotix.ecumanager.data.converter.FrequenciaConverter;
import br.com.galnotix.ecumanager.data.converter.GrausApmsAtrasoConverter;
import br.com.galnotix.ecumanager.data.converter.GrausApmsConverter;
import br.com.galnotix.ecumanager.data.converter.GrausCelsiusConverter;
import br.com.galnotix.ecumanager.data.converter.Int10Converter;
import br.com.galnotix.ecumanager.data.converter.Int50Converter;
import br.com.galnotix.ecumanager.data.converter.Int5_10Converter;
import br.com.galnotix.ecumanager.data.converter.Int5_10_15_20Converter;
import br.com.galnotix.ecumanager.data.converter.Int8NegativoConverter;
import br.com.galnotix.ecumanager.data.converter.LentaPwmFrequenciaConverter;
import br.com.galnotix.ecumanager.data.converter.LitrosCombConverter;
import br.com.galnotix.ecumanager.data.converter.Ms001Converter;
import br.com.galnotix.ecumanager.data.converter.Ms004Converter;
import br.com.galnotix.ecumanager.data.converter.Ms004LoHiConverter;
import br.com.galnotix.ecumanager.data.converter.Ms010Converter;
import br.com.galnotix.ecumanager.data.converter.Ms10LoHiConverter;
import br.com.galnotix.ecumanager.data.converter.MsBateriaConverter;
import br.com.galnotix.ecumanager.data.converter.MsBobinaConverter;
import br.com.galnotix.ecumanager.data.converter.MsInteiroConverter;
import br.com.galnotix.ecumanager.data.converter.ObjetivoMvConverter;
import br.com.galnotix.ecumanager.data.converter.PorcentagemConverter;
import br.com.galnotix.ecumanager.data.converter.PorcentagemInteiraConverter;
import br.com.galnotix.ecumanager.data.converter.Rpm100Converter;
import br.com.galnotix.ecumanager.data.converter.RpmConfigConverter;
import br.com.galnotix.ecumanager.data.converter.TensaoNivelCombConverter;
import br.com.galnotix.ecumanager.data.converter.TpsObjetivoConverter;
import br.com.galnotix.ecumanager.data.converter.VelocidadeRoda_5Converter;
import br.com.galnotix.ecumanager.data.rules.CompletaMapaMapRules;
import br.com.galnotix.ecumanager.data.rules.CompletaMapaRpmRules;
import br.com.galnotix.ecumanager.data.rules.EntradasRules;
import br.com.galnotix.ecumanager.data.rules.InterpolacaoAlteracaoModoEdicaoRules;
import br.com.galnotix.ecumanager.data.rules.LimteRotacaoCorteArrancadaRules;
import br.com.galnotix.ecumanager.data.rules.SaidasRules;
import br.com.galnotix.ecumanager.data.rules.SolenoideBoosterRules;

import java.util.HashMap;

/**
 * Callers only see the static fields; the single object of this class exists inside criarInstancia
 * just long enough to supply the converter fields to the criarBloco methods.
 */
public class MotorMapaFactory {
    /** Valor usado para indicar que o mapa foi configurado ou não */
    public static final int MAPA_CONFIGURADO = 0x33;

    /**
     * Private so that the only instance is the one criarInstancia makes for the full build.
     */
    private MotorMapaFactory() {
    }

    /**
     * Cache of the descriptions from the first full build; null means no layout has been built
     * yet, and criarInstancia uses that to choose between the full build and the cheap path. It
     * must stay declared above mapa: static initializers run in text order, so an "= null" placed
     * after mapa would run after the first build and wipe the cache.
     */
    private static HashMap<MapaEnum, DescricaoItemMapa> descricoesMapa = null;
    /**
     * Built first, during class initialization, while descricoesMapa is still null, so it gets the
     * full layout, the marker values, every rule listener and the ValoresOperacionais checker.
     */
    private final static MotorMapa mapa = criarInstancia();
    /**
     * Built second; descricoesMapa is already set, so this instance only receives the shared
     * descriptions through setDescricoes, with no listeners, no checker and no marker values
     * written by the factory.
     */
    private final static MotorMapa basedMapa = criarInstancia();

    // INSTANCIAS DOS CONVERTERS
    private Converter objetivoMvConverter = new ObjetivoMvConverter();
    /**
     * Converters are instance fields of the one factory made in criarInstancia, so a single object
     * of each type is shared by every entry that names it. Entries whose converter needs another
     * key and the motor get a new object instead, as the LoHi converters in criarBloco1 do.
     */
    private Converter porcentagemConverterInstance = new PorcentagemConverter();
    private Converter porcentagemInteiraConverterInstance = new PorcentagemInteiraConverter();
    /**
     * The two GrausApmsConverter objects differ only in their constructor flag: the plain one goes
     * to base ignition values and the 3D ignition maps, the correction one to the correction
     * tables and offsets such as B1_CALIB_PONTO and B1_ANTI_LAG_PONTO. Giving a new field the
     * wrong one changes how its value is converted, with no error raised.
     */
    private Converter grausApmsConverterInstance = new GrausApmsConverter(true);
    private Converter grausApmsCorrecaoConverterInstance = new GrausApmsConverter(false);
    private Converter barConverterInstance = new BarConverter();
    private Converter barZeroConverterInstance = new BarZeroConverter();
    private Converter barConfigConverterInstance = new BarConfigConverter();
    private Converter grausCelsiusConverterInstance = new GrausCelsiusConverter();
    private Converter rpm100ConverterInstance = new Rpm100Converter();
    private Converter int50ConverterInstance = new Int50Converter();
    private Converter int10ConverterInstance = new Int10Converter();
    private Converter rpmConfigConverterInstance = new RpmConfigConverter();
    private Converter booleanConverterInstance = new BooleanConverter();
    private Converter boolean5_10ConverterInstance = new Boolean5_10Converter();
    private Converter ms010ConverterInstance = new Ms010Converter();
    private Converter ms004ConverterInstance = new Ms004Converter();
    private Converter ms001ConverterInstance = new Ms001Converter();
    private Converter msBateriaConverterInstance = new MsBateriaConverter();
    private Converter msInteiroConverterInstance = new MsInteiroConverter();
    private Converter msBobinaConveterInstance = new MsBobinaConverter();
    private Converter etps05ConverterInstance = new Etps05Converter();
    private Converter lentaPwmFrequenciaConverterInstance = new LentaPwmFrequenciaConverter();
    private Converter frequenciaConverterInstance = new FrequenciaConverter();
    private Converter velocidadeRoda_5ConverterInstance = new VelocidadeRoda_5Converter();
    private Converter accRapidaReducaoConverter = new AccRapidaReducaoConverter();
    private Converter tpsObjetivoConverter = new TpsObjetivoConverter();
    private Converter avancoInjecaoConverterInstance = new AvancoInjecaoConverter();
    private Converter int5_10ConverterInstance = new Int5_10Converter();
    private Converter int5_10_15ConverterInstance = new Int5_10_15_20Converter();
    private Converter tensaoNivelCombConverter = new TensaoNivelCombConverter();
    private Converter litrosCombConverter = new LitrosCombConverter();
    private Converter grausApmsAtrasoConverter = new GrausApmsAtrasoConverter();
    private Converter int8NegativoConverter = new Int8NegativoConverter();
    private Converter batVoltsConverterInstance = new BatVoltsConverter();

    /**
     * Creates a map with capacity 2048 and either builds the whole layout or attaches the cached
     * descriptions. The branch depends only on the static descricoesMapa, so the first call is the
     * full one; with the two static fields, that call is mapa's. A RuntimeException from a block
     * size check escapes from here, and because this runs during static initialization it surfaces
     * as ExceptionInInitializerError on first use of the class.
     */
    private static MotorMapa criarInstancia() {
        MotorMapa motor = new MotorMapa(2048);
        if (descricoesMapa == null) {
            // A factory is created only on the full-build path, the only place its converter
            // fields are used.
            MotorMapaFactory factory = new MotorMapaFactory();
            // The blocks must run in this order. Each criarBlocoN checks the running total against
            // 512, 1024, 1536 and 2048, so block 1 passes only if block 0 stopped at exactly 512,
            // and so on. Block 1 also builds converters that name block 2 keys, which are added
            // only when criarBloco2 runs.
            factory.criarBloco0(motor);
            factory.criarBloco1(motor);
            factory.criarBloco2(motor);
            factory.criarBloco3(motor);

            // Valores de check inicial para comparacao
            motor.set(MapaEnum.B0_CHECK_MAPA, 0xAA);
            // The same marker value goes into the last entry of every block. It is written after
            // all four blocks are laid out, because the CHECK_MAPA keys are registered only by the
            // criarBloco calls, and before any listener is attached, so these writes reach no
            // rule.
            motor.set(MapaEnum.B1_CHECK_MAPA, 0xAA);
            motor.set(MapaEnum.B2_CHECK_MAPA, 0xAA);
            motor.set(MapaEnum.B3_CHECK_MAPA, 0xAA);

            // adiciona o objeto descricoesMap na instancia basica
            descricoesMapa = motor.getDescricoes();

            // Adicionando regras RULES
            SaidasRules saidasRules = new SaidasRules(motor);
            // Rules are constructed with this motor and registered per key. One rule object can
            // listen to several keys, and one key can carry several rules:
            // B0_CONFIG_LEITURA_ROTACAO and B0_CONFIG_CILINDROS each get both SaidasRules and
            // EntradasRules. Only the full-build instance receives these listeners.
            motor.addListener(MapaEnum.B0_CONFIG_LEITURA_ROTACAO, saidasRules);
            motor.addListener(MapaEnum.B0_CONFIG_TIPO_BOBINA, saidasRules);
            motor.addListener(MapaEnum.B0_CONFIG_CILINDROS, saidasRules);
            // All five keys given to EntradasRules, and the three given to SaidasRules, are in the
            // run of converter-less configuration bytes laid out in criarBloco0.
            EntradasRules entradasRules = new EntradasRules(motor);
            motor.addListener(MapaEnum.B0_CONFIG_MODO_INJECAO, entradasRules);
            motor.addListener(MapaEnum.B0_CONFIG_LEITURA_ROTACAO, entradasRules);
            motor.addListener(MapaEnum.B0_CONFIG_CILINDROS, entradasRules);
            motor.addListener(MapaEnum.B0_CONFIG_RODA_FONICA_DENTES, entradasRules);
            motor.addListener(MapaEnum.B0_CONFIG_MODO_IGNICAO, entradasRules);
            // The two CompletaMapa rules each watch one of the block 0 limit keys that use the
            // config converters, B0_CONFIG_LIMITE_MAPA_RPM and B0_CONFIG_LIMITE_MAPA_MAP_FLASH.
            CompletaMapaRpmRules completaMapaRpmRules = new CompletaMapaRpmRules(motor);
            motor.addListener(MapaEnum.B0_CONFIG_LIMITE_MAPA_RPM, completaMapaRpmRules);
            CompletaMapaMapRules completaMapaMapRules = new CompletaMapaMapRules(motor);
            motor.addListener(MapaEnum.B0_CONFIG_LIMITE_MAPA_MAP_FLASH, completaMapaMapRules);
            // This rule spans two blocks: it listens to B1_BOOSTER_QTDE in block 1 and
            // B2_BOOSTER_MODO_CONTROLE in block 2, the settings around the booster time and speed
            // keys that share four bytes in criarBloco1.
            SolenoideBoosterRules solenoideBoosterRules = new SolenoideBoosterRules(motor);
            motor.addListener(MapaEnum.B1_BOOSTER_QTDE, solenoideBoosterRules);
            motor.addListener(MapaEnum.B2_BOOSTER_MODO_CONTROLE, solenoideBoosterRules);

            InterpolacaoAlteracaoModoEdicaoRules interpolacaoAlteracaoModoEdicaoRules = new InterpolacaoAlteracaoModoEdicaoRules(motor);
            motor.addListener(MapaEnum.B0_CONFIG_MODO_EDICAO, interpolacaoAlteracaoModoEdicaoRules);

            LimteRotacaoCorteArrancadaRules limteRotacaoCorteArrancadaRules = new LimteRotacaoCorteArrancadaRules(motor);
            // B2_LIMITADOR_RPM_CORTE is the first entry of block 2, at running offset 1024.
            motor.addListener(MapaEnum.B2_LIMITADOR_RPM_CORTE, limteRotacaoCorteArrancadaRules);

            // Add Auto Check Connection Values
            motor.setCheckValoresOperacionais(new ValoresOperacionais());
        } else {
            // configura o objeto descricoesMap na nova instancia
            motor.setDescricoes(descricoesMapa);
        }
        return motor;
    }

    /**
     * Always returns the same fully built object, so changes made through it are seen by every
     * caller, and writes to its watched keys reach the rules registered in criarInstancia.
     */
    public static MotorMapa getInstance() {
        return mapa;
    }

    /**
     * Returns the second shared object. It has the same descriptions but none of the listeners or
     * the checker from the full build, so writes here do not reach those rules.
     */
    public static MotorMapa getBasedMapa() {
        return basedMapa;
    }

    /**
     * Lays out block 0, offsets 0 to 511, on an empty map and throws unless it ends exactly at
     * 512. The offset of every entry depends on the sizes added before it, so changing a count, or
     * an Int8 into an Int16, moves everything after it and trips the check. To keep the total,
     * take the room from a VAZIO entry of the same width.
     */
    private void criarBloco0(MotorMapa motor) {
        motor.addInt16(MapaEnum.B0_INJ_LENTA_TPS_TI);
        motor.addInt8(MapaEnum.B0_INJ_LENTA_TPS_CORR_FRIO, porcentagemConverterInstance);
        motor.addInt8(MapaEnum.B0_INJ_AUX_PULSAR_BICOS_FRIO_MS);

        // Saves the offset where the injection tables start so the 3D table can be placed over the
        // same span. The 2D group holds 65 + 21 + 2 + 65 + 21 + 1 = 175 sixteen-bit entries, and
        // B0_INJ_3D_A1 after setPos also has 175, so both views end at the same offset and the
        // entries that follow land in the same place.
        int pos = motor.getSizeMapa();
        motor.addMatriz16(MapaEnum.B0_INJ_MAP_A, 65);
        motor.addMatriz16(MapaEnum.B0_INJ_TPS_A, 21);
        // VAZIO pads the 2D group, 2 entries between the A and B tables and 1 after them; without
        // this padding the group would not add up to the 175 entries of the 3D view.
        motor.addMatriz16(MapaEnum.VAZIO, 2);
        motor.addMatriz16(MapaEnum.B0_INJ_MAP_B, 65);
        motor.addMatriz16(MapaEnum.B0_INJ_TPS_B, 21);
        motor.addMatriz16(MapaEnum.VAZIO, 1);
        // Rewinds to the saved offset. Without it, the 3D table would be appended after the 2D
        // tables, adding 350 more bytes, and block 0 would overrun 512.
        motor.setPos(pos);
        motor.addMatriz16(MapaEnum.B0_INJ_3D_A1, 175);

        // These correction tables use the same counts, 65 and 21, as the MAP and TPS injection
        // tables above, and block 1 repeats 65, 21 and 31 for its ignition corrections.
        motor.addMatriz8(MapaEnum.B0_INJ_CORR_MAP, 65, porcentagemConverterInstance);
        motor.addMatriz8(MapaEnum.B0_INJ_CORR_TPS, 21, porcentagemConverterInstance);
        motor.addMatriz8(MapaEnum.B0_INJ_CORR_TEMP_AR, 31, porcentagemConverterInstance);
        // Watched by InterpolacaoAlteracaoModoEdicaoRules once the full build attaches listeners.
        motor.addInt8(MapaEnum.B0_CONFIG_MODO_EDICAO);
        motor.addInt8(MapaEnum.B0_CONFIG_MODO_OPERACAO);
        // This key and B0_CONFIG_LIMITE_MAPA_RPM are the keys the CompletaMapa rules listen to;
        // both go through the config converters rather than the plain bar and rpm100 ones.
        motor.addInt8(MapaEnum.B0_CONFIG_LIMITE_MAPA_MAP_FLASH, barConfigConverterInstance);
        motor.addInt8(MapaEnum.B0_CONFIG_LIMITE_MAPA_RPM, rpmConfigConverterInstance);
        motor.addInt8(MapaEnum.B0_CONFIG_LENTA_TPS_MAP);
        motor.addInt8(MapaEnum.B0_CONFIG_LENTA_MAX_TPS);
        motor.addInt8(MapaEnum.B0_CONFIG_LENTA_MAX_RPM, int10ConverterInstance);

        motor.addInt8(MapaEnum.B0_CONFIG_MODO_BANCADA_B);

        // Deadtime A and deadtime B share ms001ConverterInstance but are not adjacent: B comes
        // after the eight output keys.
        motor.addInt8(MapaEnum.B0_CONFIG_DEADTIME_A, ms001ConverterInstance);

        // The run from B0_CONFIG_MODO_INJECAO to B0_CONFIG_MODO_IGNICAO holds all six keys that
        // SaidasRules and EntradasRules listen to, and none of these entries takes a converter.
        motor.addInt8(MapaEnum.B0_CONFIG_MODO_INJECAO);
        motor.addInt8(MapaEnum.B0_CONFIG_CILINDROS);
        motor.addInt8(MapaEnum.B0_CONFIG_LEITURA_ROTACAO);
        motor.addInt8(MapaEnum.B0_CONFIG_RODA_FONICA_DENTES);
        motor.addInt8(MapaEnum.B0_CONFIG_DENTE_SINCRONISMO);
        motor.addInt8(MapaEnum.B0_CONFIG_ROTACAO_INDUTIVO_HALL);
        motor.addInt8(MapaEnum.B0_CONFIG_TIPO_BOBINA);
        motor.addInt8(MapaEnum.B0_CONFIG_MODO_IGNICAO);
        motor.addInt8(MapaEnum.B0_CONFIG_LEITURA_FASE);
        motor.addInt8(MapaEnum.B0_CONFIG_FASE_INDUTIVO_HALL);
        motor.addInt8(MapaEnum.B0_CONFIG_MODULO_IGNICAO);
        motor.addInt8(MapaEnum.B0_CONFIG_TEMP_MOTOR_FRIO, grausCelsiusConverterInstance);
        motor.addInt8(MapaEnum.B0_CONFIG_TEMP_MOTOR_QUENTE, grausCelsiusConverterInstance);
        // Inputs 1 to 3 are here; the list continues in block 2 with B2_ENTRADAS_4 to
        // B2_ENTRADAS_16.
        motor.addInt8(MapaEnum.B0_CONFIG_ENTRADA_1);
        motor.addInt8(MapaEnum.B0_CONFIG_ENTRADA_2);
        motor.addInt8(MapaEnum.B0_CONFIG_ENTRADA_3);

        // Outputs 1 to 8 are here; outputs 9 to 16 are B2_SAIDAS_9 to B2_SAIDAS_16 in block 2.
        motor.addInt8(MapaEnum.B0_CONFIG_SAIDA_1);
        motor.addInt8(MapaEnum.B0_CONFIG_SAIDA_2);
        motor.addInt8(MapaEnum.B0_CONFIG_SAIDA_3);
        motor.addInt8(MapaEnum.B0_CONFIG_SAIDA_4);
        motor.addInt8(MapaEnum.B0_CONFIG_SAIDA_5);
        motor.addInt8(MapaEnum.B0_CONFIG_SAIDA_6);
        motor.addInt8(MapaEnum.B0_CONFIG_SAIDA_7);
        motor.addInt8(MapaEnum.B0_CONFIG_SAIDA_8);

        motor.addInt8(MapaEnum.B0_CONFIG_DEADTIME_B, ms001ConverterInstance);

        motor.addInt8(MapaEnum.B0_PULSOS_FASE_SINCRONISMO);

        // Flags
        motor.addFlagRegion(MapaEnum.B0_FLAGS, 32);
        // The region is added first, and each flag then names the region key and an index below
        // its size of 32; block 0 assigns only indices 0 to 4.
        motor.addFlag(MapaEnum.B0_FLAG_CONFIG_INICIAL_OK, MapaEnum.B0_FLAGS, 0);
        motor.addFlag(MapaEnum.B0_FLAG_CALIB_MAP_INICIAL_OK, MapaEnum.B0_FLAGS, 1);
        motor.addFlag(MapaEnum.B0_FLAG_CALIB_TPS_INICIAL_OK, MapaEnum.B0_FLAGS, 2);
        motor.addFlag(MapaEnum.B0_FLAG_GERAR_MAPA_INCIAL_OK, MapaEnum.B0_FLAGS, 3);
        motor.addFlag(MapaEnum.B0_FLAG_CALIB_PONTO_INICIAL_OK, MapaEnum.B0_FLAGS, 4);

        // Sits just before the block's check entry. B0_CHECK_MAPA is the last entry of block 0 and
        // receives the marker written in criarInstancia.
        motor.addInt8(MapaEnum.B0_CHECK_MAPA_CONFIGURADO);
        motor.addInt8(MapaEnum.B0_CHECK_MAPA);
        // getSizeMapa is the running total from offset 0, so block 0 must end at 512; the
        // exception aborts class initialization and both instances with it.
        if (motor.getSizeMapa() != 512) {
            throw new RuntimeException("Bloco 0 tamanho incorreto (512 bytes)");
        }
    }

    /**
     * Lays out block 1, offsets 512 to 1023, continuing from where block 0 stopped. It ends by
     * requiring a running total of 1024, which is still a 512-byte block as the message says. It
     * has two overlays: the RPM tables under the 3D maps, and the four booster times under the
     * four booster speeds.
     */
    private void criarBloco1(MotorMapa motor) {
        motor.addInt16(MapaEnum.B1_CALIB16_MAP_INT);
        motor.addInt16(MapaEnum.B1_CALIB16_MAP_EXT);
        motor.addInt16(MapaEnum.B1_CALIB16_TPS_100);
        motor.addInt16(MapaEnum.B1_CALIB16_TPS_0);
        motor.addInt16(MapaEnum.B1_CALIB16_LAMBDA);
        // Uses the correction degree converter, like the ignition correction tables further down,
        // not the plain one used for the ignition maps.
        motor.addInt8(MapaEnum.B1_CALIB_PONTO, grausApmsCorrecaoConverterInstance);

        motor.addMatriz8(MapaEnum.B1_INJ_CORR_TEMP_MOTOR, 31, porcentagemConverterInstance);
        motor.addMatriz8(MapaEnum.B1_INJ_CORR_BAT, 15, msBateriaConverterInstance);
        motor.addMatriz8(MapaEnum.B1_IGN_DWELL, 11, msBobinaConveterInstance);

        // Saves the offset for the overlay. The 2D view is 91 + 91 = 182 bytes; the 3D view is
        // B1_INJ_3D_A2 at 45 sixteen-bit entries (90 bytes), one VAZIO byte and B1_IGN_3D_1 at 91
        // bytes, also 182, so both views end at the same offset.
        int pos = motor.getSizeMapa();
        motor.addMatriz8(MapaEnum.B1_INJ_CORR_RPM, 91, porcentagemConverterInstance);
        motor.addMatriz8(MapaEnum.B1_IGN_AVANCO_RPM, 91, grausApmsConverterInstance);
        // Without this rewind the 3D view would follow the 2D tables and add 182 more bytes,
        // pushing the block past 1024.
        motor.setPos(pos);
        motor.addMatriz16(MapaEnum.B1_INJ_3D_A2, 45);
        // This padding byte fills the gap 182 - 90 - 91 = 1, so the entries after the 3D view sit
        // right after the RPM tables.
        motor.addInt8(MapaEnum.VAZIO);
        motor.addMatriz8(MapaEnum.B1_IGN_3D_1, 91, grausApmsConverterInstance);

        // The cut-off settings are split: the cold RPM and pre-cut reduction are here, while the
        // hot RPM and the delay come after the acceleration group further down.
        motor.addInt8(MapaEnum.B1_INJ_AUX_CUT_OFF_RPM_FRIO, int10ConverterInstance);
        motor.addInt8(MapaEnum.B1_INJ_AUX_CUT_OFF_REDUCAO_PRE_CORTE, porcentagemConverterInstance);
        // These four ignition correction tables reuse the counts 65, 21, 31 and 31 of the
        // injection correction tables, all through the correction degree converter.
        motor.addMatriz8(MapaEnum.B1_IGN_CORR_MAP, 65, grausApmsCorrecaoConverterInstance);
        motor.addMatriz8(MapaEnum.B1_IGN_CORR_TPS, 21, grausApmsCorrecaoConverterInstance);
        motor.addMatriz8(MapaEnum.B1_IGN_CORR_TEMP_AR, 31, grausApmsCorrecaoConverterInstance);
        motor.addMatriz8(MapaEnum.B1_IGN_CORR_TEMP_MOTOR, 31, grausApmsCorrecaoConverterInstance);
        motor.addInt8(MapaEnum.B1_IGN_LENTA_ACIMA, int10ConverterInstance);
        motor.addInt8(MapaEnum.B1_IGN_LENTA_ABAIXO, int10ConverterInstance);
        motor.addInt8(MapaEnum.B1_IGN_LENTA_FRIO, int10ConverterInstance);
        motor.addInt8(MapaEnum.B1_IGN_LENTA_QUENTE, int10ConverterInstance);
        motor.addInt8(MapaEnum.B1_IGN_LENTA_MIN, grausApmsConverterInstance);
        motor.addInt8(MapaEnum.B1_IGN_LENTA_MAX, grausApmsConverterInstance);
        motor.addInt8(MapaEnum.B1_IGN_LENTA_VELOCIDADE);
        motor.addInt8(MapaEnum.B1_3STEP_BURNOUT_RPM_FINAL, rpm100ConverterInstance);
        motor.addInt8(MapaEnum.B1_3STEP_BURNOUT_BOOSTER);
        motor.addInt8(MapaEnum.B1_3STEP_ARRANCADA_RPM, rpm100ConverterInstance);
        motor.addInt8(MapaEnum.B1_3STEP_ARRANCADA_LIBERA);
        motor.addInt8(MapaEnum.B1_3STEP_ARRANCADA_PONTO, grausApmsConverterInstance);
        motor.addInt8(MapaEnum.B1_3STEP_ARRANCADA_INJ, porcentagemConverterInstance);
        motor.addInt8(MapaEnum.B1_3STEP_ARRANCADA_ANTES, rpm100ConverterInstance);
        motor.addInt8(MapaEnum.B1_3STEP_ARRANCADA_BOTAO, ms010ConverterInstance);
        //tempo para configuração do corte de injeçaõ entre ignições
        motor.addInt8(MapaEnum.B1_LARGADA_CORTE_T1, ms010ConverterInstance);
        motor.addInt8(MapaEnum.B1_LARGADA_CORTE_T2, ms010ConverterInstance);
        motor.addInt8(MapaEnum.B1_LARGADA_CORTE_T3, ms010ConverterInstance);
        motor.addInt8(MapaEnum.B1_LARGADA_CORTE_T4, ms010ConverterInstance);
        motor.addInt8(MapaEnum.B1_LARGADA_CORTE_T5, ms010ConverterInstance);
        motor.addInt8(MapaEnum.B1_LARGADA_CORTE_T6, ms010ConverterInstance);
        motor.addInt8(MapaEnum.B1_LARGADA_CORTE_T7, ms010ConverterInstance);
        motor.addInt8(MapaEnum.B1_LARGADA_CORTE_T8, ms010ConverterInstance);
        //configura RPM para corte de injeçaõ entre ignições
        motor.addInt8(MapaEnum.B1_LARGADA_CORTE_RPM1, rpm100ConverterInstance);
        motor.addInt8(MapaEnum.B1_LARGADA_CORTE_RPM2, rpm100ConverterInstance);
        motor.addInt8(MapaEnum.B1_LARGADA_CORTE_RPM3, rpm100ConverterInstance);
        motor.addInt8(MapaEnum.B1_LARGADA_CORTE_RPM4, rpm100ConverterInstance);
        motor.addInt8(MapaEnum.B1_LARGADA_CORTE_RPM5, rpm100ConverterInstance);
        motor.addInt8(MapaEnum.B1_LARGADA_CORTE_RPM6, rpm100ConverterInstance);
        motor.addInt8(MapaEnum.B1_LARGADA_CORTE_RPM7, rpm100ConverterInstance);
        motor.addInt8(MapaEnum.B1_LARGADA_CORTE_RPM8, rpm100ConverterInstance);
        //cofiguração do ANTI LAG
        motor.addInt8(MapaEnum.B1_ANTI_LAG_INICIA, barConverterInstance);
        motor.addInt8(MapaEnum.B1_ANTI_LAG_TERMINA, barConverterInstance);
        motor.addInt8(MapaEnum.B1_ANTI_LAG_PONTO, grausApmsCorrecaoConverterInstance);
        motor.addInt8(MapaEnum.B1_ANTI_LAG_ENRIQUECER);
        motor.addInt8(MapaEnum.B1_ANTI_LAG_TPS_MIN);
        //sonda lambda
        motor.addInt8(MapaEnum.B1_SONDA_OBJETIVO_QUENTE_NARROW, objetivoMvConverter);
        motor.addInt8(MapaEnum.B1_SONDA_OBJETIVO_QUENTE_WIDE, ms001ConverterInstance);
        motor.addInt8(MapaEnum.B1_SONDA_IGNICAO);
        motor.addInt8(MapaEnum.B1_SONDA_CORR_MAX_LENTA, porcentagemInteiraConverterInstance);
        motor.addInt8(MapaEnum.B1_SONDA_CORR_MIN_LENTA, porcentagemInteiraConverterInstance);
        motor.addInt8(MapaEnum.B1_SONDA_AQUECIMENTO);
        motor.addInt8(MapaEnum.B1_SONDA_RPM_MIN, rpm100ConverterInstance);
        motor.addInt8(MapaEnum.B1_SONDA_RPM_MAX, rpm100ConverterInstance);
        motor.addInt8(MapaEnum.B1_SONDA_MAP_MAX, barConverterInstance);
        motor.addInt8(MapaEnum.B1_SONDA_TPS_MAX);
        motor.addInt8(MapaEnum.B1_SONDA_TEMP_MIN, grausCelsiusConverterInstance);
        //acionar ventoinha
        motor.addInt8(MapaEnum.B1_ACIONADOS_VENTILADOR_LIG, grausCelsiusConverterInstance);
        motor.addInt8(MapaEnum.B1_ACIONADOS_VENTILADOR_DESLIG, grausCelsiusConverterInstance);
        //COMANDO
        motor.addInt8(MapaEnum.B1_ACIONADOS_COMANDO_RPM_LIG, rpm100ConverterInstance);
        //configuracao prssao de saida para acionar rele
        motor.addInt8(MapaEnum.B1_ACIONADOS_PRESSURE_STAGE_LIG, barConverterInstance);
        motor.addInt8(MapaEnum.B1_ACIONADOS_PRESSURE_STAGE_DESLIG, barConverterInstance);
        //SHIFT LIGHT
        motor.addInt8(MapaEnum.B1_SHIFT_LIGHT_RPM, rpm100ConverterInstance);
        //SHIFT STAGE
        motor.addInt8(MapaEnum.B1_SHIFT_STAGE_RPM_LIG, rpm100ConverterInstance);
        motor.addInt8(MapaEnum.B1_SHIFT_STAGE_RPM_DESLIG, rpm100ConverterInstance);
        // SOLENOIDE DE BOOSTER
        motor.addInt8(MapaEnum.B1_BOOSTER_QTDE);
        // Saves the offset of the four booster time bytes so that the four booster speed bytes
        // below start at the same offset. The same four bytes then carry two keys, the times
        // through ms010ConverterInstance and the speeds with no converter.
        pos = motor.getSizeMapa();
        motor.addInt8(MapaEnum.B1_BOOSTER_1_TEMPO, ms010ConverterInstance);
        motor.addInt8(MapaEnum.B1_BOOSTER_2_TEMPO, ms010ConverterInstance);
        motor.addInt8(MapaEnum.B1_BOOSTER_3_TEMPO, ms010ConverterInstance);
        motor.addInt8(MapaEnum.B1_BOOSTER_4_TEMPO, ms010ConverterInstance);

        // The speed list must stay as long as the time list: after the rewind only the speeds
        // advance the position, so a longer time list would overlap whatever follows the speeds.
        motor.setPos(pos);

        motor.addInt8(MapaEnum.B1_BOOSTER_1_VELOCIDADE);
        motor.addInt8(MapaEnum.B1_BOOSTER_2_VELOCIDADE);
        motor.addInt8(MapaEnum.B1_BOOSTER_3_VELOCIDADE);
        motor.addInt8(MapaEnum.B1_BOOSTER_4_VELOCIDADE);
        // AUXILIAR PARTIDA
        motor.addInt8(MapaEnum.B1_INJ_AUX_PARTIDA_TI_FRIO, new Ms10LoHiConverter(MapaEnum.B2_AUX_PARTIDA4_PARTIDA_TI_FRIO_HI, motor));
        motor.addInt8(MapaEnum.B1_INJ_AUX_PARTIDA_TI_QUENTE, new Ms10LoHiConverter(MapaEnum.B2_AUX_PARTIDA4_PARTIDA_TI_QUENTE_HI, motor));
        motor.addInt8(MapaEnum.B1_INJ_AUX_PARTIDA_RPM_MAX, int10ConverterInstance);
        motor.addInt8(MapaEnum.B1_INJ_AUX_PARTIDA_BANCADAS);
        // AUXILIAR Aceleração rapida
        motor.addInt8(MapaEnum.B1_INJ_AUX_ACC_TI_FRIO, new Ms004LoHiConverter(MapaEnum.B2_ACC_RAPIDA3_ACC_TI_FRIO_HI, motor));
        motor.addInt8(MapaEnum.B1_INJ_AUX_ACC_TI_QUENTE, new Ms004LoHiConverter(MapaEnum.B2_ACC_RAPIDA3_ACC_TI_QUENTE_HI, motor));
        motor.addInt8(MapaEnum.B1_INJ_AUX_ACC_VARIACAO);
        motor.addInt8(MapaEnum.B1_INJ_AUX_ACC_RPM_MAX, rpm100ConverterInstance);
        motor.addInt8(MapaEnum.B1_INJ_AUX_ACC_BANCADAS);
        //AUXILIAR CUT OFF
        motor.addInt8(MapaEnum.B1_INJ_AUX_CUT_OFF_RPM_QUENTE, int10ConverterInstance);
        motor.addInt8(MapaEnum.B1_INJ_AUX_CUT_OFF_ATRASO, ms010ConverterInstance);
        //AUXILIAR CONFIG
        motor.addInt8(MapaEnum.B1_INJ_AUX_PULSAR_BICOS_QUENTE_MS);
        motor.addInt8(MapaEnum.B1_INJ_AUX_PULSAR_BICOS_BANCADAS);
        /*
         * AR CONDICIONADO O objetivo principal é tentar não cair a rotaçào a baixo
         * da faixa aceitavel
         */

        motor.addInt8(MapaEnum.B1_AR_CONDICIONADO_ATRASO_EMBREAGEM, ms010ConverterInstance);
        motor.addInt8(MapaEnum.B1_AR_CONDICIONADO_ATRASO_VENTOINHA, ms010ConverterInstance);
        motor.addInt8(MapaEnum.B1_AR_CONDICIONADO_CORR_COMB, porcentagemConverterInstance);
        motor.addInt8(MapaEnum.B1_AR_CONDICIONADO_CORR_PONTO, grausApmsCorrecaoConverterInstance);

        motor.addInt8(MapaEnum.B1_SOLENOIDE_LENTA_TEMP, grausCelsiusConverterInstance);
        motor.addInt8(MapaEnum.B1_SOLENOIDE_LENTA_RMP, int10ConverterInstance);
        motor.addInt8(MapaEnum.B1_SOLENOIDE_LENTA_ACIONADO);
        motor.addInt8(MapaEnum.B1_SOLENOIDE_LENTA_PARTIDA);
        motor.addInt8(MapaEnum.B1_SOLENOIDE_LENTA_COMB, porcentagemConverterInstance);

        //CONTROLE NITRO
        motor.addInt8(MapaEnum.B1_CONTROLE_NITRO_RPM_MIN, rpm100ConverterInstance);
        motor.addInt8(MapaEnum.B1_CONTROLE_NITRO_TPS_MIN);
        motor.addInt8(MapaEnum.B1_CONTROLE_NITRO_RAMPA_ENTRADA, ms010ConverterInstance);
        motor.addInt8(MapaEnum.B1_CONTROLE_NITRO_RAMPA_SAIDA, ms010ConverterInstance);

        motor.addInt8(MapaEnum.B1_CONTROLE_NITRO_CORR1, grausApmsCorrecaoConverterInstance);
        motor.addInt8(MapaEnum.B1_CONTROLE_NITRO_CORR2, grausApmsCorrecaoConverterInstance);
        motor.addInt8(MapaEnum.B1_CONTROLE_NITRO_CORR3, grausApmsCorrecaoConverterInstance);
        motor.addInt8(MapaEnum.B1_CONTROLE_NITRO_CORR4, grausApmsCorrecaoConverterInstance);
        motor.addInt8(MapaEnum.B1_CONTROLE_NITRO_CORR5, grausApmsCorrecaoConverterInstance);

        //presão oleo
        motor.addInt8(MapaEnum.B1_SENSOR_OLEO);
        //sensor de combustivel
        motor.addInt8(MapaEnum.B1_SENSOR_COMB);
        // AUXILIAR PARTIDA2
        motor.addInt8(MapaEnum.B1_INJ_AUX_PARTIDA2_ETPS, etps05ConverterInstance);
        motor.addInt8(MapaEnum.B1_INJ_AUX_PARTIDA2_ETPS_TEMPO);
        // AUXILIAR CUT OFF2
        motor.addInt8(MapaEnum.B1_INJ_AUX_CUT_OFF2_ETPS);
        // VENTOINHA MOTOR
        motor.addInt8(MapaEnum.B1_VENTOINHA2_MOTOR_RPM, int10ConverterInstance);
        // AR CONDICIONADO2
        motor.addInt8(MapaEnum.B1_AR_CONDICIONADO2_RPM_MAX, rpm100ConverterInstance);
        motor.addInt8(MapaEnum.B1_AR_CONDICIONADO2_CORR_ETPS, etps05ConverterInstance);
        motor.addInt8(MapaEnum.B1_AR_CONDICIONADO2_TPS_DESLIG);
        motor.addInt8(MapaEnum.B1_SENSOR2_CONTRAPRESSAO);
        motor.addInt8(MapaEnum.B1_SENSOR2_PRESSAO_AUX_1);
        motor.addInt8(MapaEnum.B1_IGN_LENTA2_AR_COND, int10ConverterInstance);
        motor.addInt8(MapaEnum.B1_AR_CONDICIONADO3_RPM_MIN, int10ConverterInstance);
        motor.addInt8(MapaEnum.B1_SHIFT2_LIGHT_PISCA, int50ConverterInstance);
        //3STEP2_configuracopes de tempo apos o botao ser solto
        motor.addInt8(MapaEnum.B1_3STEP2_ARRANCADA_TEMPO_PERMANECIA, msInteiroConverterInstance);
        motor.addInt8(MapaEnum.B1_3STEP2_ARRANCADA_TEMPO_DECAIMENTO, msInteiroConverterInstance);
        // FLAGS
        motor.addFlagRegion(MapaEnum.B1_FLAGS, 32);
        // Block 1 assigns indices 2 to 29 of its 32-slot region. Index 18 goes to VAZIO so that
        // the slot stays taken and the anti-lag flag keeps index 19; indices 0, 1, 30 and 31 have
        // no key.
        motor.addFlag(MapaEnum.B1_FLAG_SONDA_CORRRECAO, MapaEnum.B1_FLAGS, 2);
        motor.addFlag(MapaEnum.B1_FLAG_PARTIDA_LIG_DESLIG, MapaEnum.B1_FLAGS, 3);
        motor.addFlag(MapaEnum.B1_FLAG_ACC_LIG_DESLIG, MapaEnum.B1_FLAGS, 4);
        motor.addFlagInt(MapaEnum.B1_FLAG_ACC_TPS_MAP, MapaEnum.B1_FLAGS, 5);
        motor.addFlag(MapaEnum.B1_FLAG_CUT_OFF_LIG_DESLIG, MapaEnum.B1_FLAGS, 6);
        motor.addFlag(MapaEnum.B1_FLAG_PULSAR_BICOS_TELA_LIG_DESLIG, MapaEnum.B1_FLAGS, 7);
        motor.addFlag(MapaEnum.B1_FLAG_INJ_GASOLINA_LIG_DESLIG, MapaEnum.B1_FLAGS, 8);
        motor.addFlag(MapaEnum.B1_FLAG_IGN_LENTA_LIG_DESLIG, MapaEnum.B1_FLAGS, 9);
        motor.addFlagInt(MapaEnum.B1_FLAG_3STEP_ARRANCADA_INSTANTANEA, MapaEnum.B1_FLAGS, 10);

        motor.addFlag(MapaEnum.B1_FLAG_LARGARDA_CORTE_LIG_DESLIG, MapaEnum.B1_FLAGS, 11);
        //SHIFT LIGHT
        motor.addFlag(MapaEnum.B1_FLAG_SHIFT_LIGHT_LIG_DESLIG, MapaEnum.B1_FLAGS, 12);
        motor.addFlagInt(MapaEnum.B1_FLAG_SHIFT_LIGHT_INVERTIDO, MapaEnum.B1_FLAGS, 13);
        //SHIFT STAGE
        motor.addFlag(MapaEnum.B1_FLAG_SHIFT_STAGE_LIG_DESLIG, MapaEnum.B1_FLAGS, 14);
        motor.addFlagInt(MapaEnum.B1_FLAG_SHIFT_STAGE_GATILHO_FAIXA, MapaEnum.B1_FLAGS, 15);
        motor.addFlagInt(MapaEnum.B1_FLAG_SHIFT_STAGE_INVERTIDO, MapaEnum.B1_FLAGS, 16);
        //overlap de solenoides de booster
        motor.addFlagInt(MapaEnum.B1_FLAG_BOOSTER_MANTER_1_2, MapaEnum.B1_FLAGS, 17);
        motor.addFlagInt(MapaEnum.VAZIO, MapaEnum.B1_FLAGS, 18);
        //anti Lag
        motor.addFlag(MapaEnum.B1_FLAG_ANTI_LAG_LIG_DESLIG, MapaEnum.B1_FLAGS, 19);
        //solenoide lenta
        motor.addFlag(MapaEnum.B1_FLAG_SOLENOIDE_LENTA_LIG_DESLIG, MapaEnum.B1_FLAGS, 20);
        motor.addFlag(MapaEnum.B1_FLAG_COMANDO_LIG_DESLIG, MapaEnum.B1_FLAGS, 21);
        motor.addFlagInt(MapaEnum.B1_FLAG_COMANDO_INVERTIDO, MapaEnum.B1_FLAGS, 22);
        motor.addFlag(MapaEnum.B1_FLAG_PRESSURE_STAGE_LIG_DESLIG, MapaEnum.B1_FLAGS, 23);
        motor.addFlagInt(MapaEnum.B1_FLAG_PRESSURE_STAGE_GATILHO_FIXO, MapaEnum.B1_FLAGS, 24);
        motor.addFlagInt(MapaEnum.B1_FLAG_PRESSURE_STAGE_INVERTIDO, MapaEnum.B1_FLAGS, 25);
        motor.addFlag(MapaEnum.B1_FLAG_AR_LIG_DESLIG, MapaEnum.B1_FLAGS, 26);
        motor.addFlagInt(MapaEnum.B1_FLAG_AR_SOLENOIDE_LENTA, MapaEnum.B1_FLAGS, 27);
        motor.addFlag(MapaEnum.B1_FLAG_NITRO_LIG_DESLIG, MapaEnum.B1_FLAGS, 28);
        motor.addFlagInt(MapaEnum.B1_FLAG_AR_LIGAR_VENTOINHA_MOTOR, MapaEnum.B1_FLAGS, 29);
        // The check entry closes the block; the running total must then be 1024, that is 512 for
        // block 0 plus 512 for this block.
        motor.addInt8(MapaEnum.B1_CHECK_MAPA);
        if (motor.getSizeMapa() != 1024) {
            throw new RuntimeException("Bloco 1 tamanho incorreto (512 bytes)");
        }
    }

    /**
     * Lays out block 2, offsets 1024 to 1535: limiters, lambda correction settings, the second
     * half of the input and output lists, PWM boost, wheel speed, the HI bytes paired with block 1
     * and the limiter flags. VAZIO runs of 21, 3, 8, 2 and 13 bytes, plus single bytes, keep later
     * entries at fixed offsets, and the block must end at a running total of 1536.
     */
    private void criarBloco2(MotorMapa motor) {
        // LIMITADOR
        motor.addInt8(MapaEnum.B2_LIMITADOR_RPM_CORTE, rpm100ConverterInstance);
        motor.addInt8(MapaEnum.B2_LIMITADOR_RPM_TIPO);
        // The pressure limits here use barZeroConverterInstance, while the WOT MAP minimum and the
        // lambda MAP breakpoints use barConverterInstance.
        motor.addInt8(MapaEnum.B2_LIMITADOR_MAP_CORTE, barZeroConverterInstance);
        motor.addInt8(MapaEnum.B2_LIMITADOR_MAP_LIBERA, barZeroConverterInstance);
        motor.addInt8(MapaEnum.B2_LIMITADOR_PONTO_IGN_MAX, grausApmsConverterInstance);
        motor.addInt8(MapaEnum.B2_LIMITADOR_TEMP_MOTOR_CORTE, grausCelsiusConverterInstance);
        motor.addInt8(MapaEnum.B2_LIMITADOR_TEMP_MOTOR_RPM, rpm100ConverterInstance);
        // limitador de pressao de oleo
        motor.addInt8(MapaEnum.B2_LIMITADOR_OLEO_MAX_CORTE, barZeroConverterInstance);
        motor.addInt8(MapaEnum.B2_LIMITADOR_OLEO_MAX_RPM, rpm100ConverterInstance);
        motor.addInt8(MapaEnum.B2_LIMITADOR_OLEO_MIN_CORTE, barZeroConverterInstance);
        motor.addInt8(MapaEnum.B2_LIMITADOR_OLEO_MIN_RPM, rpm100ConverterInstance);
        motor.addInt8(MapaEnum.B2_LIMITADOR_COMB_INICIAL, barZeroConverterInstance);
        // limitador combustivel via bar/psi
        motor.addInt8(MapaEnum.B2_LIMITADOR_COMB_MIN_RPM, rpm100ConverterInstance);
        motor.addInt8(MapaEnum.B2_LIMITADOR_COMB_MIN_INCREMENTO, barZeroConverterInstance);
        motor.addInt8(MapaEnum.B2_LIMITADOR_WOT_TPS_MIN);
        motor.addInt8(MapaEnum.B2_LIMITADOR_WOT_MAP_MIN, barConverterInstance);
        motor.addInt8(MapaEnum.B2_LIMITADOR_WOT_RPM_MIN, rpm100ConverterInstance);
        motor.addInt8(MapaEnum.B2_LIMITADOR_WOT_SONDA_NARROW, objetivoMvConverter);
        motor.addInt8(MapaEnum.B2_LIMITADOR_WOT_SONDA_WIDE, ms001ConverterInstance);
        motor.addInt8(MapaEnum.B2_LIMITADOR_WOT_TEMPO, int50ConverterInstance);
        motor.addInt8(MapaEnum.B2_LIMITADOR_VALET_RPM, rpm100ConverterInstance);
        motor.addInt8(MapaEnum.B2_LIMITADOR_VALET_VELOCIDADE);
        motor.addInt8(MapaEnum.B2_LIMITADOR_VALET_FORCAR_ATIVO);
        motor.addInt8(MapaEnum.B2_LIMITADOR_OLEO_MIN_MOTOR_LIGADO, barZeroConverterInstance);
        motor.addInt8(MapaEnum.B2_LIMITADOR_TEMP_AR_CORTE, grausCelsiusConverterInstance);
        motor.addInt8(MapaEnum.B2_LIMITADOR_TEMP_AR_RPM, rpm100ConverterInstance);

        //##############################
        // LIMITADOR E PRE LIMITADOR
        //##############################

        // sinalizacao de valor acima de 5 corresponde a uma confirmação
        motor.addInt8(MapaEnum.B2_PRE_LIMITADOR_LIG_DESLIG, boolean5_10ConverterInstance);
        //atraso de ignição
        motor.addInt8(MapaEnum.B2_PRE_LIMITADOR_ATRASO_IGN, grausApmsAtrasoConverter);
        //gasto de gasolina para levar a rpm  ao local do pre limitador
        motor.addInt8(MapaEnum.B2_PRE_LIMITADOR_ENRIQUECIMENTO);
        //nivel de corte em porcentagem
        motor.addInt8(MapaEnum.B2_PRE_LIMITADOR_NIVEL_CORTE);
        //rpm antes do limitador acionar
        motor.addInt8(MapaEnum.B2_PRE_LIMITADOR_RPM_ANTES, int10ConverterInstance);
        //pressão antes do limitador acionar
        motor.addInt8(MapaEnum.B2_PRE_LIMITADOR_MAP_ANTES, barZeroConverterInstance);


        motor.addInt8(MapaEnum.B2_LIMITADOR_EGT_MAX_CORTE, int10ConverterInstance);
        motor.addInt8(MapaEnum.B2_LIMITADOR_EGT_MAX_RPM, rpm100ConverterInstance);

        // VALET
        motor.addInt8(MapaEnum.B2_LIMITADOR_VALET_SENHA_PARTIDA, int5_10ConverterInstance);
        // ########################

        // VAZIO
        motor.addMatriz8(MapaEnum.VAZIO, 21);
        // NEGATIVO TPS 3
        int pos = motor.getSizeMapa();
        // Saves the offset, reserves 36 sixteen-bit VAZIO entries, then rewinds and lays
        // B2_INJ_3D_A3 over exactly those 36 entries, so the position afterwards is the same as
        // with the padding alone.
        motor.addMatriz16(MapaEnum.VAZIO, 36);
        motor.setPos(pos);
        motor.addMatriz16(MapaEnum.B2_INJ_3D_A3, 36);
        // sonda
        motor.addInt8(MapaEnum.B2_INJ_CORR_SONDA_PRINCIPAL);
        motor.addInt8(MapaEnum.B2_INJ_CORR_SONDA_OBJETIVO_TPS_MAP);
        //correcao para motor frio
        motor.addInt8(MapaEnum.B2_INJ_CORR_SONDA_OBJETIVO_FRIO_NARROW, objetivoMvConverter);
        motor.addInt8(MapaEnum.B2_INJ_CORR_SONDA_OBJETIVO_FRIO_WIDE, ms001ConverterInstance);
        motor.addInt8(MapaEnum.B2_INJ_CORR_SONDA_APRENDIZADO_LIG_DESLIG, booleanConverterInstance);
        motor.addInt8(MapaEnum.B2_SONDA_APRENDIZADO_TEMP_MOTOR_MIN, grausCelsiusConverterInstance);
        motor.addInt8(MapaEnum.B2_INJ_CORR_SONDA_AR_COND_LIG_DESLIG);
        // The five correction bands are stored as five lists, MAX, MIN, MAP, TPS and OBJETIVO,
        // each with suffixes 1 to 5, so entries with the same suffix sit five bytes apart; for
        // example, MAX_1 and MIN_1 are five bytes apart.
        motor.addInt8(MapaEnum.B2_INJ_CORR_SONDA_MAX_1, porcentagemInteiraConverterInstance);
        motor.addInt8(MapaEnum.B2_INJ_CORR_SONDA_MAX_2, porcentagemInteiraConverterInstance);
        motor.addInt8(MapaEnum.B2_INJ_CORR_SONDA_MAX_3, porcentagemInteiraConverterInstance);
        motor.addInt8(MapaEnum.B2_INJ_CORR_SONDA_MAX_4, porcentagemInteiraConverterInstance);
        motor.addInt8(MapaEnum.B2_INJ_CORR_SONDA_MAX_5, porcentagemInteiraConverterInstance);
        motor.addInt8(MapaEnum.B2_INJ_CORR_SONDA_MIN_1, porcentagemInteiraConverterInstance);
        motor.addInt8(MapaEnum.B2_INJ_CORR_SONDA_MIN_2, porcentagemInteiraConverterInstance);
        motor.addInt8(MapaEnum.B2_INJ_CORR_SONDA_MIN_3, porcentagemInteiraConverterInstance);
        motor.addInt8(MapaEnum.B2_INJ_CORR_SONDA_MIN_4, porcentagemInteiraConverterInstance);
        motor.addInt8(MapaEnum.B2_INJ_CORR_SONDA_MIN_5, porcentagemInteiraConverterInstance);
        motor.addInt8(MapaEnum.B2_INJ_CORR_SONDA_MAP_1, barConverterInstance);
        motor.addInt8(MapaEnum.B2_INJ_CORR_SONDA_MAP_2, barConverterInstance);
        motor.addInt8(MapaEnum.B2_INJ_CORR_SONDA_MAP_3, barConverterInstance);
        motor.addInt8(MapaEnum.B2_INJ_CORR_SONDA_MAP_4, barConverterInstance);
        motor.addInt8(MapaEnum.B2_INJ_CORR_SONDA_MAP_5, barConverterInstance);
        motor.addInt8(MapaEnum.B2_INJ_CORR_SONDA_TPS_1, tpsObjetivoConverter);
        motor.addInt8(MapaEnum.B2_INJ_CORR_SONDA_TPS_2, tpsObjetivoConverter);
        motor.addInt8(MapaEnum.B2_INJ_CORR_SONDA_TPS_3, tpsObjetivoConverter);
        motor.addInt8(MapaEnum.B2_INJ_CORR_SONDA_TPS_4, tpsObjetivoConverter);
        motor.addInt8(MapaEnum.B2_INJ_CORR_SONDA_TPS_5, tpsObjetivoConverter);
        motor.addInt8(MapaEnum.B2_INJ_CORR_SONDA_OBJETIVO_1);
        motor.addInt8(MapaEnum.B2_INJ_CORR_SONDA_OBJETIVO_2);
        motor.addInt8(MapaEnum.B2_INJ_CORR_SONDA_OBJETIVO_3);
        motor.addInt8(MapaEnum.B2_INJ_CORR_SONDA_OBJETIVO_4);
        motor.addInt8(MapaEnum.B2_INJ_CORR_SONDA_OBJETIVO_5);
        // VAZIO
        motor.addMatriz8(MapaEnum.VAZIO, 3);
        // ENTRADAS #2
        motor.addInt8(MapaEnum.B2_ENTRADAS_4);
        // This continues the input list begun by B0_CONFIG_ENTRADA_1 to 3: thirteen bytes here,
        // then eight VAZIO bytes before the outputs.
        motor.addInt8(MapaEnum.B2_ENTRADAS_5);
        motor.addInt8(MapaEnum.B2_ENTRADAS_6);
        motor.addInt8(MapaEnum.B2_ENTRADAS_7);
        motor.addInt8(MapaEnum.B2_ENTRADAS_8);
        motor.addInt8(MapaEnum.B2_ENTRADAS_9);
        motor.addInt8(MapaEnum.B2_ENTRADAS_10);
        motor.addInt8(MapaEnum.B2_ENTRADAS_11);
        motor.addInt8(MapaEnum.B2_ENTRADAS_12);
        motor.addInt8(MapaEnum.B2_ENTRADAS_13);
        motor.addInt8(MapaEnum.B2_ENTRADAS_14);
        motor.addInt8(MapaEnum.B2_ENTRADAS_15);
        motor.addInt8(MapaEnum.B2_ENTRADAS_16);

        // VAZIO
        motor.addMatriz8(MapaEnum.VAZIO, 8);
        // SAIDAS #2
        motor.addInt8(MapaEnum.B2_SAIDAS_9);
        // This continues the output list from B0_CONFIG_SAIDA_1 to 8 in block 0.
        motor.addInt8(MapaEnum.B2_SAIDAS_10);
        motor.addInt8(MapaEnum.B2_SAIDAS_11);
        motor.addInt8(MapaEnum.B2_SAIDAS_12);
        motor.addInt8(MapaEnum.B2_SAIDAS_13);
        motor.addInt8(MapaEnum.B2_SAIDAS_14);
        motor.addInt8(MapaEnum.B2_SAIDAS_15);
        motor.addInt8(MapaEnum.B2_SAIDAS_16);
        motor.addInt8(MapaEnum.B2_WIDEBAND_EGT_QTDE_INSTALADA);
        motor.addInt8(MapaEnum.B2_SONDA_CORR_CORTE_IGNICAO, int5_10_15ConverterInstance);
        // The negative learning limit goes through int8NegativoConverter, while the positive limit
        // right after it takes no converter.
        motor.addInt8(MapaEnum.B2_SONDA_APRENDIZADO_CORR_MAX_NEGATIVA, int8NegativoConverter);
        motor.addInt8(MapaEnum.B2_SONDA_APRENDIZADO_CORR_MAX_POSITIVA);

        motor.addInt8(MapaEnum.B2_MAPA_ALS_LIG_DESLIG, booleanConverterInstance);
        motor.addInt8(MapaEnum.B2_MAPA_ALS_TPS_SOLTO);
        motor.addInt8(MapaEnum.B2_MAPA_ALS_TEMPO_PERMANENCIA);
        // se 0 nao usa ALS  1 usa  acima de 1  é a faixa de RPM + -
        motor.addInt8(MapaEnum.B2_MAPA_ALS_0_RPM, int50ConverterInstance);
        motor.addInt8(MapaEnum.B2_MAPA_ALS_0_CORR_PONTO, grausApmsCorrecaoConverterInstance);
        motor.addInt8(MapaEnum.B2_MAPA_ALS_0_CORR_COMB, porcentagemConverterInstance);

        // A single padding byte separates the ALS 0 settings from the ALS 1 settings; removing it
        // shifts every later block 2 entry by one, and the 1536 check fails.
        motor.addInt8(MapaEnum.VAZIO);
        // se 0 nao usa ALS  1 usa  acima de 1  é a faixa de RPM + -
        motor.addInt8(MapaEnum.B2_MAPA_ALS_1_RPM, int50ConverterInstance);
        motor.addInt8(MapaEnum.B2_MAPA_ALS_1_PONTO, grausApmsConverterInstance);
        motor.addInt8(MapaEnum.B2_MAPA_ALS_1_CORR_COMB, porcentagemConverterInstance);
        motor.addInt8(MapaEnum.B2_MAPA_ALS_1_ETPS, etps05ConverterInstance);
        // POWER_SHIFT
        motor.addInt8(MapaEnum.B2_POWERSHIFT_QTDE_IGN);
        // VENTOINHA AUXILIAR
        motor.addInt8(MapaEnum.B2_VENTOINHA_AUX_REFERENCIA);
        motor.addInt8(MapaEnum.B2_VENTOINHA_AUX_LIG, grausCelsiusConverterInstance);
        motor.addInt8(MapaEnum.B2_VENTOINHA_AUX_DESLIG, grausCelsiusConverterInstance);
        // VAZIO
        motor.addInt8(MapaEnum.VAZIO);
        // PULL UP
        motor.addInt8(MapaEnum.B2_CTRL_PULL_UP_ENTRADA_7);
        // Acelaração  PRE DESAceleraçaõ
        motor.addInt8(MapaEnum.B2_ACC_DECAIMENTO_FRIO);
        // Acelaração  PRE DESAceleraçaõ
        motor.addInt8(MapaEnum.B2_ACC_DECAIMENTO_QUENTE);
        // ROLLING START
        //true 10 false 5
        motor.addInt8(MapaEnum.B2_ACC_ROLLING_START_LIG_DESLIG, boolean5_10ConverterInstance);
        motor.addInt8(MapaEnum.B2_ACC_ROLLING_START_TPS_MIN);
        motor.addInt8(MapaEnum.B2_ACC_ROLLING_START_BOOSTER);
        //calculo de sonda independente
        motor.addInt8(MapaEnum.B2_INJ_CORR_SONDA_INDIVIDUAL_LIG_DESLIG);
        //acelaraçao rapida corrigida pela sonda
        motor.addInt8(MapaEnum.B2_INJ_CORR_SONDA4_SONDA_CORR_ACC_RAPIDA, int5_10_15ConverterInstance);
        //borboleta eletronica
        motor.addInt8(MapaEnum.B2_MAPA_ETPS_CONFORTO);
        motor.addInt8(MapaEnum.B2_MAPA_ETPS_LENTA_ABERTURA, etps05ConverterInstance);
        motor.addInt8(MapaEnum.B2_MAPA_ETPS_MOTOR_FRIO, etps05ConverterInstance);
        motor.addInt8(MapaEnum.B2_MAPA_ETPS_QTDE_MODULOS);
        motor.addInt8(MapaEnum.B2_MAPA_ETPS_BORBOLETA);
        motor.addInt8(MapaEnum.B2_MAPA_ETPS_DASHPOT_INTENSIDADE);

        //VAZIO
        motor.addMatriz8(MapaEnum.VAZIO, 2);

        // POWER_GEAR
        motor.addInt8(MapaEnum.B2_POWERSHIFT_GEAR_LIG_DESLIG, booleanConverterInstance);
        //configuracao tps cut of na marcha
        motor.addInt8(MapaEnum.B2_POWERSHIFT_GEAR_TPS_MIN);
        //configuracao rpm cut of na marcha
        motor.addInt8(MapaEnum.B2_POWERSHIFT_GEAR_RPM_MIN, rpm100ConverterInstance);
        //tempo de corte ignição na troca da marcha
        motor.addInt8(MapaEnum.B2_POWERSHIFT_GEAR_TEMPO_CORTE, msInteiroConverterInstance);
        //avancar ou retardar a ignição durante a troca
        motor.addInt8(MapaEnum.B2_POWERSHIFT_GEAR_AVANCO_FIXO, grausApmsConverterInstance);
        //nivel baixa injeçaõ quando troca de marcha
        motor.addInt8(MapaEnum.B2_POWERSHIFT_GEAR_CORR_COMB, porcentagemConverterInstance);
        motor.addInt8(MapaEnum.B2_POWERSHIFT_GEAR_CORR_TEMPO, msInteiroConverterInstance);
        motor.addInt8(MapaEnum.B2_POWERSHIFT_GEAR_BOTAO_SOLTO, ms010ConverterInstance);
        motor.addInt8(MapaEnum.B2_POWERSHIFT_GEAR_INVERTIDO);


        //CONTROLE SOLENOIDE PWM DO BOOST PWM 1
        motor.addInt8(MapaEnum.B2_BOOST_PWM_LIG_DESLIG, booleanConverterInstance);
        //ROTACAO_PARA_ACIONAR BOOST PWM
        motor.addInt8(MapaEnum.B2_BOOST_PWM_ACIONAR);
        motor.addInt8(MapaEnum.B2_BOOST_PWM_PROGRESSIVO_TPS);
        //CONTROLE FREQUENCIA PWM DE BOOST PWM 1
        motor.addInt8(MapaEnum.B2_BOOST_PWM_FREQUENCIA, frequenciaConverterInstance);
        motor.addInt8(MapaEnum.B2_BOOST_PWM_MODO);
        //DUTY E RPM DO BOOST PWM
        motor.addInt8(MapaEnum.B2_BOOST_POR_PWM_DUTY_0);
        motor.addInt8(MapaEnum.B2_BOOST_POR_PWM_DUTY_1);
        motor.addInt8(MapaEnum.B2_BOOST_POR_PWM_DUTY_2);
        motor.addInt8(MapaEnum.B2_BOOST_POR_PWM_DUTY_3);
        motor.addInt8(MapaEnum.B2_BOOST_POR_PWM_DUTY_4);
        motor.addInt8(MapaEnum.B2_BOOST_POR_PWM_DUTY_5);
        motor.addInt8(MapaEnum.B2_BOOST_POR_PWM_DUTY_6);
        motor.addInt8(MapaEnum.B2_BOOST_POR_PWM_DUTY_7);
        motor.addInt8(MapaEnum.B2_BOOST_POR_PWM_DUTY_8);
        motor.addInt8(MapaEnum.B2_BOOST_POR_PWM_DUTY_9);
        // The ten RPM bytes follow the ten duty bytes in the same order, so DUTY_k and RPM_k sit
        // ten bytes apart; only the RPM side has a converter.
        motor.addInt8(MapaEnum.B2_BOOST_POR_PWM_RPM_0, rpm100ConverterInstance);
        motor.addInt8(MapaEnum.B2_BOOST_POR_PWM_RPM_1, rpm100ConverterInstance);
        motor.addInt8(MapaEnum.B2_BOOST_POR_PWM_RPM_2, rpm100ConverterInstance);
        motor.addInt8(MapaEnum.B2_BOOST_POR_PWM_RPM_3, rpm100ConverterInstance);
        motor.addInt8(MapaEnum.B2_BOOST_POR_PWM_RPM_4, rpm100ConverterInstance);
        motor.addInt8(MapaEnum.B2_BOOST_POR_PWM_RPM_5, rpm100ConverterInstance);
        motor.addInt8(MapaEnum.B2_BOOST_POR_PWM_RPM_6, rpm100ConverterInstance);
        motor.addInt8(MapaEnum.B2_BOOST_POR_PWM_RPM_7, rpm100ConverterInstance);
        motor.addInt8(MapaEnum.B2_BOOST_POR_PWM_RPM_8, rpm100ConverterInstance);
        motor.addInt8(MapaEnum.B2_BOOST_POR_PWM_RPM_9, rpm100ConverterInstance);

        //sensor velocidade de roda
        motor.addInt8(MapaEnum.B2_VELOCIDADE_RODA_SENSOR);
        motor.addInt8(MapaEnum.B2_VELOCIDADE_RODA_DENTES);
        motor.addInt8(MapaEnum.B2_VELOCIDADE_RODA_TIPO);
        motor.addInt8(MapaEnum.B2_VELOCIDADE_RODA_A, velocidadeRoda_5ConverterInstance);
        motor.addInt8(MapaEnum.B2_VELOCIDADE_RODA_B, velocidadeRoda_5ConverterInstance);
        motor.addInt8(MapaEnum.B2_VELOCIDADE_RODA_C);
        motor.addInt8(MapaEnum.B2_VELOCIDADE_RODA_TELA);
        //rotacao auxiliar
        motor.addInt8(MapaEnum.B2_ROTACAO_AUXILIAR_SENSOR);
        motor.addInt8(MapaEnum.B2_ROTACAO_AUXILIAR_DENTES);
        //LENTA
        motor.addInt8(MapaEnum.B2_LENTA_AR_VELOCIDADE);
        motor.addInt8(MapaEnum.B2_LENTA_PWM_MIN);
        motor.addInt8(MapaEnum.B2_LENTA_PWM_FREQUENCIA, lentaPwmFrequenciaConverterInstance);
        motor.addInt8(MapaEnum.B2_LENTA_PWM_PARTIDA_FRIO);
        motor.addInt8(MapaEnum.B2_LENTA_PWM_PARTIDA_QUENTE);

        // Uses booleanConverterInstance, while the other on/off bytes in this block use either it
        // or boolean5_10ConverterInstance; a new on/off key has to match whichever converter its
        // reader expects.
        motor.addInt8(MapaEnum.B2_IGN_LENTA3_ETPS, booleanConverterInstance);
        //tempo para suavizar para descida lenta do ignição
        motor.addInt8(MapaEnum.B2_IGN_LENTA3_SUAVIZAR_QUEDA);
        //velocidade minima
        motor.addInt8(MapaEnum.B2_VELOCIDADE_RODA2_MIN);

        motor.addInt8(MapaEnum.B2_3STEP_BURNOUT_ARRANCADA_RPM, rpm100ConverterInstance);
        motor.addInt8(MapaEnum.B2_3STEP_BURNOUT_ARRANCADA_LIBERA);
        motor.addInt8(MapaEnum.B2_3STEP_BURNOUT_ARRANCADA_PONTO, grausApmsConverterInstance);
        motor.addInt8(MapaEnum.B2_3STEP_BURNOUT_ARRANCADA_INJ, porcentagemConverterInstance);
        //desaceleração rapida
        motor.addInt8(MapaEnum.B2_ACC_RAPIDA2_ACC_DESACELERACAO_FRIO, accRapidaReducaoConverter);
        motor.addInt8(MapaEnum.B2_ACC_RAPIDA2_ACC_DESACELERACAO_QUENTE, accRapidaReducaoConverter);
        motor.addInt8(MapaEnum.B2_ACC_RAPIDA2_ACC_SUAVIZACAO_LIG_DESLIG, booleanConverterInstance);
        //desaceleração por ignição
        motor.addInt8(MapaEnum.B2_ACC_RAPIDA2_ACC_DESACELERACAO_IGN_LIG_DESLIG, booleanConverterInstance);
        motor.addInt8(MapaEnum.B2_ACC_RAPIDA2_ACC_DESACELERACAO_AVANCO_IGN, grausApmsConverterInstance);
        motor.addInt8(MapaEnum.B2_ACC_RAPIDA2_ACC_DESACELERACAO_IGN_TEMPO, ms010ConverterInstance);

        //controle da lenta por ignição
        motor.addInt8(MapaEnum.B2_IGN_LENTA4_PWM_QUEDA_FRIO);
        motor.addInt8(MapaEnum.B2_IGN_LENTA4_PWM_QUEDA_QUENTE);
        motor.addInt8(MapaEnum.B2_IGN_LENTA4_PWM_MAX);
        motor.addInt8(MapaEnum.B2_SHIFTS3_SHIFT_STAGE_TPS_MIN);
        motor.addInt8(MapaEnum.B2_SHIFTS3_SHIFT_LIGHT_TELA);
        motor.addInt8(MapaEnum.B2_CUT_OFF_RPM_ATRASAR_IGN, rpm100ConverterInstance);
        motor.addInt8(MapaEnum.B2_CUT_OFF_AVANCO_FIXO, grausApmsConverterInstance);
        motor.addInt8(MapaEnum.B2_ACIONADOS2_PRESSURE_STAGE_TPS_MIN);
        motor.addInt8(MapaEnum.B2_CUT_OFF_POPS_BANGS_NIVEL_CORTE);
        //AC
        motor.addInt8(MapaEnum.B2_CUT_OFF_AR_CONDICIONADO, int10ConverterInstance);
        motor.addInt8(MapaEnum.B2_CUT_OFF_ATRASAR_IGN_LIG_DESLIG, booleanConverterInstance);
        //PULSAR BICOS AUTOMATICO NA PARTIDA
        motor.addInt8(MapaEnum.B2_AUX_PARTIDA3_PULSAR_BICOS_AUTO_LIG_DESLIG, booleanConverterInstance);
        motor.addInt8(MapaEnum.B2_AUX_PARTIDA3_PULSAR_BICOS_AUTO_TEMP, grausCelsiusConverterInstance);
        motor.addInt8(MapaEnum.B2_AUX_PARTIDA3_PULSAR_BICOS_AUTO_PULSOS);

        motor.addInt8(MapaEnum.B2_INJ_CORR_SONDA3_SONDA_OBJETIVO_ENRIQUECER);

        // INJETORES #2
        motor.addInt8(MapaEnum.B2_CONFIG2_INJETORES_1);
        motor.addInt8(MapaEnum.B2_CONFIG2_INJETORES_2);
        motor.addInt8(MapaEnum.B2_CONFIG2_INJETORES_3);
        motor.addInt8(MapaEnum.B2_CONFIG2_INJETORES_4);
        motor.addInt8(MapaEnum.B2_CONFIG2_INJETORES_5);
        motor.addInt8(MapaEnum.B2_CONFIG2_INJETORES_6);
        motor.addInt8(MapaEnum.B2_CONFIG2_INJETORES_7);
        motor.addInt8(MapaEnum.B2_CONFIG2_INJETORES_8);
        motor.addInt8(MapaEnum.B2_CONFIG2_QTDE_SAIDAS_BANCADA_A);
        motor.addInt8(MapaEnum.B2_CONFIG2_MODO_INJECAO_BANCADA_B);
        motor.addInt8(MapaEnum.B2_CONFIG2_QTDE_SAIDAS_BANCADA_B);
        motor.addInt8(MapaEnum.B2_CONFIG2_ORDEM_IGNICAO);
        motor.addInt8(MapaEnum.B2_CONFIG2_MODO_SENSOR_FASE);
        motor.addInt8(MapaEnum.B2_CONFIG2_FASE_TAMANHO_MAIOR_MENOR);

        motor.addInt8(MapaEnum.B2_CONFIG2_MAPA_INJ_3D_2D);
        motor.addInt8(MapaEnum.B2_CONFIG2_MAPA_IGN_3D_2D);
        motor.addInt8(MapaEnum.B2_CONFIG2_MAPA_TEMP_3D_2D);
        //aguardar sinal de fase
        motor.addInt8(MapaEnum.B2_CONFIG2_AGUARDAR_SINAL_FASE, int5_10ConverterInstance);
        //multiplas centelhas habilidar
        motor.addInt8(MapaEnum.B2_CONFIG2_MULTIPLAS_CENTELHAS, int5_10ConverterInstance);

        //VAZIO
        motor.addMatriz8(MapaEnum.VAZIO, 13);

        // AUXILIAR PARTIDA4
        motor.addInt8(MapaEnum.B2_AUX_PARTIDA4_PARTIDA_TI_FRIO_HI);
        // These two bytes and the two ACC_RAPIDA3 bytes after them are the partners named by the
        // LoHi converters created in criarBloco1, so they have to stay in the layout for those
        // converters to have a partner.
        motor.addInt8(MapaEnum.B2_AUX_PARTIDA4_PARTIDA_TI_QUENTE_HI);
        // AUXILIAR Aceleração rapida
        motor.addInt8(MapaEnum.B2_ACC_RAPIDA3_ACC_TI_FRIO_HI);
        motor.addInt8(MapaEnum.B2_ACC_RAPIDA3_ACC_TI_QUENTE_HI);

        //CORREÇOES INDIVIDUAIS
        motor.addInt8(MapaEnum.B2_INJ_CORR_INDIVIDUAL_LIG_DESLIG, booleanConverterInstance);
        // Five individual correction tables of 16 percentage bytes each, 80 bytes in all, follow
        // the on/off byte just before them.
        motor.addMatriz8(MapaEnum.B2_INJ_CORR_INDIVIDUAL_1, 16, porcentagemConverterInstance);
        motor.addMatriz8(MapaEnum.B2_INJ_CORR_INDIVIDUAL_2, 16, porcentagemConverterInstance);
        motor.addMatriz8(MapaEnum.B2_INJ_CORR_INDIVIDUAL_3, 16, porcentagemConverterInstance);
        motor.addMatriz8(MapaEnum.B2_INJ_CORR_INDIVIDUAL_4, 16, porcentagemConverterInstance);
        motor.addMatriz8(MapaEnum.B2_INJ_CORR_INDIVIDUAL_5, 16, porcentagemConverterInstance);
        //AVANCO DE DISPARO DO INJETOR
        motor.addInt8(MapaEnum.B2_INJ_AVANCO_LIG_DESLIG, booleanConverterInstance);
        motor.addInt8(MapaEnum.B2_INJ_AVANCO_ABERTURA_FECHAMENTO);

        motor.addInt8(MapaEnum.B2_BOOST_PWM_BURNOUT);
        motor.addInt8(MapaEnum.B2_BOOST_PWM_ARRANCADA);

        //CORREÇÃO PARTIDA FRIA
        motor.addInt8(MapaEnum.B2_PARTIDA_POS_FRIO_CORRECAO);
        motor.addInt8(MapaEnum.B2_PARTIDA_POS_FRIO_TEMPO);
        //CORREÇAO PARTIDA QUENTE
        motor.addInt8(MapaEnum.B2_PARTIDA_POS_QUENTE_CORRECAO);
        motor.addInt8(MapaEnum.B2_PARTIDA_POS_QUENTE_TEMPO);
        //INJEÇÃO DE GASOLINA
        motor.addInt8(MapaEnum.B2_INJ_GASOLINA_INICIO_TEMPERATURA,grausCelsiusConverterInstance);
        motor.addInt8(MapaEnum.B2_INJ_GASOLINA_INICIO_TEMPO ,ms010ConverterInstance);
        motor.addInt8(MapaEnum.B2_INJ_GASOLINA_FIM_TEMPERATURA,grausCelsiusConverterInstance);
        motor.addInt8(MapaEnum.B2_INJ_GASOLINA_FIM_TEMPO ,ms010ConverterInstance);
        motor.addInt8(MapaEnum.B2_INJ_GASOLINA_TELA ,booleanConverterInstance);


        motor.addInt8(MapaEnum.B2_IGN_LENTA5_ETPS_MAX ,etps05ConverterInstance);
        motor.addInt8(MapaEnum.VAZIO);
        //NITRO POR RPM
        motor.addInt8(MapaEnum.B2_CONTROLE_NITRO_RPM1,rpm100ConverterInstance);
        motor.addInt8(MapaEnum.B2_CONTROLE_NITRO_RPM2 ,rpm100ConverterInstance);
        motor.addInt8(MapaEnum.B2_CONTROLE_NITRO_RPM3 ,rpm100ConverterInstance);
        motor.addInt8(MapaEnum.B2_CONTROLE_NITRO_RPM4 ,rpm100ConverterInstance);
        motor.addInt8(MapaEnum.B2_CONTROLE_NITRO_RPM5 ,rpm100ConverterInstance);
        //NITRO CORRECAO DE COMBUSTIVEL
        motor.addInt8(MapaEnum.B2_CONTROLE_NITRO_COMB1 , porcentagemConverterInstance);
        motor.addInt8(MapaEnum.B2_CONTROLE_NITRO_COMB2 , porcentagemConverterInstance);
        motor.addInt8(MapaEnum.B2_CONTROLE_NITRO_COMB3 , porcentagemConverterInstance);
        motor.addInt8(MapaEnum.B2_CONTROLE_NITRO_COMB4 , porcentagemConverterInstance);
        motor.addInt8(MapaEnum.B2_CONTROLE_NITRO_COMB5 , porcentagemConverterInstance);

        // somente 1 marcha
        motor.addInt8(MapaEnum.B2_SHIFT_LIGHT_MARCHA_UNICO);
        motor.addInt8(MapaEnum.B2_SHIFT_LIGHT_RPM_MARCHA1 ,rpm100ConverterInstance);
        motor.addInt8(MapaEnum.B2_SHIFT_LIGHT_RPM_MARCHA2 ,rpm100ConverterInstance);
        motor.addInt8(MapaEnum.B2_SHIFT_LIGHT_RPM_MARCHA3 ,rpm100ConverterInstance);
        motor.addInt8(MapaEnum.B2_SHIFT_LIGHT_RPM_MARCHA4 ,rpm100ConverterInstance);
        motor.addInt8(MapaEnum.B2_SHIFT_LIGHT_RPM_MARCHA5 ,rpm100ConverterInstance);
        motor.addInt8(MapaEnum.B2_SHIFT_LIGHT_RPM_MARCHA6 ,rpm100ConverterInstance);
        //BOOSTERS

        //TEMP MINIMA DE ACIONAMENTO
        motor.addInt8(MapaEnum.B2_BOOSTER_TEMP_MIN, grausCelsiusConverterInstance);
        // B2_BOOSTER_MODO_CONTROLE, two entries below, is watched by SolenoideBoosterRules
        // together with B1_BOOSTER_QTDE in block 1.
        motor.addInt8(MapaEnum.B2_BOOSTER_TPS_SOLTO);
        //MODO COMO CONTROLAR SOLENOIDE BOOSTER
        motor.addInt8(MapaEnum.B2_BOOSTER_MODO_CONTROLE);

        //boost spool
        motor.addInt8(MapaEnum.B2_BOOST_SPOOL_LIG_DESLIG ,booleanConverterInstance);

        // TIPOS DE SOLENOIDE LENTA
        motor.addInt8(MapaEnum.B2_SOLENOIDE_LENTA_TIPO);
        motor.addInt8(MapaEnum.B2_SOLENOIDE_LENTA_MODO);
        //AUXILIAR PARA CONTROLE DE AC
        motor.addInt8(MapaEnum.B2_SOLENOIDE_LENTA_AC);

        motor.addInt8(MapaEnum.B2_BOOST_PWM_FIXO_LIG_DESLIG, boolean5_10ConverterInstance);
        motor.addInt8(MapaEnum.B2_BOOST_SPOOL_PRESSAO ,barConverterInstance);


        motor.addInt8(MapaEnum.B2_ACC_ROLLING_START_KM_H_LIG_DESLIG, booleanConverterInstance );
        motor.addInt8(MapaEnum.B2_ACC_ROLLING_START_KM_H_ALVO);
        motor.addInt8(MapaEnum.B2_LARGADA_TIPO );
        motor.addInt8(MapaEnum.B2_LARGADA_FAIXA_ATRASO , int50ConverterInstance);
        motor.addInt8(MapaEnum.B2_LARGADA_ATRASO_IGN , grausApmsAtrasoConverter);
        motor.addInt8(MapaEnum.VAZIO);
        // em matrix customziada não necessário ser crescente
        motor.addMatriz8(MapaEnum.B2_EIXO_MAP_TPS_3D_CUSTOM,16);
        // The custom axes are 16 MAP or TPS bytes with no converter, followed by 16 RPM bytes
        // through rpm100ConverterInstance.
        motor.addMatriz8(MapaEnum.B2_EIXO_RPM_3D_CUSTOM,16 ,rpm100ConverterInstance);
        //##########################
        /// aprendizado macro
        //##########################
        motor.addInt8(MapaEnum.B2_SONDA_APRENDIZADO_TPS_MIN);
        motor.addInt8(MapaEnum.B2_SONDA_APRENDIZADO_TPS_MAX);
        motor.addInt8(MapaEnum.B2_SONDA_APRENDIZADO_RPM_MIN ,rpm100ConverterInstance);
        motor.addInt8(MapaEnum.B2_SONDA_APRENDIZADO_RPM_MAX , rpm100ConverterInstance);
        motor.addInt8(MapaEnum.B2_SONDA_APRENDIZADO_MAP_MIN , barConverterInstance);
        motor.addInt8(MapaEnum.B2_SONDA_APRENDIZADO_MAP_MAX , barConverterInstance);

        motor.addInt8(MapaEnum.B2_STEP_CONFIG_PRODUTO);

        // In this region, on/off and alert flags alternate. From 0 to 13, on/off flags use even
        // indices and alerts odd ones. Index 14 is the oil-minimum shutdown flag, and after it the
        // parity flips: on/off at 15, 17, 19 and 21, alerts at 16, 18, 20 and 22.
        motor.addFlagRegion(MapaEnum.B2_FLAGS, 32);

        //TODO FLAG QUE LIGA O DESLIGA E AVISA ALERTA OU NAO AVISA USA EM LIMITADORES
        motor.addFlag(MapaEnum.B2_FLAG_LIMITADOR_RPM_LIG_DESLIG, MapaEnum.B2_FLAGS, 0);
        motor.addFlag(MapaEnum.B2_FLAG_ALERTA_LIMITADOR_RPM, MapaEnum.B2_FLAGS, 1);
        motor.addFlag(MapaEnum.B2_FLAG_LIMITADOR_MAP_LIG_DESIG, MapaEnum.B2_FLAGS, 2);
        motor.addFlag(MapaEnum.B2_FLAG_ALERTA_LIMITADOR_MAP, MapaEnum.B2_FLAGS, 3);
        motor.addFlag(MapaEnum.B2_FLAG_LIMITADOR_PONTO_IGN_LIG_DESLIG, MapaEnum.B2_FLAGS, 4);
        motor.addFlag(MapaEnum.B2_FLAG_ALERTA_LIMITADOR_PONTO_IGN, MapaEnum.B2_FLAGS,5);
        motor.addFlag(MapaEnum.B2_FLAG_LIMITADOR_TEMP_LIG_DESLIG, MapaEnum.B2_FLAGS, 6);
        motor.addFlag(MapaEnum.B2_FLAG_ALERTA_LIMITADOR_TEMP, MapaEnum.B2_FLAGS, 7);
        motor.addFlag(MapaEnum.B2_FLAG_LIMITADOR_OLEO_MAX_LIG_DESLIG, MapaEnum.B2_FLAGS, 8);
        motor.addFlag(MapaEnum.B2_FLAG_ALERTA_LIMITADOR_OLEO_MAX,  MapaEnum.B2_FLAGS, 9);
        motor.addFlag(MapaEnum.B2_FLAG_LIMITADOR_OLEO_MIN_LIG_DESLIG, MapaEnum.B2_FLAGS,10);
        motor.addFlag(MapaEnum.B2_FLAG_ALERTA_LIMITADOR_OLEO_MIN, MapaEnum.B2_FLAGS,11);
        motor.addFlag(MapaEnum.B2_FLAG_LIMITADOR_COMB_MIN_LIG_DESLIG, MapaEnum.B2_FLAGS, 12);
        motor.addFlag(MapaEnum.B2_FLAG_ALERTA_LIMITADOR_COMB_MIN, MapaEnum.B2_FLAGS, 13);
        //FLAG QUE APAGA O MOTOR
        motor.addFlagInt(MapaEnum.B2_FLAG_LIMITADOR_OLEO_MIN_APAGA_MOTOR, MapaEnum.B2_FLAGS, 14);
        motor.addFlag(MapaEnum.B2_FLAG_LIMITADOR_WOT_LIG_DESLIG, MapaEnum.B2_FLAGS, 15);
        motor.addFlag(MapaEnum.B2_FLAG_ALERTA_LIMITADOR_WOT,  MapaEnum.B2_FLAGS, 16);
        motor.addFlag(MapaEnum.B2_FLAG_LIMITADOR_VALET_LIG_DESLIG, MapaEnum.B2_FLAGS, 17);
        motor.addFlag(MapaEnum.B2_FLAG_ALERTA_LIMITADOR_VALET,  MapaEnum.B2_FLAGS, 18);
        motor.addFlag(MapaEnum.B2_FLAG_LIMITADOR_TEMP_AR_LIG_DESLIG, MapaEnum.B2_FLAGS, 19);
        motor.addFlag(MapaEnum.B2_FLAG_ALERTA_LIMITADOR_TEMP_AR,  MapaEnum.B2_FLAGS, 20);
        motor.addFlag(MapaEnum.B2_FLAG_LIMITADOR_EGT_MAX_LIG_DESLIG, MapaEnum.B2_FLAGS, 21);
        motor.addFlag(MapaEnum.B2_FLAG_ALERTA_LIMITADOR_EGT_MAX,  MapaEnum.B2_FLAGS, 22);

        motor.addInt8(MapaEnum.B2_CHECK_MAPA);
        // The running total must be 1536, three blocks of 512.
        if (motor.getSizeMapa() != 1536) {
            throw new RuntimeException("Bloco 2 tamanho incorreto (512 bytes)");
        }
    }

    /**
     * Lays out block 3, offsets 1536 to 2047, on the motor passed as old. It holds the datalogger
     * channel and trigger flags, the fuel-level calibration, B3_IGN_3D_2, B3_INJ_3D_B1,
     * B3_IGN_3D_3 and learning limits. It must end at the running total of 2048, the capacity
     * given to new MotorMapa.
     */
    private void criarBloco3(MotorMapa old) {

        // A 64-slot region where indices 0 to 57 are each assigned to one datalogger channel,
        // leaving 58 to 63 without a key.
        old.addFlagRegion(MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 64);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_SONDA, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 0);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_TPS, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 1);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_DWELL, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 2);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_BATERIA, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 3);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_OLEO, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 4);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_COMB, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 5);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_TEMP_AR, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 6);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_TEMP_MOTOR, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 7);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_AVANCO, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 8);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_MAP, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 9);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_RPM, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 10);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_TI_A, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 11);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_TI_B, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 12);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_DUTY_A, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 13);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_DUTY_B, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 14);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_BOOSTER_INTERNO, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 15);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_BOTAO_CORTE, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 16);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_BOTAO_BURNOUT, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 17);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_BOTAO_NITRO, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 18);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_WIDE_DIGITAL1, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 19);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_WIDE_DIGITAL2, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 20);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_WIDE_DIGITAL3, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 21);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_WIDE_DIGITAL4, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 22);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_WIDE_DIGITAL5, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 23);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_WIDE_DIGITAL6, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 24);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_WIDE_DIGITAL7, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 25);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_WIDE_DIGITAL8, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 26);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_POWERGEAR, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 27);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_TEMP_AGUA, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 28);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_TEMP_COMB, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 29);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_TEMP_COOLER, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 30);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_TEMP_OLEO, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 31);

        // offs 04
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_POWERBOOST, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 32);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_BOTAO_EMBREAGEM, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 33);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_ANTI_LAG_RALLY, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 34);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_TRACTION_DISTANCIA, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 35);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_TRACTION_COM_TRACAO, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 36);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_TRACTION_SEM_TRACAO, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 37);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_TRACTION_DESTRACIONAMENTO,  MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 38);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_TRACTION_INTENSIDADE, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 39);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_TRACTION_BOOST, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 40);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_CONTRAPRESSAO, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 41);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_PRESSAO_AUX_1, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 42);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_BOTAO_POWERSHIFT, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 43);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_BOTAO_AR_CONDICIONADO,MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 44);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_CORRECAO_SONDA, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 45);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_ROTACAO_AUXILIAR, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 46);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_SAIDAS_AUXILIARES, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 47);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_AVANCO_INJECAO, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 48);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_NIVEL_COMBUSTIVEL, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 49);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_EGT_1, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 50);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_EGT_2, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 51);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_EGT_3, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 52);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_EGT_4, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 53);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_EGT_5, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 54);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_EGT_6, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 55);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_EGT_7, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 56);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_CANAL_EGT_8, MapaEnum.B3_FLAGS_DATALOGGER_CANAIS, 57);

        //VAZIO DATALOGGER
        old.addMatriz8(MapaEnum.VAZIO, 8);

        //AVANÇO INJEÇÃO GRAUS
        old.addMatriz16(MapaEnum.B3_INJ_AVANCO_GRAUS,16,avancoInjecaoConverterInstance);

        // The fuel level calibration is five 16-bit voltage entries through
        // tensaoNivelCombConverter, followed by four 8-bit litre entries through
        // litrosCombConverter.
        old.addMatriz16(MapaEnum.B3_CALIB_NIVEL_COMBUSTIVEL_TENSAO,5,tensaoNivelCombConverter);

        //tensao convertida em litros
        old.addMatriz8(MapaEnum.B3_CALIB_NIVEL_COMBUSTIVEL_LITROS,4,litrosCombConverter);
        old.addInt8(MapaEnum.B3_CALIB_NIVEL_COMB_LITROS_PORCENTAGEM);
        old.addInt8(MapaEnum.B3_CALIB_NIVEL_COMB_VELOCIDADE);
        //configuraçoes de PULL UP
        old.addInt8(MapaEnum.B3_CALIB_NIVEL_COMB_PULL_UP,booleanConverterInstance);

        // Same overlay pattern with a single view: 63 VAZIO bytes are reserved and B3_IGN_3D_2 is
        // then laid over exactly those 63 bytes, so the datalogger settings after it land at the
        // same offset either way.
        int pos = old.getSizeMapa();
        old.addMatriz8(MapaEnum.VAZIO,63);
        old.setPos(pos);
        old.addMatriz8(MapaEnum.B3_IGN_3D_2,63,grausApmsConverterInstance);

        //CONFIGURACAO DATALOGGER
        old.addInt8(MapaEnum.B3_DATALOGGER_CONFIG_FREQUENCIA);
        //rpm de gatilho para iniciar
        old.addInt8(MapaEnum.B3_DATALOGGER_CONFIG_START_RPM_GATILHO, rpm100ConverterInstance);
        //tempo de pre datalog antes de finalizar
        old.addInt8(MapaEnum.B3_DATALOGGER_CONFIG_STOP_PRE_STAGE_TEMPO);
        //drop rpm para finalizar
        old.addInt8(MapaEnum.B3_DATALOGGER_CONFIG_STOP_RPM_GATILHO, rpm100ConverterInstance);
        //tempo permanencia rpm
        old.addInt8(MapaEnum.B3_DATALOGGER_CONFIG_STOP_RPM_TEMPO);
        //gatilho de pressão para iniciar
        old.addInt8(MapaEnum.B3_DATALOGGER_CONFIG_START_MAP_GATILHO, barConverterInstance);
        // Twenty padding bytes after the datalogger configuration keep the learning temperature
        // and battery limits at a fixed offset.
        old.addMatriz8(MapaEnum.VAZIO,20);
        // TEMPERATURAS DE APRENDIZADO
        old.addInt8(MapaEnum.B3_SONDA_APRENDIZADO_TEMP_AR_MIN, grausCelsiusConverterInstance);
        old.addInt8(MapaEnum.B3_SONDA_APRENDIZADO_TEMP_AR_MAX, grausCelsiusConverterInstance);
        old.addInt8(MapaEnum.B3_SONDA_APRENDIZADO_TEMP_MOTOR_MAX, grausCelsiusConverterInstance);
        // BATERIA
        old.addInt8(MapaEnum.B3_SONDA_APRENDIZADO_BAT_MIN,batVoltsConverterInstance);
        old.addInt8(MapaEnum.B3_SONDA_APRENDIZADO_BAT_MAX,batVoltsConverterInstance);
        old.addInt8(MapaEnum.B3_SONDA_APRENDIZADO_VELOCIDADE_MIN);

        // REDUCAO IGNICAO POPS AND BANGS
        old.addInt8(MapaEnum.B3_CUT_OFF_RAMPA_IGN_ENTRADA,int8NegativoConverter);
        old.addInt8(MapaEnum.B3_CUT_OFF_RAMPA_IGN_SAIDA_TPS_0);
        old.addInt8(MapaEnum.B3_CUT_OFF_RAMPA_IGN_SAIDA_TPS_50);
        old.addInt8(MapaEnum.B3_CUT_OFF_POPS_AND_BANGS_TPS);

        // Four and then sixteen VAZIO bytes close this stretch before the large reserved span
        // below.
        old.addMatriz8(MapaEnum.VAZIO,4);

        //VAZIO DATALOGGER END3
        old.addMatriz8(MapaEnum.VAZIO,16);


        // Reserves 302 bytes and rewinds. B3_INJ_3D_B1 takes 100 sixteen-bit entries (200 bytes)
        // and B3_IGN_3D_3 takes 102 bytes, together exactly 302.
        pos = old.getSizeMapa();
        old.addMatriz8(MapaEnum.VAZIO, 302);
        // Unlike the other overlays, entries after this rewind go past the reserved span:
        // B3_MAPA_PWM_TEMP_MOTOR and B3_CONFIG_WIDE_EGT start at the saved offset plus 302.
        old.setPos(pos);

        old.addMatriz16(MapaEnum.B3_INJ_3D_B1, 100);
        old.addMatriz8(MapaEnum.B3_IGN_3D_3, 102, grausApmsConverterInstance);
        old.addMatriz8(MapaEnum.B3_MAPA_PWM_TEMP_MOTOR, 10);
        old.addMatriz8(MapaEnum.B3_CONFIG_WIDE_EGT, 8);
        //definir quantidades de reduções em rpm para suavizar ou rapidez para corte
        old.addInt8(MapaEnum.B3_B1_INJ_AUX_CUT_OFF_SUAVIZAR_QUEDA_RPM);
        //tempo de enriquecimento da injecao depois do pre corte acabar
        old.addInt8(MapaEnum.B3_B1_INJ_AUX_CUT_OFF_ENRIQUECIMENTO_RETORNO);
        //REDUCAO AIR POPS&BANGS
        old.addInt8(MapaEnum.B3_B1_INJ_AUX_CUT_OFF_POPS_BANGS_AR);

        //flags dedicadas bit a bit
        old.addFlagRegion(MapaEnum.B3_FLAGS, 32);

        //datalogger to start
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_START_CORTE_LIG_DESLIG, MapaEnum.B3_FLAGS, 0);
        // Only indices 0 to 5 of the 32-slot B3_FLAGS region are assigned.
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_START_RPM_LIG_DESLIG, MapaEnum.B3_FLAGS, 1);

        //datalogger to finish
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_STOP_PRE_STAGE_LIG_DESLIG, MapaEnum.B3_FLAGS, 2);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_STOP_RPM_LIG_DESLIG, MapaEnum.B3_FLAGS, 3);
        //datalogger adicional gatilhos
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_START_BURNOUT_LIG_DESLIG, MapaEnum.B3_FLAGS, 4);
        old.addFlag(MapaEnum.B3_FLAG_DATALOGGER_START_MAP_LIG_DESLIG, MapaEnum.B3_FLAGS, 5);

        // Last entry of the whole map; criarInstancia writes the block 3 marker into it.
        old.addInt8(MapaEnum.B3_CHECK_MAPA);
        // This final check equals the capacity passed to new MotorMapa(2048), so once all four
        // checks pass, the layout fills the map exactly.
        if (old.getSizeMapa() != 2048) {
            throw new RuntimeException("Bloco 3 tamanho incorreto (512 bytes)");
        }
    }
}
