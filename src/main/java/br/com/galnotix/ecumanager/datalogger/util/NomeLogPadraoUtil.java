package br.com.galnotix.ecumanager.datalogger.util;

import br.com.galnotix.ecumanager.data.enuns.OpcaoNomeLogEnum;

/**
 * Converts the user setting for log name parts into option indexes and builds the name from them.
 */
public class NomeLogPadraoUtil {

	// Quantidade de opções
	private static final int QTD_OPCOES = OpcaoNomeLogEnum.values().length -1;
	// String padrão de configuração de nome padrão de log
	public static final String RESET_VALUE = "0123";
	
	/** Trata string de nome de log configurada pelo usuário */
	public static int[] tratarNomeLogConfig(String config) {
		
		// Flag para resetar os valores
		boolean resetar = false;

		if (config == null || config.equals("")) {
			config = RESET_VALUE;
		}
		
		char[] valores = config.toCharArray();
		if (valores.length == QTD_OPCOES) {
			
			// Valid digits are '0' up to the option count minus one; this single-char bound only
			// works while there are fewer than 10 options.
			char max_opcoes = String.valueOf(OpcaoNomeLogEnum.values().length).charAt(0);
			for (char l : valores) {
				// Any other character, including a non-digit, resets to the default.
				if (l < '0' || l >= max_opcoes) {
					resetar = true;
					break;
				}
			}
			
			if (!resetar) {
				// Verifica se todas as opções estão definidas como vazio
				boolean todosVazio = true;
				for (char l : valores) {
					if (Integer.parseInt(String.valueOf(l)) != OpcaoNomeLogEnum.VAZIO.ordinal()) {
						todosVazio = false;
						break;
					}
				}

				// Se todas marcadas como vazio, então resetar
				if (todosVazio) {
					resetar = true;
				}
			}
			
			// Verifica se há duas opções iguais, exceto com a opção "Vazio"
			if (!resetar) {
				// A repeated non-empty option is rejected; VAZIO may repeat. The inner break
				// leaves only the inner loop, which is enough since resetar is already true.
				for (int i = 0; i < QTD_OPCOES; i++) {
					for (int j = 0; j < QTD_OPCOES; j++) {
						if (j != i) {
							if (Integer.parseInt(String.valueOf(valores[i])) != OpcaoNomeLogEnum.VAZIO.ordinal()) {
								if (valores[i] == valores[j]) {
									resetar = true;
									break;
								}
							}
						}
					}
				}
			}
			
			

		} else {
			// Se a quantidade de valores na configuração for diferente da quantidade de
			// campos a serem apresentados, configura o padrão.
			resetar = true;
		}

		// Caso o usuário alterou a configuração de lougares de nomete log manualmente,
		// ou apagou a configuraçãoo
		// então resetar para valores padrão.
		if (resetar) {
			valores = RESET_VALUE.toCharArray();
		}

		// Each char becomes its option ordinal; values is always valid here.
		int[] retorno = new int[QTD_OPCOES];
		for (int i = 0; i < QTD_OPCOES; i++) {
			retorno[i] = Integer.parseInt(String.valueOf(valores[i]));
		}
		return retorno;
	}
	
	/** Gera o nome do log de acordo com a configuração do usuário */
	public static String extrairNomeLog(int[] opcoes, String nomeModulo, int numeroMapa, String nomeMapa, int numeroLog) {
		
		String valor;
		StringBuilder valores = new StringBuilder();
		
		for (int i = 0; i < QTD_OPCOES; i++) {
			
			OpcaoNomeLogEnum opcao = OpcaoNomeLogEnum.values()[opcoes[i]];
			
			switch (opcao) {
			// #{0,1,2,3}=Nome Módulo
			case NOME_MODULO:
				valor = nomeModulo;
				break;
			// #{0,1,2,3}=Nº Mapa
			case NUMERO_MAPA:
				valor = String.valueOf(numeroMapa);
				break;
			// #{0,1,2,3}=Nome Mapa
			case NOME_MAPA:
				valor = nomeMapa;
				break;
			// #{0,1,2,3}=Nº Log
			case NUMERO_LOG:
				// Log number is padded to three digits, e.g. 7 gives "#007".
				valor = String.format("#%03d", numeroLog);
				break;
			case VAZIO:
			default:
				valor = "";
			}
			
			if (!valor.isEmpty()) {
				if (valores.length() > 0) {
					valores.append("-");
				}
				valores.append(valor);
			}
			
		}
		
		return valores.toString();
	}
	
}
