/*
 * Builds the server viewer window and receives server events as a ServerChange_Listenner, routing
 * each to a panel. Device events go to DevicePanel, knowledge to KnowledgePanel, and status,
 * message and server-list updates to ServerStatusBar. The device list is on the west, the
 * knowledge list on the north and the status bar on the south. A central JLabel shows HTML detail
 * for whatever the user last clicked. The panels call back displayDeviceService, displayKnowLedge
 * and displayConnectedInstance, each of which rebuilds and replaces the label's whole text.
 */
package moca.server.ihm;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.List;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import moca.server.main.MOCA_DSA_Main;
import moca.server.model.ServerChange_Listenner;
import moca.thrift.generated_class.Device;
import moca.thrift.generated_class.Knowledge;
import moca.thrift.generated_class.Operation;
import moca.thrift.generated_class.Service;

public class MoCA_DSA_Viewer implements ServerChange_Listenner {

    JFrame main_windows;
    MOCA_DSA_Main main_dsa;
    JLabel label_diplay;

    DevicePanel devicePanel;
    KnowledgePanel knowledgePanel;
    ServerStatusBar statusBar;

    public MoCA_DSA_Viewer(final MOCA_DSA_Main main_dsa) {
	super();
	this.main_dsa = main_dsa;
	main_windows = new JFrame("MOCA_DSA_Server Viewer");

	Win_TrayIcon.init(main_windows);

	try {
	    // If the system look and feel can't be set, the error is printed and the default look
	    // stays.
	    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	    SwingUtilities.updateComponentTreeUI(main_windows);
	} catch (Exception e) {
	    e.printStackTrace();
	}

	main_windows.getContentPane().setLayout(new BorderLayout());
	// { deviceScroll
	devicePanel = new DevicePanel(this);
	JScrollPane deviceScroll = new JScrollPane(devicePanel);
	deviceScroll.setPreferredSize(new Dimension(410, 400));
	deviceScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	main_windows.getContentPane().add(deviceScroll, BorderLayout.WEST);
	// } deviceScroll

	// { knowlegdeList
	knowledgePanel = new KnowledgePanel(this);
	JScrollPane knowledgeScroll = new JScrollPane(knowledgePanel);
	knowledgeScroll.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {
	    // This holds the scrollbar maximum last seen, so a jump to the bottom happens only when
	    // the content height changes.
	    int lastMaximum = 0;

	    @Override
	    public void adjustmentValueChanged(AdjustmentEvent e) {
		// follows the newest knowledge when the list grows, and lets the user scroll otherwise
		if (e.getAdjustable().getMaximum() != lastMaximum)
		    e.getAdjustable().setValue(lastMaximum = e.getAdjustable().getMaximum());

	    }
	});

	// The knowledge list's preferred size is 150x150 in the north slot, and its horizontal
	// scrolling is off like the device list's.
	knowledgeScroll.setPreferredSize(new Dimension(150, 150));
	knowledgeScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	main_windows.getContentPane().add(knowledgeScroll, BorderLayout.NORTH);
	// } knowlegdeList

	main_windows.getContentPane().add(label_diplay = new JLabel(), BorderLayout.CENTER);

	statusBar = new ServerStatusBar(this);
	main_windows.getContentPane().add(statusBar, BorderLayout.SOUTH);

	main_windows.setSize(800, 600);

    }

    protected void displayDeviceService(List<Service> deviceService) {

	String html_content = "<html><div style=\"padding : 10px\"><font color=\"#555555\">";

	// Both a null list and an empty list show "No services available". The list is null when
	// getServices failed or has not answered yet.
	if (deviceService != null && deviceService.size() > 0) {

	    for (Service s : deviceService) {
		html_content += "<u>" + s.name + "</u><br/><br/>";
		html_content += "<i>" + s.description + "</i><br/><br/>";

		html_content += "&nbsp;&nbsp;&nbsp;&nbsp;<u>Operations : </u><br/><br/>";
		// Each service's operations are listed below it, indented with four non-breaking spaces.
		for (Operation op : s.operations) {
		    html_content += "&nbsp;&nbsp;&nbsp;&nbsp;" + op.name + "<br/><br/>";
		    html_content += "&nbsp;&nbsp;&nbsp;&nbsp;<i>" + op.description + "</i><br/><br/>";
		}
	    }
	} else {
	    html_content += "No services available";
	}

	html_content += "</font></div></html>";

	label_diplay.setText(html_content);

    }

    protected void displayKnowLedge(Knowledge k) {

	String html_content = "<html><div style=\"padding : 10px\"><font color=\"#555555\">";

	// A null knowledge leaves only the padded empty block.
	if (k != null) {
	    html_content += "<u>" + k.source_alias + " // " + k.name + "</u><br/><br/>";
	    // Escaping the angle brackets makes the label show the XML as text instead of treating it
	    // as HTML. Newlines become <br/> so the line breaks are kept.
	    html_content += "<i>" + k.xml_content.replace(">", "&gt;").replace("<", "&lt;").replace("\n", "<br/>")
		    + "</i><br/><br/>";

	}

	html_content += "</font></div></html>";

	label_diplay.setText(html_content);

    }

    public void displayConnectedInstance(Vector<String> servers) {

	String html_content = "<html><font color=\"#555555\"><table style=\"padding : 10px\">";

	if (servers != null) {
	    // servers holds the local name at index 0, then pairs (i, i+1), where i+1 fills the first
	    // column and i the colored second column. For example, [A, x, B] gives the rows "A local"
	    // and "B x". This needs at least one element and an odd size.
	    String list = "<tr><td width=\"100px\">" + servers.get(0)
		    + "</td><td><font color=\"#5555FF\">local</font></td></tr>";
	    for (int i = 1; i < servers.size(); i += 2)
		list += "<tr><td width=\"100px\">" + servers.get(i + 1) + "</td><td><font color=\"#5555FF\">"
			+ servers.get(i) + "</font></td></tr>";

	    html_content += list;
	}
	html_content += "</table></font></html>";

	label_diplay.setText(html_content);

    }

    @Override
    public void deviceConnected(boolean local_device, Device d) {
	devicePanel.deviceConnected(local_device, d);
	// The whole window is repainted so the resized device list and its scroll pane refresh.
	main_windows.repaint();
    }

    @Override
    public void deviceDisconnected(Device d) {
	devicePanel.deviceDisconnected(d);
	main_windows.repaint();
    }

    @Override
    public void setServerStatus(int status) {
	statusBar.setStatus(status);
    }

    static Font textFont = new Font("Century Gothic", Font.PLAIN, 16);

    @Override
    public void setServerMessage(String message) {
	statusBar.setMessage(message);
    }

    @Override
    public void setServersList(Vector<String> servers) {
	statusBar.setServersList(servers);
    }

    @Override
    public void newKnowledge(Knowledge k) {
	// Duplicate or outdated knowledge is filtered in pushKnowledge.
	knowledgePanel.pushKnowledge(k);

    }

}
