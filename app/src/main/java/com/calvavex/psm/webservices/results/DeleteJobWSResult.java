package com.calvavex.psm.webservices.results;

/**
 * Result of deleting a job's upload on the server. Adds the lowercase isSuccessful that Java
 * callers use; it reads the same flag as IsSuccessful.
 */
public class DeleteJobWSResult extends BaseWSResult
{
    public boolean isSuccessful()
    {
        return IsSuccessful();
    }
}
