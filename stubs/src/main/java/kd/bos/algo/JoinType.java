// Stand-in for the platform API (kd.bos.algo): how DataSet.join pairs rows (inner: matching rows only).
package kd.bos.algo;

public enum JoinType {
    /**
     * Only INNER exists here; the platform's JoinType also has outer joins such as LEFT.
     */
    INNER
}
