/**
 * One line of /option/ai.txt, filled by MonsterConfig.parseAiType. The four flags are true when
 * their tag is present.
 */
public class AiType {
    int code;
    int aggression;
    int alertRange;
    int attackRange;
    boolean magicAttack;
    boolean selfAttack;
    boolean stationary;
    boolean flying;
}
