/*
 * Reads firmware text files from the configured local firmware folder and turns them into byte
 * arrays. The file name comes from the ECU model or CAN module, the firmware version padded to
 * three digits and, for some models, the board version. Each file has a header line whose
 * characters 20-27 and 28-35 hold two hex numbers, then data lines of hex digit pairs, then a last
 * line that is skipped. The load methods store the header values and the checksum in fields, so
 * the getters only hold meaningful values after a load. The model constructor serves
 * carregarConteudo and carregarImagemBD, and the module constructor serves carregarConteudoCan.
 */
package br.com.galnotix.ecumanager.config.versao.firmware;

import br.com.galnotix.ecumanager.config.GerenciadorConfiguracao;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.ModuloCan;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Carrega os dados de um binário do firmware disponibilizado na pasta local do projeto.
 * 
 */
public class ArquivosFirmwareLoader {
	
	/**
	 * Atributos de classe
	 */
	private ModeloECU modeloECU;
	/**
	 * Set only by the module constructor; modeloECU is set only by the model constructor.
	 */
	private ModuloCan moduloCan;
	private int versaoFirmware;
	private int versaoPlaca;
	/**
	 * enderecoInicial and enderecoFinal are rewritten by carregarConteudo and carregarConteudoCan.
	 */
	private int enderecoInicial;
	private int enderecoFinal;
	/**
	 * Sum of the unsigned values of the loaded bytes, so a byte 0xFF adds 255 and not -1.
	 */
	private long checksum;
	/**
	 * paginaInicial and paginaFinal are set only by carregarImagemBD.
	 */
	private int paginaInicial;
	private int paginaFinal;
	
