// Substituto da classe AES da biblioteca do fabricante, que nao pode ser obtida:
// repassa o trabalho ao AESEngine do BouncyCastle.
package br.com.elnoza.security.crypto.algorithm;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Cifrador de bloco AES.
 *
 */
public class AES {

	/**
	 * Cifrador de bloco do BouncyCastle
	 */
	final BlockCipher engine = AESEngine.newInstance();

	/**
	 * Chave carregada por makeKey
	 */
	KeyParameter key;

	/**
	 * Carrega a chave no cifrador.
	 *
	 * @param key Chave de criptografia
	 * @param keyLength Tamanho da chave em bytes
	 * @param direction 1 para encriptografar
	 */
	public void makeKey(byte[] key, int keyLength, int direction) {
		this.key = new KeyParameter(key, 0, keyLength);
		engine.init(direction == 1, this.key);
	}

	/**
	 * Descarta a chave
	 */
	public void finaliza() {
		key = null;
	}

}
