// Substituto da classe SHA1Digest da biblioteca do fabricante, que nao pode ser obtida:
// repassa o trabalho ao SHA1Digest do BouncyCastle.
package br.com.elnoza.security.crypto.algorithm;

/**
 * Resumo SHA-1 de 20 bytes.
 *
 */
public class SHA1Digest {

	/**
	 * SHA-1 do BouncyCastle
	 */
	private final org.bouncycastle.crypto.digests.SHA1Digest digest = new org.bouncycastle.crypto.digests.SHA1Digest();

	/**
	 * @param in Dados
	 * @param off Inicio dos dados
	 * @param len Tamanho dos dados
	 */
	public void update(byte[] in, int off, int len) {
		digest.update(in, off, len);
	}

	/**
	 * @param out Recebe os 20 bytes do resumo
	 * @param off Inicio em out
	 * @return Tamanho do resumo
	 */
	public int doFinal(byte[] out, int off) {
		return digest.doFinal(out, off);
	}

}
