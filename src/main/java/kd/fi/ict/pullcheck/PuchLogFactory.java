/*
 * Returns a new log implementation per call: "ict_relacctrecord" yields AcctPuchLogImpl and
 * "ict_relcfrecord" yields CfPuchLogImpl.
 */
package kd.fi.ict.pullcheck;

import kd.fi.ict.pullcheck.impl.AcctPuchLogImpl;
import kd.fi.ict.pullcheck.impl.CfPuchLogImpl;

public class PuchLogFactory {
	
	public static IPuchAmtLog getPuchLog(String entity) {
		if ("ict_relacctrecord".equals(entity)) {
			return new AcctPuchLogImpl();
		}else if("ict_relcfrecord".equals(entity)) {
			return new CfPuchLogImpl();
		}else {
			// Any other name, null included, fails with the name as the message.
			throw new IllegalArgumentException(entity);
		}
	}

}
