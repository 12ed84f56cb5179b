/*
 * Checked exception, message only; the tests expect it for null, empty or short-key arguments and
 * for decoded key files that are too short.
 */
package br.com.elnoza.calita.security.exception;

/**
 * Excecao gerada quando um parametro passado eh invalido.
 *
 */
public class ParameterException extends Exception {

	/**
	 * Construtor com a mensagem de erro
	 *
	 * @param message Mensagem de erro
	 */
	public ParameterException(String message) {
		super(message);
	}

}
