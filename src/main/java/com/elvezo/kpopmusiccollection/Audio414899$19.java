package com.elvezo.kpopmusiccollection;

import android.widget.Toast;

final class Audio414899$19 implements Runnable 
{
	final Audio414899 this$0;
	
	Audio414899$19(Audio414899 selector)
	{ 
		super();
		this$0 = selector;
	}
	
	/**
	 * Closes the progress dialog and tells the user the track info could not be fetched.
	 */
	@Override
	public final void run()
	{ 
		this$0.removeDialog(3); 
		final Toast toast = Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
