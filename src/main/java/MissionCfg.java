/**
 * The task table, indexed by task id (the @taskID of the map scripts and the N of
 * @phase<N>set...). Ids below mainTaskCount are main tasks; sideTaskCount is the number of side
 * tasks.
 * state is 0 while not taken, then 1 or the stage SETTASK gives, and -1 once done; finished is set
 * when a taken task is completed. requirement is {monster id, kill count}, or null.
 */
public class MissionCfg {
    static MissionCfg[] tasks;
    static int mainTaskCount;
    static int sideTaskCount;
    String title;
    int[] requirement;
    int state;
    boolean finished;

    /**
     * Reads /option/task.txt, one @task line per task id in id order. Every line ends in CRLF and
     * every value ends at "|"; a @kill of -1,0 means no kill requirement:
     * <pre>
     * @count=2
     * @maincount=1
     * @task=title|@kill=-1,0|
     * @task=title|@kill=3,10|
     * </pre>
     */
    public static void loadTaskCfg() {
        final String str = GameScreen.canvas.readText("/option/task.txt");
        int offset = 0, end = 0, total = 0;
        offset = str.indexOf("=", str.indexOf("@count=", offset));
        end = str.indexOf("\r\n", offset);
        total = Integer.parseInt(str.substring(offset + 1, end));
        offset = str.indexOf("=", str.indexOf("@maincount=", offset));
        end = str.indexOf("\r\n", offset);
        mainTaskCount = Integer.parseInt(str.substring(offset + 1, end));
        sideTaskCount = total - mainTaskCount;
        tasks = new MissionCfg[total];
        for (int i = 0; i < total; ++i) {
            MissionCfg task = new MissionCfg();
            offset = str.indexOf("=", str.indexOf("@task=", end));
            end = str.indexOf("|", offset);
            task.title = str.substring(offset + 1, end);
            offset = str.indexOf("=", str.indexOf("@kill=", end));
            end = str.indexOf("|", offset);
            int[] kill = GameUtil.parseInts(str.substring(offset + 1, end), 2);
            if (kill[0] != -1) {
                task.requirement = kill;
            }
            tasks[i] = task;
        }
    }
}
