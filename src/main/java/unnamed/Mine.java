/*
 * Takes a snapshot of a tower's damage percentages and damage when capture links it. kind becomes
 * 0 for tower type 6 and 1 for type 5; for any other type it stays unchanged. The mine is then
 * marked ready.
 */
package unnamed;

public final class Mine
{
    // 单位是否就绪
    public boolean ready;
    // 数值
    int[] damagePercent;
    // 单位类型
    public byte kind;
    // 来源单位
    Tower source;
    // 伤害
    int damage;

    public Mine()
    {
        this.ready = false;

    }

    public final void capture(final Tower linkTo)
    {
        this.source = linkTo;

        // The array is sized from the first tower captured and reused afterwards.
        if (this.damagePercent == null)
            this.damagePercent = new int[linkTo.towerData.damagePercent.length];

        System.arraycopy(linkTo.towerData.damagePercent, 0, this.damagePercent, 0, this.damagePercent.length);
        this.damage = linkTo.damage;

        if (linkTo.towerType == 6)
            this.kind = 0;

        if (linkTo.towerType == 5)
            this.kind = 1;

        this.ready = true;
    }
}
