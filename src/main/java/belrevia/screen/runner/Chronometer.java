package belrevia.screen.runner;

import android.content.Context;
import android.os.SystemClock;
import android.widget.TextView;

import java.util.Locale;

/**
 * Game clock. Shows the time since its base as mm:ss:SS while it runs and keeps the elapsed time
 * once it stops.
 */
public class Chronometer extends TextView {
	static int TICK = 10;
	private long base = SystemClock.elapsedRealtime();
	private long elapsed;
	private boolean running;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			show();
			postDelayed(this, TICK);
		}
	};

	public Chronometer(Context context) {
		super(context);
		show();
	}

	public void setBase(long base) {
		this.base = base;
		show();
	}

	public void start() {
		running = true;
		removeCallbacks(tick);
		post(tick);
	}

	public void stop() {
		elapsed = getTimeElapsed();
		running = false;
		removeCallbacks(tick);
		show();
	}

	/** Milliseconds since the base while running, else those at the last stop. */
	public long getTimeElapsed() {
		return running ? SystemClock.elapsedRealtime() - base : elapsed;
	}

	private void show() {
		long ms = getTimeElapsed();
		setText(String.format(Locale.US, "%02d:%02d:%02d", ms / 60000, ms / 1000 % 60, ms / 10 % 100));
	}
}
