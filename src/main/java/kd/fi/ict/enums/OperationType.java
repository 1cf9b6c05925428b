/*
 * Lists the operation kinds; the cash-flow pull's saveRelRecords passes PULLDATA.
 */
package kd.fi.ict.enums;

/**
 * 拉取/核销金额日志的操作类型，名称存入 FOPERATION
 */
public enum OperationType {
    PULLDATA,
    IMPORTDATA,
    DELETE,
    MANUALCHECK,
    AUTOCHECK,
    CANCELCHECK,
    CFRNEXTPERIOD,
    CANNEXTPERIOD
}
