/*
 * Produces an amplitude envelope with attack, decay, sustain and release stages: each nextValue
 * call advances the state machine one step and returns a level scaled by 0.98. Callers set mGateOn
 * to start a note and mReleaseRequested to end it, and nextValue consumes both flags. The setters
 * turn millisecond times into step counts and per-step increments. Decay and release slopes depend
 * on mSustainLevel, so setSustainLevel recomputes them from the stored times.
 */
package unnamed;

public class EnvelopeGenerator
{
    /**
     * Step values are increments per nextValue call; step counts are the truncated number of calls
     * each stage lasts.
     */
    public double mAttackStep;
    public int mAttackSteps;
    public double mDecayStep;
    public int mDecaySteps;
    public double mReleaseStep;
    public int mReleaseSteps;

    public EnvelopeState mCurEnvState = EnvelopeState.STATE_IDLE;
    public int mDecayMs;
    public int mReleaseMs;
    public double mSustainLevel;

    /**
     * Acts as a one-shot trigger: idle consumes it to enter attack, while any other state that
     * sees it true drops to idle, so a retrigger yields two 0.0 outputs before the attack ramp
     * begins.
     */
    public boolean mGateOn;
    /**
     * Idle clears this on every call, so a release requested before a note starts is lost.
     */
    public boolean mReleaseRequested;
    /**
     * Counts calls into the current stage upward from 0, not down.
     */
    public int mStepsLeft;

    public enum EnvelopeState
    {
        STATE_IDLE,
        STATE_ATTACK,
        STATE_DECAY,
        STATE_SUSTAIN,
        STATE_RELEASE
    }

    public double nextValue()
    {
        switch (mCurEnvState)
        {
            case STATE_IDLE:
            {
                mReleaseRequested = false;

                if (mGateOn)
                {
                    mGateOn = false;
                    mStepsLeft = 0;
                    mCurEnvState = EnvelopeState.STATE_ATTACK;
                }
                break;
            }

            case STATE_ATTACK:
            {
                if (!mGateOn)
                {
                    if (mReleaseRequested)
                    {
                        mReleaseRequested = false;
                        mStepsLeft = 0;
                        mCurEnvState = EnvelopeState.STATE_RELEASE;
                    }
                    else
                    {
                        // The ramp rises from 0; for 1 ms, steps is about 22.05, so mAttackSteps
                        // is 22 and the last attack value is 22/22.05, about 0.998, before
                        // scaling.
                        double val = mAttackStep * mStepsLeft;

                        if (mStepsLeft < mAttackSteps)
                            mStepsLeft++;
                        else
                        {
                            mStepsLeft = 0;
                            mCurEnvState = EnvelopeState.STATE_DECAY;
                        }

                        return val * 0.98;
                    }
                }
                else
                    mCurEnvState = EnvelopeState.STATE_IDLE;
                break;
            }

            case STATE_DECAY:
            {
                if (!mGateOn)
                {
                    if (mReleaseRequested)
                    {
                        mReleaseRequested = false;
                        mStepsLeft = 0;
                        mCurEnvState = EnvelopeState.STATE_RELEASE;
                    }
                    else
                    {
                        // Falls from 1.0 toward mSustainLevel; mStepsLeft is not reset on entering
                        // sustain, but every path into release sets it to 0.
                        double val = 1.0 - mStepsLeft * mDecayStep;

                        if (mStepsLeft < mDecaySteps)
                            mStepsLeft++;
                        else
                        {
                            mCurEnvState = EnvelopeState.STATE_SUSTAIN;
                        }

                        return val * 0.98;
                    }
                }
                else
                    mCurEnvState = EnvelopeState.STATE_IDLE;
                break;
            }

            case STATE_SUSTAIN:
            {
                if (!mGateOn)
                {
                    double val = mSustainLevel;

                    // When a release is requested, the sustain level is still returned on this
                    // call and the release ramp starts on the next.
                    if (mReleaseRequested)
                    {
                        mReleaseRequested = false;
                        mStepsLeft = 0;
                        mCurEnvState = EnvelopeState.STATE_RELEASE;
                    }
                    return val * 0.98;
                }
                else
                    mCurEnvState = EnvelopeState.STATE_IDLE;
                break;
            }

            case STATE_RELEASE:
            {
                if (!mGateOn)
                {
                    // Release always starts from mSustainLevel, even when entered from attack or
                    // decay, and the clamp keeps the output from going below 0.
                    double val = mSustainLevel - mStepsLeft * mReleaseStep;

                    if (val < 0.0)
                        val = 0.0;

                    if (mStepsLeft < mReleaseSteps)
                        mStepsLeft++;
                    else
                        mCurEnvState = EnvelopeState.STATE_IDLE;
                    return val * 0.98;
                }
                else
                    mCurEnvState = EnvelopeState.STATE_IDLE;
                break;
            }
        }
        // Reached by idle and by every transition that breaks instead of returning, so those calls
        // output silence.
        return 0.0;
    }

    /**
     * Input is clamped to 1..5000 ms before conversion to a step count.
     */
    public void setAttackTime(int ms)
    {
        if (ms < 1)
            ms = 1;

        if (ms > 5000)
            ms = 5000;

        double seconds = (ms * 0.001);
        double steps = seconds / 4.5351473922902495e-05;
        mAttackSteps = (int)steps;
        mAttackStep = 1.0/steps;
    }

    public void setDecayTime(int ms)
    {
        if (ms < 1)
            ms = 1;

        if (ms > 5000)
            ms = 5000;

        mDecayMs = ms;

        double seconds = (ms * 0.001);
        double steps = seconds / 4.5351473922902495e-05;
        mDecaySteps = (int)steps;
        // Uses the current mSustainLevel, so a later setSustainLevel call recomputes this slope.
        mDecayStep = (1.0 - mSustainLevel)/steps;
    }

    public void setReleaseTime(int ms)
    {
        if (ms < 1)
            ms = 1;

        if (ms > 5000)
            ms = 5000;

        mReleaseMs = ms;

        double seconds = (ms * 0.001);
        double steps = seconds / 4.5351473922902495e-05;
        mReleaseSteps = (int)steps;
        mReleaseStep = mSustainLevel/steps;
    }

    public void setSustainLevel(double level)
    {
        // Clamped to 0..1; if no decay or release time was set, the stored 0 ms becomes 1 ms
        // inside the setters.
        mSustainLevel = (level < 0.0)?0.0:level;
        mSustainLevel = (mSustainLevel > 1.0)?1.0:mSustainLevel;

        setDecayTime(mDecayMs);
        setReleaseTime(mReleaseMs);
    }
}
