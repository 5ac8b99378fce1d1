package unnamed;

public final class Mine
{
    // 单位是否就绪
    public boolean ready;
    // 数值
    int[] savedValues;
    // 单位类型
    public byte kind;
    // 来源单位
    Tower source;
    // 伤害
    int savedDamage;

    public Mine()
    {
        this.ready = false;

    }

    public final void capture(final Tower linkTo)
    {
        this.source = linkTo;

        if (this.savedValues == null)
            this.savedValues = new int[linkTo.towerData.playerCounts.length];

        System.arraycopy(linkTo.towerData.playerCounts, 0, this.savedValues, 0, this.savedValues.length);
        this.savedDamage = linkTo.damage;

        if (linkTo.towerType == 6)
            this.kind = 0;

        if (linkTo.towerType == 5)
            this.kind = 1;

        this.ready = true;
    }
}
