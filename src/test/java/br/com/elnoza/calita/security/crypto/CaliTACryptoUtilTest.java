/*
 * Checks that CaliTACryptoUtil.encode outputs a 16-byte nonce, then the 16-byte tag, then the
 * ciphertext, using a new nonce on each call. It also checks that standard BouncyCastle EAX can
 * open that output, and that decode rejects a wrong key or changed bytes. The key-file test checks
 * that a key file is opened with a key derived from the password and splits into an id and a key.
 */
package br.com.elnoza.calita.security.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import br.com.elnoza.calita.security.exception.CryptoException;
import br.com.elnoza.calita.security.exception.ParameterException;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.EAXBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CaliTACryptoUtilTest {

	/**
	 * Sixteen ASCII bytes used as an AES-128 key; CaliTAStreamTest also imports this key.
	 */
	static final byte[] KEY = "0123456789abcdef".getBytes();

	/**
	 * Same length as KEY but different, so decoding with it must fail the tag check.
	 */
	static final byte[] OUTRA_KEY = "fedcba9876543210".getBytes();

	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	@Test
	public void encodeGeraNonceTagECifradoEDecodeConfereATag() throws Exception {
		byte[] dados = "dados abertos de teste".getBytes();
		byte[] cifrado = CaliTACryptoUtil.encode(dados, KEY);
		// EAX adds no padding, so the ciphertext is as long as the input: for the 22-byte text, 16
		// + 16 + 22 = 54.
		assertEquals(16 + 16 + dados.length, cifrado.length);
		// Two encodings of the same data with the same key differ only if the nonce changes
		// between calls.
		assertFalse("nonce novo a cada chamada", Arrays.equals(cifrado, CaliTACryptoUtil.encode(dados, KEY)));

		// EAX padrao: o BouncyCastle abre o bloco com a tag movida para depois do cifrado
		EAXBlockCipher eax = new EAXBlockCipher(AESEngine.newInstance());
		// Decrypt mode with a 128-bit tag, taking the first 16 bytes as the nonce.
		eax.init(false, new AEADParameters(new KeyParameter(KEY), 128, Arrays.copyOf(cifrado, 16)));
		// For 54 input bytes this takes bytes 32..53 (the ciphertext) and pads the copy to 38
		// bytes, leaving 16 zero bytes at the end for the tag.
		byte[] entrada = Arrays.copyOfRange(cifrado, 32, cifrado.length + 16);
		// Moves the tag from bytes 16..31 to the end, giving the ciphertext-then-tag order that
		// BouncyCastle expects.
		System.arraycopy(cifrado, 16, entrada, dados.length, 16);
		byte[] aberto = new byte[dados.length];
		// doFinal checks the tag and throws InvalidCipherTextException if it does not match.
		eax.doFinal(aberto, eax.processBytes(entrada, 0, entrada.length, aberto, 0));
		assertArrayEquals(dados, aberto);

		assertArrayEquals(dados, CaliTACryptoUtil.decode(cifrado, KEY));
		assertTagInvalida(cifrado, OUTRA_KEY);
		// Flipping the low bit of the last ciphertext byte must make the tag check fail.
		cifrado[cifrado.length - 1] ^= 1;
		assertTagInvalida(cifrado, KEY);
	}

	@Test
	public void decodeKeyFileDevolveIdEChave() throws Exception {
		// The id is exactly 20 characters, so bytes 0..19 hold the id and bytes 20..35 receive the
		// key below.
		byte[] conteudo = Arrays.copyOf("ID-DA-CHAVE-00000001".getBytes(), 36);
		System.arraycopy(KEY, 0, conteudo, 20, 16);
		// The 20-byte SHA-1 of the password, cut to 16 bytes, is the key that decodeKeyFile must
		// derive to open the file.
		byte[] hash = MessageDigest.getInstance("SHA-1").digest("senha".getBytes());
		File arquivo = pasta.newFile("chave.key");
		Files.write(arquivo.toPath(), CaliTACryptoUtil.encode(conteudo, Arrays.copyOf(hash, 16)));

		byte[] decodificada = CaliTACryptoUtil.decodeKeyFile(arquivo, "senha");
		assertEquals("ID-DA-CHAVE-00000001", CaliTACryptoUtil.getIdFromDecodedFileKey(decodificada));
		assertArrayEquals(KEY, CaliTACryptoUtil.getKeyFromDecodedFileKey(decodificada));

		// A different password gives a different derived key, so the tag fails.
		assertThrows(CryptoException.class, () -> CaliTACryptoUtil.decodeKeyFile(arquivo, "outra senha"));
		// Nineteen bytes is one short of the 20-byte id.
		assertThrows(ParameterException.class, () -> CaliTACryptoUtil.getIdFromDecodedFileKey(new byte[19]));
		// Thirty-five bytes is one short of the id plus the key.
		assertThrows(ParameterException.class, () -> CaliTACryptoUtil.getKeyFromDecodedFileKey(new byte[35]));
	}

	/**
	 * Checks the exact message, so that text must not change.
	 */
	private static void assertTagInvalida(byte[] cifrado, byte[] key) {
		CryptoException e = assertThrows(CryptoException.class, () -> CaliTACryptoUtil.decode(cifrado, key));
		assertEquals("Tag EAX passed is invalid.", e.getMessage());
	}

}
