/*
 * Each test builds MainMenu in setUp and reaches the game through the intent the play button
 * sends. open() then cancels the view's scroll timer, so tick() alone moves the pieces and idle()
 * alone moves the main looper's clock. Touches go through the activity as MotionEvents with chosen
 * times, so swipe's 100 px per 10 ms sets the speed the view sees. Game state such as gameStarted
 * and isGameEnd is read from static members of PSInfiniteScrollView.
 */
package belrevia.screen.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Locale;
import java.util.Timer;
import java.util.TimeZone;

/**
 * The game played as a player plays it: from MainMenu, by clicks and touch events. The tests
 * drive the view's timer ticks themselves instead of waiting for its thread.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	MainMenu menu;
	ActivityController<GameActivity> controller;
	GameActivity activity;
	PSInfiniteScrollView game;

	@Before
	public void setUp() {
		// Robolectric's MediaPlayer only plays media that the test describes to it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		// Frames wait for the test's own idling instead of moving the clock on.
		ShadowChoreographer.setPaused(true);
		// setup() takes MainMenu through create, start and resume, so its buttons exist before any
		// test clicks them.
		menu = Robolectric.buildActivity(MainMenu.class).setup().get();
	}

	void open() {
		menu.play.performClick();
		// The intent is taken from the menu's shadow, so the game opens with exactly what the
		// click sent.
		open(shadowOf(menu).getNextStartedActivity());
	}

	void open(Intent intent) {
		controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
		activity = controller.get();
		// The game view is the first child of the content frame, where setContentView placed it.
		game = (PSInfiniteScrollView)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
		// Cancelling here keeps the background timer from moving pieces between asserts.
		game.scrollTimer.cancel();
	}

	void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	void tick() {
		// Runs one timer step on the test thread, then idles the main looper for one frame so
		// anything that step posts to it runs.
		game.new ScrollTimerTask().arrangeViews();
		idle(PSInfiniteScrollView.FRAME_RATE);
	}

	void touch(int action, float y, long time) {
		// Only y and the event time vary. The times set the speed the view sees, so 100 px in 10
		// ms is 10000 px/s.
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

	/** Taps the start overlay and waits for the countdown's three seconds and the given time. */
	void startRunning(long wait) {
		game.start.performClick();
		// The extra wait lets that many more milliseconds pass after the countdown, which later
		// tests use to make a run slower.
		idle(3000 + wait);
	}

	void runToFinish(long wait) {
		startRunning(wait);
		while(!PSInfiniteScrollView.isGameEnd()) {
			// Each round swipes, then ticks up to 30 times, checking for the end after every tick
			// so that no tick runs past it.
			swipe(100);
			for(int i=0; i<30 && !PSInfiniteScrollView.isGameEnd(); i++)
				tick();
		}
	}

	MediaPlayer[] players() {
		// soundOffRunsAWholeGameWithoutPlayers expects each of these five to be null when sound is
		// off.
		return new MediaPlayer[] {game.startsound, game.loose, game.newrecord, game.stepleft, game.stepright};
	}

	int top(View piece) {
		// The FrameLayout top margin is a piece's vertical position in px.
		return ((FrameLayout.LayoutParams)piece.getLayoutParams()).topMargin;
	}

	SharedPreferences prefs() {
		return menu.getSharedPreferences("metalero", 0);
	}

	String text(android.widget.TextView view) {
		return view.getText().toString();
	}

	long vibrated() {
		// Robolectric's vibrator shadow reports the length of the last vibration in ms.
		return shadowOf((Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
	}

	@Test
	public void mainMenuOpensTheGameAndSwitchesSound() {
		assertEquals("SOUND: ON", text(menu.sound));
		menu.sound.performClick();
		// With a default of true, a false result can only come from the stored value. The later
		// check uses a default of false for the same reason.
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
		// Distance starts at 100 m. Speed is padded to two digits and distance to three.
		assertEquals("100 m", text(game.meters));
		assertTrue(game.layoutAd.getHeight() > 0);
		assertEquals(game.getHeight(), game.layoutAd.getBottom());
		// The pieces, each width px tall, together are taller than the screen.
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
		// Touches during the countdown move nothing.
		assertEquals(0, top(game.carouselItems.get(0)));
		// Idles to 1 ms before the 3000 ms countdown ends, counted from the tap.
		idle(tapped + 3000 - 1 - SystemClock.uptimeMillis());
		assertFalse(PSInfiniteScrollView.gameStarted);
		// A finger put down before the end and moved and lifted after it does nothing.
		touch(MotionEvent.ACTION_DOWN, 400, SystemClock.uptimeMillis());
		idle(1);
		assertTrue(PSInfiniteScrollView.gameStarted);
		// The clock starts when the countdown ends, not at the tap, so with no time passed it
		// reads 0.
		assertEquals(0, game.time.getTimeElapsed());
		assertTrue(game.startsound.isPlaying());
		idle(1050);
		assertEquals(1050, game.time.getTimeElapsed());
		// 1050 ms is 0 min, 1 s and 5 hundredths, so the text begins 00:01:0.
		assertTrue(text(game.time).startsWith("00:01:0"));
		touch(MotionEvent.ACTION_MOVE, 300, SystemClock.uptimeMillis());
		touch(MotionEvent.ACTION_UP, 300, SystemClock.uptimeMillis());
		tick();
		// The move and lift belong to a touch that began before the start, so the first piece
		// stays at 0.
		assertEquals(0, top(game.carouselItems.get(0)));
	}

	@Test
	public void dragAndFlingMoveThePiecesWithAlternatingSteps() {
		open();
		startRunning(0);
		View first = game.carouselItems.get(0);
		long t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, 400, t);
		// Steps alternate: the down plays the right step and the following move plays the left.
		assertTrue(game.stepright.isPlaying());
		assertFalse(game.stepleft.isPlaying());
		touch(MotionEvent.ACTION_MOVE, 350, t + 10);
		assertTrue(game.stepleft.isPlaying());
		tick();
		// A 50 px upward drag lifts the first piece by 50, and the next piece keeps its
		// width-sized gap.
		assertEquals(-50, top(first));
		assertEquals(-50 + (int)game.itemSize.width, top(game.carouselItems.get(1)));
		touch(MotionEvent.ACTION_MOVE, 250, t + 20);
		touch(MotionEvent.ACTION_UP, 250, t + 30);
		tick();
		// -10000 px/s gives a fling of -1000, capped at one step (320 px here), then 10/11 of it.
		assertEquals("29 km/h", text(game.speed));
		// Once the first piece passes the top, it moves to the end of the list, below the others.
		assertEquals(first, game.carouselItems.get(game.carouselItems.size()-1));
		assertTrue(top(first) > top(game.carouselItems.get(0)));
		for(int i=0; i<3; i++)
			tick();
		// Three more ticks slow the speed from 29 to 22 km/h, and the distance now reads 099.
		assertEquals("22 km/h", text(game.speed));
		assertEquals("099 m", text(game.meters));
	}

	@Test
	public void bannerPadsSpeedAndDistanceAndEndsOnTheTickAfterZero() {
		open();
		startRunning(0);
		// Setting the distance directly skips most of the run.
		game.metersValue = 9.4f;
		swipe(5);
		tick();
		// Small values keep their padding: 05 km/h and 009 m.
		assertEquals("05 km/h", text(game.speed));
		assertEquals("009 m", text(game.meters));
		game.metersValue = 0.01f;
		tick();
		// A value under one shows 000, but the game ends only on the next tick.
		assertEquals("000 m", text(game.meters));
		assertFalse(PSInfiniteScrollView.isGameEnd());
		tick();
		assertTrue(PSInfiniteScrollView.isGameEnd());
	}

	@Test
	public void finishStoresAFirstOrFasterRunAsTheBestTime() {
		// A stored best of 0 means that there is no record yet.
		prefs().edit().putLong("best", 0).commit();
		// On a phone in India (UTC+5:30) too, the times show as mm:ss:SS of the run.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		open();
		// First run: with no record stored, this run becomes the best, is shown in both time
		// fields and is stored with mustupdate set.
		runToFinish(0);
		long run = game.time.getTimeElapsed();
		String shown = text(game.actualTime);
		// The last field is run % 1000, so a 61234 ms run shows 01:01:234.
		assertEquals(String.format(Locale.US, "%02d:%02d:%02d", run / 60000, run / 1000 % 60, run % 1000), shown);
		assertEquals(shown, text(game.bestTime));
		assertEquals(View.VISIBLE, game.imageViewLast.getVisibility());
		assertEquals(run, prefs().getLong("best", 0));
		assertTrue(prefs().getBoolean("mustupdate", false));
		assertEquals(game, game.newRecord.getParent());
		assertTrue(game.newrecord.isPlaying());
		idle(1000);
		// The clock no longer advances after the finish.
		assertEquals(run, game.time.getTimeElapsed());

		open();
		// This run finishes 1000 ms slower than the record, so the record and its display stay and
		// the losing sound plays.
		runToFinish(1000);
		assertEquals(run + 1000, game.time.getTimeElapsed());
		assertEquals(run, prefs().getLong("best", 0));
		assertEquals(shown, text(game.bestTime));
		assertNull(game.newRecord.getParent());
		assertTrue(game.loose.isPlaying());

		// A record 1 ms slower than the next run, which takes run + 1000, makes that run a new
		// best.
		prefs().edit().putLong("best", run + 1001).commit();
		open();
		runToFinish(1000);
		assertEquals(run + 1000, prefs().getLong("best", 0));
		assertEquals(game, game.newRecord.getParent());
	}

	@Test
	public void playAgainVibratesAndRestartsAFreshGame() {
		open();
		runToFinish(0);
		GameActivity finished = activity;
		game.PlayAgain.performClick();
		// The end screen's button vibrates for 20 ms before acting.
		assertEquals(20, vibrated());
		assertTrue(finished.isFinishing());
		Intent again = shadowOf(finished).getNextStartedActivity();
		// Play again restarts with an intent equal, under filterEquals, to the finished screen's.
		assertTrue(again.filterEquals(finished.getIntent()));
		open(again);
		assertEquals("100 m", text(game.meters));
		// The new screen starts with the end flag cleared and the start overlay showing.
		assertFalse(PSInfiniteScrollView.isGameEnd());
		assertEquals(View.VISIBLE, game.start.getVisibility());
	}

	@Test
	public void exitVibratesClosesTheGameAndOpensTheMenu() {
		open();
		runToFinish(0);
		game.Exit.performClick();
		assertEquals(20, vibrated());
		assertTrue(activity.isFinishing());
		assertEquals(MainMenu.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Once the screen is gone, its timer stops and its players are freed. open() stopped the
		// view's own timer, so a live one stands in for it.
		Timer timer = game.scrollTimer = new Timer(true);
		controller.pause().stop().destroy();
		// java.util.Timer throws IllegalStateException once cancelled, so this proves that
		// destroying the activity cancelled the timer held in scrollTimer.
		assertThrows(IllegalStateException.class, () -> timer.schedule(game.new ScrollTimerTask(), 1));
		// END is the state a MediaPlayer enters after release().
		for(MediaPlayer player : players())
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void soundOffRunsAWholeGameWithoutPlayers() {
		// One click turns sound off before the game opens.
		menu.sound.performClick();
		open();
		for(MediaPlayer player : players())
			assertNull(player);
		runToFinish(0);
		assertEquals(View.VISIBLE, game.imageViewLast.getVisibility());
	}

	@Test
	public void bareCarouselAddsAndRemovesItemsOneStepApart() {
		// Builds a carousel outside the game activity, with items 100 px wide and 50 px high.
		PSInfiniteScrollView bare = new PSInfiniteScrollView(menu, null, new PSSize(100, 50));
		bare.scrollTimer.cancel();
		PSCloneableView[] items = new PSCloneableView[3];
		for(int i=0; i<3; i++) {
			items[i] = new PSCloneableView(menu);
			bare.addItem(items[i]);
			// Each new item sits 100 px below the last, stepping by width rather than by the
			// height of 50.
			assertEquals(100 * i, top(items[i]));
		}
		assertEquals(3, bare.itemCount);
		assertEquals(3, bare.getChildCount());
		// No speed banner is made for this carousel.
		assertNull(bare.speed);
		bare.removeItem(items[1]);
		assertEquals(2, bare.itemCount);
		// Removing the middle item moves the last one into its child slot.
		assertEquals(items[2], bare.getChildAt(1));
		// The end flag is static, so it is set and read back through the class.
		PSInfiniteScrollView.setGameEnd(true);
		assertTrue(PSInfiniteScrollView.isGameEnd());
	}
}
