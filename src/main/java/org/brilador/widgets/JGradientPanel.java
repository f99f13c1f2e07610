package org.brilador.widgets;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

/**
 * Handle a gradiente background
 */
public class JGradientPanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	Color bgU;
	Color bgD;
	
	int lastH =-10;
	
	GradientPaint gp;
	
	public JGradientPanel() 
	{
		super();
		bgU = new Color(240, 240, 240).brighter();
		bgD = new Color(220, 220, 220).darker();
	}
	@Override
	public void setBackground(Color c)
	{		
		bgU = c.brighter();
		bgD = c.darker();
		lastH = -10; // new colours: rebuild the gradient
	}
	public void setBackground(Color cUp,Color cDown)
	{		
		bgU = cUp;
		bgD = cDown;
		lastH = -10;
	}
	@Override
	protected void paintComponent( Graphics g ) 
	{
	 	 Graphics2D g2d = (Graphics2D) g;

	 	 g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
	 	 
	 	 // rebuild gradient only if the canvas height has changed
	 	 if (lastH!=getHeight())
	 	 {
	 		 gp=new GradientPaint(0, 0, bgU, 0, getHeight(), bgD);
	 		 lastH=getHeight(); // memorise the new size
	 	 }
 		 g2d.setPaint(gp); 

	     // et la zone
	     g2d.fillRect( 0, 0, getWidth(), getHeight() );       
	 }
}
