/*
 * Declares each alert the ECU can report, with the text and colour the screens use and a flag
 * saying whether it is shown. MotorAlerta reads the bit at each constant's ordinal in its ten-byte
 * map. Inserting, removing or reordering constants therefore moves every later alert onto a
 * different bit. The 57 constants use bits 0 to 56.
 */
package br.com.galnotix.ecumanager.gui.alertas;

import br.com.galnotix.ecumanager.internacionalizacao.R;

import java.awt.Color;

/**
 * Mapeamento dos alertas vindos da ECU.
 *
 * A ordem das constantes corresponde à posição do bit no mapa de alertas.
 */
public enum AlertaEnum {

    ALERTA_RPM(R.get("alertas.alerta_rpm"), AlertaColor.VERMELHO),
    /**
     * The _ACIMA companions carry only a colour, so they are hidden and their text is the constant
     * name.
     */
    ALERTA_RPM_ACIMA(AlertaColor.VERMELHO),

    ALERTA_MAP(R.get("alertas.alerta_map"), AlertaColor.VERMELHO),
    ALERTA_MAP_ACIMA(AlertaColor.VERMELHO),

    ALERTA_APMS(R.get("alertas.alerta_apms"), AlertaColor.VERMELHO),
    ALERTA_APMS_ACIMA(AlertaColor.VERMELHO),

    ALERTA_TEMP_MOTOR(R.get("alertas.alerta_temp_motor"), AlertaColor.VERMELHO),
    ALERTA_TEMP_MOTOR_ACIMA(AlertaColor.VERMELHO),

    /**
     * Uses the no-argument constructor: grey, hidden, with the constant name as text. At ordinal 8
     * it is the first alert in the second map byte (byte 1, bit 0).
     */
    ALERTA_CRONOMETRO,

    ALERTA_TERRA_POTENCIA_AUSENTE(R.get("alertas.alerta_terra_potencia_ausente"), AlertaColor.VERMELHO),
    ALERTA_MAPA_N_CONFIGURADO,
    ALERTA_PRESSAO_COMBUSTIVEL_AUSENTE(R.get("alertas.alerta_pressao_combustivel_ausente"), AlertaColor.VERMELHO),
    ALERTA_PRESSAO_OLEO_AUSENTE(R.get("alertas.alerta_pressao_oleo_ausente"), AlertaColor.VERMELHO),
    ALERTA_TEMP_MOTOR_AUSENTE(R.get("alertas.alerta_temp_motor_ausente"), AlertaColor.VERMELHO),
    ALERTA_TERRA_POTENCIA_PROBLEMA(R.get("alertas.alerta_terra_potencia_problema"), AlertaColor.VERMELHO),
    ALERTA_STEP_CONFIG,
    ALERTA_ETPS_AUSENTE(R.get("alertas.alerta_etps_ausente"), AlertaColor.VERDE),
    ALERTA_ETPS_PISTA(R.get("alertas.alerta_etps_pista"), AlertaColor.VERDE),
    ALERTA_ETPS_PEDAL_AUSENTE(R.get("alertas.alerta_etps_pedal_ausente"), AlertaColor.VERDE),
    ALERTA_ETPS_NAO_CALIBRADO(R.get("alertas.alerta_etps_nao_calibrado"), AlertaColor.VERDE),
    ALERTA_WIDEBAND_AUSENTE(R.get("alertas.alerta_wideband_ausente"), AlertaColor.VERDE),
    ALERTA_POWERGRIP_AUSENTE(R.get("alertas.alerta_powergrip_ausente"), AlertaColor.VERDE),
    ALERTA_POWERGRIP_TERRA_POTENCIA_AUSENTE(R.get("alertas.alerta_powergrip_terra_potencia_ausente"), AlertaColor.VERDE),

