// Substituto da classe Util da biblioteca do fabricante, que nao pode ser obtida.
package br.com.elnoza.util;

/**
 * Metodos utilitarios.
 *
 */
public class Util {

	/**
	 * Copia bytes de um array para outro.
	 *
	 * @param dest Array de destino
	 * @param destOffset Inicio no destino
	 * @param src Array de origem
	 * @param srcOffset Inicio na origem
	 * @param length Quantidade de bytes
	 */
	public static void copyArray(byte[] dest, int destOffset, byte[] src, int srcOffset, int length) {
		System.arraycopy(src, srcOffset, dest, destOffset, length);
	}

}
