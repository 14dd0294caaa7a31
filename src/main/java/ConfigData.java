/**
 * One monster property of /option/property.txt, filled by MonsterConfig.parseProperty. keepAlive
 * starts true; other fields start at zero or null.
 */
public class ConfigData
{
  public String name;
  public int element;
  public int shadow;
  public byte animId;
  public int aiIndex;
  public int speed;
  public boolean keepAlive = true;
  public int maxHp;
  public int maxMp;
  public int powerAttack;
  public int techAttack;
  public int powerDefense;
  public int techDefense;
  public int[][] skills;
  public int[][] drops;
}
