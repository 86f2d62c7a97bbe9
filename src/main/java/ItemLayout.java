/*
 * Holds one table cell's content, sprites looked up by id and a Vector of text lines, with a
 * PixelColor style whose edge sums act as padding. measure enlarges the owning TableForm's column
 * width and row height to fit, and releaseRows passes every line to the host session's
 * releaseLines.
 */
import java.util.Vector;

public final class ItemLayout
{
  int action;
  int[] spriteIds;
  AnimatedSprite[] sprites;
  int[] baseIds;
  int state;
  int columnIndex;
  int rowIndex;
  PixelColor style = PixelColor.DEFAULT;
  boolean selectable;
  Object focus;
  Vector rows;
  int[] selectIds;
  int[] placeIds;
  int threshold = 1;
  boolean autoSubmit;
  String target;

  public final void setIds(int[] ids)
  {
    // A null array is ignored, keeping the previous sprites.
    if (ids == null)
      return;
    this.spriteIds = ids;
    this.sprites = new AnimatedSprite[ids.length];
    for (int i = 0; i < ids.length; i++)
      if (ids[i] != 0)
        this.sprites[i] = AnimatedSprite.findByIndex(ids[i]);
  }

  // Moves ids in the first sprite's index range into the second sprite's range, keeping the high bits.
  static void remapIds(AnimatedSprite from, AnimatedSprite to, int[] ids)
  {
    if (ids == null)
      return;
    for (int i = 0; i < ids.length; i++)
    {
      int index;
      // With from covering 100 to 109 and to starting at 200, 0x10069 (index 105) becomes 0x100CD
      // (index 205); ids outside the range stay, and the array changes in place.
      if ((index = ids[i] & 0xFFFF) >= from.startIndex)
      {
        if (index <= from.endIndex)
          ids[i] = (to.startIndex + (index - from.startIndex) + (ids[i] & 0xFFFF0000));
      }
    }
  }

  public final void releaseRows(TableForm form)
  {
    if (this.rows != null)
      form.host.getSession().releaseLines(this.rows, 0, this.rows.size(), true, true);
  }

  public final void measure(TableForm form)
  {
    int padWidth = getWidth();
    int padHeight = getHeight();
    if (this.sprites != null)
    {
      for (int i = 0; i < this.sprites.length; i++)
      {
        AnimatedSprite sprite;
        // A zero id leaves its slot null (see setIds); such a slot paints nothing.
        if ((sprite = this.sprites[i]) == null)
          continue;
        if (sprite.width + padWidth > form.columns[this.columnIndex].width)
          form.columns[this.columnIndex].width = (sprite.width + padWidth);
        if (sprite.height + padHeight > form.rowHeights[this.rowIndex])
          form.rowHeights[this.rowIndex] = (sprite.height + padHeight);
      }
    }
    if (this.rows != null)
    {
      int textHeight = 0;
      TextLayout layout = form.host.getSession();
      for (int i = 0; i < this.rows.size(); i++)
      {
        char[][] line;
        int lineWidth = TextLayout.measureWidth(line = (char[][])this.rows.elementAt(i));
        textHeight += layout.rowHeight(line);
        if (lineWidth + padWidth > form.columns[this.columnIndex].width)
          form.columns[this.columnIndex].width = (lineWidth + padWidth);
      }
      if (textHeight + padHeight > form.rowHeights[this.rowIndex])
        form.rowHeights[this.rowIndex] = (textHeight + padHeight);
    }
  }

  public final int getWidth()
  {
    return this.style.leftSum((short)3) + this.style.rightSum((short)3);
  }

  public final int getHeight()
  {
    return this.style.topSum((short)3) + this.style.bottomSum((short)3);
  }
}
