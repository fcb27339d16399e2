package br.com.galnotix.ecumanager.datalogger.tables.tableinfocanal;

public class CanalInfoDescricaoColumnType {
}
