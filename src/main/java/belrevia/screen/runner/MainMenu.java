/*
 * Builds a vertical, centered menu of two buttons in code, with no layout file. Play starts
 * GameActivity; the sound button flips a boolean in the "metalero" preferences and relabels itself
 * from the stored value.
 */
package belrevia.screen.runner;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Launcher activity: a play button that opens the game and a button that switches the "sound"
 * preference the game reads.
 */
public class MainMenu extends Activity {
	public Button play, sound;
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Mode 0 is a private preferences file. GameTest reads the same file name to check the
		// stored flag.
		prefs = getSharedPreferences("metalero", 0);
		LinearLayout menu = new LinearLayout(this);
		menu.setOrientation(LinearLayout.VERTICAL);
		menu.setGravity(Gravity.CENTER);

		play = new Button(this);
		play.setText("PLAY");
		play.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MainMenu.this, GameActivity.class));
			}
		});

		sound = new Button(this);
		showSound();
		sound.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A missing key counts as on, so the first click stores false. The label is
				// refreshed only after the write.
				prefs.edit().putBoolean("sound", !prefs.getBoolean("sound", true)).commit();
				showSound();
			}
		});

		menu.addView(play);
		menu.addView(sound);
		setContentView(menu);
	}

	private void showSound() {
		sound.setText(prefs.getBoolean("sound", true) ? "SOUND: ON" : "SOUND: OFF");
	}
}
