package br.com.galnotix.ecumanager.config.versao;

import br.com.galnotix.ecumanager.config.GerenciadorConfiguracao;
import br.com.galnotix.ecumanager.config.versao.download.HTTPDownloadUtil;
import br.com.galnotix.ecumanager.config.versao.firmware.VersaoFirmware;
import br.com.galnotix.ecumanager.config.versao.firmware.VersaoFirmwareCan;
import br.com.galnotix.ecumanager.gui.manuais.loader.ManuaisLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Verifica no servidor de atualizações as versões disponíveis do Ecu Manager, da JVM e dos
 * firmwares, comparando-as com as versões locais, e quais manuais têm versão nova.
 * 
 * O descritor do servidor ({@value #ARQUIVO_VERSAO}) tem uma linha por item, campos separados por '|':
 * <ol>
 * <li>versão do Ecu Manager | instalador | sha1 | sha1 do instalador win7</li>
 * <li>versão da JVM exigida | instalador | sha1 | sha1 do instalador win7</li>
 * <li>definição do firmware da ECU (formato de {@link VersaoFirmware})</li>
 * <li>definição do firmware dos módulos CAN (formato de {@link VersaoFirmwareCan})</li>
 * </ol>
 */
public class VerificaVersao {
	
	/**
	 * Constantes de classe
	 */
	private static final String URL_SERVIDOR = "https://update.example/";
	private static final String ARQUIVO_VERSAO = "versao.txt";
	private static final String ARQUIVO_FIRMWARE_LOCAL = "galnotix_firmware_new.txt";
	private static final String ARQUIVO_FIRMWARE_CAN_LOCAL = "galnotix_firmware_acessorios.txt";
	
	/**
	 * Atributos de classe
	 */
	private boolean atualizarSistema;
	private boolean atualizarJvm;
	private boolean atualizarFirmware;
	private boolean atualizarFirmwareCan;
	private boolean atualizacaoManual;
	
	private String arquivoUpdate;
	private String sha1ArquivoUpdate;
	private String sha1ArquivoUpdateWin7;
	private String arquivoUpdateJvm;
	private String sha1ArquivoUpdateJvm;
	private String sha1ArquivoUpdateJvmWin7;
	
	private VersaoFirmware versaoFirmware;
	private VersaoFirmwareCan versaoFirmwareCan;
	
	
	/**
	 * Baixa o descritor de versões do servidor e compara as versões com as locais.
	 * 
	 * @throws Exception sem comunicação com o servidor ou descritor inválido
	 */
	public void verificarVersao() throws Exception {
		final List<String> linhas = new ArrayList<>();
		
		final HTTPDownloadUtil util = new HTTPDownloadUtil();
		util.downloadFile( URL_SERVIDOR + ARQUIVO_VERSAO );
		try (BufferedReader reader = new BufferedReader( new InputStreamReader(util.getInputStream(), StandardCharsets.UTF_8) ) ) {
			String linha;
			while ( (linha = reader.readLine()) != null ) {
				linhas.add( linha.trim() );
			}
		} finally {
			util.disconnect();
		}
		
		final String[] sistema = linhas.get(0).split( "\\|" );
		final String[] jvm = linhas.get(1).split( "\\|" );
		
		this.arquivoUpdate = sistema[1];
		this.sha1ArquivoUpdate = sistema[2];
		this.sha1ArquivoUpdateWin7 = sistema[3];
		this.arquivoUpdateJvm = jvm[1];
		this.sha1ArquivoUpdateJvm = jvm[2];
		this.sha1ArquivoUpdateJvmWin7 = jvm[3];
		
		this.versaoFirmware = new VersaoFirmware( linhas.get(2) );
		this.versaoFirmwareCan = new VersaoFirmwareCan( linhas.get(3) );
		
		this.atualizarSistema = compararVersoes( sistema[0], VersaoControl.getVersion() ) > 0;
		this.atualizarJvm = compararVersoes( jvm[0], System.getProperty("java.specification.version") ) > 0;
		
		final VersaoFirmware firmwareLocal = getVersaoDefinicaoFirmwareLocalSistema();
		this.atualizarFirmware = this.versaoFirmware.getVersaoFirmware() > firmwareLocal.getVersaoFirmware();
		
		final VersaoFirmwareCan canLocal = getVersaoDefinicaoFirmwareCanLocalSistema();
		this.atualizarFirmwareCan = (this.versaoFirmwareCan.getVersaoEtps() > canLocal.getVersaoEtps())
				|| (this.versaoFirmwareCan.getVersaoWideband42() > canLocal.getVersaoWideband42())
				|| (this.versaoFirmwareCan.getVersaoWideband49() > canLocal.getVersaoWideband49())
				|| (this.versaoFirmwareCan.getVersaoPowerGrip() > canLocal.getVersaoPowerGrip());
		
		// manuais a baixar, consultados pela tela de abertura ao fim da verificação
		ManuaisLoader.getInstance().verificarAtualizacoes();
	}
	
	
	/**
	 * Compara duas versões numéricas separadas por ponto (ex.: "1.10" > "1.9"); partes não
	 * numéricas ao final de cada número são ignoradas (ex.: "1.0-SNAPSHOT" vale "1.0").
	 * 
	 * @return positivo se a primeira for maior, negativo se menor, zero se iguais
	 */
	private static int compararVersoes(String versao1, String versao2) {
		final String[] partes1 = versao1.trim().split( "\\." );
		final String[] partes2 = versao2.trim().split( "\\." );
		final int qtd = Math.max( partes1.length, partes2.length );
		for ( int i = 0; i < qtd; i++ ) {
			final int diferenca = Integer.compare( numero(partes1, i), numero(partes2, i) );
			if ( diferenca != 0 ) {
				return diferenca;
			}
		}
		return 0;
	}
	
	
	private static int numero(String[] partes, int pos) {
		if ( pos >= partes.length ) {
			return 0;
		}
		final String digitos = partes[pos].replaceAll( "^(\\d*).*$", "$1" );
		return digitos.isEmpty() ? 0 : Integer.parseInt( digitos );
	}
	
	
	/**
	 * Definição do firmware da ECU baixada para a pasta local de firmware (versão 0 se não houver).
	 */
	public static VersaoFirmware getVersaoDefinicaoFirmwareLocalSistema() throws IOException {
		return new VersaoFirmware( lerDefinicaoLocal(ARQUIVO_FIRMWARE_LOCAL) );
	}
	
	
	/**
	 * Definição do firmware dos módulos CAN baixada para a pasta local de firmware (versões 0 se
	 * não houver).
	 */
	public static VersaoFirmwareCan getVersaoDefinicaoFirmwareCanLocalSistema() throws IOException {
		return new VersaoFirmwareCan( lerDefinicaoLocal(ARQUIVO_FIRMWARE_CAN_LOCAL) );
	}
	
	
	private static String lerDefinicaoLocal(String nomeArquivo) throws IOException {
		final File arq = new File( GerenciadorConfiguracao.getCurrentInstance().getLocalFirmware(), nomeArquivo );
		if ( !arq.exists() ) {
			return null;
		}
		
		final List<String> linhas = Files.readAllLines( arq.toPath(), StandardCharsets.UTF_8 );
		return linhas.isEmpty() ? null : linhas.get(0).trim();
	}
	
	
	/**
	 * Marca a verificação como pedida pelo usuário: os downloads são feitos mesmo sem versão
	 * nova e sem a mensagem de sucesso.
	 */
	public void marcarParaAtualizacaoManual() {
		this.atualizacaoManual = true;
	}


	public boolean isAtualizacaoManual() {
		return this.atualizacaoManual;
	}


	public boolean isAtualizarSistema() {
		return this.atualizarSistema;
	}


	public boolean isAtualizarJvm() {
		return this.atualizarJvm;
	}


	public boolean isAtualizarFirmware() {
		return this.atualizarFirmware;
	}


	public boolean isAtualizarFirmwareCan() {
		return this.atualizarFirmwareCan;
	}


	public String getArquivoUpdate() {
		return this.arquivoUpdate;
	}


	public String getArquivoUpdateJvm() {
		return this.arquivoUpdateJvm;
	}


	public String getSha1ArquivoUpdate() {
		return this.sha1ArquivoUpdate;
	}


	public String getSha1ArquivoUpdateWin7() {
		return this.sha1ArquivoUpdateWin7;
	}


	public String getSha1ArquivoUpdateJvm() {
		return this.sha1ArquivoUpdateJvm;
	}


	public String getSha1ArquivoUpdateJvmWin7() {
		return this.sha1ArquivoUpdateJvmWin7;
	}


	public VersaoFirmware getVersaoFirmware() {
		return this.versaoFirmware;
	}


	public VersaoFirmwareCan getVersaoFirmwareCan() {
		return this.versaoFirmwareCan;
	}
	
}
