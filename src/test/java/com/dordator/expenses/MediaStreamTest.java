/*
 * Checks that the video activity plays the URL shown in its text box after setup. It then switches
 * to a new URL through initMedia and finishes when its exit button is clicked.
 */
package com.dordator.expenses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaStreamTest {

	@Test
	public void playsTheUrlInTheBoxAndExits() {
		MediaStream activity = Robolectric.buildActivity(MediaStream.class).setup().get();
		PlayerView view = activity.findViewById(R.id.videoView1);
		EditText box = activity.findViewById(R.id.mediaURL);
		// Right after setup, the player's current media item has the box's default text as its
		// URI.
		assertEquals(box.getText().toString(),
				view.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());

		box.setText("file:///sdcard/tutorial.mp4");
		// initMedia reads the box again, so the view's player then holds the new item.
		activity.initMedia(box);
		Player player = view.getPlayer();
		assertEquals("file:///sdcard/tutorial.mp4", player.getCurrentMediaItem().localConfiguration.uri.toString());

		activity.findViewById(R.id.exitButton).performClick();
		assertTrue(activity.isFinishing());
	}
}
