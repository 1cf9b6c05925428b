// Stand-in for the platform API (kd.bos.algo.datatype): the decimal column type (DataType.BigDecimalType).
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class BigDecimalType extends DataType {
}
