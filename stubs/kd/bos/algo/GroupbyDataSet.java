// Stand-in for the platform's in-memory DataSet engine (kd.bos.algo): a grouping being built.
package kd.bos.algo;

/** Aggregates take a field (or expression) and an optional output name; nulls are skipped. */
public interface GroupbyDataSet {
    GroupbyDataSet sum(String field);

    GroupbyDataSet sum(String field, String alias);

    GroupbyDataSet max(String field);

    GroupbyDataSet min(String field);

    GroupbyDataSet avg(String field);

    /** Per group, the value of expr on the row where maxField is largest, named alias. */
    GroupbyDataSet maxP(String maxField, String expr, String alias);

    DataSet finish();
}
