/*
 * Reads data written by CaliTAOutputStream, undoing its AES/EAX encryption and then its deflate
 * compression. It works in one of two modes fixed at construction: a single file holding a
 * sequence of length-prefixed encrypted blocks, or a generic stream holding one encrypted record
 * with no prefix. Each record is laid out as a 16-byte nonce, a 16-byte EAX tag and the
 * ciphertext; decodeStream verifies and decrypts one record and replaces inflater with a fresh
 * InflaterInputStream over the plaintext. The read methods drain inflater and, when it runs dry,
 * load the next record, while in file mode filePointer remembers how far into the file the loaded
 * blocks reach.
 */
package br.com.elnoza.calita.security.crypto;

import br.com.elnoza.calita.security.exception.CryptoException;
import br.com.elnoza.calita.security.exception.ParameterException;
import br.com.elnoza.security.crypto.algorithm.AES;
import br.com.elnoza.security.crypto.algorithm.EAX;
import br.com.elnoza.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.InflaterInputStream;

/**
 * Esta classe cria um wrapper para a leitura de dados criptografados de um
 * stream generico ou de quebras de arquivo. Tambem eh responsavel por
 * descompactar o dado, pois o responsavel por compacta-lo eh o
 * CaliTAOutputStream.
 *
 */
public class CaliTAInputStream extends InputStream {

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
	 * Tamanho do buffer de leitura.
	 */
	public static final int BUF_SIZE = 1024; // 1K

	/**
	 * Tamanho máximo do LL
	 */
	public static final int MAX_LL_SIZE = 512 * 1024; // 512K

	/**
	 * Message carried by the CryptoException when a record's tag fails to verify; read rewraps it
	 * as an IOException with the same text.
	 */
	public static final String DECRYPT_ERROR = "Tag EAX passed is invalid.";

	/**
	 * Chave de criptografia
	 */
	private byte[] key = new byte[KEY_SIZE_BYTES];

	/**
	 * Nome do arquivo de entrada
	 */
	private String inputFileName = null;

	/**
	 * Diretorio do arquivo de criptografia
	 */
	private String inputDir = null;

	/**
	 * Numero do arquivo a ser lido
	 */
	private int currentFile = 0;

	/**
	 * Buffer de memoria dos dados descriptografados
	 */
	ByteArrayInputStream memoryBuffer = null;

	/**
	 * Leitor para descompactar os dados
	 */
	InflaterInputStream inflater = null;

	/**
	 * Stream genérico de leitura de dados a ser utilizado
	 */
	private InputStream genericInput = null;

	/**
	 * Tamanho do bloco a ser lido
	 */
	private int currentBlockSize = 0;

	/**
	 * Ponteiro de leitura do arquivo, caso seja usado partes de arquivos para
	 * registrar quebras de blocos de leitura
	 */
	private long filePointer = 0;

	/**
	 * Informa o tipo do input: se eh arquivo separado em pedaços ou stream generico
	 */
	private int inputType = 0;

	/**
	 * Tipo de input de ler arquivo separado em pedacos
	 */
	private static final int INPUT_FILE_DIR = 1;

	/**
	 * Tipo de input de ler stream generico na entrada
	 */
	private static final int INPUT_STREAM = 2;

	/**
	 * Construtor usado para leitura de arquivos
	 *
	 * @param inputFileName Nome do arquivo de entrada
	 * @param directory Diretorio do arquivo
	 * @param key Chave de criptografia
	 * @throws ParameterException - Parametro invalido
	 */
	public CaliTAInputStream(String inputFileName, String directory, byte[] key) throws ParameterException {
		// Only keys of exactly 16 bytes pass; a null key fails here with NullPointerException
		// before any other check.
		if (key.length > KEY_SIZE_BYTES || key.length < KEY_SIZE_BYTES)
			throw new ParameterException(
					"Invalid key size:[" + key.length + "]. Key size must be " + KEY_SIZE_BYTES + " bytes (" + KEY_SIZE_BITS + "bits).");

		if (inputFileName == null || inputFileName.length() < 1)
			throw new ParameterException("inputFileName cannot be null or empty.");

		if (directory == null || directory.length() < 1)
			throw new ParameterException("dir cannot be null or empty.");

		// Example: "data/" and "data\\" both become "data" plus File.separator, and "data" simply
		// gets the separator appended; only one trailing slash is stripped.
		int tamAux = directory.length() - 1;

		// inclui a barra no final do diretorio, caso nao exista
		if (directory.endsWith("\\") || directory.endsWith("/"))
			inputDir = directory.substring(0, tamAux) + File.separator;
		else
			inputDir = directory.concat(File.separator);

		// The key is copied, so later changes to the caller's array do not affect this stream, and
		// clearData wipes only this copy.
		this.inputFileName = inputFileName;
		System.arraycopy(key, 0, this.key, 0, KEY_SIZE_BYTES);
		inputType = INPUT_FILE_DIR;
	}

