/*
 * Compresses written bytes with deflate and encrypts them with AES in EAX mode, producing the
 * format CaliTAInputStream reads. Writes go into zipBuffer, which compresses into memoryBuffer. In
 * file mode, once the compressed bytes pass volumeSize, the buffer is finished as a complete
 * deflate stream, encrypted, and appended to the file behind a 4-byte big-endian length. In stream
 * mode nothing is emitted until close, which writes one encrypted record with no length prefix.
 * Every emitted block starts a fresh DeflaterOutputStream and memoryBuffer, so blocks decompress
 * independently, and close must be called to write the last block and wipe the key.
 */
package br.com.elnoza.calita.security.crypto;

import br.com.elnoza.calita.security.exception.GZipException;
import br.com.elnoza.calita.security.exception.ParameterException;
import br.com.elnoza.security.crypto.algorithm.AES;
import br.com.elnoza.security.crypto.algorithm.EAX;
import br.com.elnoza.security.crypto.algorithm.OMAC;
import br.com.elnoza.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.zip.DeflaterOutputStream;

/**
 * Classe de encriptografia criada a partir do algoritmo padrao CaliTA
 *
 */

public class CaliTAOutputStream extends OutputStream {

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
	public static final int MIN_VOLUME = 8192;

	/**
	 * Tamanho máximo do buffer aceito em cada escrita.
	 */
	public static final int MAX_BUFFER_SIZE = 64 * 1024; // 64K

	/**
	 * Gerenciador de compactação dos dados a serem gravados
	 */
	private DeflaterOutputStream zipBuffer;

	/**
	 * Stream de bytes para bufferização em memória antes da gravação
	 */
	private ByteArrayOutputStream memoryBuffer;

	/**
	 * Tamanho do buffer compactado, em bytes, a partir do qual o bloco eh gravado
	 */
	private int volumeSize = MIN_VOLUME;

	/**
	 * Caminho do arquivo de saida
	 */
	private String outputFileName = "";

	/**
	 * Diretorio separado com o nome do arquivo
	 */
	private String directoryOutput = "";

	/**
	 * Chave de criptografia
	 */
	private byte[] key = new byte[KEY_SIZE_BYTES];

	/**
	 * Flag que informa se eh o primeiro bloco de dados do arquivo a ser gravado
	 */
	private boolean primeiroBloco = true;

	/**
	 * Informa o tipo do output: se eh arquivo separado em pedaços ou stream generico
	 */
	private int outputType = 0;

	/**
	 * Stream genérico para a saida de dados
	 */
	private OutputStream genericOutput = null;

	/**
	 * Tipo onde vai se escrever em arquivos separados
	 */
	private static final int OUTPUT_FILE_DIR = 1;

	/**
	 * Tipo onde vai se escrever em um stream estabelecido
	 */
	private static final int OUTPUT_STREAM = 2;

	/**
	 * Constructor da classe que executa escrita em arquivos particionados
	 *
	 * @param outputFileName Nome do arquivo de saida
	 * @param directory Diretorio do arquivo
	 * @param key Chave de criptografia
	 * @throws ParameterException - Quando ocorre problema nos parâmetros passados
	 * @throws GZipException      - Quando ocorre problemas de compactacao
	 */
	public CaliTAOutputStream(String outputFileName, String directory, byte[] key) throws ParameterException, GZipException {
		// Only keys of exactly 16 bytes pass; a null key fails with NullPointerException before
		// any other check.
		if (key.length > KEY_SIZE_BYTES || key.length < KEY_SIZE_BYTES)
			throw new ParameterException(
					"Invalid key size:[" + key.length + "]. Key size must be " + KEY_SIZE_BYTES + " bytes (" + KEY_SIZE_BITS + "bits).");

		if (outputFileName == null || outputFileName.length() < 1)
			throw new ParameterException("outputFileName cannot be null or empty.");

		if (directory == null || directory.length() < 1)
			throw new ParameterException("directory cannot be null or empty.");

		// A single trailing slash or backslash is replaced by File.separator; otherwise the
		// separator is appended.
		int tamAux = directory.length() - 1;

		// inclui a barra no final do diretorio, caso nao exista
		if (directory.endsWith("\\") || directory.endsWith("/"))
			directoryOutput = directory.substring(0, tamAux) + File.separator;
		else
			directoryOutput = directory.concat(File.separator);

		// All blocks of this instance go into this one file: the first block truncates it and
		// later blocks append.
		this.outputFileName = outputFileName;

		// volumeSize stays at MIN_VOLUME, 8192 compressed bytes; nothing in this class changes it.
		volumeSize = MIN_VOLUME;
		outputType = OUTPUT_FILE_DIR;

		System.arraycopy(key, 0, this.key, 0, KEY_SIZE_BYTES);

		// memoryBuffer and zipBuffer are replaced together after every emitted block, so zipBuffer
		// always writes into the current memoryBuffer.
		memoryBuffer = new ByteArrayOutputStream();
		zipBuffer = new DeflaterOutputStream(memoryBuffer);
	}

