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

  public final void setIds(int[] paramArrayOfInt)
  {
    if (paramArrayOfInt == null)
      return;
    this.spriteIds = paramArrayOfInt;
    this.sprites = new AnimatedSprite[paramArrayOfInt.length];
    for (int i1 = 0; i1 < paramArrayOfInt.length; i1++)
      if (paramArrayOfInt[i1] != 0)
        this.sprites[i1] = AnimatedSprite.findByIndex(paramArrayOfInt[i1]);
  }

  // Moves ids in the first sprite's index range into the second sprite's range, keeping the high bits.
  static void remapIds(AnimatedSprite paramAnimatedSprite1, AnimatedSprite paramAnimatedSprite2, int[] paramArrayOfInt)
  {
    if (paramArrayOfInt == null)
      return;
    for (int i1 = 0; i1 < paramArrayOfInt.length; i1++)
    {
      int i2;
      if ((i2 = paramArrayOfInt[i1] & 0xFFFF) >= paramAnimatedSprite1.startIndex)
      {
        if (i2 <= paramAnimatedSprite1.endIndex)
          paramArrayOfInt[i1] = (paramAnimatedSprite2.startIndex + (i2 - paramAnimatedSprite1.startIndex) + (paramArrayOfInt[i1] & 0xFFFF0000));
      }
    }
  }

  public final void paintRows(TableForm paramTableForm)
  {
    if (this.rows != null)
      paramTableForm.host.getSession().layoutLines(this.rows, 0, this.rows.size(), true, true);
  }

  public final void measure(TableForm paramTableForm)
  {
    int i1 = getWidth();
    int i2 = getHeight();
    if (this.sprites != null)
    {
      for (int i3 = 0; i3 < this.sprites.length; i3++)
      {
        AnimatedSprite localAnimatedSprite;
        // A zero id leaves its slot null (see setIds); such a slot paints nothing.
        if ((localAnimatedSprite = this.sprites[i3]) == null)
          continue;
        if (localAnimatedSprite.width + i1 > paramTableForm.columns[this.columnIndex].width)
          paramTableForm.columns[this.columnIndex].width = (localAnimatedSprite.width + i1);
        if (localAnimatedSprite.height + i2 > paramTableForm.rowHeights[this.rowIndex])
          paramTableForm.rowHeights[this.rowIndex] = (localAnimatedSprite.height + i2);
      }
    }
    if (this.rows != null)
    {
      int i3 = 0;
      TextLayout localTextLayout = paramTableForm.host.getSession();
      for (int i4 = 0; i4 < this.rows.size(); i4++)
      {
        char[][] arrayOfChar;
        int i5 = TextLayout.measureWidth(arrayOfChar = (char[][])this.rows.elementAt(i4));
        i3 += localTextLayout.rowHeight(arrayOfChar);
        if (i5 + i1 > paramTableForm.columns[this.columnIndex].width)
          paramTableForm.columns[this.columnIndex].width = (i5 + i1);
      }
      if (i3 + i2 > paramTableForm.rowHeights[this.rowIndex])
        paramTableForm.rowHeights[this.rowIndex] = (i3 + i2);
    }
  }

  public final int getWidth()
  {
    return this.style.blueSum((short)3) + this.style.redSum((short)3);
  }

  public final int getHeight()
  {
    return this.style.alphaSum((short)3) + this.style.greenSum((short)3);
  }
}
