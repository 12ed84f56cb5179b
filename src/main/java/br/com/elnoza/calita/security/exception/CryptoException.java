/*
 * Checked exception that carries only a message; the tests expect the exact text "Tag EAX passed
 * is invalid." when a tag fails.
 */
package br.com.elnoza.calita.security.exception;

/**
 * Excecao gerada quando a criptografia ou a verificacao da tag de integridade falha.
 *
 */
public class CryptoException extends Exception {

	/**
	 * Construtor com a mensagem de erro
	 *
	 * @param message Mensagem de erro
	 */
	public CryptoException(String message) {
		super(message);
	}

}
