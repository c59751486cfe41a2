// Stand-in for the platform's in-memory DataSet engine (kd.bos.algo): a join being built.
package kd.bos.algo;

public interface JoinDataSet {
    /** Adds a key pair; rows match when all pairs are equal (numbers by value, two nulls match). */
    JoinDataSet on(String leftField, String rightField);

    /** Items may be "expr", "expr alias" or "expr as alias"; names resolve on their own side first. */
    JoinDataSet select(String[] leftFields, String[] rightFields);

    DataSet finish();
}
