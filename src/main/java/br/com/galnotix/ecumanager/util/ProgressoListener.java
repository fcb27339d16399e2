package br.com.galnotix.ecumanager.util;

/**
 * Recebe o andamento de uma gravação longa (por exemplo, firmware): atual de total, e o
 * percentual já calculado.
 */
@FunctionalInterface
public interface ProgressoListener {

	/**
	 * progresso comes already computed, so implementations need not derive it from atual and
	 * total.
	 */
	void registrarProgresso(double atual, double total, int progresso);
}
