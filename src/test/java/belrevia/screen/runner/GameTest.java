package belrevia.screen.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * Each job run as a player runs it: from MainMenu, by clicks and touch events. The tests drive the
 * view's timer ticks themselves instead of waiting for its thread.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	MainMenu menu;
	GameActivity activity;
	PSInfiniteScrollView game;

	@Before
	public void setUp() {
		// Robolectric's MediaPlayer only plays media that the test describes to it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		// Frames wait for the test's own idling instead of moving the clock on.
		ShadowChoreographer.setPaused(true);
		menu = Robolectric.buildActivity(MainMenu.class).setup().get();
	}

	void open() {
		menu.play.performClick();
		open(shadowOf(menu).getNextStartedActivity());
	}

	void open(Intent intent) {
		activity = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
		game = (PSInfiniteScrollView)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
		game.scrollTimer.cancel();
	}

	void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	void tick() {
		game.new ScrollTimerTask().arrangeViews();
		idle(PSInfiniteScrollView.FRAME_RATE);
	}

	void touch(int action, float y, long time) {
		activity.dispatchTouchEvent(MotionEvent.obtain(0, time, action, 100, y, 0));
	}

	/** An upward swipe of two 10 ms moves of the given length each. */
	void swipe(float move) {
		long t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, 400, t);
		touch(MotionEvent.ACTION_MOVE, 400 - move, t + 10);
		touch(MotionEvent.ACTION_MOVE, 400 - 2 * move, t + 20);
		touch(MotionEvent.ACTION_UP, 400 - 2 * move, t + 30);
	}

	void runToFinish(long wait) {
		game.start.performClick();
		idle(3000 + wait);
		while(!PSInfiniteScrollView.isGameEnd()) {
			swipe(100);
			for(int i=0; i<30; i++)
				tick();
		}
	}

	int top(View piece) {
		return ((FrameLayout.LayoutParams)piece.getLayoutParams()).topMargin;
	}

	SharedPreferences prefs() {
		return menu.getSharedPreferences("metalero", 0);
	}

	String text(android.widget.TextView view) {
		return view.getText().toString();
	}

	long vibrated() {
		return shadowOf((Vibrator)menu.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
	}

	@Test
	public void mainMenuOpensTheGameAndSwitchesSound() {
		assertEquals("SOUND: ON", text(menu.sound));
		menu.sound.performClick();
		assertFalse(prefs().getBoolean("sound", true));
		assertEquals("SOUND: OFF", text(menu.sound));
		menu.sound.performClick();
		assertTrue(prefs().getBoolean("sound", false));
		assertEquals("SOUND: ON", text(menu.sound));
		menu.play.performClick();
		assertEquals(GameActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void gameScreenOpensWithBannerPiecesAdAndStartOverlay() {
		open();
		idle(100);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals("00 km/h", text(game.speed));
		assertEquals("100 m", text(game.meters));
		assertTrue(game.layoutAd.getHeight() > 0);
		assertEquals(game.getHeight(), game.layoutAd.getBottom());
		assertTrue(game.itemCount * game.itemSize.width > game.heightPixels);
		for(int i=0; i<game.itemCount; i++)
			assertEquals(i * (int)game.itemSize.width, top(game.carouselItems.get(i)));
		assertEquals(R.drawable.other, shadowOf(game.carouselItems.get(game.itemCount-1).getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, game.start.getVisibility());
	}

	@Test
	public void touchesWaitForTheCountdownThenTheClockRunsFromZero() {
		open();
		game.start.performClick();
		long tapped = SystemClock.uptimeMillis();
		assertEquals(View.INVISIBLE, game.start.getVisibility());
		assertEquals(View.VISIBLE, game.startB.getVisibility());
		swipe(100);
		tick();
		assertEquals(0, top(game.carouselItems.get(0)));
		idle(tapped + 3000 - 1 - SystemClock.uptimeMillis());
		assertFalse(PSInfiniteScrollView.gameStarted);
		idle(1);
		assertTrue(PSInfiniteScrollView.gameStarted);
		assertEquals(0, game.time.getTimeElapsed());
		assertTrue(game.startsound.isPlaying());
		idle(1050);
		assertEquals(1050, game.time.getTimeElapsed());
		assertTrue(text(game.time).startsWith("00:01:0"));
	}

	@Test
	public void dragAndFlingMoveThePiecesWithAlternatingSteps() {
		open();
		game.start.performClick();
		idle(3000);
		View first = game.carouselItems.get(0);
		long t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, 400, t);
		assertTrue(game.stepright.isPlaying());
		assertFalse(game.stepleft.isPlaying());
		touch(MotionEvent.ACTION_MOVE, 350, t + 10);
		assertTrue(game.stepleft.isPlaying());
		tick();
		assertEquals(-50, top(first));
		assertEquals(-50 + (int)game.itemSize.width, top(game.carouselItems.get(1)));
		touch(MotionEvent.ACTION_MOVE, 250, t + 20);
		touch(MotionEvent.ACTION_UP, 250, t + 30);
		tick();
		// -10000 px/s gives a fling of -1000, capped at one step (320 px here), then 10/11 of it.
		assertEquals("29 km/h", text(game.speed));
		assertEquals(first, game.carouselItems.get(game.carouselItems.size()-1));
		assertTrue(top(first) > top(game.carouselItems.get(0)));
		for(int i=0; i<3; i++)
			tick();
		assertEquals("22 km/h", text(game.speed));
		assertEquals("099 m", text(game.meters));
	}
}
