package belrevia.screen.runner;

import android.content.Context;
import android.widget.ImageView;

/**
 * Carousel item. Its clone shows the same image under a view id of its own, so that
 * findViewById(replica.getId()) finds the replica alone.
 */
public class PSCloneableView extends ImageView {

	public PSCloneableView(Context context) {
		super(context);
	}

	@Override
	public PSCloneableView clone() {
		PSCloneableView replica = new PSCloneableView(getContext());
		replica.setImageDrawable(getDrawable().getConstantState().newDrawable());
		replica.setId(generateViewId());
		return replica;
	}
}