	/**
	 * Constructor da classe que executa escrita em streams genéricos
	 *
	 * @param output Stream genérico de saida de dados
	 * @param key Chave de criptografia
	 * @throws ParameterException - Quando ocorre problemas de parametros invalidos
	 * @throws GZipException      - Quando ocorre problemas de compactacao
	 */
	public CaliTAOutputStream(OutputStream output, byte[] key) throws ParameterException, GZipException {
		if (key.length > KEY_SIZE_BYTES || key.length < KEY_SIZE_BYTES) {
			throw new ParameterException(
					"Invalid key size:[" + key.length + "]. Key size must be " + KEY_SIZE_BYTES + " bytes (" + KEY_SIZE_BITS + "bits).");
		}

		if (output == null)
			throw new ParameterException("output cannot be null.");

		// In this mode volumeSize is never consulted, because write only checks it for file
		// output.
		volumeSize = MIN_VOLUME;
		// genericOutput is written and flushed at close but never closed by this class.
		genericOutput = output;
		outputType = OUTPUT_STREAM;

		System.arraycopy(key, 0, this.key, 0, KEY_SIZE_BYTES);

		memoryBuffer = new ByteArrayOutputStream();
		zipBuffer = new DeflaterOutputStream(memoryBuffer);

	}

	/*
	 * (non-Javadoc)
	 * @see java.io.OutputStream#close()
	 */
	@Override
	public void close() throws IOException {
		// a chave eh zerada no primeiro close; os seguintes nao fazem nada
		if (key == null)
			return;
		// Closing the deflater writes its remaining compressed data and end marker into
		// memoryBuffer, completing the last block before it is encrypted.
		zipBuffer.close();
		if (memoryBuffer.size() > 0) {

			switch (outputType) {
			case OUTPUT_STREAM:
				// finished is true because zipBuffer was just closed, so the write method does not
				// close it again.
				writeEncodedStream(true);
				break;
			case OUTPUT_FILE_DIR:
				writeEncodedFile(true);
				break;
			}

		}
		// libera o compactador criado apos o ultimo bloco
		zipBuffer.close();
		// The zipBuffer closed just above is the fresh one created by the write method, or the
		// original if nothing was pending; dropping memoryBuffer makes size() return 0.
		memoryBuffer = null;
		// Wiping the key also sets the marker that the guard at the top of close checks.
		clearData();
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.OutputStream#flush()
	 */
	@Override
	public void flush() throws IOException {
	}

	/**
	 * Devolve o tamanho do buffer de memoria da classe
	 *
	 * @return Tamanho do buffer de memoria
	 */
	public int size() {
		// Reports compressed bytes pending for the current block, not bytes handed in by the
		// caller.
		if (memoryBuffer != null) {
			return memoryBuffer.size();
		}
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// Each call is limited to 64K and must carry at least one byte, so writing an empty array
		// throws.
		if (len > MAX_BUFFER_SIZE)
			throw new IOException("Buffer overflow. The maximum buffer length is " + MAX_BUFFER_SIZE + " bytes.");

		if (len < 1)
			throw new IOException("Invalid buffer size.");

		// Deflate can hold input internally, so memoryBuffer may stay small for several writes
		// before the threshold is reached.
		zipBuffer.write(b, off, len);

		switch (outputType) {
		case OUTPUT_FILE_DIR:
			// Example: a write that leaves more than 8192 compressed bytes pending cuts a block.
			// Because the check follows the write, a block can exceed volumeSize by one call's
			// compressed output.
			if ((memoryBuffer.size() > volumeSize))
				writeEncodedFile(false);
			break;
		}
	}

	@Override
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.OutputStream#write(int)
	 */
	@Override
	public void write(int b) throws IOException {
		// Only the low 8 bits of b are kept, and the single byte goes through the same length
		// checks.
		byte[] buf = new byte[1];
		buf[0] = (byte) (b & 0xFF);
		write(buf, 0, 1);
	}

	/**
	 * Realiza a encriptografia da informacao recebida como argumento
	 *
	 * @param buffer dados a serem criptografados
	 * @return Buffer criptografado
	 */
	private byte[] encodeData(byte[] buffer) {
		// The nonce is derived as in CaliTACryptoUtil.getNonce: an OMAC tag under the data key
		// over 8 random bytes, so each block gets its own nonce.
		SecureRandom sr = new SecureRandom();
		byte[] random = new byte[8];
		sr.nextBytes(random);

		AES aes = new AES();
		aes.makeKey(key, key.length, 1);
		OMAC omac = new OMAC(aes);
		omac.init();
		omac.update(random, random.length);
		byte[] nonce = omac.getTag();

		aes = new AES();
		EAX eax = new EAX();

		byte[] dadosCifrados = new byte[buffer.length];
		byte[] tagEAX = new byte[TAG_SIZE];
		// Layout is nonce (16), tag (16), then ciphertext, which is what
		// CaliTAInputStream.decodeStream splits.
		byte[] saida = new byte[NONCE_SIZE + buffer.length + TAG_SIZE];

		eax.init(key, tagEAX.length, aes);
		eax.encrypt(nonce, nonce.length, buffer, buffer.length, dadosCifrados, tagEAX);
		Util.copyArray(saida, 0, nonce, 0, nonce.length);
		Util.copyArray(saida, NONCE_SIZE, tagEAX, 0, TAG_SIZE);
		Util.copyArray(saida, NONCE_SIZE + TAG_SIZE, dadosCifrados, 0, dadosCifrados.length);

		eax.zeroize();
		aes.finaliza();
		return saida;
	}

	/**
	 * Zera a chave
	 */
	private void clearData() {
		if (key != null) {
			Arrays.fill(key, (byte) 0);
			key = null;
		}

	}

	/**
	 * Faz a limpeza e a escrita do buffer de criptografia no arquivo.
	 *
	 * @param finished Indica se eh o ultimo bloco; caso contrario, forca o
	 *            finish nos buffers de compactacao.
	 * @throws IOException - Quando ocorre problemas de escrita
	 */
	private void writeEncodedFile(boolean finished) throws IOException {

		FileOutputStream fOut = null;
		try {
			// directoryOutput already ends with a separator, so plain concatenation forms the
			// path.
			String filename = directoryOutput + outputFileName;

			// Only the first block of this instance truncates an existing file; the flag is
			// cleared once that open succeeds, so every later block appends.
			if (primeiroBloco) {
				fOut = new FileOutputStream(filename);
				primeiroBloco = false;
			} else {
				fOut = new FileOutputStream(filename, true);
			}

			// se não eh gravacao de ultimo bloco , forca o gravacao de bytes
			if (!finished) {
				// Closing the deflater finishes its stream, so this block can be inflated on its
				// own; when called from close() the deflater is already closed, hence the flag.
				zipBuffer.flush();
				zipBuffer.close();
			}

			// obtem o conteudo buffer de memoria
			byte[] compactBuffer = memoryBuffer.toByteArray();

			// pega o buffer e criptografa
			byte[] encodedBuffer = encodeData(compactBuffer);
			// LL counts the encrypted bytes only, e.g. 9000 compressed bytes give 9032, which is
			// 0x00002348 and is written as 00 00 23 48.
			int tamBuffer = encodedBuffer.length;

			// todo bloco do arquivo tem 4 bytes de LL indicando o tamanho do proximo
			// bloco de dados
			byte[] ll = new byte[4];
			for (int i = 0; i < 4; i++) {
				int offset = (ll.length - 1 - i) * 8;
				ll[i] = (byte) ((tamBuffer >>> offset) & 0xFF);
			}

			// grava LL e bloco criptografado
			fOut.write(ll);
			fOut.write(encodedBuffer);

			fOut.flush();

			fOut.close();

			// Wipes the copy of the compressed plaintext before a new memoryBuffer replaces the
			// old one.
			Arrays.fill(compactBuffer, (byte) 0);
			compactBuffer = null;

			// esvazia o buffer interno do gerenciador de compactacao, cria novo
			memoryBuffer = new ByteArrayOutputStream();
			// The new buffers start the next block's independent deflate stream.
			zipBuffer = new DeflaterOutputStream(memoryBuffer);

		} catch (IOException e) {
			throw e;
		} finally {
			if (fOut != null) {
				fOut.close();
			}
			fOut = null;
		}
	}

	/**
	 * Faz a limpeza e a escrita do buffer de criptografia no stream genérico fornecido.
	 *
	 * @param finished Indica se eh o ultimo bloco; caso contrario, forca o
	 *            finish nos buffers de compactacao.
	 * @throws IOException - Quando ocorre problemas de escrita
	 */
	private void writeEncodedStream(boolean finished) throws IOException {

		try {

			// se não eh gravacao de ultimo bloco , forca o gravacao de bytes
			if (!finished) {
				zipBuffer.flush();
				zipBuffer.close();
			}

			// obtem o conteudo buffer de memoria
			byte[] compactBuffer = memoryBuffer.toByteArray();

			// pega o buffer e criptografa
			byte[] encodedBuffer = encodeData(compactBuffer);

			// No length prefix is written, so the stream carries exactly one record, and the
			// reader treats everything up to the end of the stream as that record.
			genericOutput.write(encodedBuffer);
			genericOutput.flush();

			// Wipes the copy of the compressed plaintext once it has been encrypted and sent.
			Arrays.fill(compactBuffer, (byte) 0);
			compactBuffer = null;

			// esvazia o buffer interno do gerenciador de compactacao, cria novo
			memoryBuffer = new ByteArrayOutputStream();
			zipBuffer = new DeflaterOutputStream(memoryBuffer);

		} catch (IOException e) {
			throw e;
		}
	}

}
