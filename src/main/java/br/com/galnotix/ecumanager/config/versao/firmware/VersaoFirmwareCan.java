/*
 * Parses one pipe-separated text line into firmware version numbers and SHA-1 strings for four
 * accessories (ETPS, wideband 42, wideband 49, power grip), then holds them behind plain getters
 * and setters. The constructor picks the field layout by counting items, and the setters let
 * callers overwrite any value afterwards.
 */
package br.com.galnotix.ecumanager.config.versao.firmware;

public class VersaoFirmwareCan {
	private int versaoEtps;
	private int versaoWideband42;
	private int versaoWideband49;
	private int versaoPowerGrip;
	private String sha1BinEtps;
	private String sha1BinWideband42;
	private String sha1BinWideband49;
	private String sha1BinPowerGrip;

	public VersaoFirmwareCan(String conteudo) {
		// Null, empty or whitespace-only text leaves every version at 0 and every hash null, so
		// callers must allow for those defaults.
		if (conteudo == null || conteudo.trim().equals("")) {
			return;
		}

		// The pipe is escaped because split takes a regular expression; an unescaped pipe would
		// split between every character.
		String[] itens = conteudo.split("\\|");

		if (itens.length == 6) { // 6 itens, sem wideband 49
			// Six-item layout is three versions then three hashes, e.g. "5|3|2|a|b|c" gives Etps
			// 5, Wideband42 3 and PowerGrip 2, with wideband 49 left at 0 and null; parseInt
			// throws NumberFormatException on a non-numeric or space-padded item.
			versaoEtps 			= Integer.parseInt(itens[0]);
			versaoWideband42	= Integer.parseInt(itens[1]);
			versaoPowerGrip		= Integer.parseInt(itens[2]);
			sha1BinEtps 		= itens[3];
			sha1BinWideband42 	= itens[4];
			sha1BinPowerGrip	= itens[5];
		} else { // 8 itens, com wideband 49
			// Any count other than six is read as the eight-item layout; fewer than eight items
			// make these reads throw ArrayIndexOutOfBoundsException, and extra items are ignored.
			versaoEtps 			= Integer.parseInt(itens[0]);
			versaoWideband42	= Integer.parseInt(itens[1]);
			versaoWideband49	= Integer.parseInt(itens[2]);
			versaoPowerGrip		= Integer.parseInt(itens[3]);
			sha1BinEtps 		= itens[4];
			sha1BinWideband42 	= itens[5];
			sha1BinWideband49 	= itens[6];
			sha1BinPowerGrip	= itens[7];
		}
	}

	public String getNomeArquivoZip() {
		return "galnotix_firmware_acessorios.zip";
	}
	
	public int getVersaoEtps() {
		return versaoEtps;
	}

	public void setVersaoEtps(int versaoEtps) {
		this.versaoEtps = versaoEtps;
	}

	public int getVersaoWideband42() {
		return versaoWideband42;
	}

	public void setVersaoWideband42(int versaoWideband42) {
		this.versaoWideband42 = versaoWideband42;
	}

	public int getVersaoWideband49() {
		return versaoWideband49;
	}

	public void setVersaoWideband49(int versaoWideband49) {
		this.versaoWideband49 = versaoWideband49;
	}

	public int getVersaoPowerGrip() {
		return versaoPowerGrip;
	}

	public void setVersaoPowerGrip(int versaoPowerGrip) {
		this.versaoPowerGrip = versaoPowerGrip;
	}

	public String getSha1BinEtps() {
		return sha1BinEtps;
	}

	public void setSha1BinEtps(String sha1BinEtps) {
		this.sha1BinEtps = sha1BinEtps;
	}

	public String getSha1BinWideband42() {
		return sha1BinWideband42;
	}

	public void setSha1BinWideband42(String sha1BinWideband42) {
		this.sha1BinWideband42 = sha1BinWideband42;
	}

	public String getSha1BinWideband49() {
		return sha1BinWideband49;
	}

	public void setSha1BinWideband49(String sha1BinWideband49) {
		this.sha1BinWideband49 = sha1BinWideband49;
	}

	public String getSha1BinPowerGrip() {
		return sha1BinPowerGrip;
	}

	public void setSha1BinPowerGrip(String sha1BinPowerGrip) {
		this.sha1BinPowerGrip = sha1BinPowerGrip;
	}
	
}
