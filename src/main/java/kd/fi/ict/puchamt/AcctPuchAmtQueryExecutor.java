/*
 * Declares the query that returns pulled and checked amounts by account as a DataSet built from
 * the given parameters.
 */
package kd.fi.ict.puchamt;

import kd.bos.algo.DataSet;
import kd.fi.ict.puchamt.acct.AcctPuchAmtQueryParam;

/**
 * 按科目查询拉取、核对金额
 */
public interface AcctPuchAmtQueryExecutor {

    DataSet getPuchAmt(AcctPuchAmtQueryParam param);
}
