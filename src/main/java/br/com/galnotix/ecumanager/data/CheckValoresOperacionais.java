/*
 * Single action run against a MotorMapa passed as its argument.
 */
package br.com.galnotix.ecumanager.data;

public interface CheckValoresOperacionais {
	public void executar(MotorMapa motorMapa);
}