	/**
	 * Construtor de classe
	 * 
	 * @param modeloECU
	 * @param versaoFirmware
	 * @param versaoPlaca 
	 */
	public ArquivosFirmwareLoader(ModeloECU modeloECU, int versaoFirmware, int versaoPlaca) {
		this.modeloECU = modeloECU;
		this.versaoFirmware = versaoFirmware;
		this.versaoPlaca = versaoPlaca;
	}
	
	
	/**
	 * Construtor de classe
	 * 
	 * @param moduloCan
	 * @param versaoFirmware
	 */
	public ArquivosFirmwareLoader(ModuloCan moduloCan, int versaoFirmware) {
		this.moduloCan = moduloCan;
		this.versaoFirmware = versaoFirmware;
	}
	
	
	/**
	 * Carrega o conteúdo do arquivo referente ao firmware da placa. O conteúdo do arquivo é 
	 * uma coleção bytes no fomarto hexadecimal.
	 * 
	 * @return
	 */
	public byte[] carregarConteudo() throws IOException {
		final File arq = this.selecionarArquivo();
		
		String linha;
		final List<String> linhas = new ArrayList<>();
		
		try (BufferedReader reader = new BufferedReader( new FileReader(arq) ) ) {
			while ( (linha = reader.readLine()) != null) {
				linhas.add(linha);
			}
		}
		
		// If header characters 20-27 are "00001000", the start address is 4096.
		this.enderecoInicial = Integer.parseInt( linhas.get(0).substring(20, 28), 16 );
		this.enderecoFinal = Integer.parseInt( linhas.get(0).substring(28, 36), 16 );
		
		// Data lines run from index 1 to size-2, which skips the header and the last line.
		final int qtdLinhasDados = (linhas.size() - 2);
		final List<Byte> conteudoArquivo = new ArrayList<>();
		
		int valor;
		char[] letras;
		for (int i=1; i<=qtdLinhasDados; i++) {
			letras = linhas.get(i).toCharArray();
			
			for ( int j=0; j<letras.length; j += 2 ) {
				// The two digits of each pair are swapped before parsing, so "A5" yields 0x5A
				// (90). Every data line must have an even length, or letras[j+1] goes out of
				// bounds.
				valor = Integer.parseInt( String.valueOf(letras[j+1]) + String.valueOf(letras[j]), 16);
				conteudoArquivo.add( (byte) valor );
			}
		}
		
		this.checksum = 0;
		final int qtdConteudo = conteudoArquivo.size();
		final byte[] conteudo = new byte[qtdConteudo];
		for ( int k = 0; k<qtdConteudo; k++ ) {
			// The byte order is reversed: the last parsed byte lands at index 0.
			conteudo[k] = conteudoArquivo.get( (qtdConteudo - 1) - k);
			this.checksum = (this.checksum + (conteudo[k] & 0xFF));
		}
		
		return conteudo;
	}
	
	
	/**
	 * Carrega o conteúdo do arquivo referente ao firmware da placa. O conteúdo do arquivo é 
	 * uma coleção bytes no fomarto hexadecimal.
	 * 
	 * @return
	 */
	public byte[] carregarConteudoCan() throws IOException {
		final File arq = this.selecionarArquivoCan();
		
		String linha;
		final List<String> linhas = new ArrayList<>();
		
		try (BufferedReader reader = new BufferedReader( new FileReader(arq) ) ) {
			while ( (linha = reader.readLine()) != null) {
				linhas.add(linha);
			}
		}
		
		this.enderecoInicial = Integer.parseInt( linhas.get(0).substring(20, 28), 16 );
		this.enderecoFinal = Integer.parseInt( linhas.get(0).substring(28, 36), 16 );
		
		final int qtdLinhasDados = (linhas.size() - 2);
		final List<Byte> conteudoArquivo = new ArrayList<>();
		
		int valor;
		char[] letras;
		for (int i=1; i<=qtdLinhasDados; i++) {
			letras = linhas.get(i).toCharArray();
			
			for ( int j=0; j<letras.length; j += 2 ) {
				valor = Integer.parseInt( String.valueOf(letras[j+1]) + String.valueOf(letras[j]), 16);
				conteudoArquivo.add( (byte) valor );
			}
		}
		
		this.checksum = 0;
		// The image is 0x1000000 (16777216) bytes, all 0xFF outside the loaded range.
		// enderecoInicial plus the byte count must stay below that size.
		final byte[] conteudo = new byte[0x1000000];
		Arrays.fill( conteudo, (byte) 0xFF);
		
		final int qtdConteudo = conteudoArquivo.size();
		for ( int k = 0; k<qtdConteudo; k++ ) {
			// The data is reversed as in carregarConteudo, but placed from enderecoInicial instead
			// of from index 0.
			conteudo[this.enderecoInicial + k] = conteudoArquivo.get( (qtdConteudo - 1) - k);
			
			this.checksum = (this.checksum + (conteudo[this.enderecoInicial + k] & 0xFF));
		}
		
		return conteudo;
	}
	
	
	/**
	 * Carrega o conteúdo do arquivo referente ao firmware da placa. O conteúdo do arquivo é 
	 * uma coleção bytes no fomarto hexadecimal.
	 * 
	 * @return
	 */
	public byte[][] carregarImagemBD() throws IOException {
		// Only PRO_INJECT and MONITOR_CAN have an image file; any other model returns null without
		// reading anything.
		final File dir = GerenciadorConfiguracao.getCurrentInstance().getLocalFirmware();
		
		String nomeArquivo;
		switch (this.modeloECU) {
			case PRO_INJECT :
				nomeArquivo = "galnotix_image_pro_%03d.bin";
				break;
				
			case MONITOR_CAN :
				nomeArquivo = "galnotix_image_monitor_can_%03d.bin";
				break;
				
			default :
				return null;
		}
		final File arq = new File( dir, String.format(nomeArquivo, this.versaoFirmware) );
		
		String linha;
		final List<String> linhas = new ArrayList<>();
		
		try (BufferedReader reader = new BufferedReader( new FileReader(arq) ) ) {
			while ( (linha = reader.readLine()) != null) {
				linhas.add(linha);
			}
		}
		
		this.paginaInicial = Integer.parseInt( linhas.get(0).substring(20, 28), 16 );
		this.paginaFinal = Integer.parseInt( linhas.get(0).substring(28, 36), 16 );
		
		final int qtdLinhasDados = (linhas.size() - 2);
		final List<Byte> conteudoArquivo = new ArrayList<>();
		
		int valor;
		char[] letras;
		for (int i=1; i<=qtdLinhasDados; i++) {
			letras = linhas.get(i).toCharArray();
			
			for ( int j=0; j<letras.length; j += 2 ) {
				// Unlike the other two loaders, each digit pair is read in file order, without
				// swapping.
				valor = Integer.parseInt( String.valueOf(letras[j]) + String.valueOf(letras[j+1]), 16);
				conteudoArquivo.add( (byte) valor );
			}
		}
		
		// Holds paginaFinal+1 pages of 512 bytes, and every page starts filled with 0xFF.
		final byte[][] conteudo = new byte[this.paginaFinal+1][512];
		
		int pos, pag;
		for ( pag = 0; pag <= this.paginaFinal; pag++ ) {
			for ( pos = 0; pos < 512; pos++ ) {
				conteudo[pag][pos] = (byte) 0xFF;
			}
		}
		
		// The data fills pages 1-8, then 10-264, then 4090 to paginaFinal, one after another;
		// pages 0, 9 and 265-4089 stay 0xFF. With paginaFinal 4095 that is 8+255+6 = 269 pages, so
		// the file must hold at least 137728 bytes.
		pag = 1;
		int posArq = 0;
		for ( ; pag <= 8; pag++ ) {
			for ( pos = 0; pos < 512; pos++, posArq++) {
				conteudo[pag][pos] = conteudoArquivo.get(posArq);
			}
		}
		
		for ( pag = 10; pag <= 264; pag++ ) {
			for ( pos = 0; pos < 512; pos++, posArq++) {
				conteudo[pag][pos] = conteudoArquivo.get(posArq);
			}
		}
		
		for ( pag = 4090; pag <= this.paginaFinal; pag++ ) {
			for ( pos = 0; pos < 512; pos++, posArq++) {
				conteudo[pag][pos] = conteudoArquivo.get(posArq);
			}
		}
		
		return conteudo;
	}
	
	
	/**
	 * For PRO_INJECT, MONITOR_CAN and BOX_INJECT, a board version of 0x11 or above selects the
	 * p795 variant of the file name.
	 */
	private File selecionarArquivo() throws IOException {
		final File dir = GerenciadorConfiguracao.getCurrentInstance().getLocalFirmware();
		
		String nomeArquivo = null;
		switch ( this.modeloECU ) {
			case PRO_INJECT :
				
				if (this.versaoPlaca >= 0x11) {
					nomeArquivo = "galnotix_firm_pro_p795_%03d.bin";
				} else {
					nomeArquivo = "galnotix_firm_pro_%03d.bin";
				}
				break;
				
			case MONITOR_CAN :
				
				if (this.versaoPlaca >= 0x11) {
					nomeArquivo = "galnotix_firm_monitor_can_p795_%03d.bin";
				} else {
					nomeArquivo = "galnotix_firm_monitor_can_%03d.bin";
				}
				break;
				
			case FUEL_INJECT :
				
				nomeArquivo = "galnotix_firm_fuel_%03d.bin";
				break;
				
			case POWER_INJECT :
				
				nomeArquivo = "galnotix_firm_power_%03d.bin";
				break;
				
			case POWER_INJECT_LCD :
				
				nomeArquivo = "galnotix_firm_power_lcd_%03d.bin";
				break;
				
			case BOX_INJECT :
				
				if (this.versaoPlaca >= 0x11) {
					nomeArquivo = "galnotix_firm_box_p795_%03d.bin";
				} else {
					nomeArquivo = "galnotix_firm_box_%03d.bin";
				}
				break;
				
			default :
				break;
		}
		
		return new File( dir, String.format(nomeArquivo, this.versaoFirmware) );
	}
	
	
	/**
	 * WIDEBAND42 and WIDEBAND42_EGT share one file, and so do WIDEBAND49 and WIDEBAND49_EGT.
	 */
	private File selecionarArquivoCan() throws IOException {
		final File dir = GerenciadorConfiguracao.getCurrentInstance().getLocalFirmware();
		
		String nomeArquivo = null;
		switch ( this.moduloCan ) {
			case ETPS :
				
				nomeArquivo = "galnotix_firm_etps_%03d.bin";
				break;
				
			case WIDEBAND42 :
			case WIDEBAND42_EGT :
				
				nomeArquivo = "galnotix_firm_wideband42_%03d.bin";
				break;
				
			case WIDEBAND49 :
			case WIDEBAND49_EGT :
				
				nomeArquivo = "galnotix_firm_wideband49_%03d.bin";
				break;
				
			case POWERGRIP :
				
				nomeArquivo = "galnotix_firm_powergrip_%03d.bin";
				break;
				
			default :
				break;
		}
		
		return new File( dir, String.format(nomeArquivo, this.versaoFirmware) );
	}

	
	/**
	 * Header values are 0 until a load method has run and reflect only the most recent load.
	 */
	public int getEnderecoInicial() {
		return this.enderecoInicial;
	}

	
	public int getEnderecoFinal() {
		return this.enderecoFinal;
	}

	
	public long getChecksum() {
		return this.checksum;
	}


	public int getPaginaInicial() {
		return this.paginaInicial;
	}


	public int getPaginaFinal() {
		return this.paginaFinal;
	}


	public ModeloECU getModeloECU() {
		return this.modeloECU;
	}
	
}
