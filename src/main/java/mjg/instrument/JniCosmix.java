/*
 * Declares native USB routines for enumerating, opening, reading, writing and closing a device,
 * backed by a library loaded when the class is first initialized.
 */
package mjg.instrument;

///////////////////////////////////////////////////////////////////////////////////

// Java Native Interface

public class JniCosmix 	
{
	static {
		System.loadLibrary("libJniCosmix");
	}
	public native int  enumerateUSB(String prefix, int[] deviceInfo);
	public native int    mjgOpenUSB(String device, int serial);
	public native int   mjgCloseUSB();
	public native int 		mjgRead(int[] buffer);
	public native int 	   mjgWrite(int[] buffer);
}
