/** A column of a TableForm: its pixel width and how that width was set. */
public final class Column {
	/** Width in pixels, padding included. */
	public int width;
	/** The table message gave the column a width. */
	public boolean fixed;
	/** A "c" suffix on the width: layoutColumns never redistributes it. */
	public boolean locked;
	/** Resized by layoutColumns; kept through the relayout pass. */
	public boolean adjusted;

	public final boolean hasWidth() {
		return fixed;
	}
}
