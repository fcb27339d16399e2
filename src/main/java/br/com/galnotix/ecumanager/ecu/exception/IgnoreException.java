/*
 * Checked exception with no message, outside the EcuException hierarchy.
 */
package br.com.galnotix.ecumanager.ecu.exception;

public class IgnoreException extends Exception {

}
