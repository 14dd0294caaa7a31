/**
 * Plain record. keepAlive starts true; other fields start at zero or null.
 */
public class ConfigData
{
  public String name;
  public int iconId;
  public int value;
  public byte type;
  public int count;
  public int itemKey;
  public boolean keepAlive = true;
  public int maxHp;
  public int width;
  public int height;
  public int posX;
  public int posY;
  public int flags;
  public int[][] rewards;
  public int[][] requirements;
}
