/*
 * Turns text into a scrambled, compressed file: each character is XOR-ed with a key and the string
 * is reversed, then the text is written through a Deflate stream.
 */
package org.brilador.cryptage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.brilador.libs.ReadableDocument;

public class EGL_Cryptage {
	/**
	 * Applying filter twice with the same key restores the input, since both XOR and reversal undo
	 * themselves.
	 */
	public static String filter(String entry,int Key){
		String result = "";
		for(int i = 0;i<entry.length();i++){
			char crypted = entry.charAt(i);
			crypted = (char) (0xFFFF & (crypted^Key));
			// Prepending reverses the order, so "ab" with key 1 gives "c`" ('b'^1='c', 'a'^1='`').
			result = crypted+result;
		}
		
		
		return result;
	}

	public static boolean cryptShaders(String glslName,String cglslName,int key) {
		try {
			String tex = ReadableDocument
					.getAsString(glslName);

			tex = EGL_Cryptage.filter(tex,key);
			File tmp = new File(cglslName);
			// Level 9 is Deflater's highest compression setting.
			PrintStream ps = new PrintStream(new DeflaterOutputStream(new FileOutputStream(
					tmp), new Deflater(9)));
			ps.print(tex);
			ps.close();
		} catch (Exception e) {
			// Any failure, whether reading the source or writing the target, returns false instead
			// of throwing.
			return false;
		}
		return true;
	}

	public static void main(String[] args){
	
	}
}
