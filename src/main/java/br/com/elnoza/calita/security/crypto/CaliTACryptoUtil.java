/*
 * Encrypts and decrypts single in-memory buffers with AES in EAX mode, and unpacks
 * password-protected key files. encode gets a fresh nonce from getNonce and packs nonce, EAX tag
 * and ciphertext into one array. decode splits that same layout apart and returns the plaintext
 * only when the tag verifies. decodeKeyFile derives a 16-byte key from a password and decodes the
 * file with it; the two getters then split the result into a 20-byte ID and a 16-byte key. No
 * state is kept between calls, and every method builds its own cipher objects.
 */
package br.com.elnoza.calita.security.crypto;

import br.com.elnoza.calita.security.exception.CryptoException;
import br.com.elnoza.calita.security.exception.ParameterException;
import br.com.elnoza.security.crypto.algorithm.AES;
import br.com.elnoza.security.crypto.algorithm.EAX;
import br.com.elnoza.security.crypto.algorithm.OMAC;
import br.com.elnoza.security.crypto.algorithm.SHA1Digest;
import br.com.elnoza.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.SecureRandom;

/**
 * Esta classe provem metodos utilitarios para criptografia dos dados.
 * Este algoritmo possui as seguintes caracteristicas:
 * <ul>
 * <li>Encriptografia AES de 128 bits em modo EAX.</li>
 * <li>Devolve os dados cifrados junto com o nonce e a tag EAX.</li>
 * </ul>
 *
 */
public class CaliTACryptoUtil {

	/**
	 * Tamanho da seed, em bits, de controle de versoes do algoritmo.
	 */
	public static final int SEED_SIZE = 96; // 12 bytes

	/**
	 * Tamanho da nonce em bytes.
	 */
	public static final int NONCE_SIZE = 16;

	/**
	 * Tamanho da tag em bytes do controle de modo de operacao EAX
	 */
	public static final int TAG_SIZE = 16;

	/**
	 * Tamanho da chave em bytes
	 */
	public static final int KEY_SIZE_BYTES = 16;

	/**
	 * Tamanho da chave em bits
	 */
	public static final int KEY_SIZE_BITS = KEY_SIZE_BYTES * 8;

	/**
	 * Tamanho mínimo do tamanho do volume, de sub-arquivos gerados, em bytes
	 */
	public static final int MIN_VOLUME = 65536; // 64K

	/**
	 * O método recebe um array de bytes e o devolve criptografado, precedido do
	 * nonce e da tag EAX.
	 *
	 * @param buffer array de bytes a serem criptografados.
	 * @param key    chave de criptografia.
	 * @return array de bytes cifrados.
	 */
	public static byte[] encode(byte[] buffer, byte[] key) {
		// The nonce is computed under the same key used for encryption and draws on new random
		// bytes on every call, so two encodings of the same buffer differ.
		byte[] nonce = getNonce(key);

		AES aes = new AES();
		EAX eax = new EAX();

		byte[] dadosCifrados = new byte[buffer.length];
		byte[] tagEAX = new byte[TAG_SIZE];
		// Output is 32 bytes longer than the input: 16 nonce bytes, 16 tag bytes and a ciphertext
		// of the same length, e.g. 100 plaintext bytes give 132 bytes.
		byte[] saida = new byte[NONCE_SIZE + buffer.length + TAG_SIZE];

		eax.init(key, tagEAX.length, aes);
		eax.encrypt(nonce, nonce.length, buffer, buffer.length, dadosCifrados, tagEAX);
		// The tag is stored before the ciphertext even though EAX computes it last; decode reads
		// the fields in exactly this order, so both methods must change together.
		Util.copyArray(saida, 0, nonce, 0, nonce.length);
		Util.copyArray(saida, NONCE_SIZE, tagEAX, 0, TAG_SIZE);
		Util.copyArray(saida, NONCE_SIZE + TAG_SIZE, dadosCifrados, 0, dadosCifrados.length);

		// Cipher state is wiped before returning; the output array does not depend on these
		// objects afterwards.
		eax.zeroize();
		aes.finaliza();
		return saida;
	}

