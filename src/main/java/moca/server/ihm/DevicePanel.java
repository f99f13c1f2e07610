/*
 * Shows connected devices as a vertical list of 70-pixel rows, each with an icon, the device alias
 * and a local or remote address, and reports row clicks to the viewer. deviceConnected wraps each
 * Device in a ConnectedDevice, which starts two asynchronous Thrift calls: one decodes the device
 * icon and repaints, the other caches the device's service list. Hover and selection are kept as
 * row indexes computed from the mouse y coordinate. The panel sets its height to 70 pixels per row
 * so the enclosing scroll pane can scroll it.
 */
package moca.server.ihm;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

import moca.thrift.generated_class.Device;
import moca.thrift.generated_class.Service;
import moca.thrift.utils.ThriftUtils;

import org.apache.thrift.async.AsyncMethodCallback;

public class DevicePanel extends JPanel {

    private static final long serialVersionUID = 1L;
    private static final Color lightBlue = new Color(150, 150, 255);

    GradientPaint gradient_over = new GradientPaint(200, 0, Color.white, 400, 0, new Color(220, 220, 220));

    /**
     * Shared placeholder icon, loaded by the first ConnectedDevice built and reused by every later
     * one.
     */
    static BufferedImage unknow_device_image;

    static Font textFont = new Font("Century Gothic", Font.PLAIN, 16);

    /**
     * Per-row state. image and deviceService are replaced later from Thrift callbacks, so a new
     * row shows the placeholder icon and has a null service list until those calls complete.
     */
    private class ConnectedDevice {

	Device device;
	BufferedImage image;
	List<Service> deviceService;
	String name;
	boolean local;

	public ConnectedDevice(Device d, boolean local) {
	    super();
	    this.device = d;
	    this.local = local;
	    try {
		if (unknow_device_image == null)
		    unknow_device_image = ImageIO.read(new File("./icons/unknown.png"));
	    } catch (IOException e) {
		// If the icon file can't be read, a blank 64x64 image is used so painting still has an
		// image.
		unknow_device_image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
	    }
	    name = d.getDev_alias();
	    this.image = unknow_device_image;
	    try {
		// Any exception thrown while starting the call is swallowed, and the row keeps the
		// placeholder icon.
		ThriftUtils.call(d).getIcon(new AsyncMethodCallback<List<Integer>>() {

		    @Override
		    public void onComplete(List<Integer> pic) {
			    System.out.println("IMAGE CALL SUCCESS.......");
			    // icon layout: width, height, channels per pixel, then the pixel values
			    if (pic != null && pic.size() >= 4) {
				int w = pic.remove(0);
				int h = pic.remove(0);
				int cpp = pic.remove(0);
				// The header must describe exactly the remaining values, and the long cast keeps
				// w*h*cpp from overflowing. For example, w=2, h=2, cpp=3 requires exactly 12
				// values after the three header values.
				if (w <= 0 || h <= 0 || (cpp != 3 && cpp != 4) || pic.size() != (long) w * h * cpp) {
				    System.out.println("NOT ENOUGH INFO IN IMAGE.......");
				    return;
				}
				image = new BufferedImage(w, h,
					(cpp == 3 ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB));
				for (int y = 0; y < h; y++)
				    for (int x = 0; x < w; x++) {
					int r = pic.remove(0);
					int g = pic.remove(0);
					int b = pic.remove(0);
					int a = (cpp == 4 ? pic.remove(0) : 255);
					// Red goes in bits 0-7, green in 8-15, blue in 16-23 and alpha in 24-31. For
					// example r=255, g=0, b=0, a=255 gives 0xFF0000FF.
					int rgb = r | (g << 8) | (b << 16) | (a << 24);
					image.setRGB(x, y, rgb);
				    }
				// This is the enclosing DevicePanel's repaint, so the decoded icon replaces the
				// placeholder on screen.
				repaint();
			    } else
				System.out.println("IMAGE EMPTY.......");

		    }

		    @Override
		    public void onError(Exception e) {
			System.out.println("BUG IN IMAGE READING.......");
			e.printStackTrace();
		    }
		});
	    } catch (Exception e2) {
	    }
	    try {
		ThriftUtils.call(d).getServices(new AsyncMethodCallback<List<Service>>() {

		    @Override
		    public void onError(Exception exception) {
			// A null list is shown by the viewer as "No services available".
			deviceService = null;

		    }

		    @Override
		    public void onComplete(List<Service> response) {
			    deviceService = response;

		    }
		});
	    } catch (Exception e1) {
	    }
	}

    }