	/**
	 * Construtor usado para leitura de streams genericos
	 *
	 * @param input Stream de leitura
	 * @param key Chave de criptografia
	 * @throws ParameterException - Parametro invalido
	 */
	public CaliTAInputStream(InputStream input, byte[] key) throws ParameterException {
		// Same exact-16-byte rule as the file constructor, checked before the stream is examined.
		if (key.length > KEY_SIZE_BYTES || key.length < KEY_SIZE_BYTES) {
			throw new ParameterException(
					"Invalid key size:[" + key.length + "]. Key size must be " + KEY_SIZE_BYTES + " bytes (" + KEY_SIZE_BITS + "bits).");
		}

		if (input == null)
			throw new ParameterException("input cannot be null.");

		// genericInput is consumed in full by the first read call that finds no buffered data.
		genericInput = input;
		inputType = INPUT_STREAM;

		System.arraycopy(key, 0, this.key, 0, KEY_SIZE_BYTES);
	}

	/**
	 * Faz a decriptografia do buffer e seta o leitor de descompactacao
	 *
	 * @param encodedData Buffer de dados criptografados
	 * @throws IOException     - Quando ocorrem problemas de wrapper zip
	 * @throws CryptoException - Quando a verificacao do buffer esta invalida
	 */
	private void decodeStream(byte[] encodedData) throws IOException, CryptoException {
		// Splits the same layout CaliTACryptoUtil.decode reads: nonce, then tag, then ciphertext,
		// with 32 bytes of overhead; shorter input makes the ciphertext size negative.
		byte[] nonce = new byte[NONCE_SIZE];
		byte[] tagEAX = new byte[TAG_SIZE];

		int tamanhoDadosCifrados = encodedData.length - (NONCE_SIZE + TAG_SIZE);
		byte[] dadosC = new byte[tamanhoDadosCifrados];

		Util.copyArray(nonce, 0, encodedData, 0, nonce.length);
		Util.copyArray(tagEAX, 0, encodedData, NONCE_SIZE, TAG_SIZE);
		Util.copyArray(dadosC, 0, encodedData, NONCE_SIZE + TAG_SIZE, tamanhoDadosCifrados);

		// decrypt throws before inflater is replaced, so a block whose tag fails never feeds data
		// to the caller.
		dadosC = decrypt(dadosC, nonce, tagEAX);

		// The writer finishes a separate deflate stream for each block, so each decrypted block
		// gets its own inflater.
		inflater = new InflaterInputStream(new ByteArrayInputStream(dadosC));
	}

	/**
	 * Faz a decriptografia do buffer
	 *
	 * @param buffer Buffer de dados a ser decriptografado
	 * @param nonce Nonce de geracao de chave
	 * @param tagEAX Tag de integridade
	 * @return Buffer decriptografado
	 * @throws CryptoException - Quando a tag de integridade eh invalida
	 */
	private byte[] decrypt(byte[] buffer, byte[] nonce, byte[] tagEAX) throws CryptoException {
		// A fresh cipher is keyed for every block from the key field, so decryption only works
		// before close() wipes that field.
		AES aes = new AES();
		EAX eax = new EAX();
		byte[] dadosAbertos = new byte[buffer.length];
		eax.init(key, tagEAX.length, aes);
		boolean tagValido = eax.decrypt(nonce, nonce.length, buffer, buffer.length, tagEAX, dadosAbertos);

		eax.zeroize();
		aes.finaliza();

		if (tagValido)
			return dadosAbertos;

		throw new CryptoException(DECRYPT_ERROR);

	}

