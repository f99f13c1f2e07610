/*
 * Text field whose document accepts only inserts that Float.valueOf can parse on their own, plus a
 * leading minus sign and a single decimal point. Each accepted insert notifies the field's action
 * listeners, and getValue reads the text back as a float.
 */
package org.brilador.widgets;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * Allow a textfield to accept float values
 */
public class JFloatField extends JTextField 
{
	private static final long serialVersionUID = 1L;

	class FloatPlainDocument extends PlainDocument
	{
		private static final long serialVersionUID = 1L;
		JTextField instance;
		public FloatPlainDocument(JTextField field) 
		{
			instance = field;
		}
		@Override
		public void insertString(int offset, String str,AttributeSet set)
		{
			try
			{
				// Only the inserted piece is parsed, not the whole text: typing "7" passes, while
				// "-" and "." throw and go to the checks below.
				Float.valueOf(str);
				super.insertString(offset, str, set);
				for (ActionListener al : getActionListeners())al.actionPerformed(new ActionEvent(this,0,""));
			}
			catch (Exception e)
			{
				try
				{
					// A minus sign is accepted only at position 0, and only if the text does not
					// already start with one.
					if (str.equals("-") && offset==0 && (getLength()==0 || !getText(0,1).startsWith("-")))
					{
						super.insertString(offset, str, set);
						for (ActionListener al : getActionListeners())al.actionPerformed(new ActionEvent(this,0,""));
					}
					
					if (str.equals(".") && !instance.getText().contains("."))
					{
						super.insertString(offset, str, set);
						for (ActionListener al : getActionListeners())al.actionPerformed(new ActionEvent(this,0,""));
					}
					else
					return;
				}
				catch (Exception e2)
				{
					System.out.println("Document dramatic error : "+e2.getMessage());
				}
			}
		}
	}
	public JFloatField(float val)
	{
		setText(String.valueOf(val));
	}
	public JFloatField(String val)
	{
		try
		{
			Float.valueOf(val);
			setText(val);
		}
		catch (Exception e)
		{
			return;
		}
	}
	@Override
	protected Document createDefaultModel()
	{
		return new FloatPlainDocument(this);
	}
	public float getValue()
	{
		try
		{
			return Float.valueOf(getText());
		}
		catch (Exception e)
		{
			// Text that does not parse, such as an empty field, "-" or ".", reads as 0.
			return 0f;
		}
	}
	public void setValue(float val)
	{
		setText(""+val);
	}
}
