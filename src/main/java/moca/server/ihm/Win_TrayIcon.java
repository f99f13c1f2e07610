package moca.server.ihm;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

import moca.server.main.MOCA_DSA_Main;

/**
 * Shows the viewer window and, where the desktop has a system tray, puts an icon there that shows
 * the window again, with a menu whose Exit stops the server.
 */
public class Win_TrayIcon {

    public static void init(final JFrame frame) {
	if (SystemTray.isSupported()) {
	    PopupMenu menu = new PopupMenu();
	    MenuItem exit = new MenuItem("Exit");
	    menu.add(exit);
	    exit.addActionListener(new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
		    MOCA_DSA_Main.closeAll();
		}
	    });
	    TrayIcon icon = new TrayIcon(Toolkit.getDefaultToolkit().getImage("./icons/green.png"), frame.getTitle(), menu);
	    icon.setImageAutoSize(true);
	    icon.addActionListener(new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
		    frame.setVisible(true);
		    frame.toFront();
		}
	    });
	    try {
		SystemTray.getSystemTray().add(icon);
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
	frame.setVisible(true);
    }
}
