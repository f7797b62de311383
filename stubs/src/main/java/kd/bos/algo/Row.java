/*
 * Stand-in of the platform's data set row: the values of one row, by field name or index.
 */
package kd.bos.algo;

public interface Row {

    Object get(String field);


    String getString(String field);

    String getString(int index);

    Long getLong(String field);

    Integer getInteger(String field);
}
