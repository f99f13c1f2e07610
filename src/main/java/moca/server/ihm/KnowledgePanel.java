/*
 * Lists received knowledge entries as 22-pixel rows showing a receive timestamp, the source alias
 * and the name, and reports row clicks to the viewer. Three parallel vectors hold each entry, its
 * timestamp text and its arrival time in milliseconds. pushKnowledge keeps one entry per name and
 * source alias, the one with the higher identifier, and appends new entries at the bottom. It then
 * starts a short repaint thread, so paint can fade the new row in over 500 ms.
 */
package moca.server.ihm;

import java.awt.AlphaComposite;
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
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import moca.server.model.ServerLog;
import moca.thrift.generated_class.Knowledge;

import org.brilador.libs.EGL_Utils;

public class KnowledgePanel extends JPanel {

    private static final long serialVersionUID = 1L;

    GradientPaint gradient_over = new GradientPaint(200, 0, Color.white, 400, 0, new Color(220, 220, 220));

    static BufferedImage unknow_device_image;

    static Font nameFont = new Font("Century Gothic", Font.ITALIC, 14);
    static Font textFont = new Font("Century Gothic", Font.PLAIN, 14);
    static Font stampFont = new Font("Century Gothic", Font.PLAIN, 12);

    /**
     * knowledgeList, datesList and appearance must stay the same length and aligned by index,
     * because paint reads all three at i.
     */
    Vector<Knowledge> knowledgeList = new Vector<>();
    Vector<String> datesList = new Vector<>();
    Vector<Long> appearance = new Vector<>();

    int selectedKnw = -1;
    int over_knw = -1;

    MoCA_DSA_Viewer viewer;
    JScrollPane scrollPane;

    public void setScrollable(JScrollPane spane_) {
	scrollPane = spane_;
    }

    public KnowledgePanel(MoCA_DSA_Viewer viewer_) {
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
		if (over_knw != index) {
		    over_knw = index;
		    repaint();
		}

	    }

	    @Override
	    public void mouseEntered(MouseEvent e) {

	    }

	    @Override
	    public void mouseClicked(MouseEvent e) {
		// Line_height is a compile-time constant, so it is usable here even though it is declared
		// below. For example, y=50 gives row 2.
		int index = e.getY() / Line_height;
		selectedKnw = index;
		if (index < knowledgeList.size())
		    viewer.displayKnowLedge(knowledgeList.get(index));
		repaint();
	    }
	});

	addMouseMotionListener(new MouseMotionListener() {

	    @Override
	    public void mouseMoved(MouseEvent e) {
		int index = e.getY() / Line_height;
		if (over_knw != index) {
		    over_knw = index;
		    repaint();
		}
	    }

	    @Override
	    public void mouseDragged(MouseEvent e) {

	    }
	});
    }

    private final int Line_height = 22;

    @Override
    public void paint(Graphics g) {
	super.paint(g);
	((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
		RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

	for (int i = 0; i < knowledgeList.size(); i++) {

	    // Opacity is elapsed milliseconds divided by 500, capped at 1. For example, 250 ms after
	    // arrival the row draws at 0.5, and from 500 ms on it is opaque.
	    float alpha = (System.currentTimeMillis() - appearance.get(i)) / 500f;
	    ((Graphics2D) g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
		    (alpha > 1f ? 1f : alpha)));

	    if (over_knw == i)
		((Graphics2D) g).setPaint(gradient_over);
	    else
		g.setColor(Color.white);
	    g.fillRect(1, 1 + (i * Line_height), getWidth() - 2, Line_height - 2);
	    g.setColor(Color.lightGray);
	    // The separator sits on the last pixel line of row i, and the text baseline is 16 pixels
	    // into the row.
	    g.drawLine(10, Line_height - 1 + (i * Line_height), getWidth() - 11, Line_height - 1 + (i * Line_height));
	    Knowledge k = knowledgeList.get(i);
	    g.setColor(Color.blue);
	    g.setFont(stampFont);
	    g.drawString(datesList.get(i), 10, 16 + (i * Line_height));
	    g.setColor(Color.gray);
	    g.setFont(nameFont);
	    g.drawString(k.source_alias, 170, 16 + (i * Line_height));
	    g.setFont(textFont);
	    g.drawString(k.name, 350, 16 + (i * Line_height));

	    if (selectedKnw == i) {
		g.setColor(Color.green);
		g.fillRect(getWidth() - 10, 1 + (i * Line_height), 9, Line_height - 2);
	    }
	}
	((Graphics2D) g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
    }

    public void pushKnowledge(Knowledge d) {
	for (int i = 0; i < knowledgeList.size(); i++) {
	    Knowledge k = knowledgeList.get(i);
	    // Entries count as the same knowledge when both name and source alias match.
	    if (k.getName().equals(d.getName()) && k.getSource_alias().equals(d.getSource_alias())) {
		// An incoming entry whose identifier is not higher than the stored one is dropped without
		// changing the list or repainting.
		if (k.getIdentifier() >= d.getIdentifier()) { // Knowledge ignore !
		    System.out.println("" + k.getIdentifier() + "   -   " + d.getIdentifier());
		    return;
		} else {
		    // replace k with d
		    knowledgeList.remove(i);
		    // The entry is removed from all three vectors at the same index to keep them aligned.
		    datesList.remove(i);
		    appearance.remove(i);
		}
	    }

	}
	// A replacement is appended rather than put back in place, so an updated entry moves to the
	// bottom with a fresh timestamp and fade.
	knowledgeList.add(d);
	datesList.add(ServerLog.timestamp());
	appearance.add(System.currentTimeMillis());

	// The height is 22 pixels per row plus a fixed 66, so for 3 entries it is 132.
	setSize(400, Line_height * knowledgeList.size() + 66);
	setPreferredSize(new Dimension(400, Line_height * knowledgeList.size() + 66));

	(new Thread() {
	    @Override
	    public void run() {
		// The thread repaints 30 times with EGL_Utils.delay(20) between calls, so the fade
		// computed in paint is redrawn as it progresses.
		for (int i = 0; i < 30; i++) {
		    EGL_Utils.delay(20);
		    repaint();
		}
	    }
	}).start();

    }

}
