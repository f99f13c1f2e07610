/*
 * Swing pad for picking a point in two dimensions, with each value from 0 to 1, by clicking or
 * dragging. The mouse handlers turn the pointer position into xAxis and yAxis, clamp both, and
 * repaint. They call executeAction, an empty hook for subclasses, at most once per 40 ms while the
 * button is down, and once more on release. paintComponent maps the two values back onto an area
 * inset by 10 pixels and draws the knob there.
 */
package org.brilador.widgets;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JPanel;

public class DualDimensionSelector extends JPanel implements  MouseListener, MouseMotionListener
{
	private static final long serialVersionUID = 1L;
	
    private float xAxis = 0.5f;
    private float yAxis = 0.5f;
    
    boolean showAxis = false;
    
	private static Color c1 = new Color( 50, 60, 255);
	private static Color c2 = new Color(200,240,255);
	private static Color c3 = new Color(210,210,210);
	private static Color c4 = new Color(170,170,170);
	
    public DualDimensionSelector(boolean showXA)
    {
    	showAxis = showXA;
        addMouseListener(this);
        addMouseMotionListener(this);
    }


    /**
     * Setters do not clamp, so a value outside 0..1 draws the knob beyond the axes.
     */
    public void setXAxis(float val) 
    {
        xAxis = val;
        repaint();
    }

    public void setYAxis(float val)
    {
        yAxis = val;
        repaint();
    }

    public float getXAxis() 
    {
        return xAxis;
    }

    public float getYAxis() 
    {
        return yAxis;
    }
    
    /*
     * Font
     */
	private static final Font font = new Font("arial",Font.PLAIN,12);
    
    @Override
    public void paintComponent(Graphics g)
    {
    	int h = getHeight();
    	int w = getWidth();

    	// background gradient
        Graphics2D g2 = (Graphics2D) g;
        g2.setPaint(new GradientPaint(w,0f,Color.WHITE,0f,0f,Color.LIGHT_GRAY));
        g2.fillRect(0, 0, w,h);
        g.setColor(Color.WHITE);
        g2.drawRect(0, 0, w-1,h-1);
        
        
        // This paint is still in effect for the two centre guide lines, because g and g2 are the
        // same object.
        g2.setPaint(new GradientPaint(w,0f,Color.LIGHT_GRAY,0f,0f,Color.GRAY));
        g.drawLine(w/2, 10, w/2, h-10);
        g.drawLine(10, h/2, w-10, h/2);
        
        g.setColor(Color.BLACK);
        g.drawLine(10, 10, 10, h-10);
        g.drawLine(10, h-10, w-10, h-10);
        
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
         
        // top and bottom ovals
        g2.setColor(c4);
        g2.fillOval(0,-4, getWidth(), 8);
        g2.setColor(c3);
        g2.fillOval(0, getHeight()-4, getWidth(), 8);
         
        // The knob centre is x*(w-20)+10 across and h-y*(h-20)-10 down, the inverse of the mouse
        // mapping, so the knob sits under the pointer.
        g2.setPaint(new GradientPaint((int) (xAxis*(w-20))+5, (int) (h-yAxis*(h-20))-15,c2, (int) (xAxis*(w-20))+15, (int) (h-yAxis*(h-20))-5,c1));
    	g2.fillOval((int) (xAxis*(w-20))+5, (int) (h-yAxis*(h-20))-15,10,10);
    	g2.setColor(c1);
    	g2.drawOval((int) (xAxis*(w-20))+5, (int) (h-yAxis*(h-20))-15,10,10);
    	
    	// affichage des valeurs
    	if (showAxis)
    	{
    		String val = ""+xAxis;
    		// The tooltip shows only xAxis, cut to four characters: 0.123456 becomes 0.12.
    		if (val.length()>4)val=val.substring(0, 4);
    	
    		setToolTipText(val);
    	}
    	
    }
    
    /*
     * EVENT
     */
	@Override
	public void mouseClicked(MouseEvent e)
	{
		
	}
	@Override
	public void mouseEntered(MouseEvent e) 
	{

	}
	@Override
	public void mouseExited(MouseEvent e) 
	{
		
	}
	
	@Override
	public void mouseMoved(MouseEvent e) 
	{
		setCursor(new Cursor(Cursor.HAND_CURSOR));
	}
	
	private boolean mouseDown=false;
	@Override
	public void mousePressed(MouseEvent e)
	{ 
		// With width 220 and pointer x 120, the value is (120-10)/200 = 0.55. y is flipped so that
		// the bottom is 0. A side of 20 pixels or less leaves that value unchanged.
		if (getWidth()>20)xAxis = (e.getX()-10f)/(getWidth()-20f);
		if (getHeight()>20)yAxis = 1f-((e.getY()-10f)/(getHeight()-20f));
		
		xAxis = Math.max(0f, Math.min(1f, xAxis));
		yAxis = Math.max(0f, Math.min(1f, yAxis));
		
		long c = System.currentTimeMillis();
		// The call needs more than 40 ms since the last one, so a fast drag triggers executeAction
		// at most about 25 times a second.
		if (c-lastSend>40){lastSend=c;executeAction();}
		
		mouseDown = true;
		repaint();
	}
	@Override
	public void mouseReleased(MouseEvent e) 
	{	
		mouseDown = false;
		executeAction(); // the last position, which the 40 ms limit may have held back
	}
	
    long lastSend = 0;
	@Override
	public void mouseDragged(MouseEvent e)
	{
		if (mouseDown)
		{
			if (getWidth()>20)xAxis = (e.getX()-10f)/(getWidth()-20f);
			if (getHeight()>20)yAxis = 1f-((e.getY()-10f)/(getHeight()-20f));
			
			xAxis = Math.max(0f, Math.min(1f, xAxis));
			yAxis = Math.max(0f, Math.min(1f, yAxis));
			
			long c = System.currentTimeMillis();
			if (c-lastSend>40){lastSend=c;executeAction();}
			
			repaint();
		}
	}

	public void executeAction()
	{
		
	}
}
