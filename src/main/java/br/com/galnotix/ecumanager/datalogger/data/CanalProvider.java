/*
 * Keeps one process-wide catalogue of datalogger channels (Canal) and a separate ordered list of
 * their ids. Both are loaded from the recording configuration file and then topped up with
 * built-in factory defaults. On first getInstance the stored channels and order are read, every
 * factory channel whose id is absent is added, and every absent id is appended to the order.
 * Callers get copies through procurar, write edits back through atualizarCanais, which saves both
 * lists to the file and bumps a version counter, and move channels with alterarOrdem. ordenar
 * applies the same order to lists of DataCanal.
 */
package br.com.galnotix.ecumanager.datalogger.data;

import br.com.galnotix.ecumanager.data.enuns.DataloggerEnum;
import br.com.galnotix.ecumanager.datalogger.arquivo.config.ArquivoConfigDatalogger;
import br.com.galnotix.ecumanager.datalogger.arquivo.config.ArquivoConfigDataloggerGravacao;
import br.com.galnotix.ecumanager.datalogger.converter.IDataloggerConverter;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import java.awt.Color;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.beanutils.BeanUtils;

public class CanalProvider {
	
	/**
	 * Change counter that starts at 1 and grows by one on each non-empty atualizarCanais call,
	 * whether or not the file is read or saved. Callers can compare it to tell that the channel
	 * set changed.
	 */
	private int versao = 1;
	
	/**
	 * Created lazily by getInstance on first use and never replaced afterwards.
	 */
	private static CanalProvider instance;
	/**
	 * Held here only for callers through the getter and setter. Nothing else in this class reads
	 * it.
	 */
	private Log logAtual = null;	
	
	/**
	 * Replaced wholesale by the list read from the configuration file. After that it is mutated in
	 * place by the fill, restore and update methods. Lookups match by id and use the first match.
	 */
	private List<Canal> canais = new ArrayList<Canal>();
	/**
	 * Display order as channel ids. It is final, so it is only ever cleared and refilled, never
	 * reassigned. Ids with no channel may stay in it, and channels whose id is absent are placed
	 * after all listed ones by ordenar and ordernar.
	 */
	private final List<Integer> ordem = new ArrayList<>();			
	
	/**
	 * Any failure while reading the file is logged and swallowed. Construction then continues with
	 * whatever lists were assigned before the failure, for example an empty order.
	 */
	private CanalProvider() {
		try {
			ArquivoConfigDatalogger arqConfig = new ArquivoConfigDataloggerGravacao().lerArquivo();
			canais = arqConfig.getCanais();			
			ordem.addAll(arqConfig.getOrdemCanais());
			// Runs before the factory fill, so NIVEL_CORTE lands right after CORTES instead of at
			// the end of an order loaded from an older file. If reading fails this step is
			// skipped, and the fill's own sequence already lists NIVEL_CORTE directly after
			// CORTES.
			inserirSeNovo(DataloggerEnum.H_POWERGEAR_NIVEL_CORTE.getValue(), DataloggerEnum.H_POWERGEAR_CORTES.getValue());			
		} catch (Exception e) {
			TrataErro.gravarLog(e);
		}		
		// With true, only missing channels are added and only missing ids are appended. Settings
		// read from the file are kept as they are.
		preencherPadraoFabrica(true);
	}
	
	/**
	 * Puts idCanal right after idCanalPai when idCanal is absent from the order, or at the end if
	 * the parent is also absent. Example: with the order [5, 9, 3] and 9 as parent, index 1 is
	 * found and the new id is inserted at 2, giving [5, 9, id, 3]. An id already present keeps its
	 * place.
	 */
	private void inserirSeNovo(int idCanal, int idCanalPai) {
		if (!ordem.contains(idCanal)) {
			int idx = ordem.indexOf(idCanalPai);
			if (idx != -1) {				
				ordem.add(idx+1, idCanal);
			} else {
				ordem.add(idCanal);
			}
		}
	}
	
	/**
	 * Not synchronized. The first call reads the configuration file and builds the defaults, so
	 * that first call carries the I/O cost.
	 */
	public static CanalProvider getInstance() {
		if (instance == null) {
			instance = new CanalProvider();
		}
		return instance;
	}
	
	/**
	 * Same as the two-argument form with creation on, so this never returns null.
	 */
	public Canal procurar(int id) {
		return procurar(id, true);
	}
	
	/**
	 * Looks up the first channel with this id. When there is none it either returns null or builds
	 * a placeholder, depending on the flag. The placeholder is enabled, black, has line width 1,
	 * auto ranges on and every bound zero. Id 42 gets the description "Canal 42". The placeholder
	 * is not added to canais; it is stored only if later passed to atualizarCanais.
	 */
	public Canal procurar(int id, boolean inserirCanalInexistente) {
		Canal canal;
		Optional<Canal> pesquisaCanal = canais.stream().filter(c -> c.getId() == id).findFirst();				
		if (pesquisaCanal.isPresent()) {
			canal = pesquisaCanal.get();
		} else {
		    if (!inserirCanalInexistente) return null;
			canal = new Canal();
			canal.setHabilitado(true);
			canal.setId(id);
			canal.setDescricao(String.format("Canal %d", id));
			canal.setCor(Color.BLACK);			
			canal.setEspessuraLinha(1);
			canal.setRangeMin(0);
			canal.setRangeMax(0);
			canal.setAutoRangeMin(true);
			canal.setAutoRangeMax(true);
			canal.setFatorMin(0);
			canal.setFatorMax(0);			
		}		
		
		// Copies the bean through its properties using Commons BeanUtils. Edits by the caller then
		// stay off the stored instance until the copy is handed to atualizarCanais.
		try {
			canal = (Canal) BeanUtils.cloneBean(canal);
		} catch (IllegalAccessException | InstantiationException
				| NoSuchMethodException | InvocationTargetException e) {			
			// If cloning throws, the stack trace is printed and the found or built object is
			// returned as is.
			e.printStackTrace();
		}
		
		return canal;
	}	

