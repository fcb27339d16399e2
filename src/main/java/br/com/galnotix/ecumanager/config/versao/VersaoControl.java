package br.com.galnotix.ecumanager.config.versao;

/**
 * Versão do programa e a marca da compilação para Windows 7.
 */
public class VersaoControl {

	/**
	 * VerificaVersao compares this with the first field of the server descriptor.
	 */
	private static final String VERSAO = "1.0";

	/**
	 * Compilação para Windows 7: a comunicação USB usa o envio próprio desse sistema.
	 */
	public static final boolean MODO_WIN_7 = false;

	/**
	 * Marcado pela tela de abertura depois da primeira verificação de versão da execução.
	 */
	public static boolean versaoVerificadaNoInicio = false;

	public static String getVersion() {
		return VERSAO;
	}

	/**
	 * Verdadeiro quando o sistema em execução é o Windows 7.
	 */
	public static boolean isRunWin7() {
		// Exact match on the os.name property. MODO_WIN_7 is fixed at compile time and does not
		// follow this.
		return "Windows 7".equals(System.getProperty("os.name"));
	}
}
