/*
 * Checks two parts of the viewer. In the first test a real device Thrift server runs an
 * ExampleDevice whose configuration points to a freshly written PNG; the panel is told the device
 * connected and must end up with an image equal to that PNG, which the test waits for because the
 * panel first shows the unknown-device placeholder. In the second test, the knowledge list must
 * scroll to its newest entry, leave the user's own scroll position alone, and scroll to the bottom
 * again when another entry arrives.
 */
package moca.server.ihm;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import moca.client.connection.DeviceClientTest;
import moca.client.connection.examples.ExampleDevice;
import moca.server.main.ServerStartTest;
import moca.thrift.generated_class.Device;
import moca.thrift.generated_class.DeviceSideRPC;
import moca.thrift.generated_class.Knowledge;
import moca.thrift.utils.ThriftUtils;

import org.junit.Test;

/** The viewer: its device panel shows the icon that a device sends (DeviceConfiguration.getIcon); its knowledge list. */
public class DevicePanelTest {

	@Test
	public void iconSentByTheDeviceIsDecodedPixelForPixel() throws Exception {
		BufferedImage icon = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
		int[] pixels = { 0xFFFF0000, 0xFF00FF00, 0x800000FF, 0x00000000 };
		// With a scan size of 2 the array is read row by row: the first two values fill the top
		// row and the last two the bottom row.
		icon.setRGB(0, 0, 2, 2, pixels, 0, 2);
		Path png = Files.createTempFile("icon", ".png");
		ImageIO.write(icon, "png", png.toFile());
		String config = DeviceClientTest.deviceConfig("Icon", "auto", "auto", true);
		Files.write(new File(config).toPath(), new String(Files.readAllBytes(new File(config).toPath()), "UTF-8")
				.replace("icons/device.png", png.toString()).getBytes("UTF-8"));
		// Port 0 lets the system choose a free port, which startMultiThreadServer returns so it
		// can go into the device record.
		int port = ThriftUtils.startMultiThreadServer(0, new DeviceSideRPC.Processor<DeviceSideRPC.Iface>(new ExampleDevice(config)));

		DevicePanel panel = new DevicePanel(null);
		panel.deviceConnected(true, new Device("127.0.0.1", "Icon", port, true, "Icon", 1, "127.0.0.1"));
		Object shown = panel.connected_devices.get(0);
		// The private image field is read by reflection; it stays the shared placeholder until the
		// icon has been fetched and decoded.
		DeviceClientTest.waitFor(() -> ServerStartTest.field(shown, "image") != DevicePanel.unknow_device_image);
		BufferedImage decoded = (BufferedImage) ServerStartTest.field(shown, "image");
		assertEquals(2, decoded.getWidth());
		// PNG is lossless, so every pixel, alpha included, must come back exactly.
		assertArrayEquals(pixels, decoded.getRGB(0, 0, 2, 2, null, 0, 2));
	}

	@Test
	public void knowledgeListFollowsNewItemsAndLetsTheUserScrollBack() throws Exception {
		MoCA_DSA_Viewer viewer = new MoCA_DSA_Viewer(null);
		for (int i = 0; i < 20; i++)
			viewer.newKnowledge(new Knowledge("k" + i, "Src", "<x/>", 1));
		JScrollBar bar = ((JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, viewer.knowledgePanel)).getVerticalScrollBar();
		// Twenty entries overflow the visible area, so the bar must have moved past 0 and reached
		// its lowest position, the maximum minus the visible amount.
		DeviceClientTest.waitFor(() -> bar.getValue() > 0 && bar.getValue() == bar.getMaximum() - bar.getVisibleAmount());
		SwingUtilities.invokeAndWait(() -> bar.setValue(0));
		// The pause leaves time for any pending automatic scroll to move the bar before the test
		// checks that it stayed at 0.
		Thread.sleep(300);
		assertEquals(0, bar.getValue());
		viewer.newKnowledge(new Knowledge("k20", "Src", "<x/>", 1));
		DeviceClientTest.waitFor(() -> bar.getValue() == bar.getMaximum() - bar.getVisibleAmount());
		viewer.main_windows.dispose();
	}
}
