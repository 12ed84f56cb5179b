/*
 * Checked exception that carries only a message and no cause, so callers see just the text.
 */
package br.com.elnoza.calita.security.exception;

/**
 * Excecao gerada quando ocorre problema de compactacao dos dados.
 *
 */
public class GZipException extends Exception {

	/**
	 * Construtor com a mensagem de erro
	 *
	 * @param message Mensagem de erro
	 */
	public GZipException(String message) {
		super(message);
	}

}
