package br.com.galnotix.ecumanager.config.versao.firmware;

import br.com.galnotix.ecumanager.ecu.exception.EcuArquivoCorrompidoException;
import br.com.galnotix.ecumanager.mapa.GeradorSHA1;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Classe que executa a validação dos arquivos utilizados na atualização automática do 
 * firmware.
 * 
 */
public class ValidaArquivosFirmware {
	
	/**
	 * Atributos de classe
	 */
	private VersaoFirmware versaoFirmware;
	/**
	 * Only one of the two is set, depending on the constructor. Each validarArquivosVersao
	 * overload reads only its own one.
	 */
	private VersaoFirmwareCan versaoFirmwareCan;
	
	
	/**
	 * Construtor de classe
	 * 
	 * @param versaoFirmware
	 */
	public ValidaArquivosFirmware(VersaoFirmware versaoFirmware) {
		this.versaoFirmware = versaoFirmware;
	}
	
	
	/**
	 * Construtor de classe
	 * 
	 * @param versaoFirmwareCan
	 */
	public ValidaArquivosFirmware(VersaoFirmwareCan versaoFirmwareCan) {
		this.versaoFirmwareCan = versaoFirmwareCan;
	}
	
	
	/**
	 * Executa a validação de cada arquivo binário utilizados na atualização automática 
	 * do firmware
	 * 
	 * @param fileBinFuel
	 * @param fileBinPower
	 * @param fileBinPowerLcd
	 * @param fileBinPro
	 * @param fileBinProP795
	 * @param fileBinProImg
	 * @param fileBinBox
	 * @param fileBinBoxP795
	 * @param fileBinMonitorCan
	 * @param fileBinMonitorCanP795
	 * @param fileBinMonitorCanImg
	 * 
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public void validarArquivosVersao(File fileBinFuel, File fileBinPower, File fileBinPowerLcd, File fileBinPro, File fileBinProP795, File fileBinProImg, File fileBinBox, File fileBinBoxP795, File fileBinMonitorCan, File fileBinMonitorCanP795, File fileBinMonitorCanImg) throws NoSuchAlgorithmException, IOException, EcuArquivoCorrompidoException {
		
		// Every external SHA-1 check runs before any internal check, so a missing file fails here
		// before verificarSha1Interno tries to open it. The first failing file stops the
		// validation with EcuArquivoCorrompidoException.
		this.verificarSha1Externo( fileBinFuel, this.versaoFirmware.getSha1BinFuel() );
		this.verificarSha1Externo( fileBinPower, this.versaoFirmware.getSha1BinPower() );
		this.verificarSha1Externo( fileBinPowerLcd, this.versaoFirmware.getSha1BinPowerLcd() );
		this.verificarSha1Externo( fileBinPro, this.versaoFirmware.getSha1BinPro() );
		this.verificarSha1Externo( fileBinProP795, this.versaoFirmware.getSha1BinProP795() );
		this.verificarSha1Externo( fileBinProImg, this.versaoFirmware.getSha1BinProImg() );
		this.verificarSha1Externo( fileBinBox, this.versaoFirmware.getSha1BinBox() );
		this.verificarSha1Externo( fileBinBoxP795, this.versaoFirmware.getSha1BinBoxP795() );
		this.verificarSha1Externo( fileBinMonitorCan, this.versaoFirmware.getSha1BinMonitorCan() );
		this.verificarSha1Externo( fileBinMonitorCanP795, this.versaoFirmware.getSha1BinMonitorCanP795() );
		this.verificarSha1Externo( fileBinMonitorCanImg, this.versaoFirmware.getSha1BinMonitorCanImg() );
		
		this.verificarSha1Interno( fileBinFuel );
		this.verificarSha1Interno( fileBinPower );
		this.verificarSha1Interno( fileBinPowerLcd );
		this.verificarSha1Interno( fileBinPro );
		this.verificarSha1Interno( fileBinProP795 );
		this.verificarSha1Interno( fileBinProImg );
		this.verificarSha1Interno( fileBinBox );
		this.verificarSha1Interno( fileBinBoxP795 );
		this.verificarSha1Interno( fileBinMonitorCan );
		this.verificarSha1Interno( fileBinMonitorCanP795 );
		this.verificarSha1Interno( fileBinMonitorCanImg );
	}
	
	
	/**
	 * Executa a validação de cada arquivo binário utilizados na atualização automática 
	 * do firmware do CAN
	 * 
	 * @param fileBinEtps
	 * @param fileBinWideband42
	 * @param fileBinWideband49
	 * @param fileBinPowerGrip
	 * 
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public void validarArquivosVersao(File fileBinEtps, File fileBinWideband42, File fileBinWideband49, File fileBinPowerGrip, boolean nada) throws NoSuchAlgorithmException, IOException, EcuArquivoCorrompidoException {
		
		this.verificarSha1Externo( fileBinEtps, this.versaoFirmwareCan.getSha1BinEtps() );
		this.verificarSha1Externo( fileBinWideband42, this.versaoFirmwareCan.getSha1BinWideband42() );
		this.verificarSha1Externo( fileBinWideband49, this.versaoFirmwareCan.getSha1BinWideband49() );
		this.verificarSha1Externo( fileBinPowerGrip, this.versaoFirmwareCan.getSha1BinPowerGrip() );
		
		this.verificarSha1Interno( fileBinEtps );
		this.verificarSha1Interno( fileBinWideband42 );
		this.verificarSha1Interno( fileBinPowerGrip );
	}
	
	
	/*
	 * Gera o SHA1 do arquivo binário e informado na classe e verifica com o SHA1 de origem
	 */
	private void verificarSha1Externo(File arquivo, String sha1) throws IOException, NoSuchAlgorithmException, EcuArquivoCorrompidoException {
		String sha1Gerado = "";
		// A missing file is reported the same way as a hash mismatch. The comparison is an exact
		// String.equals, so the letter case must match GeradorSHA1's output, and a null expected
		// hash never matches.
		boolean arquivoExiste = arquivo.exists();
		if ( arquivoExiste ) {
			sha1Gerado = GeradorSHA1.getSHA1FromFile( arquivo );
		}
		
		if ( !(arquivoExiste && sha1Gerado.equals(sha1)) ) {
			throw new EcuArquivoCorrompidoException( String.format("Arquivo:  %s corrompido.", arquivo.getName()) );
		}
	}
	
	
	/*
	 * Executa a validação dos dados internos do arquivo .HEX
	 */
	private void verificarSha1Interno(File arquivo) throws IOException, NoSuchAlgorithmException, EcuArquivoCorrompidoException {
		String hashHex, hashGerado;
		
		String linha;
		final List<String> linhas = new ArrayList<>();
		
		try (BufferedReader reader = new BufferedReader( new FileReader(arquivo) ) ) {
			while ( (linha = reader.readLine()) != null) {
				linhas.add(linha);
			}
		}
		
		String dadosHex = linhas.get(0);
		
		StringBuilder conteudo = new StringBuilder();
		int posMaxConteudo = linhas.size() - 2;
		for (int i=1; i<=posMaxConteudo; i++) {
			if ( i > 1 ) {
				conteudo.append( "\r\n" );
			}
			
			conteudo.append( linhas.get(i) );
		}
		
		hashHex = linhas.get( linhas.size() - 1 );
		hashGerado = GeradorSHA1.getSHA1(conteudo.toString() + dadosHex);
		
		if ( !hashGerado.equals(hashHex) ) {
			throw new EcuArquivoCorrompidoException( String.format("Arquivo:  %s corrompido.", arquivo.getName()) );
		}
	}

	
	/*
	 * Executa validação dos dados HEX a partir do seu primeiro conteúdo
	 */
	@SuppressWarnings("unused")
	private void validarDadosHex(File arquivo) throws IOException {
		String linha;
		try (BufferedReader reader = new BufferedReader( new FileReader(arquivo) ) ) {
			linha = reader.readLine();
		}
		
		String constanteFixa, modelo;
		constanteFixa = linha.substring(0, 12);
		modelo = linha.substring(12, 14);
		
		if ( !(constanteFixa.equals("50414E444F4F")) ) {
		}
		
		if ( !(modelo.equals("")) ) {
		}
	}

}
