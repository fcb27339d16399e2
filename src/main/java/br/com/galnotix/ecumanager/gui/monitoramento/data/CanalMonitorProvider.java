/*
 * Builds, once per run, a fixed catalogue of monitoring channels, each a Canal carrying an id, two
 * slots that are either null or a named constant, long and short labels fetched from R, a unit, a
 * format string, a flag, a range, a colour and sometimes texts for discrete values. The
 * constructor first fills a map from channel id to alert constants, then creates every Canal and
 * hands each one its alerts from that map, so the map must be complete before the channels are
 * made. Callers reach the single instance through getInstance, then either look up one channel by
 * id or take a copy of the whole ordered list.
 */
package br.com.galnotix.ecumanager.gui.monitoramento.data;

import static br.com.galnotix.ecumanager.gui.alertas.AlertaEnum.*;
import static br.com.galnotix.ecumanager.gui.monitoramento.data.MonitoramentoEnum.*;

import br.com.galnotix.ecumanager.gui.alertas.AlertaEnum;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Lazily created singleton: the private constructor leaves getInstance as the only way to obtain
 * an instance, so every caller shares one channel list and one alert map.
 */
public class CanalMonitorProvider {

  /**
   * Set on the first getInstance call and reused afterwards; nothing in this class resets it, so
   * the channels and their labels are built exactly once.
   */
  private static CanalMonitorProvider instance;
  /**
   * Maps a channel id to the alert constants bound to it. It is initialised here, so it already
   * exists when the constructor body runs popularAlertas. Ids with no entry get an empty array in
   * criarCanais rather than null.
   */
  private Map<MonitoramentoEnum, AlertaEnum[]> vinculacaoAlertas = new HashMap<>();
  /**
   * Channels in insertion order. The order written in criarCanais is the order getLista returns
   * and the order procurarPorId scans. It is assigned only inside criarCanais, so it is null until
   * the constructor reaches that call.
   */
  private List<Canal> lista;

  /**
   * popularAlertas must run before criarCanais. The last step of criarCanais copies alerts from
   * vinculacaoAlertas into each channel, so with the calls swapped the map would still be empty
   * and every channel, F1_RPM included, would receive a zero-length alert array.
   */
  private CanalMonitorProvider() {
    popularAlertas();
    criarCanais();
  }

  /**
   * Returns the shared instance, building it on the first call. The labels are fetched through
   * R.get during that first build and stored as plain strings, so they reflect what R resolves at
   * that moment, and later calls return those same labels.
   */
  public static CanalMonitorProvider getInstance() {
    if (instance == null) {
      instance = new CanalMonitorProvider();
    }

    return instance;
  }

