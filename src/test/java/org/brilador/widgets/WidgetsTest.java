/*
 * Checks the Swing widgets directly: JFloatField and JKeyField by inserting into their documents,
 * DualDimensionSelector by feeding it mouse events, and JGradientPanel by painting it into an
 * image and reading pixels.
 */
package org.brilador.widgets;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Vector;

import javax.swing.text.Document;

import org.junit.Test;

public class WidgetsTest {

	/**
	 * Each string is a separate insertion at the end, as typed input would be, so the field's
	 * filter sees it alone.
	 */
	static String typed(Document doc, String... inserts) throws Exception {
		for (String s : inserts)
			doc.insertString(doc.getLength(), s, null);
		return doc.getText(0, doc.getLength());
	}

	@Test
	public void floatFieldAcceptsOnlyAFloat() throws Exception {
		JFloatField field = new JFloatField("");
		List<String> actions = new Vector<String>();
		field.addActionListener(e -> actions.add("action"));
		// Of the eight insertions, x, the second dot and the trailing minus are refused, leaving
		// -12.5; five insertions are accepted and five actions fire.
		assertEquals("-12.5", typed(field.getDocument(), "-", "1", "x", "2", ".", "5", ".", "-"));
		assertEquals(5, actions.size());
		assertEquals(-12.5f, field.getValue(), 0f);
		// A minus inserted before the existing one is refused as well.
		field.getDocument().insertString(0, "-", null);
		assertEquals("-12.5", field.getText());
		assertEquals("3.25", new JFloatField(3.25f).getText());
		assertEquals("", new JFloatField("abc").getText());
		// A lone dot reads as 0.
		field.setText(".");
		assertEquals(0f, field.getValue(), 0f);
	}

	@Test
	public void keyFieldHoldsTheLastKeyTyped() throws Exception {
		JKeyField field = new JKeyField("abc");
		// Only one character is kept: "abc" gives a, and typing xyz replaces the content with x.
		assertEquals("a", field.getText());
		List<String> actions = new Vector<String>();
		field.addActionListener(e -> actions.add("action"));
		assertEquals("x", typed(field.getDocument(), "xyz"));
		assertEquals("q", typed(field.getDocument(), "q"));
		assertFalse(actions.isEmpty());
		assertEquals("", new JKeyField("").getText());
	}

	@Test
	public void dualDimensionSelectorSetsBothAxesWithinZeroAndOne() throws Exception {
		List<String> actions = new Vector<String>();
		DualDimensionSelector selector = new DualDimensionSelector(true) {
			@Override
			public void executeAction() {
				actions.add(getXAxis() + "," + getYAxis());
			}
		};
		selector.setSize(120, 220);
		// On this 120x220 selector the centre (60,110) maps to 0.5,0.5, and (10,210), ten pixels
		// in from the left and bottom edges, maps to 0,0, so y grows upward.
		selector.mousePressed(new MouseEvent(selector, MouseEvent.MOUSE_PRESSED, 0, 0, 60, 110, 1, false));
		assertEquals(List.of("0.5,0.5"), actions);
		// A drag far outside clamps both axes to 1, but one this soon after the press records no
		// action; after a 60 ms pause the next drag does.
		selector.mouseDragged(new MouseEvent(selector, MouseEvent.MOUSE_DRAGGED, 0, 0, 500, -40, 1, false));
		assertEquals(1f, selector.getXAxis(), 0f);
		assertEquals(1f, selector.getYAxis(), 0f);
		assertEquals(1, actions.size());
		Thread.sleep(60);
		selector.mouseDragged(new MouseEvent(selector, MouseEvent.MOUSE_DRAGGED, 0, 0, 10, 210, 1, false));
		assertEquals(List.of("0.5,0.5", "0.0,0.0"), actions);
		selector.mouseReleased(new MouseEvent(selector, MouseEvent.MOUSE_RELEASED, 0, 0, 10, 210, 1, false));
		// After release, drags no longer move the values.
		selector.mouseDragged(new MouseEvent(selector, MouseEvent.MOUSE_DRAGGED, 0, 0, 60, 110, 1, false));
		assertEquals(0f, selector.getXAxis(), 0f);
	}

	@Test
	public void gradientPanelPaintsFromTheUpperToTheLowerColour() {
		JGradientPanel panel = new JGradientPanel();
		// The top row is exactly red and the bottom nearly blue; given a single colour, the top
		// row is its brighter shade.
		panel.setBackground(Color.red, Color.blue);
		panel.setSize(10, 100);
		BufferedImage image = new BufferedImage(10, 100, BufferedImage.TYPE_INT_RGB);
		panel.paint(image.getGraphics());
		assertEquals(Color.red.getRGB(), image.getRGB(5, 0));
		Color bottom = new Color(image.getRGB(5, 99));
		assertTrue(bottom.getBlue() > 245 && bottom.getRed() < 10);
		panel.setBackground(Color.gray);
		panel.paint(image.getGraphics());
		assertEquals(Color.gray.brighter().getRGB(), image.getRGB(5, 0));
	}
}
