/**
 * Plain record of item stats. Shorts and bytes keep each instance small.
 */
public final class ItemStats
{
  public short attack;
  public short defense;
  public short hp;
  public short mp;
  public byte level;
  public byte rarity;
  public byte category;
  public byte slot;
}
