/*
 * Holds one pack entry read from a tagged binary record: a title, then optional url, image bytes,
 * width, height and frame delay. A zero frame delay defers to the owning pack, and the image is
 * decoded once on demand.
 */
import javax.microedition.lcdui.Image;

public final class ImageEntry
{
  private Pack owner;
  public byte[] imageBytes;
  public String title;
  public String url;
  public int width;
  public int height;
  private int frameDelay;
  public AnimatedSprite thumbnail;
  public boolean hasImage = false;

  public ImageEntry( Pack owner )
  {
    this.owner = owner;
  }

  public final void readFrom( BinaryReader in )
  {
    // end bounds this record; each optional field is read only if its tag occurs before end, and
    // the final seek lands on end regardless.
    int end = in.expectTag( 111 );

    this.title = in.readString();

    if ( in.hasTagBefore( 129, end ) )
    {
      this.url = in.readTaggedString( 129 );
    }

    if ( in.hasTagBefore( 130, end ) ) {
      byte[] data = in.readTaggedBytes( 130 );
      if ( data != null && data.length > 0 )
        hasImage = true;
      this.imageBytes = data;
    }

    if ( in.hasTagBefore( 131, end ) )
    {
      this.width = in.readTaggedInt( 131 );
    }

    if ( in.hasTagBefore( 132, end ) )
    {
      this.height = in.readTaggedInt( 132 );
    }

    if ( in.hasTagBefore( 133, end ) )
    {
      this.frameDelay = in.readTaggedInt( 133 );
    }

    in.seek( end );
  }

  public final int getFrameDelay()
  {
    // 0 means unset: the owner's frame delay is used, or 100 when there is no owner.
    if ( this.frameDelay == 0 )
    {
      if ( owner == null ) { return 100; }

      return owner.getFrameDelay();
    }

    return frameDelay;
  }

  public final Image loadImage()
  {
    Image image = MXit.createImage( imageBytes );
    // Bytes are released once decoded, so a later call has nothing to decode.
    imageBytes = null;

    return image;
  }
}