  /**
   * Creates every channel in a fixed order. Each Canal call reads, in order: the id, two slots
   * that are null or a named constant, the full and short labels from R, the unit text, a format
   * string, a boolean flag, the lower and upper ends of a range, the colour, and, for discrete
   * channels, an optional array of value texts.
   */
  private void criarCanais() {
    // A fresh list is assigned each time this runs; the constructor calls it once, so the
    // catalogue is built once per instance.
    lista = new ArrayList<>();

    // Fluxo principal
    lista.add(new Canal(F1_RPM, null, D1_DD_RPM_MAX, R.get("monitoramento.f1_rpm"), R.get("monitoramento.f1_rpm.pequeno"), "rpm", "#,##0", true, 0, 8000, new Color(21, 203, 69)));
    // MAP shows how the slots combine: null in the first slot and D1_DD_MAP_MAX in the second.
    // Read as a java.text.DecimalFormat pattern, the two-decimal format would show -0.4567 as
    // -0.46. Its range runs from -1 up to 0 rather than starting at zero.
    lista.add(new Canal(F1_MAP, null, D1_DD_MAP_MAX, R.get("monitoramento.f1_map"), R.get("monitoramento.f1_map.pequeno"), "bar", "#,##0.00", true, -1, 0, new Color(253, 0, 23)));
    lista.add(new Canal(F1_TPS, null, D2_DD_TPS_MAX, R.get("monitoramento.f1_tps"), R.get("monitoramento.f1_tps.pequeno"), "%", "#,##0.0", true, 0, 100, new Color(21, 32, 249)));
    // Injection-time channels use three decimals and a 0 to 12 range. The five F3 per-output lines
    // that follow repeat this layout and differ only in id, constant, keys and colour. Output 1
    // shares this colour, and outputs 2 to 5 get progressively darker shades.
    lista.add(new Canal(F1_TI_A, null, D1_DD_TI_A, R.get("monitoramento.f1_ti_a"), R.get("monitoramento.f1_ti_a.pequeno"), "ms", "#,##0.000", true, 0, 12, new Color(254, 202, 53)));
    lista.add(new Canal(F3_TI_A_1_APLICADO, null, D3_DD_TI_A_1, R.get("monitoramento.f3_ti_1"), R.get("monitoramento.f3_ti_1.pequeno"), "ms", "#,##0.000", true, 0, 12, new Color(254, 202, 53)));
    lista.add(new Canal(F3_TI_A_2_APLICADO, null, D3_DD_TI_A_2, R.get("monitoramento.f3_ti_2"), R.get("monitoramento.f3_ti_2.pequeno"), "ms", "#,##0.000", true, 0, 12, new Color(213, 167, 54)));
    lista.add(new Canal(F3_TI_A_3_APLICADO, null, D3_DD_TI_A_3, R.get("monitoramento.f3_ti_3"), R.get("monitoramento.f3_ti_3.pequeno"), "ms", "#,##0.000", true, 0, 12, new Color(183, 140, 44)));
    lista.add(new Canal(F3_TI_A_4_APLICADO, null, D3_DD_TI_A_4, R.get("monitoramento.f3_ti_4"), R.get("monitoramento.f3_ti_4.pequeno"), "ms", "#,##0.000", true, 0, 12, new Color(165, 130, 36)));
    lista.add(new Canal(F3_TI_A_5_APLICADO, null, D3_DD_TI_A_5, R.get("monitoramento.f3_ti_5"), R.get("monitoramento.f3_ti_5.pequeno"), "ms", "#,##0.000", true, 0, 12, new Color(137, 102, 35)));
    lista.add(new Canal(F1_DUTY_A, null, D1_DD_DUTY_A, R.get("monitoramento.f1_duty_a"), R.get("monitoramento.f1_duty_a.pequeno"), "%", "#,##0.0", true, 0, 100, new Color(216, 216, 54)));
    lista.add(new Canal(F3_DUTY_A_1_APLICADO, null, D3_DD_DUTY_A_1, R.get("monitoramento.f3_duty_1"), R.get("monitoramento.f3_duty_1.pequeno"), "%", "#,##0.0", true, 0, 100, new Color(216, 216, 54)));
    lista.add(new Canal(F3_DUTY_A_2_APLICADO, null, D3_DD_DUTY_A_2, R.get("monitoramento.f3_duty_2"), R.get("monitoramento.f3_duty_2.pequeno"), "%", "#,##0.0", true, 0, 100, new Color(202, 155, 55)));
    lista.add(new Canal(F3_DUTY_A_3_APLICADO, null, D3_DD_DUTY_A_3, R.get("monitoramento.f3_duty_3"), R.get("monitoramento.f3_duty_3.pequeno"), "%", "#,##0.0", true, 0, 100, new Color(202, 171, 91)));
    lista.add(new Canal(F3_DUTY_A_4_APLICADO, null, D3_DD_DUTY_A_4, R.get("monitoramento.f3_duty_4"), R.get("monitoramento.f3_duty_4.pequeno"), "%", "#,##0.0", true, 0, 100, new Color(202, 149, 124)));
    lista.add(new Canal(F3_DUTY_A_5_APLICADO, null, D3_DD_DUTY_A_5, R.get("monitoramento.f3_duty_5"), R.get("monitoramento.f3_duty_5.pequeno"), "%", "#,##0.0", true, 0, 100, new Color(202, 113, 28)));
    lista.add(new Canal(F1_TI_B, null, D1_DD_TI_B, R.get("monitoramento.f1_ti_b"), R.get("monitoramento.f1_ti_b.pequeno"), "ms", "#,##0.000", true, 0, 12, new Color(253, 99, 32)));
    lista.add(new Canal(F1_DUTY_B, null, D1_DD_DUTY_B, R.get("monitoramento.f1_duty_b"), R.get("monitoramento.f1_duty_b.pequeno"), "%", "#,##0.0", true, 0, 100, new Color(202, 47, 19)));
    // Advance has a range that starts below zero, -20 to 45, and D2_DD_PONTO_MAX in the second
    // slot; it is also the channel that popularAlertas binds to ALERTA_APMS.
    lista.add(new Canal(F1_AVANCO, null, D2_DD_PONTO_MAX, R.get("monitoramento.f1_avanco"), R.get("monitoramento.f1_avanco.pequeno"), "°", "#,##0.00", true, -20, 45, new Color(253, 151, 42)));
    lista.add(new Canal(F1_DWELL, null, null, R.get("monitoramento.f1_dwell"), R.get("monitoramento.f1_dwell.pequeno"), "ms", "#,##0.00", true, 0, 5, new Color(128, 128, 128)));
    // Battery is the first channel with both slots filled, D2_DD_BAT_MIN and D2_DD_BAT_MAX, over a
    // 7 to 18 range; its unit is the word Volts rather than a symbol.
    lista.add(new Canal(F1_BAT, D2_DD_BAT_MIN, D2_DD_BAT_MAX, R.get("monitoramento.f1_bat"), R.get("monitoramento.f1_bat.pequeno"), "Volts", "#,##0.0", true, 7, 18, new Color(25, 51, 5)));
    // Injection advance spans 0 to 1440 with one decimal and both slots filled. Its unit is the º
    // character, a different code point from the ° used by F1_AVANCO, so the two unit strings are
    // not equal.
    lista.add(new Canal(F1_AVANCO_INJ_APLICADO, D3_DD_AVANCO_INJ_MIN, D3_DD_AVANCO_INJ_MAX, R.get("monitoramento.f1_avanco_inj_aplicado"), R.get("monitoramento.f1_avanco_inj_aplicado.pequeno"), "º", "#,##0.0", true, 0, 1440, new Color(69, 82, 200)));
    // From here the button channels are two-valued: a 0 to 1 range and a two-entry text array in
    // the order solto, pressionado, one entry per integer in the range.
    lista.add(new Canal(F1_BOTAO_CORTE, null, null, R.get("monitoramento.f1_botao_corte"), R.get("monitoramento.f1_botao_corte.pequeno"), "", "#,##0", true, 0, 1, new Color(5, 102, 18), new String[] {R.get("monitoramento.solto"), R.get("monitoramento.pressionado")}));
    lista.add(new Canal(F1_BOTAO_BURNOUT, null, null, R.get("monitoramento.f1_botao_burnout"), R.get("monitoramento.f1_botao_burnout.pequeno"), "", "#,##0", true, 0, 1, new Color( 30, 254, 115), new String[] {R.get("monitoramento.solto"), R.get("monitoramento.pressionado")}));
    lista.add(new Canal(F1_BOTAO_NITRO, null, null, R.get("monitoramento.f1_botao_nitro"), R.get("monitoramento.f1_botao_nitro.pequeno"), "", "#,##0", true, 0, 1, new Color(18, 153, 152), new String[] {R.get("monitoramento.solto"), R.get("monitoramento.pressionado")}));
    lista.add(new Canal(F1_BOTAO_AR_CONDICIONADO, null, null, R.get("monitoramento.f1_botao_ar_condicionado"), R.get("monitoramento.f1_botao_ar_condicionado.pequeno"), "", "#,##0", true, 0, 1, new Color( 8, 14, 149), new String[] {R.get("monitoramento.solto"), R.get("monitoramento.pressionado")}));
    lista.add(new Canal(F1_BOTAO_ALS, null, null, R.get("monitoramento.f1_botao_als"), R.get("monitoramento.f1_botao_als.pequeno"), "", "#,##0", true, 0, 1, new Color( 21, 203, 69), new String[] {R.get("monitoramento.solto"), R.get("monitoramento.pressionado")}));
    lista.add(new Canal(F1_BOTAO_POWERSHIFT, null, null, R.get("monitoramento.f1_botao_powershift"), R.get("monitoramento.f1_botao_powershift.pequeno"), "", "#,##0", true, 0, 1, new Color( 18, 105, 200), new String[] {R.get("monitoramento.solto"), R.get("monitoramento.pressionado")}));
    lista.add(new Canal(F1_BOTAO_VALET, null, null, R.get("monitoramento.f1_botao_valet"), R.get("monitoramento.f1_botao_valet.pequeno"), "", "#,##0", true, 0, 1, new Color( 200, 101, 25), new String[] {R.get("monitoramento.solto"), R.get("monitoramento.pressionado")}));
    // The situation channels keep the same two-value layout but use the desativado and ativado
    // texts instead of solto and pressionado.
    lista.add(new Canal(F1_SITUACAO_BURNOUT, null, null, R.get("monitoramento.f1_situacao_burnout"), R.get("monitoramento.f1_situacao_burnout.pequeno"), "", "#,##0", true, 0, 1, new Color( 81, 81, 81), new String[] {R.get("monitoramento.desativado"), R.get("monitoramento.ativado")}));
    lista.add(new Canal(F1_SITUACAO_CORTE_ARRANCADA, null, null, R.get("monitoramento.f1_situacao_corte_arrancada"), R.get("monitoramento.f1_situacao_corte_arrancada.pequeno"), "", "#,##0", true, 0, 1, new Color( 232, 89, 17), new String[] {R.get("monitoramento.desativado"), R.get("monitoramento.ativado")}));
    lista.add(new Canal(F1_SITUACAO_TWO_STEP, null, null, R.get("monitoramento.f1_situacao_two_step"), R.get("monitoramento.f1_situacao_two_step.pequeno"), "", "#,##0", true, 0, 1, new Color( 203, 138, 33), new String[] {R.get("monitoramento.desativado"), R.get("monitoramento.ativado")}));
    lista.add(new Canal(F1_CONTROLE_LARGADA, null, null, R.get("monitoramento.f1_controle_largada"), R.get("monitoramento.f1_controle_largada.pequeno"), "", "#,##0", true, 0, 1, new Color( 232, 183, 30), new String[] {R.get("monitoramento.desativado"), R.get("monitoramento.ativado")}));
    // Current gear passes false for the flag, unlike the channels above it. It lists eight literal
    // texts for the eight integers 0 to 7. These texts are not fetched through R, so they are the
    // same in every language.
    lista.add(new Canal(F1_MARCHA_ATUAL, null, null, R.get("monitoramento.f1_marchaatual"), R.get("monitoramento.f1_marchaatual.pequeno"), "", "#0", false, 0, 7, new Color( 47, 47, 47), new String[] {"R","N","1","2","3","4","5","6"}));
    // Transmission's upper bound is 0.2f, so the range parameters must accept fractional values;
    // it also passes false for the flag and has an empty unit.
    lista.add(new Canal(F1_TRANSMISSAO, null, null, R.get("monitoramento.f1_transmissao"), R.get("monitoramento.f1_transmissao.pequeno"), "", "#,##0.000", false, 0, 0.2f, new Color( 5, 5, 5)));
    lista.add(new Canal(F1_RPM_COM_TRACAO, null, null, R.get("monitoramento.f1_rpm_com_tracao"), R.get("monitoramento.f1_rpm_com_tracao.pequeno"), "rpm", "#,##0", true, 0, 4000, new Color( 203, 89, 29)));
    lista.add(new Canal(F1_RPM_SEM_TRACAO, null, null, R.get("monitoramento.f1_rpm_sem_tracao"), R.get("monitoramento.f1_rpm_sem_tracao.pequeno"), "rpm", "#,##0", true, 0, 4000, new Color( 174, 53, 23)));
    // Wheel-speed channels pair km/h and a 0 to 300 range with a constant in the second slot, one
    // for the traction wheel and one for the dragged wheel.
    lista.add(new Canal(F1_KM_H_RODA_TRACAO, null, D1_DD_COM_TRACAO_KM_H_MAX, R.get("monitoramento.f1_km_h_roda_tracao"), R.get("monitoramento.f1_km_h_roda_tracao.pequeno"), "km/h", "#,##0.0", true, 0, 300, new Color( 57, 61, 249)));
    lista.add(new Canal(F1_KM_H_RODA_ARRASTO, null, D1_DD_SEM_TRACAO_KM_H_MAX, R.get("monitoramento.f1_km_h_roda_arrasto"), R.get("monitoramento.f1_km_h_roda_arrasto.pequeno"), "km/h", "#,##0.0", true, 0, 300, new Color( 104, 106, 250)));
    lista.add(new Canal(F1_DISTANCIA_PERCORRIDA, null, null, R.get("monitoramento.f1_distancia_percorrida"), R.get("monitoramento.f1_distancia_percorrida.pequeno"), "m", "#,##0.0", true, 0, 0, new Color(  102, 152, 33)));
    lista.add(new Canal(F1_RPM_AUX, null, null, R.get("monitoramento.f1_rpm_aux"), R.get("monitoramento.f1_rpm_aux.pequeno"), "rpm", "#,##0", true, 0, 8000, new Color( 2, 51, 27)));

    // Fluxo várias sondas lambda
    lista.add(new Canal(F2_WIDE_DIGITAL_1, null, null, R.get("monitoramento.f2_wide_digital_1"), R.get("monitoramento.f2_wide_digital_1.pequeno"), "λ", "#,##0.00", true, 0, 2, new Color(153, 29, 249)));
    // All eight wide-band entries, starting with F2_WIDE_DIGITAL_1, share the λ unit, two
    // decimals, the 0 to 2 range and the same colour. Only the id and label keys differ, so adding
    // another means copying one of these lines with new keys.
    lista.add(new Canal(F2_WIDE_DIGITAL_2, null, null, R.get("monitoramento.f2_wide_digital_2"), R.get("monitoramento.f2_wide_digital_2.pequeno"), "λ", "#,##0.00", true, 0, 2, new Color(153, 29, 249)));
    lista.add(new Canal(F2_WIDE_DIGITAL_3, null, null, R.get("monitoramento.f2_wide_digital_3"), R.get("monitoramento.f2_wide_digital_3.pequeno"), "λ", "#,##0.00", true, 0, 2, new Color(153, 29, 249)));
    lista.add(new Canal(F2_WIDE_DIGITAL_4, null, null, R.get("monitoramento.f2_wide_digital_4"), R.get("monitoramento.f2_wide_digital_4.pequeno"), "λ", "#,##0.00", true, 0, 2, new Color(153, 29, 249)));
    lista.add(new Canal(F2_WIDE_DIGITAL_5, null, null, R.get("monitoramento.f2_wide_digital_5"), R.get("monitoramento.f2_wide_digital_5.pequeno"), "λ", "#,##0.00", true, 0, 2, new Color(153, 29, 249)));
    lista.add(new Canal(F2_WIDE_DIGITAL_6, null, null, R.get("monitoramento.f2_wide_digital_6"), R.get("monitoramento.f2_wide_digital_6.pequeno"), "λ", "#,##0.00", true, 0, 2, new Color(153, 29, 249)));
    lista.add(new Canal(F2_WIDE_DIGITAL_7, null, null, R.get("monitoramento.f2_wide_digital_7"), R.get("monitoramento.f2_wide_digital_7.pequeno"), "λ", "#,##0.00", true, 0, 2, new Color(153, 29, 249)));
    lista.add(new Canal(F2_WIDE_DIGITAL_8, null, null, R.get("monitoramento.f2_wide_digital_8"), R.get("monitoramento.f2_wide_digital_8.pequeno"), "λ", "#,##0.00", true, 0, 2, new Color(153, 29, 249)));
    // The correction factors are symmetric around zero, -30 to 30 percent, so negative values fall
    // inside the range. Each sonda gets a darker red than the one before.
    lista.add(new Canal(F3_FATOR_INJ_CORR_SONDA_1, null, null, R.get("monitoramento.f3_fator_inj_corr_sonda_1"), R.get("monitoramento.f3_fator_inj_corr_sonda_1.pequeno"), "%", "#,##0.0", true, -30, 30, new Color(249, 31, 76)));
    lista.add(new Canal(F3_FATOR_INJ_CORR_SONDA_2, null, null, R.get("monitoramento.f3_fator_inj_corr_sonda_2"), R.get("monitoramento.f3_fator_inj_corr_sonda_2.pequeno"), "%", "#,##0.0", true, -30, 30, new Color(188, 29, 66)));
    lista.add(new Canal(F3_FATOR_INJ_CORR_SONDA_3, null, null, R.get("monitoramento.f3_fator_inj_corr_sonda_3"), R.get("monitoramento.f3_fator_inj_corr_sonda_3.pequeno"), "%", "#,##0.0", true, -30, 30, new Color(129, 16, 40)));
    lista.add(new Canal(F3_FATOR_INJ_CORR_SONDA_4, null, null, R.get("monitoramento.f3_fator_inj_corr_sonda_4"), R.get("monitoramento.f3_fator_inj_corr_sonda_4.pequeno"), "%", "#,##0.0", true, -30, 30, new Color(76, 9, 22)));
    lista.add(new Canal(F3_FATOR_INJ_CORR_SONDA_5, null, null, R.get("monitoramento.f3_fator_inj_corr_sonda_5"), R.get("monitoramento.f3_fator_inj_corr_sonda_5.pequeno"), "%", "#,##0.0", true, -30, 30, new Color(73, 18, 27)));

    // Fluxo turbo
    lista.add(new Canal(F2_ESTAGIO_BOOST, null, null, R.get("monitoramento.f2_estagio_boost"), R.get("monitoramento.f2_estagio_boost.pequeno"), "", "#,##0", true, 0, 6, new Color( 8, 120, 46)));
    // Boost MAP reuses the bar unit and the -1 lower bound of F1_MAP but reaches 6 instead of 0;
    // the target-pressure line below has the identical range and pattern.
    lista.add(new Canal(F2_BOOST_MAP, null, null, R.get("monitoramento.f2_boost_map"), R.get("monitoramento.f2_boost_map.pequeno"), "bar", "#,##0.00", true, -1, 6, new Color(126, 126, 126)));
    lista.add(new Canal(F2_BOOST_PRESSAO_OBJ, null, null, R.get("monitoramento.f2_boost_pressao_obj"), R.get("monitoramento.f2_boost_pressao_obj.pequeno"), "bar", "#,##0.00", true, -1, 6, new Color(168, 168, 168)));

    // Fluxo traction
    lista.add(new Canal(F2_TRACTION_BOOST, null, null, R.get("monitoramento.f2_traction_boost"), R.get("monitoramento.f2_traction_boost.pequeno"), "bar", "#,##0.00", true, -100, 100, new Color(59, 155, 251)));
    // Of the traction channels, only this one fills the second slot; the others pass null for
    // both.
    lista.add(new Canal(F2_DESTRACIONAMENTO, null, D1_DD_DESTRACIONAMENTO_MAX, R.get("monitoramento.f2_destracionamento"), R.get("monitoramento.f2_destracionamento.pequeno"), "%", "#,##0.0", true, 0, 100, new Color( 202, 0, 16)));
    lista.add(new Canal(F2_TRACTION_RETARDO, null, null, R.get("monitoramento.f2_traction_retardo"), R.get("monitoramento.f2_traction_retardo.pequeno"), "°", "#,##0.00", true, 0, 160, new Color( 202, 47, 19)));
    lista.add(new Canal(F2_TRACTION_CORTE, null, null, R.get("monitoramento.f2_traction_corte"), R.get("monitoramento.f2_traction_corte.pequeno"), "", "#,##0", true, 0, 1, new Color( 5, 102, 18)));

    // Fluxo gear shifter
    lista.add(new Canal(F2_TENSAO_GEAR, null, null, R.get("monitoramento.f2_tensao_gear"), R.get("monitoramento.f2_tensao_gear.pequeno"), "---", "tensao_gear", true, 0, 0, new Color( 104, 30, 249)));
    lista.add(new Canal(F2_GEAR_SENTIDO_ATUAL, null, null, R.get("monitoramento.f2_gear_sentido_atual"), R.get("monitoramento.f2_gear_sentido_atual.pequeno"), "", "#,##0", true, 0, 3, new Color( 0, 0, 0), new String[] {R.get("monitoramento.sentido.paratras"), R.get("monitoramento.sentido.parafrente")}));
    lista.add(new Canal(F2_GEAR_TROCA_ATUAL, null, null, R.get("monitoramento.f2_gear_troca_atual"), R.get("monitoramento.f2_gear_troca_atual.pequeno"), "", "#,##0", true, 0, 16000, new Color( 254, 104, 251)));
    lista.add(new Canal(F2_GEAR_CORTES_EXECUTADOS, null, null, R.get("monitoramento.f2_gear_cortes_executados"), R.get("monitoramento.f2_gear_cortes_executados.pequeno"), "", "#,##0", true, 0, 16000, new Color(253, 99, 32)));
    lista.add(new Canal(F2_GEAR_CALIBRADO, null, null, R.get("monitoramento.f2_gear_calibrado"), R.get("monitoramento.f2_gear_calibrado.pequeno"), "", "#,##0", true, 0, 1, new Color(203, 92, 196), new String[] {R.get("monitoramento.nao"), R.get("monitoramento.sim"), R.get("monitoramento.calibrando")}));
    lista.add(new Canal(F2_GEAR_ERRO, null, null, R.get("monitoramento.f2_gear_erro"), R.get("monitoramento.f2_gear_erro.pequeno"), "", "#,##0", true, 0, 10, new Color(0, 0, 0), new String[] {"", "", "", "", ""}));

    // Botões do flow 2
    lista.add(new Canal(F2_BOTAO_BOOST_MAIS, null, null, R.get("monitoramento.f2_botao_boost_mais"), R.get("monitoramento.f2_botao_boost_mais.pequeno"), "", "#,##0", true, 0, 1, new Color(229, 30, 16), new String[] {R.get("monitoramento.solto"), R.get("monitoramento.pressionado")}));
    lista.add(new Canal(F2_BOTAO_BOOST_MENOS, null, null, R.get("monitoramento.f2_botao_boost_menos"), R.get("monitoramento.f2_botao_boost_menos.pequeno"), "", "#,##0", true, 0, 1, new Color(192, 59, 20), new String[] {R.get("monitoramento.solto"), R.get("monitoramento.pressionado")}));
    lista.add(new Canal(F2_BOTAO_EMBREAGEM, null, null, R.get("monitoramento.f2_botao_embreagem"), R.get("monitoramento.f2_botao_embreagem.pequeno"), "", "#,##0", true, 0, 1, new Color( 48, 115, 192), new String[] {R.get("monitoramento.solto"), R.get("monitoramento.pressionado")}));
    // The three two-step situation channels use the twostepdesativado and twostepativado texts
    // rather than the generic desativado and ativado pair.
    lista.add(new Canal(F2_SITUACAO_2_STEP_BOTAO_CORTE, null, null, R.get("monitoramento.f2_botao_situacao_twostep_botao_corte"), R.get("monitoramento.f2_botao_situacao_twostep_botao_corte.pequeno"), "", "#,##0", true, 0, 1, new Color( 27, 128, 28), new String[] {R.get("monitoramento.twostepdesativado"), R.get("monitoramento.twostepativado")}));
    lista.add(new Canal(F2_SITUACAO_2_STEP_POWERSHIFT, null, null, R.get("monitoramento.f2_botao_situacao_twostep_powershift"), R.get("monitoramento.f2_botao_situacao_twostep_powershift.pequeno"), "", "#,##0", true, 0, 1, new Color( 255, 192, 102), new String[] {R.get("monitoramento.twostepdesativado"), R.get("monitoramento.twostepativado")}));
    lista.add(new Canal(F2_SITUACAO_2_STEP_VELOCIDADE, null, null, R.get("monitoramento.f2_botao_situacao_twostep_velocidade"), R.get("monitoramento.f2_botao_situacao_twostep_velocidade.pequeno"), "", "#,##0", true, 0, 1, new Color( 93, 8, 64), new String[] {R.get("monitoramento.twostepdesativado"), R.get("monitoramento.twostepativado")}));

    // The pressure, fuel-level and temperature channels that follow mostly fill both slots with a
    // MIN and a MAX constant. Oil pressure also gets three alerts from popularAlertas.
    lista.add(new Canal(M1_PRESSAO_OLEO, D2_DD_OLEO_MIN, D2_DD_OLEO_MAX, R.get("monitoramento.m1_pressao_oleo"), R.get("monitoramento.m1_pressao_oleo.pequeno"), "bar", "#,##0.0", true, 0, 10, new Color(101, 50, 9)));
    lista.add(new Canal(M1_PRESSAO_COMB, D2_DD_COMB_MIN, D2_DD_COMB_MAX, R.get("monitoramento.m1_pressao_comb"), R.get("monitoramento.m1_pressao_comb.pequeno"), "bar", "#,##0.0", true, 0, 7, new Color(54, 153, 105)));
    lista.add(new Canal(M1_CONTRAPRESSAO, null, null, R.get("monitoramento.m1_contrapressao"), R.get("monitoramento.m1_contrapressao.pequeno"), "bar", "#,##0.0", true, 0, 4, new Color( 25, 51, 5)));
    lista.add(new Canal(M1_PRESSAO_AUXILIAR, null, null, R.get("monitoramento.m1_pressao_auxiliar"), R.get("monitoramento.m1_pressao_auxiliar.pequeno"), "bar", "#,##0.0", true, 0, 17, new Color( 154, 254, 80)));
    lista.add(new Canal(M1_LENTA_PWM, null, null, R.get("monitoramento.m1_lenta_pwm"), R.get("monitoramento.m1_lenta_pwm.pequeno"), "%", "#,##0", true, 0, 100, new Color( 104, 203, 47)));
    // Read as a java.text.DecimalFormat pattern, "+#0.0;-#" prints a leading plus on positive
    // values and a leading minus on negative ones, with one decimal in both cases: 2.5 shows as
    // +2.5 and -2.5 as -2.5.
    lista.add(new Canal(M1_LENTA_E_TPS, null, null, R.get("monitoramento.m1_lenta_e_tps"), R.get("monitoramento.m1_lenta_e_tps.pequeno"), "%", "+#0.0;-#", true, 0, 10, new Color(0, 0, 0)));
    lista.add(new Canal(M1_BOOSTER_ATUAL, null, null, R.get("monitoramento.m1_booster_atual"), R.get("monitoramento.m1_booster_atual.pequeno"), "", "#,##0", true, 0, 4, new Color(0, 0, 0)));
    lista.add(new Canal(M1_BOOST_PWM_DUTY, null, null, R.get("monitoramento.m1_boost_pwm_duty"), R.get("monitoramento.m1_boost_pwm_duty.pequeno"), "%", "#,##0", true, 0, 100, new Color(0, 0, 0)));
    // The percentage and litre fuel-level channels share the same label keys and the same pair of
    // constants. Only the unit and the upper bound (100 versus 45) tell them apart, and
    // procurarPorId still separates them because their ids differ.
    lista.add(new Canal(M1_NIVEL_COMB_PORCENTAGEM, D1_DD_NIVEL_COMB_MIN, D1_DD_NIVEL_COMB_MAX, R.get("monitoramento.m1_nivel_comb"), R.get("monitoramento.m1_nivel_comb.pequeno"), "%", "#,##0.0", true, 0, 100, new Color(21, 83, 41)));
    lista.add(new Canal(M1_NIVEL_COMB_LITROS, D1_DD_NIVEL_COMB_MIN, D1_DD_NIVEL_COMB_MAX, R.get("monitoramento.m1_nivel_comb"), R.get("monitoramento.m1_nivel_comb.pequeno"), "litros", "#,##0.0", true, 0, 45, new Color(21, 83, 41)));
    // The eight EGT channels share unit, range and colour. Each one gets its own max constant here
    // and, in popularAlertas, its own max alert.
    lista.add(new Canal(M1_TEMP_EGT_1, null, D3_DD_EGT_1_MAX, R.get("monitoramento.m1_temp_egt_1"), R.get("monitoramento.m1_temp_egt_1.pequeno"), "°C", "#,##0", true, 0, 1000, new Color( 249, 33, 34)));
    lista.add(new Canal(M1_TEMP_EGT_2, null, D3_DD_EGT_2_MAX, R.get("monitoramento.m1_temp_egt_2"), R.get("monitoramento.m1_temp_egt_2.pequeno"), "°C", "#,##0", true, 0, 1000, new Color( 249, 33, 34)));
    lista.add(new Canal(M1_TEMP_EGT_3, null, D3_DD_EGT_3_MAX, R.get("monitoramento.m1_temp_egt_3"), R.get("monitoramento.m1_temp_egt_3.pequeno"), "°C", "#,##0", true, 0, 1000, new Color( 249, 33, 34)));
    lista.add(new Canal(M1_TEMP_EGT_4, null, D3_DD_EGT_4_MAX, R.get("monitoramento.m1_temp_egt_4"), R.get("monitoramento.m1_temp_egt_4.pequeno"), "°C", "#,##0", true, 0, 1000, new Color( 249, 33, 34)));
    lista.add(new Canal(M1_TEMP_EGT_5, null, D3_DD_EGT_5_MAX, R.get("monitoramento.m1_temp_egt_5"), R.get("monitoramento.m1_temp_egt_5.pequeno"), "°C", "#,##0", true, 0, 1000, new Color( 249, 33, 34)));
    lista.add(new Canal(M1_TEMP_EGT_6, null, D3_DD_EGT_6_MAX, R.get("monitoramento.m1_temp_egt_6"), R.get("monitoramento.m1_temp_egt_6.pequeno"), "°C", "#,##0", true, 0, 1000, new Color( 249, 33, 34)));
    lista.add(new Canal(M1_TEMP_EGT_7, null, D3_DD_EGT_7_MAX, R.get("monitoramento.m1_temp_egt_7"), R.get("monitoramento.m1_temp_egt_7.pequeno"), "°C", "#,##0", true, 0, 1000, new Color( 249, 33, 34)));
    lista.add(new Canal(M1_TEMP_EGT_8, null, D3_DD_EGT_8_MAX, R.get("monitoramento.m1_temp_egt_8"), R.get("monitoramento.m1_temp_egt_8.pequeno"), "°C", "#,##0", true, 0, 1000, new Color( 249, 33, 34)));

    // Engine temperature is the only temperature channel whose range starts below zero, at -10.
    lista.add(new Canal(S1_TEMP_MOTOR, D2_DD_TEMP_MOTOR_MIN, D2_DD_TEMP_MOTOR_MAX, R.get("monitoramento.s1_temp_motor"), R.get("monitoramento.s1_temp_motor.pequeno"), "°C", "#,##0", true, -10, 180, new Color(153, 60, 249)));
    lista.add(new Canal(S1_TEMP_AR, D2_DD_TEMP_AR_MIN, D2_DD_TEMP_AR_MAX, R.get("monitoramento.s1_temp_ar"), R.get("monitoramento.s1_temp_ar.pequeno"), "°C", "#,##0", true, 0, 90, new Color(204, 105, 250)));
    lista.add(new Canal(S1_TEMP_OLEO, D2_DD_TEMP_OLEO_MIN, D2_DD_TEMP_OLEO_MAX, R.get("monitoramento.s1_temp_oleo"), R.get("monitoramento.s1_temp_oleo.pequeno"), "°C", "#,##0", true, 0, 200, new Color(152, 101, 23)));
    lista.add(new Canal(S1_TEMP_AGUA, D2_DD_TEMP_AGUA_MIN, D2_DD_TEMP_AGUA_MAX, R.get("monitoramento.s1_temp_agua"), R.get("monitoramento.s1_temp_agua.pequeno"), "°C", "#,##0", true, 0, 200, new Color(13, 103, 151)));
    lista.add(new Canal(S1_TEMP_COMB, D2_DD_TEMP_COMB_MIN, D2_DD_TEMP_COMB_MAX, R.get("monitoramento.s1_temp_comb"), R.get("monitoramento.s1_temp_comb.pequeno"), "°C", "#,##0", true, 0, 200, new Color(254, 202, 53)));
    lista.add(new Canal(S1_TEMP_COOLER, D2_DD_TEMP_COOLER_MIN, D2_DD_TEMP_COOLER_MAX, R.get("monitoramento.s1_temp_cooler"), R.get("monitoramento.s1_temp_cooler.pequeno"), "°C", "#,##0", true, 0, 200, new Color(38, 255, 254)));

    lista.add(new Canal(S1_ESTAGIO_ALS, null, null, R.get("monitoramento.s1_estagio_als"), R.get("monitoramento.s1_estagio_als.pequeno"), "", "#,##0", true, 0, 1, new Color( 0, 0, 0)));

    lista.add(new Canal(S1_PORCENTAGEM_DTL, null, null, R.get("monitoramento.s1_porcentagem_dtl"), R.get("monitoramento.s1_porcentagem_dtl.pequeno"), "%", "#,##0.0", true, 0, 100, new Color( 93, 12, 37)));
    // The data-logger state texts come from the dataloger keys, parado first and gravando second.
    lista.add(new Canal(S1_DTL_OPERANDO, null, null, R.get("monitoramento.s1_dtl_operando"), R.get("monitoramento.s1_dtl_operando.pequeno"), "", "#,##0", true, 0, 1, new Color( 203, 21, 28), new String[] {R.get("monitoramento.dataloger.parado"), R.get("monitoramento.dataloger.gravando")}));
    lista.add(new Canal(S1_DTL_QTDE_DIR_LIVRE, null, null, R.get("monitoramento.s1_dtl_qtde_dir_livre"), R.get("monitoramento.s1_dtl_qtde_dir_livre.pequeno"), "", "#,##0", true, 0, 235, new Color( 54, 203, 139)));
    lista.add(new Canal(S1_DTL_NUMERO_LOG, null, null, R.get("monitoramento.s1_dtl_numero_log"), R.get("monitoramento.s1_dtl_numero_log.pequeno"), "", "#,##0", true, 0, 65535, new Color( 203, 178, 26)));

    // The two timers use the tempo format word and a 0 to 72000 range instead of a number pattern.
    lista.add(new Canal(S1_TEMPO_INICIALIZACAO, null, null, R.get("monitoramento.s1_tempo_inicializacao"), R.get("monitoramento.s1_tempo_inicializacao.pequeno"), "", "tempo", true, 0, 72000, new Color(0, 0, 0)));
    lista.add(new Canal(S1_TEMPO_MOTOR_LIGADO, null, null, R.get("monitoramento.s1_tempo_motor_ligado"), R.get("monitoramento.s1_tempo_motor_ligado.pequeno"), "", "tempo", true, 0, 72000, new Color(0, 0, 0)));

    // Attaches alerts to each channel. getOrDefault evaluates new AlertaEnum[0] for every channel,
    // but only channels without a map entry keep it, so no channel is given null. For example,
    // F1_TI_A has no entry and receives an empty array, while F1_RPM receives the three constants
    // bound in popularAlertas. Map entries for an id with no channel in the list are never read.
    lista.forEach(canal -> canal.setAlertas(vinculacaoAlertas.getOrDefault(canal.getId(), new AlertaEnum[0])));
  }

