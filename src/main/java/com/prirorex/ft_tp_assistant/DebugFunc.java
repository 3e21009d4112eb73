/*
 * Thin wrappers over android.util.Log at debug, verbose and info levels; each logs only when its
 * matching constant flag is true, and all three flags are true here.
 */
package com.prirorex.ft_tp_assistant;

import android.util.Log;

public class DebugFunc {
	public static final boolean v_Debug = true;
	public static final boolean d_Debug = true;
	public static final boolean i_Debug = true;
	
	public static void d_showLog(String TAG,String Debug){
	       if(d_Debug){
	           Log.d(TAG,Debug);
	       }
	   }
	   public static void v_showLog(String TAG,String Debug){
	       if(v_Debug){
	           Log.v(TAG,Debug);
	       }
	   }
	   public static void i_showLog(String TAG,String Debug){
	       if(i_Debug){
	           Log.i(TAG,Debug);
	       }
	   }
	
}
