/*
 * Writes timestamped messages to the console and, when WRITE_FILE is set, also to
 * ./serveur_log.txt through one shared stream that the first logging call opens. log prints to
 * standard output, log_error prints to standard error, and log_debug prints to standard error only
 * while DEBUG is set. All three synchronize on the class, so concurrent callers neither interleave
 * lines nor race on opening the stream.
 */
package moca.server.model;

import java.io.PrintStream;
import java.util.Calendar;

/**
 * Utilitaire trivial de log console et fichier.
 *
 */
public class ServerLog 
{
	static final boolean DEBUG 		= true;
	static final boolean WRITE_FILE = true;
	
	private static PrintStream fileLog = null;
	/**
	 * Left-pads with zeros up to digits characters, e.g. (7, 3) gives "007"; longer values stay
	 * whole.
	 */
	private static String digitize(int val,int digits)
	{
		String res = ""+val;
		while(res.length() < digits) res = "0"+res;
		return res;
	}
	public static String timestamp()
	{
		Calendar c = Calendar.getInstance();
		// MONTH counts from zero, hence the +1.
		String res = 	digitize( c.get(Calendar.YEAR) , 4) 	+ "-" + 
				digitize( c.get(Calendar.MONTH) + 1, 2)	+ "-" + 
				digitize( c.get(Calendar.DAY_OF_MONTH), 2) + " " +
				digitize( c.get(Calendar.HOUR_OF_DAY), 2)  + ":" + 
				digitize( c.get(Calendar.MINUTE), 2)	+ ":" +
				digitize( c.get(Calendar.SECOND), 2) 	+ "," + 
				digitize( c.get(Calendar.MILLISECOND), 3) ;
		return res; 
	}
	public static synchronized void log(String message)
	{
		System.out.println(timestamp()+" : "+ message);
		if(WRITE_FILE)
		{
			if(fileLog==null) 
			{
				try 
				{	
					// Opening truncates any existing file; on failure fileLog stays null and the
					// next call retries.
					fileLog = new PrintStream("./serveur_log.txt");
				} catch (Exception e) {
					fileLog = null;
				}
			}	
			if(fileLog != null) fileLog.println(timestamp()+" : "+ message);
		}
	}
	public static synchronized void log_debug(String message)
	{
		if(DEBUG) 
		{
			System.err.println(timestamp()+" : "+ message);
			if(WRITE_FILE)
			{
				if(fileLog==null) 
				{
					try 
					{	
						fileLog = new PrintStream("./serveur_log.txt");
					} catch (Exception e) {
						fileLog = null;
					}
				}	
				if(fileLog != null) fileLog.println(timestamp()+" : "+ message);
			}
		}
	}
	public static synchronized void log_error(String message)
	{
		System.err.println(timestamp()+" : "+ message);
		if(WRITE_FILE)
		{
			if(fileLog==null) 
			{
				try 
				{	
					fileLog = new PrintStream("./serveur_log.txt");
				} catch (Exception e) {
					fileLog = null;
				}
			}	
			if(fileLog != null) fileLog.println(timestamp()+" : "+ message);
		}
	}
}
