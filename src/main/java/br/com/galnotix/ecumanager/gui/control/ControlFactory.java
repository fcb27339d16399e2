/*
 * Declares a public class with no members in this package.
 */
package br.com.galnotix.ecumanager.gui.control;

public class ControlFactory {

}
