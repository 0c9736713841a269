/**
 * A set of tweened values (menu panel edges, wobbles, slides). Each channel springs from its
 * start value toward its target and lands exactly on the target after its tick count.
 */
public final class Animator
{
    int[] values;
    int[] targets;
    int[] speeds;
    int[] pulls;
    int[] dampings;
    int[] ticksLeft;
    boolean[] running;

    Animator(int channels)
    {
        values = new int[channels];
        targets = new int[channels];
        speeds = new int[channels];
        pulls = new int[channels];
        dampings = new int[channels];
        ticksLeft = new int[channels];
        running = new boolean[channels];
    }

    /** Starts channel ch at from, moving to to; pull and damping are percentages. */
    final void start(int ch, int from, int to, int pull, int damping, int ticks)
    {
        values[ch] = from;
        targets[ch] = to;
        speeds[ch] = 0;
        pulls[ch] = pull;
        dampings[ch] = damping;
        ticksLeft[ch] = ticks;
        running[ch] = true;
    }

    final void update()
    {
        for (int ch = 0; ch < values.length; ch++)
        {
            if (!running[ch])
                continue;
            speeds[ch] = speeds[ch] * (100 - dampings[ch]) / 100 + (targets[ch] - values[ch]) * pulls[ch] / 100;
            values[ch] += speeds[ch];
            if (--ticksLeft[ch] <= 0)
            {
                values[ch] = targets[ch];
                running[ch] = false;
            }
        }
    }

    final int getValue(int ch)
    {
        return values[ch];
    }
}
