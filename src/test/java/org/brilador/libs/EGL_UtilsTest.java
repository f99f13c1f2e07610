/*
 * Exercises EGL_Utils helpers one by one: power-of-two sizes and image resizing, file-age
 * comparison with an offset, the interruptible delay, the look and feel, and the screen list. It
 * also runs the volume, mute and monitor commands, which start an executable from the lib folder
 * under the working directory and append to its log.
 */
package org.brilador.libs;

import static org.junit.Assert.*;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.UIManager;

import org.junit.Test;

public class EGL_UtilsTest {

	@Test
	public void powersOfTwo() {
		// upperTwoFold rounds up to a power of two and keeps an exact one: 100 gives 128, 128
		// stays 128, 129 gives 256, and 0 gives 2.
		assertEquals(2, EGL_Utils.upperTwoFold(0));
		assertEquals(128, EGL_Utils.upperTwoFold(100));
		assertEquals(128, EGL_Utils.upperTwoFold(128));
		assertEquals(256, EGL_Utils.upperTwoFold(129));
		BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
		// A 300x200 image becomes 256x128, and one already in powers of two is returned as the
		// same object; a width of 1 becomes 2.
		BufferedImage resized = EGL_Utils.resizeInPowerOfTwo(image);
		assertEquals(256, resized.getWidth());
		assertEquals(128, resized.getHeight());
		assertSame(resized, EGL_Utils.resizeInPowerOfTwo(resized));
		assertEquals(2, EGL_Utils.resizeInPowerOfTwo(new BufferedImage(1, 3, BufferedImage.TYPE_INT_RGB)).getWidth());

		// grey with alpha, as a decoded PNG may be: a custom type
		ColorModel grey = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), true, false, Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
		BufferedImage custom = new BufferedImage(grey, grey.createCompatibleWritableRaster(300, 200), false, null);
		custom.getGraphics().fillRect(0, 0, 300, 200);
		assertEquals(BufferedImage.TYPE_CUSTOM, custom.getType());
		resized = EGL_Utils.resizeInPowerOfTwo(custom);
		assertEquals(256, resized.getWidth());
		// The centre pixel (150,100) of the source lands at (128,64) in the 256x128 result with
		// the same colour, so resizing a TYPE_CUSTOM image keeps its colours.
		assertEquals(custom.getRGB(150, 100), resized.getRGB(128, 64));
	}

	@Test
	public void moreRecentAllowsAnOffsetInSeconds() throws Exception {
		File older = File.createTempFile("older", ".txt"), newer = File.createTempFile("newer", ".txt");
		older.setLastModified(1000000000000L);
		newer.setLastModified(1000000003000L);
		// The files are 3000 ms apart: an offset of 3 seconds only brings the older one level with
		// the newer and still gives false, while 4 seconds puts it ahead.
		assertTrue(EGL_Utils.moreRecent(newer, older, 0));
		assertFalse(EGL_Utils.moreRecent(older, newer, 0));
		assertFalse(EGL_Utils.moreRecent(older, newer, 3));
		assertTrue(EGL_Utils.moreRecent(older.getPath(), newer.getPath(), 4));
	}

	@Test
	public void delayAndLookAndFeel() throws Exception {
		long start = System.currentTimeMillis();
		assertTrue(EGL_Utils.delay(50));
		assertTrue(System.currentTimeMillis() - start >= 50);
		// With the interrupt flag already set, delay reports failure with false.
		Thread.currentThread().interrupt();
		assertFalse(EGL_Utils.delay(1000));
		EGL_Utils.makeDefaultLookAndFeel(new JPanel());
		assertEquals(UIManager.getSystemLookAndFeelClassName(), UIManager.getLookAndFeel().getClass().getName());
	}

	@Test
	public void availableScreensOfTheDisplay() {
		Vector<EGL_Screen> screens = EGL_Utils.getAvailableScreens();
		assertFalse(screens.isEmpty());
		assertTrue(screens.get(0).bounds.width > 0);
		assertEquals(screens.get(0).device.getIDstring(), screens.get(0).id);
	}

	@Test
	public void systemCommandsRunNircmdFromTheWorkingDirectory() throws Exception {
		Path dir = Files.createTempDirectory("nircmd");
		Files.createDirectory(dir.resolve("lib"));
		Files.copy(new File("stubs/lib/nircmd.exe").toPath(), dir.resolve("lib/nircmd.exe"), StandardCopyOption.COPY_ATTRIBUTES);
		String userDir = System.getProperty("user.dir");
		// Pointing user.dir at the temporary folder makes each command use the copied executable
		// and write its log there.
		System.setProperty("user.dir", dir.toString());
		try {
			EGL_Utils.setSystemVolume(0.5f);
			// A volume of 0.5 is passed to the executable as 32768.
			logged(dir, "nircmd setsysvolume 32768\n");
			EGL_Utils.systemMute();
			logged(dir, "nircmd mutesysvolume 1\n");
			EGL_Utils.systemUnmute();
			logged(dir, "nircmd mutesysvolume 0\n");
			EGL_Utils.switchMonitorOff();
			logged(dir, "nircmd monitor off\n");
			EGL_Utils.switchMonitorOn();
			logged(dir, "nircmd monitor on\n");
		} finally {
			System.setProperty("user.dir", userDir);
		}
	}

	static void logged(Path dir, String line) throws Exception {
		Path log = dir.resolve("lib/nircmd.log");
		// Polls every 50 ms, up to 100 times (5 seconds), until the log ends with the line, since
		// the command runs in another process; the final assert then reports a timeout.
		for (int i = 0; i < 100 && !(Files.exists(log) && Files.readString(log).endsWith(line)); i++)
			Thread.sleep(50);
		assertTrue(Files.readString(log).endsWith(line));
	}
}