  /**
   * Binds alert constants to channel ids, keeping the argument order inside each stored array. It
   * must finish before criarCanais reads the map, which the constructor's call order ensures.
   */
  private void popularAlertas() {
    // Varargs builds a new array from the listed constants, and that array is what the map stores
    // for the id.
    vincularAlerta(F1_RPM, ALERTA_RPM, ALERTA_SYNC_FASE, ALERTA_SHIFT_LIGHT);
    vincularAlerta(F1_MAP, ALERTA_MAP);
    vincularAlerta(F1_AVANCO, ALERTA_APMS);
    vincularAlerta(S1_TEMP_MOTOR, ALERTA_TEMP_MOTOR, ALERTA_TEMP_MOTOR_AUSENTE);
    vincularAlerta(S1_TEMP_AR, ALERTA_TEMP_AR, ALERTA_TEMP_AR_AUSENTE);
    vincularAlerta(M1_PRESSAO_COMB, ALERTA_PRESSAO_COMBUSTIVEL_AUSENTE, ALERTA_PRESSAO_COMB_MIN);
    vincularAlerta(M1_PRESSAO_OLEO, ALERTA_PRESSAO_OLEO_AUSENTE, ALERTA_PRESSAO_OLEO_MIN, ALERTA_PRESSAO_OLEO_MAX);
    vincularAlerta(M1_TEMP_EGT_1, ALERTA_EGT_1_MAX);
    vincularAlerta(M1_TEMP_EGT_2, ALERTA_EGT_2_MAX);
    vincularAlerta(M1_TEMP_EGT_3, ALERTA_EGT_3_MAX);
    vincularAlerta(M1_TEMP_EGT_4, ALERTA_EGT_4_MAX);
    vincularAlerta(M1_TEMP_EGT_5, ALERTA_EGT_5_MAX);
    vincularAlerta(M1_TEMP_EGT_6, ALERTA_EGT_6_MAX);
    vincularAlerta(M1_TEMP_EGT_7, ALERTA_EGT_7_MAX);
    vincularAlerta(M1_TEMP_EGT_8, ALERTA_EGT_8_MAX);
    // The throttle channel carries the most alerts of any id bound here, four.
    vincularAlerta(F1_TPS, ALERTA_ETPS_AUSENTE, ALERTA_ETPS_PISTA, ALERTA_ETPS_PEDAL_AUSENTE, ALERTA_ETPS_NAO_CALIBRADO);
    vincularAlerta(F1_SONDA, ALERTA_WIDEBAND_AUSENTE, ALERTA_SONDA_N_CONFIGURADA, ALERTA_PLENA_CARGA_WOT);
    vincularAlerta(F1_BOTAO_ALS, ALERTA_ALS);

    vincularAlerta(S1_PORCENTAGEM_DTL, ALERTA_DTL_CHEIO, ALERTA_DTL_NENHUM_CANAL);
  }

  /**
   * Stores the varargs array under the id with Map.put. Calling it twice for one id keeps only the
   * second set, and calling it with no constants stores an empty array.
   */
  private void vincularAlerta(MonitoramentoEnum id, AlertaEnum... alerta) {
    vinculacaoAlertas.put(id, alerta);
  }

  /**
   * Finds a channel by scanning the list in insertion order, so the cost grows with the number of
   * channels, and if two channels shared an id the earlier one would be returned.
   */
  public Canal procurarPorId(MonitoramentoEnum id) {
    // Ids are enum constants, so an identity comparison with == is enough.
    Optional<Canal> result = lista.stream().filter(c -> c.getId() == id).findFirst();
    // Returns null, not an empty Optional, when no channel has the id, so callers must check for
    // null before using the result.
    return result.orElse(null);
  }

  /**
   * Returns a new ArrayList holding the same Canal objects in the same order. Callers can add,
   * remove or reorder entries without touching the catalogue, but changes made to a Canal itself
   * are seen by every other caller.
   */
  public List<Canal> getLista() {
    return new ArrayList<>(lista);
  }
}