    /**
     * DTL_STARTED and DTL_STOPPED are hidden yellow entries, while DTL_CHEIO and DTL_NENHUM_CANAL
     * carry texts and are shown.
     */
    ALERTA_DTL_STARTED(AlertaColor.AMARELO),
    ALERTA_DTL_STOPPED(AlertaColor.AMARELO),
    ALERTA_DTL_CHEIO(R.get("alertas.alerta_dtl_cheio"), AlertaColor.AMARELO),
    ALERTA_DTL_NENHUM_CANAL(R.get("alertas.alerta_dtl_nenhum_canal"), AlertaColor.AMARELO),
    ALERTA_PRESSAO_OLEO_MAX(R.get("alertas.alerta_pressao_oleo_max"), AlertaColor.VERMELHO),
    ALERTA_PRESSAO_OLEO_MAX_ACIMA(AlertaColor.VERMELHO),
    ALERTA_PRESSAO_OLEO_MIN(R.get("alertas.alerta_pressao_oleo_min"), AlertaColor.VERMELHO),
    ALERTA_PRESSAO_OLEO_MIN_ACIMA(AlertaColor.VERMELHO),
    ALERTA_PRESSAO_COMB_MIN(R.get("alertas.alerta_pressao_comb_min"), AlertaColor.VERMELHO),
    ALERTA_PRESSAO_COMB_MIN_ACIMA(AlertaColor.VERMELHO),
    ALERTA_BURNOUT,
    ALERTA_SHIFT_LIGHT(AlertaColor.LARANJA),
    ALERTA_ALS(R.get("alertas.alerta_als"), AlertaColor.AZUL),
    ALERTA_PLENA_CARGA_WOT(R.get("alertas.alerta_plena_carga_wot"), AlertaColor.VERMELHO),
    ALERTA_PLENA_CARGA_WOT_ACIMA(AlertaColor.VERMELHO),

    ALERTA_SONDA_N_CONFIGURADA(R.get("alertas.alerta_sonda_n_configurada"), AlertaColor.VERMELHO),
    ALERTA_SYNC_FASE(R.get("alertas.alerta_sync_fase"), AlertaColor.VERMELHO),
    ALERTA_SYNC_FASE_ACIMA(AlertaColor.VERMELHO),
    ALERTA_APRENDIZADO,
    ALERTA_TEMP_AR_AUSENTE(R.get("alertas.alerta_temp_ar_ausente"), AlertaColor.VERMELHO),
    ALERTA_TEMP_AR(R.get("alertas.alerta_temp_ar"), AlertaColor.VERMELHO),
    ALERTA_TEMP_AR_ACIMA(AlertaColor.VERMELHO),
    ALERTA_ODOMETRO(R.get("alertas.alerta_odometro"), AlertaColor.LARANJA),

    ALERTA_EGT_MAX(R.get("alertas.alerta_temp_egt"), AlertaColor.VERMELHO),
    ALERTA_EGT_MAX_ACIMA(AlertaColor.VERMELHO),

    ALERTA_EGT_1_MAX(AlertaColor.VERMELHO),
    ALERTA_EGT_2_MAX(AlertaColor.VERMELHO),
    ALERTA_EGT_3_MAX(AlertaColor.VERMELHO),
    ALERTA_EGT_4_MAX(AlertaColor.VERMELHO),
    ALERTA_EGT_5_MAX(AlertaColor.VERMELHO),
    ALERTA_EGT_6_MAX(AlertaColor.VERMELHO),
    ALERTA_EGT_7_MAX(AlertaColor.VERMELHO),
    ALERTA_EGT_8_MAX(AlertaColor.VERMELHO),

    /**
     * Last constant, ordinal 56, which is byte 7, bit 0. Appended alerts must stay below ordinal
     * 80, or MotorAlerta's bit lookup indexes past its ten bytes and throws.
     */
    ALERTA_ESTAVEL;

    /**
     * The translated text is fetched once, when the enum class initialises, and kept here; hidden
     * alerts hold their constant name instead.
     */
    private String texto;
    private Color cor;
    /**
     * True only for constants built with a text; both other constructors set it false.
     */
    private boolean exibir;

    // Sem texto traduzido; não é exibido
    private AlertaEnum(Color cor) {
        this.texto = this.name();
        this.cor = cor;
        this.exibir = false;
    }

    // Sem texto traduzido nem cor própria; não é exibido
    private AlertaEnum() {
        this.texto = this.name();
        // Grey is the default for alerts that declare no colour.
        this.cor = Color.GRAY;
        this.exibir = false;
    }

    // Alerta exibido ao usuário com o texto informado
    private AlertaEnum(String texto, Color cor) {
        this.texto = texto;
        this.cor = cor;
        this.exibir = true;
    }

    public String getTexto() {
        return texto;
    }

    public Color getCor() {
        return cor;
    }

    public boolean isExibir() {
        return exibir;
    }

}