	/**
	 * Devolve o numero do sufixo sequencial dos arquivos
	 *
	 * @return Numero do sufixo
	 */
	private String getNextExtension() {
		return currentFile + "";
	}

	/**
	 * Le da proxima extensao do arquivo e faz a descriptografia
	 *
	 * @return True caso tenha conseguido ler o proximo arquivo com sucesso
	 * @throws IOException     - Quando ocorrem problemas de leitura
	 * @throws CryptoException - Quando problemas na descriptografia
	 */
	private boolean readNextFile() throws IOException, CryptoException {
		String fileName = inputDir + "/" + inputFileName + "." + getNextExtension();
		currentFile++;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(fileName);
		} catch (FileNotFoundException e) {
			return false;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int read = 0;
		byte[] aux = new byte[BUF_SIZE];
		while ((read = fis.read(aux)) > 0) {
			baos.write(aux, 0, read);
		}

		fis.close();

		decodeStream(baos.toByteArray());
		return true;
	}

	/**
	 * Le proximo bloco de dados sinalizado com LL
	 *
	 * @return True caso tenha lido o proximo bloco
	 * @throws IOException     - Quando ocorre problemas de leitura
	 * @throws CryptoException - Quando a tag de integridade está invalida
	 */
	private boolean readNextBlockOfFile() throws IOException, CryptoException {
		// The file is reopened for every block and positioned through filePointer, so no file
		// handle stays open between reads.
		File file = new File(inputDir + "/" + inputFileName);
		currentFile++;
		FileInputStream fis = null;

		// verifica se pode ler o arquivo
		if (!file.canRead())
			throw new IOException("Access denied to open encrypted file.");

		// verifica se o tamanho do arquivo e o do filepointer sao iguais. Se sim
		// significa que o arquivo foi todo lido e retorna false
		if ((file.length() == filePointer)) {
			// filePointer equal to the file length means every block has been consumed, which is
			// the normal end of data.
			return false;
		}

		if (file.length() < filePointer) {
			// A file shorter than the recorded position has shrunk since the earlier blocks were
			// read.
			throw new IOException("Encrypted file not found.");
		}

		// inicia a leitura do arquivo
		try {
			fis = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			throw new IOException("Encrypted file not found.");
		}

		// move o leitor do arquivo para o filepointer de leitura
		fis.skip(filePointer);

		int read = 0;
		int tamBloco = 0;
		byte[] ll = new byte[4];

		// le os bytes de LL
		read = fis.read(ll);

		// verifica se leu os 4 bytes do LL
		if (read < 4) {
			// Fewer than 4 bytes after the current position means the length prefix is truncated.
			fis.close();
			throw new IOException("Encrypted file has invalid format. File doesn't have LL field.");
		}

		// calcula o tamanho do LL
		for (int i = 0; i < 4; i++) {
			// LL is big-endian: e.g. bytes 00 00 23 48 give (0x23 << 8) + 0x48 = 9032. Masking
			// with 0xFF keeps negative bytes from sign-extending.
			int shift = (4 - 1 - i) * 8;
			tamBloco += (ll[i] & 0x000000FF) << shift;
		}

		// tamanho mínimo do bloco a ser lido
		if (tamBloco < 1) {
			// A first byte of 0x80 or more pushes the sum negative, so such prefixes are rejected
			// here along with zero.
			fis.close();
			throw new IOException("Encrypted file has invalid format. LL field is invalid.");
		}

		// verifica se o tamanho do bloco é maior que o maior tamanho possivel
		if (tamBloco > MAX_LL_SIZE) {
			// Caps the allocation that follows at 512K, so a malformed prefix cannot request an
			// oversized array.
			fis.close();
			throw new IOException("Encrypted file has invalid format. LL field should not be greater than 512 Kbytes.");
		}

		byte[] aux = new byte[tamBloco];
		read = fis.read(aux);

		// The whole block must arrive in a single read call; a short read is treated as a
		// malformed file.
		if (read != tamBloco) {
			fis.close();
			throw new IOException(
					"Encrypted file has invalid format. Error on read data stream from file. Data stream has different size of LL field.");
		}

		// actualiza o ponteiro de posicao do arquivo
		filePointer = filePointer + 4 + tamBloco;

		// filePointer has already moved past the prefix and the block, so the next call starts at
		// the following LL; because this happens before decodeStream, a block that fails its tag
		// is passed over on the next call.
		fis.close();

		decodeStream(aux);
		return true;
	}

