package br.com.galnotix.ecumanager.datalogger.tables.tableconfig;

public enum CanalTableColumnEnum {
    HABILITADO,

    ID_CANAL,

    CANAL,

    COR,

    ESPESSURA_LINHA,

    RANGE_MIN,

    RANGE_MAX,

    AUTO_MIN,

    AUTO_MAX,

    FATOR_MIN,

    FATOR_MAX;

}
