/*
 * Parses a pipe-separated version record into the firmware version, the image version and the
 * expected SHA-1 text of each firmware file. It also builds the zip and PDF names for that
 * version. Null or blank input leaves every field at its default of 0 or null. The hashes for the
 * Box, Monitor CAN, Power LCD and p795 files are read only when the record has enough items, so
 * older and shorter records still parse.
 */
package br.com.galnotix.ecumanager.config.versao.firmware;

import br.com.galnotix.ecumanager.config.GerenciadorConfiguracao;

import java.io.File;
import java.io.IOException;

/**
 * Classe que armazena e obtém dados relacionados às versões do firmware.
 * 
 */
public class VersaoFirmware {
	
	/**
	 * Atributos de classe
	 */
	private int versaoFirmware;
	/**
	 * Taken from item 1 of the record.
	 */
	private int versaoProImg;
	private String sha1BinFuel;
	private String sha1BinPower;
	private String sha1BinPowerLcd;
	private String sha1BinPro;
	private String sha1BinProP795;
	private String sha1BinProImg;
	private String sha1BinBox;
	private String sha1BinBoxP795;
	private String sha1BinMonitorCan;
	private String sha1BinMonitorCanP795;
	private String sha1BinMonitorCanImg;
	
	
	/**
	 * Construtor de classe
	 * 
	 * @param conteudo
	 */
	public VersaoFirmware(String conteudo) {
		// Both null and whitespace-only input end the constructor early, so all getters return 0
		// or null.
		if ( (conteudo == null) || (conteudo.trim().equals("")) ) {
			return;
		}
		
		// The pipe is escaped because split takes a regex, where a bare "|" would mean
		// alternation. For example, "12|3|a|b|c|d" gives version 12, image version 3 and four
		// hashes.
		final String[] itens = conteudo.split( "\\|" );
		this.versaoFirmware = ( Integer.parseInt(itens[0]) );
		this.versaoProImg = ( Integer.parseInt(itens[1]) );
		
		this.sha1BinFuel = itens[2];
		this.sha1BinPower = itens[3];
		this.sha1BinPro = itens[4];
		this.sha1BinProImg = itens[5];
		
		// Items 6 to 8 are read together, so a record with more than six items needs at least
		// nine.
		if (itens.length > 6) {
			this.sha1BinBox = itens[6];
			this.sha1BinMonitorCan = itens[7];
			this.sha1BinMonitorCanImg = itens[8];
		}
		
		if (itens.length > 9) {
			this.sha1BinPowerLcd = itens[9];
		}
		
		// Items 10 to 12 hold the p795 hashes, so a record with more than ten items needs
		// thirteen.
		if (itens.length > 10) {
			this.sha1BinProP795 = itens[10];
			this.sha1BinBoxP795 = itens[11];
			this.sha1BinMonitorCanP795 = itens[12];
		}
	}
	
	
	public String getNomeArquivoZip() {
		// The version is zero-padded to three digits, so version 7 gives "..._007.zip".
		return String.format( "galnotix_firmware_%03d.zip", this.versaoFirmware );
	}
	
	
	public File getArquivoAtualizacoesPdf() throws IOException {
		// The PDF is looked up in the same local firmware folder from which ArquivosFirmwareLoader
		// reads the binaries.
		final File dirFirm = GerenciadorConfiguracao.getCurrentInstance().getLocalFirmware();
		return new File( dirFirm, String.format("galnotix_inject_%03d.pdf", this.versaoFirmware) );
	}


	public int getVersaoFirmware() {
		return this.versaoFirmware;
	}


	public int getVersaoProImg() {
		return this.versaoProImg;
	}


	public String getSha1BinFuel() {
		return this.sha1BinFuel;
	}


	public String getSha1BinPower() {
		return this.sha1BinPower;
	}


	public String getSha1BinPowerLcd() {
		return this.sha1BinPowerLcd;
	}


	public String getSha1BinPro() {
		return this.sha1BinPro;
	}


	public String getSha1BinProP795() {
		return this.sha1BinProP795;
	}


	public String getSha1BinProImg() {
		return this.sha1BinProImg;
	}


	public String getSha1BinBox() {
		return this.sha1BinBox;
	}


	public String getSha1BinBoxP795() {
		return this.sha1BinBoxP795;
	}


	public String getSha1BinMonitorCan() {
		return this.sha1BinMonitorCan;
	}


	public String getSha1BinMonitorCanP795() {
		return this.sha1BinMonitorCanP795;
	}


	public String getSha1BinMonitorCanImg() {
		return this.sha1BinMonitorCanImg;
	}
	
}
