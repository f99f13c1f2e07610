/*
 * Draws a 40-pixel status bar with a light, the latest server message and a one-line summary of
 * running servers. The light is green when connected, orange when starting and red otherwise. The
 * viewer updates the bar through setStatus, setMessage and setServersList. Clicking the bar asks
 * the viewer to show the last stored server list as a table.
 */
package moca.server.ihm;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

public class ServerStatusBar extends JPanel {

    private static final long serialVersionUID = 1L;
    private static final GradientPaint shadow = new GradientPaint(0, 0, new Color(200, 200, 200), 0, 3, Color.white);

    /**
     * The icons are read from ./icons in order. If one read throws, that image and the ones after
     * it stay null.
     */
    BufferedImage red, green, orange;

    boolean connected = false;
    boolean starting = false;

    String message = "Starting...";
    String list = "[]";

    MoCA_DSA_Viewer viewer;

    public ServerStatusBar(MoCA_DSA_Viewer viewer_gui) {
	super();

	viewer = viewer_gui;

	setBackground(Color.white);
	Dimension size = new Dimension(40, 40);
	setPreferredSize(size);
	setSize(size);

	try {
	    red = ImageIO.read(new File("./icons/red.png"));
	    green = ImageIO.read(new File("./icons/green.png"));
	    orange = ImageIO.read(new File("./icons/orange.png"));
	} catch (IOException e1) {
	}

	addMouseListener(new MouseListener() {

	    @Override
	    public void mouseReleased(MouseEvent e) {

	    }

	    @Override
	    public void mousePressed(MouseEvent e) {

	    }

	    @Override
	    public void mouseExited(MouseEvent e) {

	    }

	    @Override
	    public void mouseEntered(MouseEvent e) {

	    }

	    @Override
	    public void mouseClicked(MouseEvent e) {
		viewer.displayConnectedInstance(last_servers);
	    }
	});
    }

    /**
     * Status 0 shows red, 1 orange and 2 green. Any other value keeps the previous light but still
     * repaints.
     */
    public void setStatus(int status) {
	switch (status) {
	case 0:
	    connected = false;
	    starting = false;
	    break;
	case 1:
	    connected = false;
	    starting = true;
	    break;
	case 2:
	    connected = true;
	    starting = false;
	    break;
	default:
	    break;
	}
	repaint();
    }

    static Font textFont = new Font("Century Gothic", Font.PLAIN, 12);

    @Override
    public void paint(Graphics g) {
	super.paint(g);
	((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
		RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

	((Graphics2D) g).setPaint(shadow);
	// The gradient runs from grey to white over the first 3 pixels and stays white below, giving a
	// thin top shadow.
	g.fillRect(0, 0, getWidth(), 10);

	g.drawImage((connected ? green : (starting ? orange : red)), 4, 4, 32, 32, null);

	g.setColor(Color.gray);
	g.setFont(textFont);
	g.drawString(message, 50, 18);
	g.drawString(list, 50, 32);
    }

    public void setMessage(String mess) {
	// There is no repaint here, so the new message appears at the next repaint.
	message = mess;
    }

    /**
     * A copy is kept for the click handler. It starts empty until the first setServersList call.
     */
    Vector<String> last_servers = new Vector<>();

    public void setServersList(Vector<String> servers) {
	last_servers.clear();
	last_servers.addAll(servers);
	// This uses the same layout as displayConnectedInstance: index 0 is local, followed by pairs.
	// For example, [A, x, B] gives "2 running [ A/local   B/x ]", since (3+1)/2 = 2.
	list = servers.get(0) + "/local";
	for (int i = 1; i < servers.size(); i += 2)
	    list += "   " + servers.get(i + 1) + "/" + servers.get(i);
	list = (servers.size() + 1) / 2 + " running [ " + list + " ]";
	repaint();
    }
}
