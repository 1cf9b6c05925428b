// Stand-in for the platform API (kd.bos.algo): the type of a DataSet column.
package kd.bos.algo;

public class DataType {
    public static final DataType LongType = new DataType();
    public static final DataType IntegerType = new DataType();
    public static final DataType BigDecimalType = new kd.bos.algo.datatype.BigDecimalType();
    public static final DataType StringType = new DataType();
    public static final DataType BooleanType = new DataType();
    public static final DataType DateType = new DataType();
    public static final DataType AnyType = new DataType();
}
