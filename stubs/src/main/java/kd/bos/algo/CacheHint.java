/*
 * Stand-in of the platform's hint for caching a data set.
 */
package kd.bos.algo;

public class CacheHint {
}