	/**
	 * Le inteiramente o stream generico passado como argumento e faz a
	 * descriptografia.
	 *
	 * @return True caso tenha conseguido ler o arquivo
	 * @throws IOException     - Quando ocorrem problemas de leitura
	 * @throws CryptoException - Quando problemas na descriptografia
	 */
	private boolean readStreamFully() throws IOException, CryptoException {
		// Reads until the stream returns no more bytes, holding the whole record in memory; an
		// empty stream yields false, and on a later call the exhausted stream also yields false,
		// so read returns -1.
		byte[] aux = new byte[BUF_SIZE];
		boolean ret = false;
		int read = 0;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		while ((read = genericInput.read(aux)) > 0) {
			baos.write(aux, 0, read);
		}

		if (baos.size() > 0) {
			decodeStream(baos.toByteArray());
			ret = true;
		}
		return ret;
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		boolean ret = false;

		// Data still waiting in the current block's inflater is served before any new block is
		// loaded.
		if (inflater != null) {
			int qtdeLida = inflater.read(b, off, len);
			if (qtdeLida != -1)
				return qtdeLida;
		}

		try {

			// Only the two constructor-set types exist; every constructor sets inputType to one of
			// them.
			switch (inputType) {
			case INPUT_STREAM:
				ret = readStreamFully();
				break;
			case INPUT_FILE_DIR:
				ret = readNextBlockOfFile();
				break;
			}
		} catch (CryptoException e) {
			// CryptoException is rethrown as IOException to fit the InputStream contract, keeping
			// only its message.
			throw new IOException(e.getMessage());
		}

		if (!ret) {
			// false means there is no further record: the end of the file in block mode, or an
			// exhausted generic stream.
			return -1;
		}

		// A freshly loaded block can give -1 at once when its deflate stream holds no data; in
		// block mode one more block is then tried.
		int i = inflater.read(b, off, len);
		if (i == -1 && inputType == INPUT_FILE_DIR) {
			try {
				ret = readNextBlockOfFile();
			} catch (CryptoException e) {
				throw new IOException(e.getMessage());
			}
			// If no further block exists, inflater still refers to the empty block and this
			// returns -1.
			return inflater.read(b, off, len);
		}

		return i;
	}

	@Override
	public int read(byte[] b) throws IOException {
		// Delegates so that both overloads share the block-loading logic.
		return read(b, 0, b.length);
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.InputStream#read()
	 */
	@Override
	public int read() throws IOException {
		boolean ret = false;

		// Follows the same drain-then-load order as the array version, but without the extra
		// attempt after an empty block.
		if (inflater != null) {
			int byteLido = inflater.read();
			if (byteLido != -1)
				return byteLido;
		}

		try {

			switch (inputType) {
			case INPUT_STREAM:
				ret = readStreamFully();
				break;
			case INPUT_FILE_DIR:
				ret = readNextBlockOfFile();
				break;

			}
		} catch (CryptoException e) {
			throw new IOException(e.getMessage());
		}

		if (!ret) {
			return -1;
		}

		return inflater.read();

	}

	/*
	 * (non-Javadoc)
	 * @see java.io.InputStream#close()
	 */
	@Override
	public void close() throws IOException {
		// Only the key copy is wiped; a generic input stream passed to the constructor is left
		// open.
		clearData();
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.InputStream#reset()
	 */
	@Override
	public synchronized void reset() throws IOException {
		// In block mode, clearing filePointer and inflater makes the next read start again from
		// the first LL of the file; in stream mode the underlying stream's position is not moved.
		currentFile = 0;
		memoryBuffer = null;
		// no arquivo em blocos, volta a ler a partir do primeiro bloco
		if (inputType == INPUT_FILE_DIR) {
			filePointer = 0;
			inflater = null;
		}
	}

	/**
	 * Zera a chave
	 */
	private void clearData() {
		// Setting key to null after zero-filling leaves nothing to wipe on a repeated close.
		if (key != null) {
			Arrays.fill(key, (byte) 0);
			key = null;
		}
	}

}
