package belrevia.screen.runner;

/**
 * Size of one carousel item. PSInfiniteScrollView also uses width as the vertical step between
 * items.
 */
public class PSSize {
	public float width, height;

	public PSSize(float width, float height) {
		this.width = width;
		this.height = height;
	}
}
