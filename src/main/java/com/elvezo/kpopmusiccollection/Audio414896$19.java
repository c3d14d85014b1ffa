/*
 * Runnable that closes dialog 3 and shows a long toast saying that track info could not be
 * fetched.
 */
package com.elvezo.kpopmusiccollection;

import android.widget.Toast;

final class Audio414896$19 implements Runnable {
	final Audio414896 owner;

	Audio414896$19(Audio414896 audio414896) {
		owner = audio414896;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
