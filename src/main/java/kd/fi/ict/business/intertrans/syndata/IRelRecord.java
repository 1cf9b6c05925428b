package kd.fi.ict.business.intertrans.syndata;

/**
 * 核销流水：初始化与拉取
 */
public interface IRelRecord {

    /**
     * 初始化核销流水
     */
    void initRelRecord();

    /**
     * 拉取核销流水
     */
    void pullDataRelRecord();
}
