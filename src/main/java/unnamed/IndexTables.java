/*
 * Holds one constant table of three integer rows.
 */
package unnamed;

public interface IndexTables {
    /**
     * Implicitly public static final; rows hold seven, five and five entries.
     */
    static int[][] tables = {
        {0,2,10,13,3,7,5},{1,4,9,13,6},{1,4,9,13,11}
    };
}
