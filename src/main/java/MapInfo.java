/**
 * Plain data holder for one map entry; cells stays null until assigned.
 */
public class MapInfo
{
  public int mapId;
  public String label;
  public int sortOrder;
  public int tileX;
  public boolean visible;
  public boolean locked;
  public int[] cells = null;
}
