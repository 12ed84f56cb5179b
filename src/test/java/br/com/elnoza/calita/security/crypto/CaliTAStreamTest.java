/*
 * Runs data through CaliTAOutputStream and CaliTAInputStream and back, both over plain streams and
 * over files in a temporary directory. It checks the file layout by decoding each block by hand
 * with CaliTACryptoUtil and an inflater. It also checks that a wrong key, a truncated file, bad
 * constructor arguments and bad write sizes are all rejected with the expected exception.
 */
package br.com.elnoza.calita.security.crypto;

import static br.com.elnoza.calita.security.crypto.CaliTACryptoUtilTest.KEY;
import static br.com.elnoza.calita.security.crypto.CaliTACryptoUtilTest.OUTRA_KEY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import br.com.elnoza.calita.security.exception.ParameterException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.InflaterInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CaliTAStreamTest {

	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	@Test
	public void streamGenericoIdaEVolta() throws Exception {
		// Seeded pseudo-random bytes hardly compress, so blocks stay close to the size of the
		// data.
		byte[] dados = aleatorios(200000);
		ByteArrayOutputStream cifrado = new ByteArrayOutputStream();
		CaliTAOutputStream out = new CaliTAOutputStream(cifrado, KEY);
		escreve(out, dados);
		// escreve has already closed the stream, so a second close must not fail.
		out.close();

		// The whole output of a plain stream decodes as one encoded block with no length prefix.
		assertArrayEquals(dados, abreBloco(cifrado.toByteArray()));
		assertArrayEquals(dados, new CaliTAInputStream(new ByteArrayInputStream(cifrado.toByteArray()), KEY).readAllBytes());

		// A failed tag reaches the reader's caller as an IOException that carries the
		// CryptoException text.
		IOException e = assertThrows(IOException.class,
				() -> new CaliTAInputStream(new ByteArrayInputStream(cifrado.toByteArray()), OUTRA_KEY).readAllBytes());
		assertEquals("Tag EAX passed is invalid.", e.getMessage());

		ByteArrayOutputStream vazio = new ByteArrayOutputStream();
		// Closing a writer that got no data must still produce output that the reader accepts as
		// empty.
		new CaliTAOutputStream(vazio, KEY).close();
		assertEquals(0, new CaliTAInputStream(new ByteArrayInputStream(vazio.toByteArray()), KEY).readAllBytes().length);
	}

	@Test
	public void arquivoEmBlocosIdaEVolta() throws Exception {
		byte[] dados = aleatorios(100000);
		String dir = pasta.getRoot().getPath();
		escreve(new CaliTAOutputStream("dados.cta", dir, KEY), dados);

		// cada bloco: LL de 4 bytes big-endian e um bloco cifrado de dados compactados
		Path arquivo = pasta.getRoot().toPath().resolve("dados.cta");
		ByteBuffer blocos = ByteBuffer.wrap(Files.readAllBytes(arquivo));
		ByteArrayOutputStream abertos = new ByteArrayOutputStream();
		int qtdeBlocos = 0;
		// Each pass reads one length and that many bytes, then decodes and inflates them; the
		// joined results must equal the input.
		for (; blocos.hasRemaining(); qtdeBlocos++) {
			// ByteBuffer reads big-endian by default, which matches the 4-byte length prefix.
			byte[] bloco = new byte[blocos.getInt()];
			blocos.get(bloco);
			abertos.write(abreBloco(bloco));
		}
		// 100000 bytes, written as ten 10000-byte chunks, must give more than one block.
		assertTrue(qtdeBlocos > 1);
		assertArrayEquals(dados, abertos.toByteArray());

		assertArrayEquals(dados, new CaliTAInputStream("dados.cta", dir, KEY).readAllBytes());
		// A trailing slash on the directory must still find the same file.
		CaliTAInputStream in = new CaliTAInputStream("dados.cta", dir + "/", KEY);
		ByteArrayOutputStream lidos = new ByteArrayOutputStream();
		// A zero-length read returns 0, not -1, as the InputStream contract requires.
		assertEquals(0, in.read(new byte[0]));
		for (int b; (b = in.read()) != -1;)
			lidos.write(b);
		assertArrayEquals(dados, lidos.toByteArray());

		// Dropping the last byte leaves the final block shorter than its length prefix; the reader
		// must report a format error, not a tag error.
		Files.write(arquivo, Arrays.copyOf(blocos.array(), blocos.capacity() - 1));
		IOException e = assertThrows(IOException.class, () -> new CaliTAInputStream("dados.cta", dir, KEY).readAllBytes());
		assertTrue(e.getMessage(), e.getMessage().startsWith("Encrypted file has invalid format"));
	}

	@Test
	public void parametrosETamanhosInvalidos() throws Exception {
		// One byte short of the 16-byte key.
		byte[] chaveCurta = new byte[15];
		String dir = pasta.getRoot().getPath();
		assertThrows(ParameterException.class, () -> new CaliTAOutputStream("a", dir, chaveCurta));
		assertThrows(ParameterException.class, () -> new CaliTAOutputStream(null, dir, KEY));
		assertThrows(ParameterException.class, () -> new CaliTAOutputStream("a", "", KEY));
		assertThrows(ParameterException.class, () -> new CaliTAOutputStream(new ByteArrayOutputStream(), chaveCurta));
		assertThrows(ParameterException.class, () -> new CaliTAOutputStream(null, KEY));
		assertThrows(ParameterException.class, () -> new CaliTAInputStream("a", dir, chaveCurta));
		assertThrows(ParameterException.class, () -> new CaliTAInputStream("", dir, KEY));
		assertThrows(ParameterException.class, () -> new CaliTAInputStream("a", null, KEY));
		assertThrows(ParameterException.class, () -> new CaliTAInputStream(new ByteArrayInputStream(new byte[0]), chaveCurta));
		assertThrows(ParameterException.class, () -> new CaliTAInputStream(null, KEY));

		CaliTAOutputStream out = new CaliTAOutputStream(new ByteArrayOutputStream(), KEY);
		// Zero-length writes are rejected.
		assertThrows(IOException.class, () -> out.write(new byte[0]));
		// 65537 bytes is rejected while 65536 is accepted, so the per-write limit is 64 KiB and
		// inclusive.
		assertThrows(IOException.class, () -> out.write(new byte[64 * 1024 + 1]));
		out.write(new byte[64 * 1024]);
	}

	private static byte[] aleatorios(int tamanho) {
		byte[] dados = new byte[tamanho];
		// Using the size as the seed makes the data the same on every run.
		new Random(tamanho).nextBytes(dados);
		return dados;
	}

	/**
	 * Escreve em partes de ate 10000 bytes, abaixo do limite de cada escrita.
	 */
	private static void escreve(OutputStream out, byte[] dados) throws IOException {
		// For 100000 bytes this makes ten writes of 10000; a size that is not a multiple of 10000
		// ends with a shorter write.
		for (int off = 0; off < dados.length; off += 10000)
			out.write(dados, off, Math.min(10000, dados.length - off));
		out.close();
	}

	private static byte[] abreBloco(byte[] bloco) throws Exception {
		// InflaterInputStream with its default Inflater expects the zlib wrapper, so the blocks
		// must be zlib-compressed, not gzip.
		return new InflaterInputStream(new ByteArrayInputStream(CaliTACryptoUtil.decode(bloco, KEY))).readAllBytes();
	}

}
