/*
 * A lazily created single instance holding a sound on/off flag. The flag starts off and changes
 * only through enable and disable.
 */
package unnamed;

public final class SoundSwitch
{
    private static String defaultName;
    private static SoundSwitch instance;
    public boolean enabled;
    static
    {
        instance = null;
        SoundSwitch.defaultName = "main";
    }

    private SoundSwitch()
    {
        this.enabled = false;

    }

    public static SoundSwitch getInstance()
    {
        if (SoundSwitch.instance == null)
            SoundSwitch.instance = new SoundSwitch();

        return SoundSwitch.instance;
    }

    public final void enable()
    {
        this.enabled = true;
    }

    public final void disable()
    {
        this.enabled = false;
    }
}
