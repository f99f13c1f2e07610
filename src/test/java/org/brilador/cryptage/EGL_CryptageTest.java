/*
 * Checks EGL_Cryptage's character filter and that cryptShaders writes a shader file in filtered,
 * deflated form, comparing the file with bytes built here the same way.
 */
package org.brilador.cryptage;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;

public class EGL_CryptageTest {

	@Test
	public void filterXorsEachCharAndReverses() {
		// 'A' (65) XOR 42 is 107, 'k', and 'B' (66) XOR 42 is 104, 'h'; reversed, that gives "hk".
		// With key 1 the pair becomes '@' and 'C', so "C@".
		assertEquals("hk", EGL_Cryptage.filter("AB", 42));
		assertEquals("C@", EGL_Cryptage.filter("AB", 1));
		assertEquals("", EGL_Cryptage.filter("", 42));
	}

	/** What cryptShaders must write: the text filtered with the key, deflated. */
	static byte[] expected(String text, int key) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Deflate runs at level 9, and closing the PrintStream finishes the deflater so the whole
		// stream is in bytes before they are read.
		PrintStream ps = new PrintStream(new DeflaterOutputStream(bytes, new Deflater(9)));
		ps.print(EGL_Cryptage.filter(text, key));
		ps.close();
		return bytes.toByteArray();
	}

	@Test
	public void cryptShadersWritesTheFilteredTextDeflatedWithTheGivenKey() throws Exception {
		File source = File.createTempFile("shader", ".glsl"), target = File.createTempFile("shader", ".cglsl");
		String text = "void main() {\n\tgl_FragColor = vec4(1.0);\n}\n";
		Files.write(source.toPath(), text.getBytes("UTF-8"));
		assertTrue(EGL_Cryptage.cryptShaders(source.getPath(), target.getPath(), 7));
		assertArrayEquals(expected(text, 7), Files.readAllBytes(target.toPath()));
		assertTrue(EGL_Cryptage.cryptShaders(source.getPath(), target.getPath(), 42));
		assertArrayEquals(expected(text, 42), Files.readAllBytes(target.toPath()));
		// A missing source makes cryptShaders return false rather than throw.
		assertFalse(EGL_Cryptage.cryptShaders("no such shader", target.getPath(), 7));
	}
}
