// Substituto da classe EAX da biblioteca do fabricante, que nao pode ser obtida:
// repassa o trabalho ao EAXBlockCipher do BouncyCastle.
package br.com.elnoza.security.crypto.algorithm;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.modes.EAXBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

import java.util.Arrays;

/**
 * Modo de operacao EAX sobre o AES, sem cabecalho.
 *
 */
public class EAX {

	/**
	 * Cifrador EAX do BouncyCastle
	 */
	private EAXBlockCipher cipher;

	/**
	 * Chave de criptografia
	 */
	private byte[] key;

	/**
	 * Tamanho da tag em bytes
	 */
	private int tagSize;

	/**
	 * Inicializa o modo EAX.
	 *
	 * @param key Chave de criptografia
	 * @param tagSize Tamanho da tag em bytes
	 * @param aes Cifrador de bloco
	 */
	public void init(byte[] key, int tagSize, AES aes) {
		this.cipher = new EAXBlockCipher(aes.engine);
		this.key = key.clone();
		this.tagSize = tagSize;
	}

	/**
	 * Encriptografa os dados.
	 *
	 * @param nonce Nonce
	 * @param nonceLength Tamanho do nonce
	 * @param in Dados abertos
	 * @param inLength Tamanho dos dados abertos
	 * @param out Recebe os dados cifrados
	 * @param tag Recebe a tag EAX
	 */
	public void encrypt(byte[] nonce, int nonceLength, byte[] in, int inLength, byte[] out, byte[] tag) {
		try {
			byte[] saida = process(true, nonce, nonceLength, in, inLength);
			System.arraycopy(saida, 0, out, 0, inLength);
			System.arraycopy(saida, inLength, tag, 0, tagSize);
		} catch (InvalidCipherTextException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Decriptografa os dados e confere a tag.
	 *
	 * @param nonce Nonce
	 * @param nonceLength Tamanho do nonce
	 * @param in Dados cifrados
	 * @param inLength Tamanho dos dados cifrados
	 * @param tag Tag EAX
	 * @param out Recebe os dados abertos
	 * @return False quando a tag nao confere
	 */
	public boolean decrypt(byte[] nonce, int nonceLength, byte[] in, int inLength, byte[] tag, byte[] out) {
		byte[] entrada = Arrays.copyOf(in, inLength + tagSize);
		System.arraycopy(tag, 0, entrada, inLength, tagSize);
		try {
			byte[] saida = process(false, nonce, nonceLength, entrada, entrada.length);
			System.arraycopy(saida, 0, out, 0, saida.length);
			return true;
		} catch (InvalidCipherTextException e) {
			return false;
		}
	}

	/**
	 * Zera a chave
	 */
	public void zeroize() {
		Arrays.fill(key, (byte) 0);
	}

	/**
	 * Inicializa o cifrador com o nonce e processa os dados.
	 *
	 * @return Dados processados seguidos da tag, na encriptografia
	 * @throws InvalidCipherTextException - Quando a tag nao confere
	 */
	private byte[] process(boolean encrypt, byte[] nonce, int nonceLength, byte[] in, int inLength) throws InvalidCipherTextException {
		cipher.init(encrypt, new AEADParameters(new KeyParameter(key), tagSize * 8, Arrays.copyOf(nonce, nonceLength)));
		byte[] saida = new byte[cipher.getOutputSize(inLength)];
		int tamanho = cipher.processBytes(in, 0, inLength, saida, 0);
		cipher.doFinal(saida, tamanho);
		return saida;
	}

}