	/**
	 * Este método se encarrega de desencriptografar os dados encriptografados pelo
	 * método encode.
	 *
	 * @param buffer array de bytes cifrados.
	 * @param key    chave de criptografia.
	 * @return array de bytes abertos
	 * @throws CryptoException gerada caso a tag de segurança retornada pelo
	 *                         decriptador seja inválida
	 */
	public static byte[] decode(byte[] buffer, byte[] key) throws CryptoException {
		// Expects the encode layout; with fewer than 32 input bytes the ciphertext length goes
		// negative and the array allocation throws NegativeArraySizeException before any
		// decryption.
		byte[] nonce = new byte[NONCE_SIZE];
		byte[] tagEAX = new byte[TAG_SIZE];

		int tamanhoDadosCifrados = buffer.length - (NONCE_SIZE + TAG_SIZE);
		byte[] dadosC = new byte[tamanhoDadosCifrados];

		Util.copyArray(nonce, 0, buffer, 0, nonce.length);
		Util.copyArray(tagEAX, 0, buffer, NONCE_SIZE, TAG_SIZE);
		Util.copyArray(dadosC, 0, buffer, NONCE_SIZE + TAG_SIZE, tamanhoDadosCifrados);

		AES aes = new AES();
		EAX eax = new EAX();
		byte[] dadosAbertos = new byte[dadosC.length];
		eax.init(key, tagEAX.length, aes);
		// EAX decrypts and checks the tag in one call; dadosAbertos is filled either way but is
		// only handed back when the check passes.
		boolean tagValido = eax.decrypt(nonce, nonce.length, dadosC, dadosC.length, tagEAX, dadosAbertos);

		// Cipher state is wiped before the tag result is acted on, so it is cleared on both the
		// success path and the exception path.
		eax.zeroize();
		aes.finaliza();

		if (tagValido)
			return dadosAbertos;

		throw new CryptoException("Tag EAX passed is invalid.");

	}

	/**
	 * Obtem o nonce obtido usando o OMAC sobre bytes randomicos.
	 *
	 * @param key byte[]
	 * @return byte[]
	 */
	private static byte[] getNonce(byte[] key) {

		// Eight random bytes are run through OMAC keyed with the encryption key, and the resulting
		// tag becomes the nonce; encode reserves NONCE_SIZE (16) bytes for it, so the tag length
		// must match.
		SecureRandom sr = new SecureRandom();
		byte[] random = new byte[8];
		sr.nextBytes(random);

		AES aes = new AES();
		aes.makeKey(key, key.length, 1);
		OMAC omac = new OMAC(aes);
		omac.init();
		omac.update(random, random.length);
		return omac.getTag();
	}

	/**
	 * Decodifica a chave a partir de um arquivo.
	 *
	 * @param file - Arquivo com chave criptografada
	 * @param senha - Senha utilizada para decodificar o arquivo de chave
	 * @return Chave decodificada
	 * @throws IOException     - Quando nao é possivel abrir o arquivo de chave
	 * @throws CryptoException - Quando a tag de verificacao está invalida
	 */
	public static byte[] decodeKeyFile(File file, String senha) throws IOException, CryptoException {
		// The file key is the first 16 of the 20 SHA-1 bytes of the password, encoded with the
		// platform default charset, so a platform with a different default charset can derive a
		// different key from the same password.
		SHA1Digest sha1 = new SHA1Digest();
		sha1.update(senha.getBytes(), 0, senha.getBytes().length);
		byte[] hash = new byte[20];
		sha1.doFinal(hash, 0);

		byte[] keyFile = new byte[KEY_SIZE_BYTES];
		System.arraycopy(hash, 0, keyFile, 0, keyFile.length);

		FileInputStream fis = new FileInputStream(file);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int read = 0;
		byte[] bufferTemp = new byte[512];

		// The whole file is buffered because decode needs the complete nonce, tag and ciphertext
		// at once.
		while ((read = fis.read(bufferTemp)) != -1)
			baos.write(bufferTemp, 0, read);

		fis.close();

		// A wrong password surfaces here as a CryptoException from the tag check, not as garbage
		// output.
		return decode(baos.toByteArray(), keyFile);

	}

	/**
	 * Recupera o ID a partir da chave decodificada de arquivo.
	 *
	 * @param key Chave decodificada
	 * @return ID da chave
	 * @throws ParameterException - Quando a chave e null ou menor que 20 bytes
	 */
	public static String getIdFromDecodedFileKey(byte[] key) throws ParameterException {
		// The decoded key file starts with a 20-byte ID, turned into text with the platform
		// default charset.
		if ((key == null) || (key.length < 20))
			throw new ParameterException("Invalid key");
		return new String(key, 0, 20);
	}

	/**
	 * Recupera a chave decodificada a partir da chave decodificada de arquivo.
	 *
	 * @param key Chave decodificada.
	 * @return Chave de criptografia.
	 * @throws ParameterException - Quando a chave eh null ou menor que 36 bytes
	 */
	public static byte[] getKeyFromDecodedFileKey(byte[] key) throws ParameterException {
		// Bytes 20 to 35 hold the 16-byte key that follows the ID, hence the 36-byte minimum;
		// anything past byte 35 is ignored.
		if ((key == null) || (key.length < 36))
			throw new ParameterException("Invalid key");
		byte[] returnKey = new byte[KEY_SIZE_BYTES];
		System.arraycopy(key, 20, returnKey, 0, returnKey.length);
		return returnKey;
	}

}
