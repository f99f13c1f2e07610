package org.brilador.libs;

import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.Rectangle;

/**
 * One screen of the desktop: its device, display mode, identifier and bounds.
 */
public class EGL_Screen{
	public final GraphicsDevice device;
	public final DisplayMode mode;
	public final String id;
	public final Rectangle bounds;

	public EGL_Screen(GraphicsDevice device, DisplayMode mode, String id, Rectangle bounds){
		this.device = device;
		this.mode = mode;
		this.id = id;
		this.bounds = bounds;
	}
}
