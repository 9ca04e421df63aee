/*
 * Stand-in of the kd.bos platform: the String column type.
 */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class StringType extends DataType {

    public static final StringType StringType = new StringType();
}
