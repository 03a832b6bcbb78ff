package esrg.digitalsignage.standbyplayer.services;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;

import esrg.digitalsignage.standbyplayer.util.Utils;

/**
 * A Volley retry policy that logs the command name once the retries are used up.
 */
public class CustomRetryPolicy extends DefaultRetryPolicy
{
    public Context context;
    public static final int DEFAULT_TIMEOUT_MS = 40000;
    public static final int DEFAULT_MAX_RETRIES = 4;
    public static final float DEFAULT_BACKOFF_MULT = 1f;

    private final String mCommand;
    private int mCurrentTimeoutMs;
    private int mCurrentRetryCount;
    private final int mMaxNumRetries;
    private final float mBackoffMultiplier;

    public CustomRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier, Context context, String command)
    {
        /** The current timeout in milliseconds. */
        mCurrentTimeoutMs = initialTimeoutMs;

        /** The maximum number of attempts. */
        mMaxNumRetries = maxNumRetries;

        /** The backoff multiplier for the policy. */
        mBackoffMultiplier = backoffMultiplier;

        mCommand = command;

        this.context = context;
    }

    /**
     * Returns true if this policy has attempts remaining, false otherwise.
     */
    @Override
    protected boolean hasAttemptRemaining() {
        // Uses <=, so there are maxNumRetries retries after the first attempt. With 4, that is 5
        // attempts in all.
        return mCurrentRetryCount <= mMaxNumRetries;
    }

    /**
     * Returns the current retry count.
     */
    @Override
    public int getCurrentRetryCount() {
        return mCurrentRetryCount;
    }

    /**
     * Returns the current timeout.
     */
    @Override
    public int getCurrentTimeout() {
        return mCurrentTimeoutMs;
    }

    /**
     * Prepares for the next retry by applying a backoff to the timeout.
     * @param error The error code of the last attempt.
     */
    @Override
    public void retry(VolleyError error) throws VolleyError
    {
        mCurrentRetryCount++;
        // The timeout grows by timeout × multiplier, and the float result is cast back to int.
        // With 40000 ms and 1f, it doubles: 80000, 160000, 320000, 640000.
        mCurrentTimeoutMs += (mCurrentTimeoutMs * mBackoffMultiplier);
        if (!hasAttemptRemaining()) {
            Utils.writeToLog(context,context.getClass().getName(),  " Retried failed request (" + mCommand + ") several times and failed.");
            // Rethrowing the last error ends the retries, and Volley reports it as the request's
            // failure.
            throw error;
        }
    }


}
