/**
	List screen of shared media. While one is shown it is the instance that Message refreshes when
	the server reports a shared file removed.
*/
public class ResourceList extends MenuScreen {

	/** The list on screen, null while none is shown. */
	public static ResourceList instance;

	public ResourceList(BaseScreen parent, int titleId, int slot) {
		super(parent, titleId, slot);
	}

	public void onVisibilityChanged(boolean shown) {
		super.onVisibilityChanged(shown);
		if (shown) {
			instance = this;
		} else if (instance == this) {
			instance = null;
		}
	}
}