	/**
	 * Clearing the order first lets the fill rebuild it in factory sequence. With false, every
	 * factory channel replaces its stored one and is re-appended. Only memory changes here; this
	 * method writes nothing to the file.
	 */
	public void restaurarPadraoFabrica() {
		ordem.clear();
		preencherPadraoFabrica(false);		
	}
	
	/**
	 * Drops the first channel with this id and refills only what is missing, so just that factory
	 * channel returns, appended at the end of canais. Its position in the order is untouched. The
	 * result is a copy from procurar; for an id with no factory entry that copy is a placeholder.
	 */
	public Canal restaurarPadraoFabrica(int id) {
		for (int i = 0; i < canais.size(); i++) {
			if (canais.get(i).getId() == id) {
				canais.remove(i);
				break;
			}
		}
		preencherPadraoFabrica(true);		
		return procurar(id);
	}	
	
	/**
	 * Lists every built-in channel in a fixed sequence, which is also the order ids get when the
	 * order list is empty. Each entry builds its Canal, its label and any converted value even
	 * when it is not added. In restore mode (false) each entry first removes the stored channel
	 * with that id.
	 */
	private void preencherPadraoFabrica(boolean onlyAusentes) {
		
		// SONDA LAMBDA		
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_SONDA_NARROW.getValue(), true, R.get("datalogger.h_sonda_narrow"), "mV", "#,##0", new Color(153, 29, 249), 1f, true, 0, 1200, false, false, 0f, 0f, null));
		// Every wide-band entry in this group passes the same fixed arguments as the digital ones
		// below; they differ only in id and label key.
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_SONDA_WIDE.getValue(), true, R.get("datalogger.h_sonda_wide"), "λ", "#,##0.00", new Color(153, 29, 249), 1f, false, 0f, 2f, false, false, 0f, 0f, null));
		
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_WIDE_DIGITAL1.getValue(), true, R.get("datalogger.h_wide_digital1"), "λ", "#,##0.00", new Color(153, 29, 249), 1f, false, 0f, 2f, false, false, 0f, 0f, null));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_WIDE_DIGITAL2.getValue(), true, R.get("datalogger.h_wide_digital2"), "λ", "#,##0.00", new Color(153, 29, 249), 1f, false, 0f, 2f, false, false, 0f, 0f, null));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_WIDE_DIGITAL3.getValue(), true, R.get("datalogger.h_wide_digital3"), "λ", "#,##0.00", new Color(153, 29, 249), 1f, false, 0f, 2f, false, false, 0f, 0f, null));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_WIDE_DIGITAL4.getValue(), true, R.get("datalogger.h_wide_digital4"), "λ", "#,##0.00", new Color(153, 29, 249), 1f, false, 0f, 2f, false, false, 0f, 0f, null));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_WIDE_DIGITAL5.getValue(), true, R.get("datalogger.h_wide_digital5"), "λ", "#,##0.00", new Color(153, 29, 249), 1f, false, 0f, 2f, false, false, 0f, 0f, null));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_WIDE_DIGITAL6.getValue(), true, R.get("datalogger.h_wide_digital6"), "λ", "#,##0.00", new Color(153, 29, 249), 1f, false, 0f, 2f, false, false, 0f, 0f, null));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_WIDE_DIGITAL7.getValue(), true, R.get("datalogger.h_wide_digital7"), "λ", "#,##0.00", new Color(153, 29, 249), 1f, false, 0f, 2f, false, false, 0f, 0f, null));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_WIDE_DIGITAL8.getValue(), true, R.get("datalogger.h_wide_digital8"), "λ", "#,##0.00", new Color(153, 29, 249), 1f, false, 0f, 2f, false, false, 0f, 0f, null));
		
		// The objective channels reuse the narrow and wide argument patterns above, with a
		// different colour.
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_CORRECAO_SONDA_OBJETIVO_NARROW.getValue(), true, R.get("datalogger.h_correcao_sonda_objetivo_narrow"), "mV", "#,##0",	new Color(100,1,99), 1f, true, 0, 1200, false, false, 0f, 0f, null));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_CORRECAO_SONDA_OBJETIVO_WIDE.getValue(), true, R.get("datalogger.h_correcao_sonda_objetivo_wide"), "λ", "#,##0.00", new Color(100,1,99), 1f, false, 0f, 2f, false, false, 0f, 0f, null));
		// The format string is a DecimalFormat pattern with a positive and a negative subpattern
		// separated by the semicolon.
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_CORRECAO_SONDA_FATOR.getValue(), true, R.get("datalogger.h_correcao_sonda_fator"), "%", "+#0.0;-#", new Color(51,1,50), 1f, false, 0f, 100, false, false, 0f, 0f, null));
		
		// CORRECAO SONDA LAMBDA
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_CORRECAO_SONDA_FATOR_1.getValue(), true, R.get("datalogger.h_correcao_sonda_fator_1"), "%", "+#0.0;-#", new Color(101,1,100), 1f, false, 0f, 100, false, false, 0f, 0f, null));
		// The numbered correction factors share the unit, format and bounds of the plain factor
		// above; only the colour differs.
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_CORRECAO_SONDA_FATOR_2.getValue(), true, R.get("datalogger.h_correcao_sonda_fator_2"), "%", "+#0.0;-#", new Color(81,1,80), 1f, false, 0f, 100, false, false, 0f, 0f, null));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_CORRECAO_SONDA_FATOR_3.getValue(), true, R.get("datalogger.h_correcao_sonda_fator_3"), "%", "+#0.0;-#", new Color(53,9,68), 1f, false, 0f, 100, false, false, 0f, 0f, null));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_CORRECAO_SONDA_FATOR_4.getValue(), true, R.get("datalogger.h_correcao_sonda_fator_4"), "%", "+#0.0;-#", new Color(49,5,71), 1f, false, 0f, 100, false, false, 0f, 0f, null));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_CORRECAO_SONDA_FATOR_5.getValue(), true, R.get("datalogger.h_correcao_sonda_fator_5"), "%", "+#0.0;-#", new Color(46,15,81), 1f, false, 0f, 100, false, false, 0f, 0f, null));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_CORRECAO_SONDA_LEARN.getValue(), true, R.get("datalogger.h_correcao_sonda_learn"), "", "#,##0", new Color(152,51,101), 1f, true, 0, 1, true, true, 0f, 0f, null));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_CORRECAO_SONDA_MEMORY.getValue(), true, R.get("datalogger.h_correcao_sonda_memory"), "%", "#,##0.0",	new Color(203,102,152), 1f, false, 0f, 255, false, false, 0f, 0f, null));
		
		// TEMPERATURA DE GAS DE ESCAPE
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_EGT_1.getValue(), true, R.get("datalogger.h_egt1"), "°C", "#,##0", new Color(249,33,34), 1f, true, 0, 1550, false, false, 0f, 0f, 1501f));
		// The EGT entries pass the literal 1501f as the last constructor argument, where most
		// other entries pass null or a converted value.
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_EGT_2.getValue(), true, R.get("datalogger.h_egt2"), "°C", "#,##0", new Color(249,33,34), 1f, true, 0, 1550, false, false, 0f, 0f, 1501f));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_EGT_3.getValue(), true, R.get("datalogger.h_egt3"), "°C", "#,##0", new Color(249,33,34), 1f, true, 0, 1550, false, false, 0f, 0f, 1501f));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_EGT_4.getValue(), true, R.get("datalogger.h_egt4"), "°C", "#,##0", new Color(249,33,34), 1f, true, 0, 1550, false, false, 0f, 0f, 1501f));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_EGT_5.getValue(), true, R.get("datalogger.h_egt5"), "°C", "#,##0", new Color(249,33,34), 1f, true, 0, 1550, false, false, 0f, 0f, 1501f));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_EGT_6.getValue(), true, R.get("datalogger.h_egt6"), "°C", "#,##0", new Color(249,33,34), 1f, true, 0, 1550, false, false, 0f, 0f, 1501f));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_EGT_7.getValue(), true, R.get("datalogger.h_egt7"), "°C", "#,##0", new Color(249,33,34), 1f, true, 0, 1550, false, false, 0f, 0f, 1501f));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_EGT_8.getValue(), true, R.get("datalogger.h_egt8"), "°C", "#,##0", new Color(249,33,34), 1f, true, 0, 1550, false, false, 0f, 0f, 1501f));
		
		// RUNTIME
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_RPM.getValue(), true, R.get("datalogger.h_rpm"), "rpm", "#,##0", new Color(21,203,69), 1f, true, 0, 8000, false, false, 0f, 0f, null));
		// This entry uses -1 as its lower bound, where most entries start at zero.
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_MAP.getValue(), true, R.get("datalogger.h_map"), "bar", "#,##0.00", new Color(253,0,23), 1f, false, -1, 6, false, true, 0f, 0f, null));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_TPS.getValue(), true, R.get("datalogger.h_tps"), "%", "#,##0.0", new Color(21,32,249), 1f, false, 0, 100, false, false, 0f, 0f, null));
		// Uses the same label key as the TPS entry above, and its last argument is converted from
		// two bytes instead of one.
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_TPS_LOHI.getValue(), true, R.get("datalogger.h_tps"), "%", "#,##0.0", new Color(21,32,249), 1f, false, 0, 100, false, false, 0f, 0f, getConverterDesconectado(DataloggerEnum.H_TPS_LOHI, 255, 255)));
		
		// The last argument comes from the converter registered for this channel, applied to one
		// byte built from 255.
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_TEMP_MOTOR.getValue(), true, R.get("datalogger.h_temp_motor"), "°C", "#,##0", new Color(153,60,249), 1f, true, 10, 120, false, false, 0f, 0f, getConverterDesconectado(DataloggerEnum.H_TEMP_MOTOR, 255)));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_TEMP_AR.getValue(), true, R.get("datalogger.h_temp_ar"), "°C", "#,##0", new Color(204,105,250), 1f, true, 0, 90, false, false, 0f, 0f, getConverterDesconectado(DataloggerEnum.H_TEMP_AR, 255)));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_OLEO.getValue(), true, R.get("datalogger.h_oleo"), "bar", "#,##0.00", new Color(101,50,9), 1f, false, 0, 10, false, false, 0f, 0f, getConverterDesconectado(DataloggerEnum.H_OLEO, 255)));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_COMB.getValue(), true, R.get("datalogger.h_comb"), "bar", "#,##0.00", new Color(54,153,105), 1f, false, 0, 7, false, false, 0f, 0f, getConverterDesconectado(DataloggerEnum.H_COMB, 255)));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_CONTRAPRESSAO.getValue(), true, R.get("datalogger.h_contrapressao"), "bar", "#,##0.00", new Color(25,51,5), 1f, false, 0, 4, false, false, 0f, 0f, getConverterDesconectado(DataloggerEnum.H_CONTRAPRESSAO, 255)));
		// Each converter call here runs during every fill, including restore mode. It therefore
		// needs a converter registered for that id and byte count.
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_PRESSAO_AUX_1.getValue(), true, R.get("datalogger.h_pressao_aux_1"), "bar", "#,##0.00", new Color(154,254,80), 1f, false, 0, 17, false, false, 0f, 0f, getConverterDesconectado(DataloggerEnum.H_PRESSAO_AUX_1, 255)));
		
		// GERAL - BOTOES 
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_BOTAO_CORTE.getValue(), true, R.get("datalogger.h_botao_corte"), "", "#,##0", new Color(5,102,18), 1f, true, -10, 2, false, false, 1f, 0f, null));
		// In this block the signed lower bounds differ for each entry, so their curves do not
		// start from the same value.
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_MODO_BURNOUT.getValue(), true, R.get("datalogger.h_modo_burnout"), "", "#,##0", new Color(30,254,115), 1f, true, -9, 3, false, false, 0f, 0f, null));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_BOTAO_NITRO.getValue(), true, R.get("datalogger.h_botao_nitro"), "", "#,##0", new Color(18,153,152), 1f, true, -8, 4, false, false, 1f, 0f, null));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_BOTAO_AR_CONDICIONADO.getValue(), true, R.get("datalogger.h_botao_ar_condicionado"), "", "#,##0", new Color(8,14,149), 1f, true, -6, 6, false, false, 1f, 0f, null));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_BOTAO_POWERSHIFT.getValue(), true, R.get("datalogger.h_botao_powershift"), "", "#,##0", new Color(18,105,200), 1f, true, -7, 5, false, false, 0f, 0f, null));
		// This entry sets both the booleans after the bounds to true, as do several on/off and
		// counter channels further down.
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_BOOSTER_INTERNO.getValue(), true, R.get("datalogger.h_booster_interno"), "", "#,##0", new Color(28,205,203), 1f, true, 0, 1, true, true, 0f, 0f, null));		
		
		// The unit string is stored as written; only the label comes from the translation lookup.
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_AVANCO.getValue(), true, R.get("datalogger.h_avanco"), "°APMS", "#,##0.00", new Color(253,151,42), 1f, false, 0, 25, false, false, 0f, 0f, null));
		// The pattern "#0" prints whole numbers without grouping separators.
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_MOTIVO_CORTE.getValue(), true, R.get("datalogger.h_motivocorte"), "", "#0", new Color(71,67,67), 1f, true, 0, 50, false, false, 0f, 0f, null));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_DWELL.getValue(), true, R.get("datalogger.h_dwell"), "ms", "#,##0.00", new Color(128,128,128), 1f, false, 0, 5, false, false, 0f, 0f, null));
		
		// GERAL - INJETORES
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_TI_A.getValue(), true, R.get("datalogger.h_ti_a"), "ms", "#,##0.000", new Color(254,202,53), 1f, false, 0, 12, false, true, 0f, 0f, null));
		// The per-cylinder entries keep the group's bounds and vary only by colour.
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_TI_A_CIL_1.getValue(), true, R.get("datalogger.h_ti_a_cil_1"), "ms", "#,##0.000", new Color(254,202,53), 1f, false, 0, 12, false, false, 0f, 0f, null));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_TI_A_CIL_2.getValue(), true, R.get("datalogger.h_ti_a_cil_2"), "ms", "#,##0.000", new Color(213,167,54), 1f, false, 0, 12, false, false, 0f, 0f, null));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_TI_A_CIL_3.getValue(), true, R.get("datalogger.h_ti_a_cil_3"), "ms", "#,##0.000", new Color(183,140,44), 1f, false, 0, 12, false, false, 0f, 0f, null));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_TI_A_CIL_4.getValue(), true, R.get("datalogger.h_ti_a_cil_4"), "ms", "#,##0.000", new Color(165,130,36), 1f, false, 0, 12, false, false, 0f, 0f, null));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_TI_A_CIL_5.getValue(), true, R.get("datalogger.h_ti_a_cil_5"), "ms", "#,##0.000", new Color(137,102,35), 1f, false, 0, 12, false, false, 0f, 0f, null));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_DUTY_A.getValue(), true, R.get("datalogger.h_duty_a"), "%", "#,##0.0", new Color(216,216,54), 1f, false, 0, 100, false, false, 0f, 0f, null));
		// Shares the label key with the duty entry above.
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_DUTY_A_LOHI.getValue(), true, R.get("datalogger.h_duty_a"), "%", "#,##0.0", new Color(216,216,54), 1f, false, 0, 100, false, false, 0f, 0f, null));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_DUTY_A_CIL_1.getValue(), true, R.get("datalogger.h_duty_a_cil_1"), "%", "#,##0.0", new Color(216,216,54), 1f, false, 0, 100, false, false, 0f, 0f, null));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_DUTY_A_CIL_2.getValue(), true, R.get("datalogger.h_duty_a_cil_2"), "%", "#,##0.0", new Color(202,155,55), 1f, false, 0, 100, false, false, 0f, 0f, null));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_DUTY_A_CIL_3.getValue(), true, R.get("datalogger.h_duty_a_cil_3"), "%", "#,##0.0", new Color(202,171,91), 1f, false, 0, 100, false, false, 0f, 0f, null));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_DUTY_A_CIL_4.getValue(), true, R.get("datalogger.h_duty_a_cil_4"), "%", "#,##0.0", new Color(202,149,124), 1f, false, 0, 100, false, false, 0f, 0f, null));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_DUTY_A_CIL_5.getValue(), true, R.get("datalogger.h_duty_a_cil_5"), "%", "#,##0.0", new Color(202,113,28), 1f, false, 0, 100, false, false, 0f, 0f, null));
		
		// The B bank mirrors the A bank's time and duty bounds, but with one shared channel
		// instead of per-cylinder ones.
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_TI_B.getValue(), true, R.get("datalogger.h_ti_b"), "ms", "#,##0.000", new Color(253,99,32), 1f, false, 0, 12, false, true, 0f, 0f, null));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_DUTY_B.getValue(), true, R.get("datalogger.h_duty_b"), "%", "#,##0.0", new Color(202,47,19), 1f, false, 0, 100, false, false, 0f, 0f, null));
		// Shares the label key with the duty B entry above, matching the A bank's pair.
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_DUTY_B_LOHI.getValue(), true, R.get("datalogger.h_duty_b"), "%", "#,##0.0", new Color(202,47,19), 1f, false, 0, 100, false, false, 0f, 0f, null));
		
		// INJEÇÃO
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_INJ_AVANCO.getValue(), true, R.get("datalogger.h_inj_avanco"), "ºAPMS", "#,##0.0", new Color(61,85,128), 1f, false, 200, 400, false, false, 0f, 0f, getConverterDesconectado(DataloggerEnum.H_INJ_AVANCO, 255, 255)));

		// BATERIA
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_BATERIA.getValue(), true, R.get("datalogger.h_bateria"), "Volts", "#,##0.0", new Color(25,51,5), 1f, false, 7, 18, false, false, 0f, 0f, getConverterDesconectado(DataloggerEnum.H_BATERIA, 0)));		
				
		// ROTACAO AUX
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_ROTACAO_AUXILIAR.getValue(), true, R.get("datalogger.h_rotacao_auxiliar"), "rpm", "#,##0", new Color(2,51,27), 1f, true, 0, 8500, false, false, 0f, 0f, null));
		// On/off style entry with bounds 0 and 1 and both booleans true, as for the internal
		// booster.
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_ANTI_LAG_RALLY.getValue(), true, R.get("datalogger.h_anti_lag_rally"), "", "#,##0", new Color(59,155,251), 1f, true, 0, 1, true, true, 0f, 0f, null));
						
		// BOOST
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_BOOST_OBJETIVO.getValue(), true, R.get("datalogger.h_boost_objetivo"), "bar", "#,##0.00", new Color(61,61,61), 1f, false, 0, 5, false, false, 0f, 0f, null));
		// The legacy and current wastegate channels share one label key and the same settings;
		// only their ids differ.
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_POWERBOOST_WASTEGATE_LEGACY.getValue(), true, R.get("datalogger.h_powerboost_wastegate"), "bar", "#,##0.00", new Color(153,153,153), 1f, false, 0, 5, false, false, 0f, 0f, null));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_BOOST_WASTEGATE.getValue(), true, R.get("datalogger.h_powerboost_wastegate"), "bar", "#,##0.00", new Color(153,153,153), 1f, false, 0, 5, false, false, 0f, 0f, null));
		// Integer stage channel with bounds 0 to 4 and both booleans true.
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_POWERBOOST_ESTAGIO.getValue(), true, R.get("datalogger.h_powerboost_estagio"), "", "#,##0", new Color(8,120,46), 1f, true, 0, 4, true, true, 0f, 0f, null));
		
		// The signed lower bounds here follow the same pattern as the button block above.
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_POWERBOOST_MAIS.getValue(), true, R.get("datalogger.h_powerboost_mais"), "", "#,##0", new Color(103,21,199), 1f, true, -4, 8, false, false, 1f, 0f, null));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_POWERBOOST_MENOS.getValue(), true, R.get("datalogger.h_powerboost_menos"), "", "#,##0", new Color(24,107,250), 1f, true, -3, 9, false, false, 0f, 0f, null));
		
		// POWERGEAR
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_POWERGEAR_TENSAO.getValue(), true, R.get("datalogger.h_powergear_tensao"), "Volts", "#,##0.00", new Color(104,30,249), 1f, false, 0, 5, false, false, 0f, 0f, null));
		// Symmetric bounds of -125 to 125.
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_POWERGEAR_FORCA.getValue(), true, R.get("datalogger.h_powergear_forca"), "", "#,##0", new Color(104,30,249), 1f, true, -125, 125, false, false, 0f, 0f, null));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_POWERGEAR_TROCAS.getValue(), true, R.get("datalogger.h_powergear_trocas"), "", "#,##0", new Color(254,104,251), 1f, true, 0, 16000, true, true, 0f, 0f, null));
		// Listed directly before NIVEL_CORTE, the sequence the constructor also enforces for
		// orders loaded from file.
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_POWERGEAR_CORTES.getValue(), true, R.get("datalogger.h_powergear_cortes"), "", "#,##0", new Color(253,99,32), 1f, true, 0, 16000, true, true, 0f, 0f, null));
		// Placed after CORTES so that an empty order gets the same adjacency that inserirSeNovo
		// creates.
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_POWERGEAR_NIVEL_CORTE.getValue(), true, R.get("datalogger.h_powergear_nivel_corte"), "nível", "#,##0", new Color(255,121,121), 1f, true, -1, 22, false, false, 0f, 0f, null));
		
		// TRACTION
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_TRACTION_DISTANCIA.getValue(), true, R.get("datalogger.h_traction_distancia"), "m", "#,##0.0", new Color(102,152,33), 1f, false, 0, 0, true, true, 0f, 0f, null));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_TRACTION_COM_TRACAO.getValue(), true, R.get("datalogger.h_traction_com_tracao"), "km/h", "#,##0.0", new Color(57,61,249), 1f, false, 0, 100, false, true, 0f, 0f, null));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_TRACTION_SEM_TRACAO.getValue(), true, R.get("datalogger.h_traction_sem_tracao"), "km/h", "#,##0.0", new Color(104,106,250), 1f, false, 0, 100, false, true, 0f, 0f, null));
		
		// The legacy and current entries share a label key, but differ in format and bounds.
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_TRACTION_DESTRACIONAMENTO_LEGACY.getValue(), true, R.get("datalogger.h_traction_destracionamento"), "%", "#,##0", new Color(202,0,16), 1f, false, 0, 100, false, false, 0f, 0f, null));
		// Wider signed range of -50 to 500, with one decimal place.
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_TRACTION_DESTRACIONAMENTO.getValue(), true, R.get("datalogger.h_traction_destracionamento"), "%", "#,##0.0", new Color(202,0,16), 1f, false, -50, 500, false, false, 0f, 0f, null));

		// Signed range -2 to 7; the boolean before the bounds is false here, unlike the other
		// stage entries.
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_TRACTION_ESTAGIO.getValue(), true, R.get("datalogger.h_traction_estagio"), "", "#,##0", new Color(21,83,41), 1f, false, -2, 7, false, false, 0f, 0f, null));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_TRACTION_RPM_LIMITE.getValue(), true, R.get("datalogger.h_traction_rpmlimite"), "rpm", "#,##0", new Color(24,140,81), 1f, false, 0, 8000, false, false, 0f, 0f, null));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_TRACTION_RETARDO_IGN.getValue(), true, R.get("datalogger.h_traction_retardo_ign"), "°APMS", "#,##0.00", new Color(202,47,19), 1f, true, -2, 50, false, false, 0f, 0f, null));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_TRACTION_NIVEL_CORTE.getValue(), true, R.get("datalogger.h_traction_nivel_corte"), "nível", "#,##0", new Color(5,102,18), 1f, true, -1, 15, false, false, 0f, 0f, null));
		// Signed range of -1 to 2 in bar.
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_TRACTION_BOOST.getValue(), true, R.get("datalogger.h_traction_boost"), "bar", "#,##0.00", new Color(59,155,251), 1f, false, -1, 2, false, false, 0f, 0f, null));
		
		// GERAL
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_TRANSMISSAO.getValue(), true, R.get("datalogger.h_traction_transmissao"), "", "#,##0.000", new Color(5,5,5), 1f, false, 0, 0.2f, false, false, 0f, 0f, null));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_MARCHA_ATUAL.getValue(), true, R.get("datalogger.h_marcha_atual"), "", "#0", new Color(75,75,58), 1f, true, 0, 7, false, false, 0f, 0f, null));
		// Same signed-bound pattern as the buttons, with -5 to 7.
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_BOTAO_EMBREAGEM.getValue(), true, R.get("datalogger.h_botao_embreagem"), "", "#,##0", new Color(204,254,64), 1f, true, -5, 7, false, false, 0f, 0f, null));
		
		//CANAIS DE TEMPERATURA
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_TEMP_AGUA.getValue(), true, R.get("datalogger.h_temp_agua"), "°C", "#,##0.00", new Color(13,103,151), 1f, false, 0, 200, true, true, 0f, 0f, getConverterDesconectado(DataloggerEnum.H_TEMP_AGUA, 255)));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_TEMP_COMB.getValue(), true, R.get("datalogger.h_temp_comb"), "°C", "#,##0.00", new Color(254,202,53), 1f, false, 0, 200, true, true, 0f, 0f, getConverterDesconectado(DataloggerEnum.H_TEMP_COMB, 255)));
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_TEMP_COOLER.getValue(), true, R.get("datalogger.h_temp_cooler"), "°C", "#,##0.00", new Color(38,255,254), 1f, false, 0, 200, true, true, 0f, 0f, getConverterDesconectado(DataloggerEnum.H_TEMP_COOLER, 255)));
		// The four temperature channels share bounds 0 to 200 and differ only in id, label, colour
		// and converter lookup.
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_TEMP_OLEO.getValue(), true, R.get("datalogger.h_temp_oleo"), "°C", "#,##0.00", new Color(152,101,23), 1f, false, 0, 200, true, true, 0f, 0f, getConverterDesconectado(DataloggerEnum.H_TEMP_OLEO, 255)));
				
		//NÍVEL DE COMBUSTÍVEL
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_NIVEL_COMB_LITROS.getValue(), true, R.get("datalogger.h_nivel_combustivel"), "litros", "#,##0.0", new Color(24,140,81), 1f, true, 0, 60, false, true, 0f, 0f, null));
		// Same label as the litre entry above, with a 0 to 100 bound.
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_NIVEL_COMB_PORCENTAGEM.getValue(), true, R.get("datalogger.h_nivel_combustivel"), "%", "#,##0.0", new Color(24,140,81), 1f, true, 0, 100, false, true, 0f, 0f, null));		
		
		//BOMBA DE COMBUSTÍVEL 
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_BOMBA_COMBUSTIVEL.getValue(), true, R.get("datalogger.h_bomba_combustivel"), "", "#,##0", new Color(13,152,32), 1f, true, -15, 2, false, false, 0f, 0f, null));
		
		// VENTOINHA DO MOTOR 
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_VENTOINHA_MOTOR.getValue(), true, R.get("datalogger.h_ventoinha_motor"), "", "#,##0", new Color(18,153,152), 1f, true, -14, 3, false, false, 0f, 0f, null));

		// PWM DE BOOST 
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_BOOST_PWM.getValue(), true, R.get("datalogger.h_boost_pwm"), "%", "#,##0", new Color(18,105,200), 1f, true, 0, 100, false, false, 0f, 0f, null));
		
		// SHIFT LIGHT
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_SHIFT_LIGHT.getValue(), true, R.get("datalogger.h_shift_light"), "", "#,##0", new Color(253,45,25), 1f, true, -13, 4, false, false, 0f, 0f, null));
		
		// SHIFT STAGE
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_SHIFT_STAGE.getValue(), true, R.get("datalogger.h_shift_stage"), "", "#,##0", new Color(202,0,16), 1f, true, -12, 5, false, false, 0f, 0f, null));		
		
		// COMANDO VARIÁVEL
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_COMANDO_VARIAVEL.getValue(), true, R.get("datalogger.h_comando_variavel"), "", "#,##0", new Color(102,102,102), 1f, true, -11, 6, false, false, 0f, 0f, null));
		
		// SOLENOIDE LENTA
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_SOLENOIDE_LENTA.getValue(), true, R.get("datalogger.h_solenoide_lenta"), "", "#,##0", new Color(28,205,203), 1f, true, -10, 7, false, false, 0f, 0f, null));
				
		// SOLENOIDE LENTA PWM
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_SOLENOIDE_LENTA_PWM.getValue(), true, R.get("datalogger.h_solenoide_lenta_pwm"), "%", "#,##0", new Color(104,203,47), 1f, true, 0, 100, false, false, 0f, 0f, null));
				
		// EMBREAGEM AR
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_EMBREAGEM_AR.getValue(), true, R.get("datalogger.h_embreagem_ar"), "", "#,##0", new Color(59,155,251), 1f, true, -9, 8, false, false, 0f, 0f, null));
				
		// VENTOINHA DO AR
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_VENTOINHA_AR.getValue(), true, R.get("datalogger.h_ventoinha_ar"), "", "#,##0", new Color(18,105,200), 1f, true, -8, 9, false, false, 0f, 0f, null));
				
		// PRESSURE STAGE
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_PRESSURE_STAGE.getValue(), true, R.get("datalogger.h_pressure_stage"), "", "#,##0", new Color(253,99,32), 1f, true, -7, 10, false, false, 0f, 0f, null));
		
		// BOOSTER 1
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_BOOSTER_1.getValue(), true, R.get("datalogger.h_booster_1"), "", "#,##0", new Color(253,100,105), 1f, true, -6, 11, false, false, 0f, 0f, null));
		
		// BOOSTER 2
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_BOOSTER_2.getValue(), true, R.get("datalogger.h_booster_2"), "", "#,##0", new Color(253,0,23), 1f, true, -5, 12, false, false, 0f, 0f, null));		
		
		// BOOSTER 3
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_BOOSTER_3.getValue(), true, R.get("datalogger.h_booster_3"), "", "#,##0", new Color(152,0,9), 1f, true, -4, 13, false, false, 0f, 0f, null));		

		// BOOSTER 4
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_BOOSTER_4.getValue(), true, R.get("datalogger.h_booster_4"), "", "#,##0", new Color(50,0,1), 1f, true, -3, 14, false, false, 0f, 0f, null));	
		
		// EMBREAGEM
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_EMBREAGEM.getValue(), true, R.get("datalogger.h_embreagem"), "", "#,##0", new Color(0,0,0), 1f, true, -2, 15, false, false, 0f, 0f, null));
	
		// LINE LOCK
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_LINE_LOCK.getValue(), true, R.get("datalogger.h_line_lock"), "", "#,##0", new Color(128,128,128), 1f, true, -1, 16, false, false, 0f, 0f, null));

		// VENTOINHA AUXILIAR
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_VENTOINHA_AUX.getValue(), true, R.get("datalogger.h_ventoinha_aux"), "", "#,##0", new Color(128,60,31), 1f, true, 0, 17, false, false, 0f, 0f, null));

		// NITROSIMPLES
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_NITROSIMPLES.getValue(), true, R.get("datalogger.h_nitrosimples"), "", "#,##0", new Color(26,14,153), 1f, true, -16, 1, false, false, 0f, 0f, null));
	
		// LENTA ETPS
		addNaLista(onlyAusentes,new Canal(DataloggerEnum.H_LENTA_ETPS.getValue(), true, R.get("datalogger.h_lenta_etps"), "%", "+#,##0.0;-#", new Color(52,107,153), 1f, true, 0, 10, false, false, 0f, 0f, null));
				
	}

	/**
	 * Rearranges the given list in place into the stored order. Each id in the order takes the
	 * first entry whose channel has that id, and leftovers follow in their original relative
	 * order. Example: order [7, 3] and entries with ids [3, 5, 7] become [7, 3, 5]. The caller's
	 * list object is kept, so other references to it see the result.
	 */
	public void ordenar(List<DataCanal> listaDataCanal) {
		List<DataCanal> ordenado = new ArrayList<>();		
		for (int canalIdOrdem : ordem) {
			for (DataCanal dataCanal : listaDataCanal) {
				if (dataCanal.getCanal().getId() == canalIdOrdem) {
					ordenado.add(dataCanal);
					break;
				}
			}
		}		
		for (DataCanal dataCanal : listaDataCanal) {
			// Membership is tested with the list's contains, so it relies on how DataCanal
			// compares for equality.
			if (!ordenado.contains(dataCanal)) {
				ordenado.add(dataCanal);
			}
		}
		// Copying back into the same list, rather than returning a new one, keeps the caller's
		// reference valid.
		listaDataCanal.clear();
		listaDataCanal.addAll(ordenado);
	}
	
	/**
	 * The Canal counterpart of ordenar, used on the catalogue itself after the order changes.
	 */
	private void ordernar(List<Canal> listaCanal) {
		List<Canal> ordenado = new ArrayList<>();		
		for (int canalIdOrdem : ordem) {
			for (Canal canal : listaCanal) {
				if (canal.getId() == canalIdOrdem) {
					ordenado.add(canal);
					break;
				}
			}
		}		
		for (Canal canal : listaCanal) {
			// Leftover channels keep their current relative position behind the ordered ones.
			if (!ordenado.contains(canal)) {
				ordenado.add(canal);
			}
		}
		listaCanal.clear();
		listaCanal.addAll(ordenado);
	}

	/**
	 * Moves idCanal within the order, then persists. The position is taken after the removal, so
	 * indices refer to the shortened list. A neighbour id of zero or less means none is given.
	 * Example: order [1, 2, 3, 4] with 4 moved after 1 becomes [1, 2, 3], and 1 sits at index 0,
	 * so 4 goes in at 1, giving [1, 4, 2, 3].
	 */
	public void alterarOrdem(int idCanal, int idCanalAnterior, int idCanalProximo) {		
		int index = 0;		
		for (int i = 0; i<ordem.size(); i++) {
			if (ordem.get(i) == idCanal) {				
				ordem.remove(i);
				// Remembers the old slot so that, with no usable neighbour, the id goes back where
				// it was. An id not found stays at the default of 0, the front.
				index = i;
				break;
			}
		}

		if (idCanalAnterior > 0) {
			// When the previous id is absent, indexOf gives -1 and the move lands at index 0.
			index = ordem.indexOf(idCanalAnterior) + 1;
		} else if (idCanalProximo > 0) {				
			// Example: order [2, 3, 4] after removing 1, with next id 4, puts 1 at index 2, giving
			// [2, 3, 1, 4]. A next id that is not found leaves the earlier index in place.
			int indexProximo = ordem.indexOf(idCanalProximo);
			if (indexProximo != -1) {
				index = indexProximo;
			}
		}
		
		ordem.add(index, idCanal);
		
		// Reorders the catalogue to match before saving, so the file stores the channels in the
		// same sequence as the order list.
		ordernar(canais);
		// Passing every channel replaces each with itself and triggers the file write of both
		// lists, plus a version bump.
		atualizarCanais(canais.toArray(new Canal[] {}));
	}
	
	/**
	 * Adding the channel and recording its id are independent. The id is appended whenever it is
	 * absent, even if the channel itself was skipped, so after a fill the order covers every
	 * factory id. Ids already present keep their position.
	 */
	private void addNaLista(boolean somenteCanaisAusentesLista, Canal canal) {		
		if (verficarAdicaoCanal(canal, somenteCanaisAusentesLista)) {
			canais.add(canal);
		}
		
		Optional<Integer> result = ordem.stream().filter(o -> o == canal.getId()).findFirst();
		if (!result.isPresent()) {
			ordem.add(canal.getId());
		}
		
	}
	
	/**
	 * Looks up the converter registered for this channel id and byte count. Each int is masked to
	 * its low 8 bits, so 255 becomes the byte 0xFF, which is -1 as a signed byte. The bytes are
	 * then converted into the Float used as the last Canal constructor argument. Two values, as in
	 * (255, 255), produce a two-byte input.
	 */
	private Float getConverterDesconectado(DataloggerEnum hCanal, int... valor) {
		CanalVinculadorConverter vinculadorConverter = CanalVinculadorConverter.getInstance();
		IDataloggerConverter converter = vinculadorConverter.get(hCanal.getValue(), valor.length);
		byte[] byteValor = new byte[valor.length];
		for (int i = 0; i < byteValor.length; i++) {
			byteValor[i] = (byte) (valor[i] & 0xff);
		}
		return converter.convert(byteValor);
	}
	
	/**
	 * Not a pure check. With the flag off it removes the first stored channel with the same id and
	 * always returns true, so the caller appends the fresh default at the end. With the flag on it
	 * returns true only when no channel has that id.
	 */
	private boolean verficarAdicaoCanal(Canal canal, boolean somenteCanaisAusentesLista) {
		Optional<Canal> pesquisaCanal = canais.parallelStream().filter(c -> c.getId() == canal.getId()).findFirst();		
		if (!somenteCanaisAusentesLista) {			
			pesquisaCanal.ifPresent(c -> canais.remove(c));
			return true;
		}
		return !pesquisaCanal.isPresent();
	}
	
	/**
	 * Merges the given channels into the catalogue by id and saves. A null or empty argument
	 * returns at once, with no save and no version change. The given instances are stored
	 * directly, not copied. The configuration is re-read from the file, and the catalogue and
	 * order are put into it before it is written back.
	 */
	public void atualizarCanais(Canal... canaisAtualizar) {
		if (canaisAtualizar == null || canaisAtualizar.length == 0) return;
		int pos = 0;
		for (Canal canal : canaisAtualizar) {
			boolean localizou = false;
			// Matches the first channel with the same id, so the replacement keeps that channel's
			// slot in the list.
			for (int i = 0; i < canais.size(); i++) {
				if (canais.get(i).getId() == canal.getId()) {
					localizou = true;
					pos = i;
					break;
				}
			}
			if (localizou) {
				canais.set(pos, canal);
			} else {
				// An id not yet stored is appended at the end of the list, and its id is not added
				// to the order.
				canais.add(canal);
			}
		}
		
		ArquivoConfigDatalogger arqConfig = null;
		try {
			 arqConfig = new ArquivoConfigDataloggerGravacao().lerArquivo();
		} catch (Exception e) {
			TrataErro.gravarLog(e);
			// The in-memory state keeps the update, but there is no configuration to write it to.
			versao++;
			return;
		} 
		arqConfig.setCanais(canais);
		arqConfig.setOrdemCanais(ordem);
		
		// Bumped before the save, so a failed write, which is only logged, still counts as a
		// change.
		versao++;
		
		try {
			new ArquivoConfigDataloggerGravacao().salvarArquivo(arqConfig);
		} catch (IOException e) {
			TrataErro.gravarLog(e);
		}
	}			
	
	/**
	 * Returns the live list, not a copy. Changes made through it skip the order list, the version
	 * counter and the file.
	 */
	public List<Canal> getCanais() {
		return canais;
	}
	
	public Log getLogAtual() {
		return logAtual;
	}

	public void setLogAtual(Log logAtual) {
		this.logAtual = logAtual;
	}
	
	public int getVersao() {
		return versao;
	}

	/**
	 * Overwrites the change counter directly. Anything comparing against an earlier value will see
	 * whatever number is set here.
	 */
	public void setVersao(int versao) {
		this.versao = versao;
	}
}
