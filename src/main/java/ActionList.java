/**
 * One script action, built by MapScriptLoader.parseAction and run by GameScreen.runCommand.
 * actionType is the command code, always the last constructor argument. Every other argument is
 * kept in one field, and the handlers read it back under that name. WAIT counts value down, and
 * FOCUSSCREEN stores its target position in arg1 and arg2.
 */
public class ActionList {
    int actionType;
    int value;
    int amount;
    int arg1;
    int arg2;
    int arg3;
    int arg4;
    String text;
    boolean autoFlag;
    String[] names;
    int[] values;
    int[][] entries;

    public ActionList(int actionType) {
        this.actionType = actionType;
    }

    public ActionList(int value, int actionType) {
        this.value = value;
        this.actionType = actionType;
    }

    public ActionList(int value, int amount, int actionType) {
        this.value = value;
        this.amount = amount;
        this.actionType = actionType;
    }

    public ActionList(int arg1, int arg2, int amount, int actionType) {
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.amount = amount;
        this.actionType = actionType;
    }

    public ActionList(int value, int arg1, int arg2, int arg4, int actionType) {
        this.value = value;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg4 = arg4;
        this.actionType = actionType;
    }

    public ActionList(int arg3, int value, int arg4, int arg1, int arg2, int actionType) {
        this.arg3 = arg3;
        this.value = value;
        this.arg4 = arg4;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.actionType = actionType;
    }

    public ActionList(String text, int actionType) {
        this.text = text;
        this.actionType = actionType;
    }

    public ActionList(String text, int value, int actionType) {
        this.text = text;
        this.value = value;
        this.actionType = actionType;
    }

    public ActionList(String[] names, int[] values, int actionType) {
        this.names = names;
        this.values = values;
        this.actionType = actionType;
    }

    public ActionList(boolean autoFlag, String text, int value, int actionType) {
        this.autoFlag = autoFlag;
        this.text = text;
        this.value = value;
        this.actionType = actionType;
    }

    public ActionList(int[][] entries, int actionType) {
        this.entries = entries;
        this.actionType = actionType;
    }
}
