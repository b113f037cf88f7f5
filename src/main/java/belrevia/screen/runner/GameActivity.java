package belrevia.screen.runner;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;

/**
 * The game screen: a PSInfiniteScrollView with enough square, full-width pieces to fill the
 * screen's height and one more to scroll in. The last piece shows the "other" image.
 */
public class GameActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		PSSize size = new PSSize(metrics.widthPixels, metrics.widthPixels);
		PSInfiniteScrollView game = new PSInfiniteScrollView(this, size);
		int pieces = (int)Math.ceil(metrics.heightPixels / size.width) + 1;
		for(int i=0; i<pieces; i++) {
			PSCloneableView piece = new PSCloneableView(this);
			piece.setImageResource(i == pieces-1 ? R.drawable.other : R.drawable.piece);
			game.addItem(piece);
		}
		setContentView(game);
	}
}
