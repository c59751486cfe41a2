// Stand-in for the platform's distributed DataSet API (kd.bos.algox), run in memory: a join being built.
package kd.bos.algox;

import kd.bos.algo.JoinDataSet;

/** Runs on the algo engine's join: key pairs match like there (numbers by value, two nulls match). */
public final class JoinDataSetX {
    private final JobSession job;
    private final JoinDataSet join;

    JoinDataSetX(JobSession job, JoinDataSet join) {
        this.job = job;
        this.join = join;
    }

    public JoinDataSetX on(String leftField, String rightField) {
        join.on(leftField, rightField);
        return this;
    }

    /** Items may be "f", "expr alias" or "expr as alias"; names resolve on their own side first. */
    public DataSetX select(String[] leftFields, String[] rightFields) {
        return new DataSetX(job, join.select(leftFields, rightFields).finish(), null);
    }
}
