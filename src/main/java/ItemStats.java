/**
 * Plain record of one map tile: its id, the id of its atlas, its region in the atlas and its flips. Shorts and bytes keep each instance small.
 */
public final class ItemStats
{
  public short id;
  public short tileSetId;
  public short srcX;
  public short srcY;
  public byte width;
  public byte height;
  public byte flipX;
  public byte flipY;
}
