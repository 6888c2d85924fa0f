/*
 * Stand-in for the outside SDK's MIDlet base class, which cannot be had. It holds only the members
 * the game calls: the running instance a, the time base d, the hidden flag c, the paint time b,
 * the shown and hidden notifications a() and b(), quitting with c() and the application property
 * lookup a(String).
 */
package com.ea.sdk;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class SDKMIDlet extends MIDlet {
	public static SDKMIDlet a;
	public long d;
	public boolean c;
	public long b;

	public void a() {
		c = false;
	}

	public void b() {
		c = true;
	}

	public static void c() {
		try {
			a.destroyApp(true);
		} catch (MIDletStateChangeException exception) {
		}
		a.notifyDestroyed();
	}

	public static String a(String key) {
		return a.getAppProperty(key);
	}
}
