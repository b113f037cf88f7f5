/*
 * A game screen built on a FrameLayout that scrolls a stack of cloned views vertically in a loop,
 * drains a 100 m distance counter from the scroll speed, and shows a finish screen with the run
 * time and best time. Touches turn finger motion and fling velocity into scrollX. A Timer fires
 * every FRAME_RATE ms and posts arrangeViews to the UI thread, which moves the items, wraps them
 * round through front and back replicas, decays scrollX and updates the speed and meters text. The
 * order is fixed: the full constructor builds the overlays, clicking the start image calls
 * startGame, the end of its countdown sets gameStarted so touches count, and the counter reaching
 * zero calls endGame once. The static flags gameStarted, gameEnd and touchDown are shared by every
 * instance.
 */
package belrevia.screen.runner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class PSInfiniteScrollView extends FrameLayout implements View.OnTouchListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{
	public Context context;
	public PSSize itemSize;
	public Timer scrollTimer;
	/**
	 * While true, each frame zeroes scrollX after applying it, so items follow only the finger's
	 * own movement and no momentum builds up.
	 */
	static boolean touchDown = false;
	public float previousScrollX = 0f, currentScrollX = 0f;
	/**
	 * Pixels to move the topmost item in the next frame; negative moves items up. onTouch sets it,
	 * and arrangeViews applies it and then zeroes it (while touching) or decays it (after
	 * release).
	 */
	private float scrollX;
	public int itemCount = 0;
	public ArrayList<PSCloneableView> carouselItems;
	public PSCloneableView replicaF, replicaB; 
	public VelocityTracker vTracker;
	public ImageView banner, Exit, PlayAgain, start, startB, imageViewLast;
	public LinearLayout linear;
	public static SharedPreferences.Editor editor;
	static AnimationDrawable starAnimation;
	public boolean soundOn;
	static boolean gameStarted;
	/**
	 * Timer period in milliseconds, so about 50 frames a second.
	 */
	static int FRAME_RATE = 20;
	/**
	 * Negated Y of the last touch point, kept so each move event yields only the delta since the
	 * previous one.
	 */
	private float firstX;
	/**
	 * After release, scrollX keeps 10/11 of itself each frame: -110 becomes -100, then about
	 * -90.9.
	 */
	static float DECELERATION_RATE = (float)(10.0/11.0);
	public String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	public MediaPlayer startsound, loose, newrecord, stepleft, stepright;
	public TextView newRecord, meters, speed, actualTime, bestTime;
	public Chronometer time;
	public Context myContextM;
	public LinearLayout layoutAd;
	public int heightPixels, widthPixels;
	public static SharedPreferences prefs;
	static boolean gameEnd = false; 
	public boolean last = false;
	/**
	 * Distance left. It starts at 100 in the full constructor, and reaching 0 ends the game.
	 */
	public float metersValue;
	/**
	 * Flips on each touch event to alternate the left and right step sounds.
	 */
	public boolean stepOne;
	
	/**
	 * Light constructor: it sets up touch handling, the frame timer and an empty item list only.
	 * It makes no players, banner, ad or start image, and soundOn stays false.
	 */
	public PSInfiniteScrollView(Context ctx, AttributeSet attrs, PSSize itemsize) {
		super(ctx, attrs);
		context = ctx;
		itemSize = itemsize;

		RelativeLayout.LayoutParams sparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		setClipChildren(true);
		setLayoutParams(sparams);

		setOnTouchListener(this);
		scrollTimer = new Timer();
		// The first run comes after 20 ms, then one every 20 ms on the Timer's own thread.
		scrollTimer.schedule(new ScrollTimerTask(), FRAME_RATE, FRAME_RATE);

		carouselItems = new ArrayList<PSCloneableView>();
	}

	public PSInfiniteScrollView(Context ctx, PSSize itemsize) {
		super(ctx);
		SharedPreferences prf = ctx.getSharedPreferences("metalero", 0);
		soundOn = prf.getBoolean("sound", true);
		if(soundOn == true){
			// Players exist only when the sound preference is on, which is why every later start
			// or release checks soundOn first.
			stepleft = MediaPlayer.create(ctx, R.raw.stepleft);
			stepright = MediaPlayer.create(ctx, R.raw.stepright);
			startsound = MediaPlayer.create(ctx, R.raw.start);
			newrecord = MediaPlayer.create(ctx, R.raw.newrecord);
			loose = MediaPlayer.create(ctx, R.raw.failure);
		}
		setGameEnd(false);
		gameStarted = true;
		((Activity)getContext()).getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		AdView adView = new AdView(this.getContext());
		layoutAd = new LinearLayout(this.getContext());
		layoutAd.setBackgroundColor(Color.BLACK);
		adView.setAdUnitId(AD_UNIT_ID);
		adView.setAdSize(AdSize.BANNER);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		RelativeLayout relative = new RelativeLayout(ctx);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Pins the ad container to the bottom of its RelativeLayout, which is then centred and
		// shifted right by 8% of the screen width.
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);			
		layoutAd.addView(adView);
		relative.addView(layoutAd, params);
		relative.setGravity(Gravity.CENTER_HORIZONTAL);			
		addView(relative, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		relative.bringToFront();

		DisplayMetrics metrics = new DisplayMetrics();
		((Activity)this.getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		heightPixels = metrics.heightPixels;
		widthPixels = metrics.widthPixels;
		metersValue = 100f;
		gameStarted = false;

		context = ctx;
		itemSize = itemsize;

		RelativeLayout.LayoutParams sparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		setClipChildren(true);
		setLayoutParams(sparams);

		setOnTouchListener(this);
		scrollTimer = new Timer();
		scrollTimer.schedule(new ScrollTimerTask(), FRAME_RATE, FRAME_RATE);

		carouselItems = new ArrayList<PSCloneableView>();


		LinearLayout linear = new LinearLayout(context);	
		meters = new TextView(context);
		meters.setText(String.valueOf(Math.round(metersValue)) + " m");
		speed = new TextView(context);
		speed.setText("00 km/h");
		// These x positions are replaced below once the screen width is known.
		speed.setX(400f);
		time = new Chronometer(context);
		time.setX(620f);
		time.stop();
		meters.bringToFront();
		speed.bringToFront();
		time.bringToFront();

		linear.setBackgroundResource(R.drawable.banner);

		addView(linear);
		linear.addView(speed);
		linear.addView(meters);
		linear.addView(time);
		relative.setX(widthPixels*0.08f);
		// On a 1080-pixel-wide screen the banner is 1080 by 216, the texts sit 54 px down, and
		// speed, meters and time start at x 129.6, 234.8 and 360.
		linear.getLayoutParams().height = widthPixels/5;
		linear.getLayoutParams().width = widthPixels;			
		meters.setY(linear.getLayoutParams().height/4f);
		speed.setY(linear.getLayoutParams().height/4f);
		time.setY(linear.getLayoutParams().height/4f);

		speed.setX(widthPixels*0.12f);
		meters.setX(widthPixels/4.6f);
		time.setX(widthPixels/3f);
		meters.setTextAppearance(context, R.style.bannertext);
		speed.setTextAppearance(context, R.style.bannertextsmall);
		time.setTextAppearance(context, R.style.bannertextsmall);
		linear.setY(0f);

		// A full overlay at the top-left whose click starts the countdown; it is hidden once
		// startGame runs.
		start = new ImageView(context);
		start.setImageResource(R.drawable.vacio);
		start.setX(0f);
		start.setY(0f);
		addView(start);

		start.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				startGame();
			}
		});

		// Stays hidden until endGame shows it.
		imageViewLast = new ImageView(context);
		imageViewLast.setImageResource(R.drawable.lastpiece);
		addView(imageViewLast);
		imageViewLast.setX(0f);
		imageViewLast.setY(0f);
		imageViewLast.setVisibility(View.INVISIBLE);
	}


	public class ScrollTimerTask extends TimerTask {
		/**
		 * Runs one frame. It does work only while scrollX is negative; with zero or positive
		 * scrollX the task does nothing.
		 */
		public synchronized void arrangeViews() {
			if(scrollX < 0) {
				synchronized (carouselItems) {
					
					((Activity)context).runOnUiThread(new Runnable() {
					    @Override
					    public void run() {
					    	// Sorting by topMargin puts the topmost item at index 0, which the
					    	// loop uses as the anchor for all the others.
					    	Collections.sort(carouselItems, new Comparator<View>() {
									@Override
									public int compare(View lhs, View rhs) {
										LayoutParams lhsParams = (LayoutParams)lhs.getLayoutParams();
										LayoutParams rhsParams = (LayoutParams)rhs.getLayoutParams();	                    		
										return(((Integer)lhsParams.topMargin).compareTo(rhsParams.topMargin));
									}
								}
							);	
							
							for(int i=0; i<carouselItems.size(); i++) {
								PSCloneableView vw = carouselItems.get(i);
								if(i==carouselItems.size()-1)
									vw.setImageResource(R.drawable.other);
								LayoutParams params = (LayoutParams)vw.getLayoutParams();														

								// Only the anchor moves by scrollX; every other item is re-placed
								// at a fixed step. With a width of 200 and the anchor at -30, the
								// next items land at 170 and 370.
								if(i==0)
									params.topMargin += scrollX;
								else {
									LayoutParams fparams = (LayoutParams)carouselItems.get(0).getLayoutParams();
									params.topMargin = (int)(fparams.topMargin + i*itemSize.width);
								}

								// Replicas are positioned by the anchor rule but never trigger
								// wrapping themselves.
								if(vw != replicaF && vw != replicaB) {
									if(scrollX > 0) {
										// create front replica
										if(params.topMargin > (itemCount-1)*itemSize.width && params.topMargin <= itemCount*itemSize.width) {
											if(replicaF == null) {
												replicaF = vw.clone();
												LayoutParams rparams = new LayoutParams((int)itemSize.width, (int)itemSize.height);
												rparams.topMargin = (int)(-itemSize.width);
												replicaF.setLayoutParams(rparams);
											}

											if(findViewById(replicaF.getId()) == null) {
												addView(replicaF);
												carouselItems.add(0, replicaF);
											}
										}														

										// An item pushed fully past the bottom is moved to index 0
										// at topMargin 0, and its replica is dropped. Setting i to
										// 0 makes the loop continue from index 1, re-laying the
										// rest from the moved item.
										if(params.topMargin >= itemCount*itemSize.width) {
											LayoutParams layoutParams = (LayoutParams)replicaF.getLayoutParams();

											if(replicaF != null && findViewById(replicaF.getId()) != null) {
												removeView(replicaF);
												carouselItems.remove(replicaF);
												carouselItems.remove(vw);
												carouselItems.add(0, vw);
												i=0;
												params.topMargin = 0;
											}

											replicaF = null;
										}
									}
									else {
										// create back replica
										if(params.topMargin < 0 && params.topMargin >= -itemSize.width) {
											if(replicaB == null) {
												replicaB = vw.clone();
												LayoutParams rparams = new LayoutParams((int)itemSize.width, (int)itemSize.height);
												rparams.topMargin = (int)((itemCount-1)*itemSize.width);
												replicaB.setLayoutParams(rparams);
											}

											if(findViewById(replicaB.getId()) == null) {
												addView(replicaB);
												carouselItems.add(replicaB);
											}
										}							

										// Once an item is fully above -width, the replica is
										// removed and the real item moves to the end at
										// itemCount*width (800 in that example). The loop then
										// re-lays the others.
										if(params.topMargin < -itemSize.width) {
											if(replicaB != null && findViewById(replicaB.getId()) != null) {
												removeView(replicaB);
												carouselItems.remove(replicaB);
												carouselItems.remove(vw);
												carouselItems.add(vw);
												i=0;
												params.topMargin = (int)(itemCount*itemSize.width);
											}

											replicaB = null;
										}
									}
								}	// end of if(vw != replicaF && vw != replicaB)
								vw.setLayoutParams(params);
							}

							// check if front replica is outside scrollview viewport
							if(replicaF != null) {
								LayoutParams fparams = (LayoutParams)replicaF.getLayoutParams();
								// A front replica is kept only while its margin lies within
								// [-width, 0].
								if(fparams.topMargin < -itemSize.width || fparams.topMargin > 0) {
									if(findViewById(replicaF.getId()) != null) {
										removeView(replicaF);
										carouselItems.remove(replicaF);
									}

									replicaF = null;
								}
							}

							if(touchDown)
								scrollX = 0;
							else {
								// Decay applies only after release. A fling of -200 drains about
								// 200*10/2000 = 1 m in total before falling under 0.01 and
								// snapping to 0.
								scrollX *= DECELERATION_RATE;

								if(Math.abs(scrollX) < 0.01)
									scrollX = 0;
								String tmpSpeedText;
								// A scrollX of -300 shows "30 km/h". Values under 10 get a leading
								// zero, such as "07 km/h".
								int tmpSpeed = Math.abs(Math.round(scrollX/10));
								if(tmpSpeed <10) {
									tmpSpeedText="0"+String.valueOf(tmpSpeed);
								}else{
									tmpSpeedText=String.valueOf(tmpSpeed);
								}
								speed.setText(tmpSpeedText+" km/h");
								// The check runs before the decrement, so the game ends on the
								// frame after the counter reaches 0. endGame's own flag keeps
								// later frames from repeating it.
								if(metersValue<=0){
									meters.setText(String.valueOf(Math.round(0f)) + " m");
									endGame();
								}
								// Each frame removes |scrollX|/2000 metres: a scrollX of -300
								// takes 0.15 m.
								metersValue-= (Math.abs(scrollX/80f))/25f;
								// Pads to three digits, such as "007 m" or "042 m". At 100 or
								// above the text is left as the constructor set it.
								if(Math.round(metersValue)<10){
									if(metersValue <0) metersValue = 0;
									meters.setText("00"+String.valueOf(Math.round(metersValue)) + " m");
								}else{
									if(Math.round(metersValue)<100){
										if(metersValue <0) metersValue = 0;
										meters.setText("0"+String.valueOf(Math.round(metersValue)) + " m");					
									}
								}
							}

							// Re-sorts after any wrap so that the next frame starts with the
							// topmost item at index 0.
							Collections.sort(carouselItems, new Comparator<View>() {
								@Override
								public int compare(View lhs, View rhs) {
									LayoutParams lhsParams = (LayoutParams)lhs.getLayoutParams();
									LayoutParams rhsParams = (LayoutParams)rhs.getLayoutParams();	                    		
									return(((Integer)lhsParams.topMargin).compareTo(rhsParams.topMargin));
								}
							}
							);	
					    }
					});					
				}	// end of synchronized

			}				
		}

		@Override
		public void run() {
			arrangeViews();
		}
	}
	
	/**
	 * Finishes the run once: it stores a record, plays a sound, and adds the result texts and the
	 * two buttons.
	 */
	private void endGame(){
		
		if(!gameEnd){
			gameEnd = true;
			imageViewLast.setVisibility(View.VISIBLE);
			// The Date formatting below treats this value as milliseconds.
			final long newScore = time.getTimeElapsed();
	
			prefs = this.context.getSharedPreferences("metalero", 0);
			long bestScore = prefs.getLong("best", 0);
			
			
			Date newScoreDate = new Date(newScore);
			SimpleDateFormat newScoreFormat = new SimpleDateFormat("mm:ss:SSS");
			newScoreFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			String newScoreText = newScoreFormat.format(newScoreDate);
			
			Date bestScoreDate = new Date(bestScore);
			SimpleDateFormat bestScoreFormat = new SimpleDateFormat("mm:ss:SSS");
			bestScoreFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			String bestScoreText = bestScoreFormat.format(bestScoreDate);
	
			Log.e("New Score", newScoreText);
			Log.e("Best Score", bestScoreText);
	
			boolean newRecordFound;
	
			// A lower time is better. A stored best of 0 means there is no record yet, so the
			// first finished run always counts as a record.
			if (newScore >= bestScore && bestScore != 0){
				if(soundOn == true)
					loose.start();
				newRecordFound = false;
			}else{
				editor = this.prefs.edit();
				// The flag "mustupdate" is saved with the new best. Nothing in this class reads
				// it.
				editor.putLong("best", newScore).apply();
				editor.putBoolean("mustupdate", true).apply();
				bestScore = newScore;
				editor.commit();

				if(soundOn == true)
					newrecord.start();
				newRecordFound = true;
				Log.e("TEST PUT", String.valueOf(newScore));
			}
			 
			setGameEnd(true);
			gameStarted = false;
	
			time.stop();
	
			newRecord = new TextView(this.context);
			newRecord.setTextAppearance(context, R.style.mainmenu);
			newRecord.setText(R.string.newrecord);
			actualTime = new TextView(this.context);
			actualTime.setTextAppearance(context, R.style.actualscore);
			actualTime.setText(time.toString());
			bestTime = new TextView(this.context);
			bestTime.setTextAppearance(context, R.style.bestscore);
	
			// With a 1920-pixel-high screen, the run time sits at y 480, the best time at 672 and
			// the buttons at 864, each button 192 square.
			actualTime.setY(heightPixels/4);
			bestTime.setY(heightPixels/4 + heightPixels*0.1f);
	
			Date date = new Date(newScore);
			// The UTC zone makes the formatter show a duration: 65,432 ms prints "01:05:432",
			// since "SS" pads milliseconds to two digits and does not cut them. Runs of an hour or
			// more wrap, because only minutes are shown.
			SimpleDateFormat formatter = new SimpleDateFormat("mm:ss:SS");
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			String dateFormatted = formatter.format(date);
			actualTime.setText(dateFormatted);
	
			Date dateBest = new Date(bestScore);
			SimpleDateFormat formatterBest = new SimpleDateFormat("mm:ss:SS");
			formatterBest.setTimeZone(TimeZone.getTimeZone("UTC"));
			String dateFormattedBest = formatterBest.format(dateBest);
			bestTime.setText(dateFormattedBest);
	
			if(newRecordFound)
				addView(newRecord);
			addView(actualTime);
			addView(bestTime);
	
			if(newRecordFound)
				newRecord.bringToFront();
			bestTime.bringToFront();
			actualTime.bringToFront();
	
			if(newRecordFound)
				newRecord.setGravity(Gravity.CENTER_HORIZONTAL);
			actualTime.setGravity(Gravity.CENTER_HORIZONTAL);
			bestTime.setGravity(Gravity.CENTER_HORIZONTAL);
	
			PlayAgain = new ImageView(this.context);
			Exit = new ImageView(this.context);
			LinearLayout buttons = new LinearLayout(this.context);
			buttons.setOrientation(LinearLayout.HORIZONTAL);
			buttons.setGravity(Gravity.CENTER_HORIZONTAL);
			Exit.setImageResource(R.drawable.exit);
			PlayAgain.setImageResource(R.drawable.playagain);
	
			buttons.addView(Exit);
			buttons.addView(PlayAgain);
	
			addView(buttons);
			if(newRecordFound)
				newRecord.setY(heightPixels/7);
	
			Exit.getLayoutParams().height = heightPixels/10;
			Exit.getLayoutParams().width = heightPixels/10;
	
			PlayAgain.getLayoutParams().height = heightPixels/10;
			PlayAgain.getLayoutParams().width = heightPixels/10;
	
			PlayAgain.setY(bestTime.getY() + heightPixels/10);
			Exit.setY(bestTime.getY() + heightPixels/10);
	
			// Clears the static flags before restarting the same Activity by its own intent,
			// because the new screen would otherwise inherit an ended game.
			PlayAgain.setOnClickListener(new ImageView.OnClickListener() {	
				public void onClick(View v) {
					Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(20);
					gameStarted = false;
					gameEnd = false;
					((Activity)getContext()).finish();
					((Activity)getContext()).startActivity(((Activity)getContext()).getIntent());
				}
			});
	
			// Closes this screen and opens MainMenu.
			Exit.setOnClickListener( new ImageView.OnClickListener() {
				public void onClick(View v) {
					Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(20);
					((Activity)getContext()).finish();
					Intent myIntent = new Intent(getContext(), MainMenu.class);
					((Activity)getContext()).startActivity(myIntent);
				}
			});
		}
	}

	/**
	 * Hides the start image and plays the countdown; touches stay ignored until it ends.
	 */
	public void startGame(){
		gameEnd = false;
		start.setVisibility(View.INVISIBLE);
		startB = new ImageView(context);
		startB.setBackgroundResource(R.drawable.countdown);
		// This first countdown starts here but is replaced below by cad as the background.
		starAnimation = (AnimationDrawable) startB.getBackground();
		starAnimation.start();
		startB.setX(widthPixels * 0.1f);
		startB.setY(heightPixels * 0.2f);
		addView(startB);
		startB.getLayoutParams().height = heightPixels/2;
		startB.getLayoutParams().width = heightPixels/2;

		// The frame-copying subclass is used because it can report when the last frame has played,
		// which is when the run begins.
		CustomAnimationDrawableNew cad = new CustomAnimationDrawableNew((AnimationDrawable)getResources().getDrawable(R.drawable.countdown)) {
			@Override
			void onAnimationFinish() {
				gameStarted = true;
				startB.setVisibility(View.INVISIBLE);
				startB.clearAnimation();
				startB.setX(-500f);
				// The chronometer's base is set only here, so the recorded time starts when the
				// countdown ends, not at the click.
				time.setBase(SystemClock.elapsedRealtime());
				time.start();
				if(soundOn == true)
					startsound.start();
			}
		};

		startB.setBackgroundDrawable(cad);
		cad.start();
	}

	public static boolean isGameEnd() {
		return gameEnd;
	}

	public static void setGameEnd(boolean _gameEnd) {
		gameEnd = _gameEnd;
	}

	/**
	 * An AnimationDrawable that calls onAnimationFinish once the summed frame durations have
	 * passed after start.
	 */
	public abstract class CustomAnimationDrawableNew extends AnimationDrawable {
		/**
		 * Handles the animation callback.
		 */
		Handler mAnimationHandler;

		/**
		 * Copies every frame and its duration from the given drawable, so both play identically.
		 */
		public CustomAnimationDrawableNew(AnimationDrawable aniDrawable) {
			for (int i = 0; i < aniDrawable.getNumberOfFrames(); i++) {
				this.addFrame(aniDrawable.getFrame(i), aniDrawable.getDuration(i));
			}
		}

		@Override
		public void start() {
			super.start();
			// Handler() binds to the calling thread's Looper. startGame runs from a click on the
			// UI thread, so the callback can touch views.
			mAnimationHandler = new Handler();
			mAnimationHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					onAnimationFinish();
				}
			}, getTotalDuration_2());
		}		

		/**
		 * Get total duration.
		 * 
		 * @return Total duration from the frames data.
		 */
		public int getTotalDuration_2() {
			// Three 1000 ms frames give 3000 ms. An animation with no frames gives 0, and the
			// callback is posted at once.
			int iDuration = 0;
			for (int i = 0; i < this.getNumberOfFrames(); i++) {
				iDuration += this.getDuration(i);
			}
			return iDuration;
		}		

		/**
		 * This method will be called when animation frames 
		 * get finished in playing
		 */
		abstract void onAnimationFinish();
	}

	/**
	 * The screen is gone: stops the timer and frees the players. soundOn guards every later use,
	 * such as a countdown that ends after the screen is closed.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		scrollTimer.cancel();
		if(soundOn == true){
			soundOn = false;
			stepleft.release();
			stepright.release();
			startsound.release();
			newrecord.release();
			loose.release();
		}
	}

	/**
	 * The Google API callbacks are empty: connecting, suspending and failing change nothing here.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	@Override
	public void onConnected(Bundle connectionHint) {		
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touches are ignored until the countdown sets gameStarted, and again after endGame clears
		// it.
		if(gameStarted){
			// Every event, moves included, plays the next step sound.
			if(soundOn){
				if(this.stepOne){
					this.stepOne = false;
					stepleft.start();
				}else{
					this.stepOne = true;
					stepright.start();
				}
			}
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				vTracker = VelocityTracker.obtain();
				touchDown = true;
				firstX = - event.getY();
			} else if (event.getAction() == MotionEvent.ACTION_MOVE && vTracker != null) {
				// The finger moving up 15 px gives scrollX = -15, which moves the items up by 15
				// on the next frame.
				scrollX = firstX -(- event.getY());
				firstX = -event.getY();
				vTracker.addMovement(event); 
			} else if (event.getAction() == MotionEvent.ACTION_UP && vTracker != null) {
				touchDown = false;
				vTracker.computeCurrentVelocity(1000);
				// The fling speed is a tenth of the pixels-per-second velocity, clamped to one
				// item step. A velocity of -3000 gives -300, or -width if width is smaller.
				scrollX = (float) (vTracker.getYVelocity()*0.1);
				if (scrollX > itemSize.width)
					scrollX = itemSize.width;
				if (scrollX < -itemSize.width)
					scrollX = -itemSize.width;
			} 
		}
		// Returning true consumes every event, even before the game starts.
		return true;
	}

	/**
	 * Stacks items one step apart: with a width of 200, the third item gets topMargin 400.
	 * itemCount follows the list size.
	 */
	public void addItem(PSCloneableView vw) {
		LayoutParams rparams = new LayoutParams((int)itemSize.width, (int)itemSize.height);
		rparams.topMargin = (int)(carouselItems.size()*itemSize.width);			
		vw.setLayoutParams(rparams);
		// Inserting at the list size keeps items below the banner, start image and other overlays
		// already added, so those draw on top.
		super.addView(vw, carouselItems.size());
		carouselItems.add(vw);
		itemCount = carouselItems.size();					
	}

	/**
	 * The remaining items keep their margins; arrangeViews re-lays them from the topmost one on
	 * the next active frame.
	 */
	public void removeItem(PSCloneableView vw) {
		super.removeView(vw);
		carouselItems.remove(vw);
		itemCount = carouselItems.size();
	}

}
