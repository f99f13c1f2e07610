/*
 * Static helpers for a desktop program. They cover sleeping, listing screens, rounding image sizes
 * to powers of two, applying the system look and feel and comparing file ages. They also drive
 * system volume, mute and monitor power by starting an executable in the lib folder of the working
 * directory. Each helper stands alone, and none shares state with another.
 */
package org.brilador.libs;

import java.awt.Component;
import java.awt.DisplayMode;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class EGL_Utils{

	/**
	 * Returns false instead of throwing when interrupted; the sleep has then ended early and the
	 * thread's interrupt flag has been cleared.
	 */
	public static boolean delay(int ms) {
		try {
			Thread.sleep(ms);
			return true;
		} catch (InterruptedException e) {
			return false;
		}
	}

	/**
	 * Prints each device ID and builds one EGL_Screen per device from its current display mode, ID
	 * and default configuration bounds.
	 */
	public static Vector<EGL_Screen> getAvailableScreens() {
		Vector<EGL_Screen> screens = new Vector<EGL_Screen>();
		
		GraphicsDevice[] gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();   
		for (int i=0;i<gd.length;i++){   
		  DisplayMode dm = gd[i].getDisplayMode();
		   System.out.println(gd[i].getIDstring());
		   screens.add(new EGL_Screen(gd[i],dm,gd[i].getIDstring(),gd[i].getDefaultConfiguration().getBounds()));
		} 
		
		return screens;
	}
	
	public static void main(String args[]){
		getAvailableScreens();
	}


	/**
	 * Smallest power of two that is at least v, never below 2: v=5 gives 8, v=8 gives 8, v=0 gives
	 * 2.
	 */
	public static int upperTwoFold(int v) {
		int v2 = 2;
		while(v2<v) v2*=2;
		return v2;
	}

	public static void makeDefaultLookAndFeel(Component component) {
		try{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			SwingUtilities.updateComponentTreeUI(component);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static void setSystemVolume(float value){
		// Scales the fraction to the command's integer argument: 0.5 becomes 32768.
		int val = (int)(value*65536);
		// The process is started and left to run; only a failure to start it is reported.
		ProcessBuilder p = new ProcessBuilder(System.getProperty("user.dir")+"/lib/nircmd.exe","setsysvolume",""+val);
		try {
			p.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void systemMute(){
		ProcessBuilder p = new ProcessBuilder(System.getProperty("user.dir")+"/lib/nircmd.exe","mutesysvolume","1");
		try {
			p.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void systemUnmute(){
		ProcessBuilder p = new ProcessBuilder(System.getProperty("user.dir")+"/lib/nircmd.exe","mutesysvolume","0");
		try {
			p.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void switchMonitorOn() {
		ProcessBuilder p = new ProcessBuilder(System.getProperty("user.dir")+"/lib/nircmd.exe","monitor","on");
		try {
			p.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void switchMonitorOff() {
		ProcessBuilder p = new ProcessBuilder(System.getProperty("user.dir")+"/lib/nircmd.exe","monitor","off");
		try {
			p.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static boolean moreRecent(String fs,String fC, int offset) {
		return moreRecent(new File(fs),new File(fC),offset);
	}

	public static boolean moreRecent(File fS, File fC, int offset) {
		// fC at 100000 ms, fS at 95000 ms and offset 10 give 95000 > 90000, so true;
		// File.lastModified gives 0 for a missing file.
		if(fS.lastModified()>fC.lastModified()-offset*1000) return true;
		return false;
	}

	/**
	 * Each side shrinks to the largest power of two not above it, with 2 as the floor: 300x200
	 * becomes 256x128.
	 */
	public static BufferedImage resizeInPowerOfTwo(BufferedImage image) {
		int w =2;int h=2;
		while(w*2<=image.getWidth()) w*=2;
		while(h*2<=image.getHeight()) h*=2;
		if(w==image.getWidth()&& h==image.getHeight())return image;
		// a custom type (as many decoded files report) cannot be built again: ARGB keeps every pixel
		BufferedImage res = new BufferedImage(w,h,image.getType()==BufferedImage.TYPE_CUSTOM?BufferedImage.TYPE_INT_ARGB:image.getType());
		Graphics2D g =(Graphics2D) res.getGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image,0,0,w,h,null);
		g.dispose();
		return res;
	}

}
