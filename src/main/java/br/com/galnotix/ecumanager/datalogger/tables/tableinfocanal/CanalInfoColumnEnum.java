package br.com.galnotix.ecumanager.datalogger.tables.tableinfocanal;

public enum CanalInfoColumnEnum {

    SELECIONA,

    COR,

    DESCRICAO,

    VALOR,

    UNIDADE;

}
