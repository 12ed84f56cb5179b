/*
 * Reads the file named by the first argument and encrypts it with a key drawn at random for this
 * run. It writes the result as the file's name plus ".cta" into the directory named by the second
 * argument, then reads it back with the same key. It prints the sizes and whether the bytes match.
 * The key is kept only in memory, so the file cannot be read after the run.
 */
import br.com.elnoza.calita.security.crypto.CaliTAInputStream;
import br.com.elnoza.calita.security.crypto.CaliTAOutputStream;

import java.io.File;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Exemplo: grava um arquivo criptografado em um diretorio e o le de volta.
 *
 */
public class Example {

	public static void main(String[] args) throws Exception {
		File arquivo = new File(args[0]);
		String nome = arquivo.getName() + ".cta";
		byte[] dados = Files.readAllBytes(arquivo.toPath());
		byte[] key = new byte[CaliTAOutputStream.KEY_SIZE_BYTES];
		new SecureRandom().nextBytes(key);

		// cada escrita aceita no maximo MAX_BUFFER_SIZE bytes
		CaliTAOutputStream out = new CaliTAOutputStream(nome, args[1], key);
		// Slices the data so no single write passes the per-write limit. An empty input makes no
		// write at all, which matters because the stream rejects zero-length writes.
		for (int off = 0; off < dados.length; off += CaliTAOutputStream.MAX_BUFFER_SIZE)
			out.write(dados, off, Math.min(CaliTAOutputStream.MAX_BUFFER_SIZE, dados.length - off));
		out.close();

		CaliTAInputStream in = new CaliTAInputStream(nome, args[1], key);
		byte[] lidos = in.readAllBytes();
		in.close();

		System.out.println("original:      " + dados.length + " bytes");
		// Each encrypted block adds a 4-byte length, a 16-byte nonce and a 16-byte tag to its
		// compressed content, so this size can be larger or smaller than the original.
		System.out.println("criptografado: " + new File(args[1], nome).length() + " bytes");
		System.out.println("lido de volta: " + lidos.length + " bytes");
		System.out.println("iguais:        " + Arrays.equals(dados, lidos));
	}

}
