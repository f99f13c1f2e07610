/*
 * Text field holding at most one character. Its document keeps only the first character of any
 * insert, puts it in place of the current one, and then notifies the field's action listeners.
 */
package org.brilador.widgets;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * Textfield holding a single key character
 */
public class JKeyField extends JTextField 
{
	private static final long serialVersionUID = 1L;
	private boolean allowNegative=false;
	
	class KeyPlainDocument extends PlainDocument
	{
		private static final long serialVersionUID = 1L;

		@Override
		public void insertString(int offset, String str,AttributeSet set)
		{
			// Empty inserted text makes charAt throw, and the exception is swallowed, so the field
			// stays as it was.
			try
			{
				// keep only the first char of the inserted text, replacing the current one
				if (super.getLength()>0)
				super.replace(0, 1,""+str.charAt(0),set);
				else
					super.insertString(0,""+str.charAt(0),set);
				for (ActionListener al : getActionListeners())al.actionPerformed(new ActionEvent(this,0,""));
			}
			catch (Exception e){}
		}
	}
	
	public void setNegativeAllowed(boolean set)
	{
		allowNegative=set;
	}

	public JKeyField(String val)
	{
		// A null or empty val throws inside the try, which leaves the field empty.
		try{setText(""+val.charAt(0));}
		catch (Exception e){}
	}
	@Override
	protected Document createDefaultModel()
	{
		return new KeyPlainDocument();
	}

}
