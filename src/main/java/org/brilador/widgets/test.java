/*
 * Opens a small centred window holding a JKeyField that starts at "a", to try single-character
 * entry.
 */
package org.brilador.widgets;

import javax.swing.JFrame;

public class test 
{

	public static void main(String[] args) 
	{
		JFrame frame = new JFrame();
		
		frame.setBounds(0, 0, 200, 70);
		
		frame.getContentPane().add(new JKeyField("a"));
		
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
				
	}

}
