// Substituto da classe OMAC da biblioteca do fabricante, que nao pode ser obtida:
// repassa o trabalho ao CMac (OMAC1) do BouncyCastle.
package br.com.elnoza.security.crypto.algorithm;

import org.bouncycastle.crypto.macs.CMac;

/**
 * OMAC1 (CMAC) sobre um AES ja carregado com a chave por makeKey.
 *
 */
public class OMAC {

	/**
	 * Cifrador de bloco com a chave
	 */
	private final AES aes;

	/**
	 * CMAC do BouncyCastle
	 */
	private CMac mac;

	/**
	 * @param aes Cifrador de bloco ja carregado com a chave
	 */
	public OMAC(AES aes) {
		this.aes = aes;
	}

	/**
	 * Inicia o calculo da tag
	 */
	public void init() {
		mac = new CMac(aes.engine);
		mac.init(aes.key);
	}

	/**
	 * @param data Dados
	 * @param length Tamanho dos dados
	 */
	public void update(byte[] data, int length) {
		mac.update(data, 0, length);
	}

	/**
	 * @return Tag de 16 bytes
	 */
	public byte[] getTag() {
		byte[] tag = new byte[mac.getMacSize()];
		mac.doFinal(tag, 0);
		return tag;
	}

}
