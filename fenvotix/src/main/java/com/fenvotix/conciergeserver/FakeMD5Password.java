/*
 * Builds and checks tokens shaped "$1$<seed>$" followed by 22 characters. Compute makes the seed
 * from count and a hash of the current time. It then chains 22 MD5 hashes starting from seed, Type
 * and VeraID, taking the first Base64 character of each. Verify reruns that chain from the seed
 * inside the token and compares strings.
 */
package com.fenvotix.conciergeserver;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Date;

public class FakeMD5Password
{
    /**
     * Stays null if MD5 is unavailable, in which case Hash returns "".
     */
    private MessageDigest mDigest;

    public FakeMD5Password()
    {
        try
        {
            mDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * An MD5 digest is 16 bytes, so its Base64 text is 24 characters.
     */
    private String Hash(String val)
    {
        String Result = "";

        if (mDigest != null)
        {
            byte[] dv = mDigest.digest(val.getBytes());
            Result = Base64.getEncoder().encodeToString(dv);
        }

        return Result;
    }

    // Builds a "$1$<seed>$" token followed by 22 characters derived from
    // repeatedly hashing the seed, Type and VeraID.
    public String Compute(long count, String Type, long VeraID)
    {
        return Compute(count, Type, Long.toString(VeraID));
    }

    public String Compute(long count, String Type, String VeraID)
    {
        Long millis = new Date().getTime();
        String hsh = Hash(millis.toString());
        // For example, count 5 gives an 8-character seed and a 12-character "$1$…$" prefix.
        String seed = count + hsh.substring(0, 7);
        String Result = "$1$" + seed + "$";

        hsh = seed + Type + VeraID;

        for (int i = 0; i < 22; i++)
        {
            hsh = Hash(hsh);
            Result += hsh.substring(0, 1);
        }

        return Result;
    }

    public boolean Verify(String Type, long VeraID, String HashValue)
    {
        return Verify(Type, Long.toString(VeraID), HashValue);
    }

    public boolean Verify(String Type, String VeraID, String HashValue)
    {
        boolean result = false;

        // The seed is read from positions 3 to 10, which matches Compute's layout only when count
        // has one digit; tokens of 12 or fewer characters fail.
        if (HashValue.length() > 12)
        {
            String seed = HashValue.substring(3, 11);
            String Result = HashValue.substring(0, 12);
            String hsh = seed + Type + VeraID;

            for (int i = 0; i < 22; i++)
            {
                hsh = Hash(hsh);
                Result += hsh.substring(0, 1);
            }

            result = Result.equals(HashValue);
        } 

        return result;
    }
}
