/*
 * Checked exception that carries an IabResult and takes its message from that result. Every
 * constructor funnels into the (IabResult, Exception) one, which stores the result for getResult.
 */
package com.dordator.expenses;

@SuppressWarnings("serial")
public class IabException extends Exception 
{
    IabResult mResult;

    public IabException(IabResult r) 
    {
        this(r, null);
    }
    
    public IabException(int response, String message) 
    {
        this(new IabResult(response, message));
    }
    
    public IabException(IabResult r, Exception cause) 
    {
        super(r.getMessage(), cause);
        mResult = r;
    }
    
    public IabException(int response, String message, Exception cause) 
    {
        this(new IabResult(response, message), cause);
    }

    /** Returns the IAB result (error) that this exception signals. */
    public IabResult getResult() 
    { 
    	return mResult; 
    }
}
