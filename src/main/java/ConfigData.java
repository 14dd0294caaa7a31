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
  public int maxHealth;
  public int maxMana;
  public int attack;
  public int defense;
  public int skillAttack;
  public int skillDefense;
  public int[][] skills;
  public int[][] drops;
}
