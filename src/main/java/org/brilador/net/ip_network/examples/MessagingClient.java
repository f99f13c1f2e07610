package org.brilador.net.ip_network.examples;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;

import org.brilador.net.ip_network.IP_Analyser;
import org.brilador.net.ip_network.IP_Manager;
import org.brilador.net.ip_network.IP_Source;
import org.brilador.net.ip_network.UDP_Client;
import org.brilador.net.ip_network.UDP_Server;

public class MessagingClient
{
	static boolean mappingSuccess = false;
	static boolean mappingError   = false;
	static UDP_Client client;
	static JTextPane TEXT;
	static JTextField IN;
	static String login = "NOT LOGGED";
	
	public static void main (String[] args) 
	{
		JFrame frame = new JFrame("Messager");
		frame.setSize(500,400);
		frame.getContentPane().setLayout(new BorderLayout());
		frame.getContentPane().add(TEXT = new JTextPane(),BorderLayout.CENTER);
		TEXT.setEditable(false);
		frame.getContentPane().add(IN = new JTextField(),BorderLayout.SOUTH);
	
		// server name
		String serveurName = JOptionPane.showInputDialog("Serveur Name : ","chat-server.example");
		// Cancelling the server dialog ends main before any socket is opened or the window is
		// shown.
		if (serveurName == null) return;
		// the login
		login = ((serveurName.equals("localhost")||serveurName.equals("127.0.0.1"))?"(local)":"")+JOptionPane.showInputDialog("Login : ");
		// connection au serveur UDP
		client = new UDP_Client( serveurName, 6800);
		// Example: an output port of 50000 gives a listener on 49900 for a remote server and on
		// 49000 for a local one.
		int offset = -((serveurName.equals("localhost")||serveurName.equals("127.0.0.1"))?1000:100);
		
		System.out.println("connecting "+serveurName+" on port "+client.getOutputPort()+" (offset "+offset+")");
		IP_Manager.openUpnpPort(client.getOutputPort()+offset, IP_Manager.UDP, null);
		
		// local server receiving the replies of the chat server
		UDP_Server serveur = new UDP_Server(client.getOutputPort()+offset ,new IP_Analyser()
		{
			@Override
			public void messageReceveid(IP_Source src, String message,Object ...arguments )
			{
				String mess[] = message.split(" ");
				
				// Replies are "add name text", "list text" and "join name". A reply with any other
				// word count falls through to the unknown-message dialog.
				if (mess[0].equals("add") && mess.length==3)
					TEXT.setText(TEXT.getText()+"\n"+mess[1]+" : \n     "+mess[2].replace("\\_", " "));
				else
				if (mess[0].equals("list") && mess.length==2)
					TEXT.setText(TEXT.getText()+"\n"+mess[1].replace("\\_"," "));
				else
				if (mess[0].equals("join") && mess.length==2)
					TEXT.setText(TEXT.getText()+"\n*"+mess[1].replace("\\_"," ")+" joined the Chat");
				else
					JOptionPane.showMessageDialog(null, "UNKNOW MESSAGE RECEIVED : "+message);
			}
		});
		if (! serveur.isConnected())JOptionPane.showMessageDialog(null, "Pas de connection au serveur");
		client.send("connect "+login);
		
		IN.addKeyListener(new KeyListener()
		{
			@Override
			public void keyTyped(KeyEvent e) {}
			@Override
			public void keyReleased(KeyEvent e) {}
			@Override
			public void keyPressed(KeyEvent e) 
			{
				if (e.getKeyCode() == KeyEvent.VK_ENTER)
				{
					// Spaces become \_ so the server sees exactly three words: say, the login and
					// the text.
					client.send("say "+login+" "+IN.getText().replace(" ","\\_"));
					IN.setText("");
				}
			}
		});
	
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);	
		
		// the mapping stays open while the chat runs, and closes when the program ends
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			@Override
			public void run()
			{
				IP_Manager.closeUpnpPort(client.getOutputPort()+offset,IP_Manager.UDP);
			}
		});
	}
}
