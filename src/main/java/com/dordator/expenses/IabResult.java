package com.dordator.expenses;

/**
 * The outcome of a billing operation: its response code and a readable message.
 */
public class IabResult
{
    int mResponse;
    String mMessage;

    public IabResult(int response, String message)
    {
        mResponse = response;
        mMessage = (message == null || message.trim().length() == 0) ? "response " + response : message + " (response: " + response + ")";
    }

    public String getMessage()
    {
        return mMessage;
    }
}
