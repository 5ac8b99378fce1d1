/*
 * A timed condition: read loads two durations given in whole seconds, stores them in milliseconds
 * and stamps the start time, update samples the clock into now, and accepts compares the two.
 */
package unnamed;

/**
 * 倒计时
 */
public final class Countdown extends Condition
{
    // 等待时间
    public int delay;
    // 生命时间
    public int lifeTime;
    // 开始时间
    public long startTime;
    // 暂停时间
    public long pausedTime;
    // 当前时间
    public long now;

    {
        this.pausedTime = 0L;
    }

    public final boolean accepts(final GameView view)
    {
        // Passes once the unpaused elapsed time reaches lifeTime plus 15 s; for example, lifeTime
        // 30000 passes when now - startTime - pausedTime reaches 45000 ms.
        if(this.now - this.startTime - this.pausedTime >= this.lifeTime + 15000L)
        	return true;
        else
        {
        	return false;
        }
    }

    public final void update()
    {
        TimeSource.getInstance();
        this.now = TimeSource.currentTimeMillis();
    }

    public final void read(final LittleEndianReader reader)
    {
        this.delay = reader.readUnsigned(1) * 1000;
        this.lifeTime = reader.readUnsigned(4) * 1000;
        this.label = reader.readString();
        this.pausedTime = 0L;
        TimeSource.getInstance();
        this.startTime = TimeSource.currentTimeMillis();
    }
}