    Vector<ConnectedDevice> connected_devices = new Vector<ConnectedDevice>();

    /**
     * A value of -1 means no row. Both values come from y/70 and can point past the last row.
     */
    int selectedDevice = -1;
    int over_device = -1;

    MoCA_DSA_Viewer viewer;

    public DevicePanel(MoCA_DSA_Viewer viewer_) {
	super();
	this.viewer = viewer_;
	setPreferredSize(new Dimension(400, 0));
	setCursor(new Cursor(Cursor.HAND_CURSOR));
	addMouseListener(new MouseListener() {

	    @Override
	    public void mouseReleased(MouseEvent e) {

	    }

	    @Override
	    public void mousePressed(MouseEvent e) {

	    }

	    @Override
	    public void mouseExited(MouseEvent e) {
		int index = -1;
		if (over_device != index) {
		    over_device = index;
		    repaint();
		}

	    }

	    @Override
	    public void mouseEntered(MouseEvent e) {

	    }

	    @Override
	    public void mouseClicked(MouseEvent e) {
		// Row index is y/70, so y=150 selects row 2. A click below the last row still sets
		// selectedDevice but skips the viewer call, so no row is highlighted.
		int index = e.getY() / 70;
		selectedDevice = index;
		if (index < connected_devices.size())
		    viewer.displayDeviceService(connected_devices.get(index).deviceService);
		repaint();
	    }
	});

	addMouseMotionListener(new MouseMotionListener() {

	    @Override
	    public void mouseMoved(MouseEvent e) {
		int index = e.getY() / 70;
		if (over_device != index) {
		    over_device = index;
		    repaint();
		}
	    }

	    @Override
	    public void mouseDragged(MouseEvent e) {

	    }
	});
    }

    @Override
    public void paint(Graphics g) {
	super.paint(g);
	((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
		RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	g.setFont(textFont);
	for (int i = 0; i < connected_devices.size(); i++) {

	    if (over_device == i)
		((Graphics2D) g).setPaint(gradient_over);
	    else
		g.setColor(Color.white);
	    // Row i spans y 70*i to 70*i+69. The fill leaves a 1-pixel margin and the grey separator
	    // is drawn on the row's last line.
	    g.fillRect(1, 1 + (i * 70), getWidth() - 2, 68);
	    g.setColor(Color.lightGray);
	    g.drawLine(10, 69 + (i * 70), getWidth() - 11, 69 + (i * 70));
	    ConnectedDevice d = connected_devices.get(i);
	    g.drawImage(d.image, 3, 3 + (i * 70), 64, 64, null);
	    g.setColor(Color.gray);
	    g.drawString(d.name, 80, 30 + (i * 70));
	    g.setColor(lightBlue);
	    g.drawString((d.local ? "Local" : "Remote") + " @" + d.device.ip, 80, 50 + (i * 70));

	    if (selectedDevice == i) {
		g.setColor(Color.green);
		// A green bar at the right edge marks the selected row.
		g.fillRect(getWidth() - 10, 1 + (i * 70), 9, 68);
	    }
	}
    }

    public void deviceConnected(boolean local_device, Device d) {
	connected_devices.add(new ConnectedDevice(d, local_device));
	// setSize resizes the panel now, and the preferred size is what the scroll pane uses to lay it
	// out. Both use 70 pixels per row.
	setSize(400, 70 * connected_devices.size());
	setPreferredSize(new Dimension(400, 70 * connected_devices.size()));
    }

    public void deviceDisconnected(Device d) {
	// i advances only when nothing is removed, so adjacent matches are not skipped. Every entry
	// whose Device equals d is removed.
	for (int i = 0; i < connected_devices.size();)
	    if (connected_devices.get(i).device.equals(d))
		connected_devices.remove(i);
	    else
		i++;
	setSize(400, 70 * connected_devices.size());
	setPreferredSize(new Dimension(400, 70 * connected_devices.size()));
    }

}
