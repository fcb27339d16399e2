/*
 * Progress callbacks with empty defaults, so a subclass overrides only the ones it needs.
 */
package br.com.galnotix.ecumanager.mapa.backup;

public abstract class BackupListener {
  public void progressoBackup(int porcentagem) {}
  public void progressoRestore(int porcentagem) {}
}
