// Stand-in for the platform's in-memory DataSet engine (kd.bos.algo): marker for the sources a job reads.
package kd.bos.algo;

public interface Input {
}
