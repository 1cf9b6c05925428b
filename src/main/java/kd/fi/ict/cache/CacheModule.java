package kd.fi.ict.cache;

/**
 * 缓存模块
 */
public enum CacheModule {
    /** 数据拉取 */
    PUCHDATA
}
