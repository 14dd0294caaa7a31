/**
 * Stand-in for the phone operator's SMS billing. No SMS operator exists here, so every charge
 * answers unpaid; Config's purchase checks therefore stay in force.
 */
public class SmsBilling {
    /**
     * Would send one charge message for purchase item and wait for the answer. Always unpaid.
     */
    static boolean charge(int item) {
        return false;
    }
}
