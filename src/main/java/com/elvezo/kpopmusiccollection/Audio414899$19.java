/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.elvezo.kpopmusiccollection;

import android.widget.Toast;

final class Audio414899$19 implements Runnable 
{
	final Audio414899 owner;
	
	Audio414899$19(Audio414899 audio414899)
	{ 
		owner = audio414899;
	}
	
	@Override
	public final void run()
	{ 
		owner.removeDialog(3); 
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
