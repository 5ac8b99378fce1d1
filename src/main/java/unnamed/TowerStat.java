package unnamed;

/**
 * 塔属性表（TowerType.terrainGrid）中特殊效果的行号
 */
public final class TowerStat {
    /** 效果持续时间，单位为 10 个动画周期 */
    public static final int DURATION = 8;
    /** 减速百分比，100 为定身 */
    public static final int SLOW_RATE = 9;
    /** 定身几率（百分比） */
    public static final int STUN_RATE = 10;
}
