package org.brilador.widgets;

import javax.swing.JFrame;

public class test 
{

	public static void main(String[] args) 
	{
		JFrame g = new JFrame();
		
		g.setBounds(0, 0, 200, 70);
		
		g.getContentPane().add(new JKeyField("a"));
		
		g.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		g.setLocationRelativeTo(null);
		g.setVisible(true);
				
	}

}
