/*
 * Declares the cash-flow amount queries. The second query also receives the cash-flow entity's
 * metadata, which the first does not.
 */
package kd.fi.ict.puchamt;

import kd.bos.algo.DataSet;
import kd.bos.entity.MainEntityType;
import kd.fi.ict.puchamt.cf.CfPuchAmtQueryParam;

/**
 * 按现金流量项目查询拉取、核对金额
 */
public interface CfPuchAmtQueryExecutor {

    DataSet getCfPuchAmt(CfPuchAmtQueryParam param);

    DataSet getCfPuchAmtEntity(CfPuchAmtQueryParam param, MainEntityType cashflowEntity);
}
