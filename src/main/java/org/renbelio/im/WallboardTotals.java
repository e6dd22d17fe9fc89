/*
 * Keeps running counts for one named entity, split into chat, email and social buckets that each
 * hold seven counters, and turns them into JSON. Callers feed counts through the add methods,
 * which route each one to a bucket by numeric media type. toJSON nests each bucket's own JSON
 * under its key beside the id and name. Instances sort by name, ignoring case.
 */
package org.renbelio.im;

import org.json.JSONObject;

public class WallboardTotals implements Comparable<WallboardTotals>
{
    private String name;
    private long id;
    /**
     * One bucket per media family, all created in the constructor, so the add methods and toJSON
     * never meet a null bucket.
     */
    WallboardMediaTotals chatTotals;
    WallboardMediaTotals emailTotals;
    WallboardMediaTotals socialTotals;

    /**
     * The Long id is unboxed into the primitive field, so a null _id throws NullPointerException
     * here. The name must not be null, because compareTo calls a method on it.
     */
    public WallboardTotals(Long _id,String _name)
    {
        id = _id;
        name = _name;
        
        // Every counter starts at zero, so totals are pure sums of the add calls made after
        // construction.
        chatTotals = new WallboardMediaTotals(0, 0, 0, 0, 0, 0, 0);
        emailTotals = new WallboardMediaTotals(0, 0, 0, 0, 0, 0, 0);
        socialTotals = new WallboardMediaTotals(0, 0, 0, 0, 0, 0, 0);
    }

    /*
            {
                id: "",
                name: "",
                chatTotals: {
                    inQueue: #,
                    inProgress: #,
                    notReviewed: #,
                    notReviewedSPAM: #,
                    closed: #,
                    dropped: #,
                    assigned: #
                },
                emailTotals: {
                    inQueue: #,
                    inProgress: #,
                    notReviewed: #,
                    notReviewedSPAM: #,
                    closed: #,
                    dropped: #,
                    assigned: #
                },
                socialTotals: {
                    inQueue: #,
                    inProgress: #,
                    notReviewed: #,
                    notReviewedSPAM: #,
                    closed: #,
                    dropped: #,
                    assigned: #
                }
            }
    */
    public JSONObject toJSON()
    {
        // Any exception thrown while filling the object is swallowed, so the caller may get an
        // object with only the keys put before the failure.
        JSONObject jTotals = new JSONObject();

        try
        {
            // The numeric id is written as a string, as in the shape sketched above.
            jTotals.put("id", String.valueOf(id));
            jTotals.put("name", name);

            jTotals.put("chatTotals", chatTotals.toJSON());
            jTotals.put("emailTotals", emailTotals.toJSON());
            jTotals.put("socialTotals", socialTotals.toJSON());
        }
        catch (Exception x)
        {

        }
        
        return jTotals;
    }

    // Media types below 1000 are social, 2000 is email, 1000 and 1010 are chat.
    public void addInQueue(int mediaType, int numInQueue)
    {
        // The below-1000 test runs first, so it takes any type under 1000 before the email or chat
        // checks are reached. A type that matches no branch is not counted anywhere and raises no
        // error.
        if (mediaType < 1000)
        { 
            socialTotals.addInQueue(numInQueue);
        }
        else if (mediaType == GlobalVars.MEDIA_EMAIL)
        {
            emailTotals.addInQueue(numInQueue);
        }
        else if (mediaType == GlobalVars.MEDIA_CHAT || mediaType == 1010)
        {
            // Both 1000 and 1010 are counted as chat here, as in every other add method.
            chatTotals.addInQueue(numInQueue);
        }
    }
    
    /**
     * Routes by media type exactly as addInQueue does; only the counter that is bumped differs.
     */
    public void addInProgress(int mediaType,int numInProgress)
    {
        if (mediaType < 1000)
        {
            socialTotals.addInProgress(numInProgress);
        }
        else if (mediaType == GlobalVars.MEDIA_EMAIL)
        {
            emailTotals.addInProgress(numInProgress);
        }
        else if (mediaType == GlobalVars.MEDIA_CHAT || mediaType == 1010)
        {
            chatTotals.addInProgress(numInProgress);
        }
    }

    public void addAssigned(int mediaType,int numAssigned)
    {
        if (mediaType < 1000)
        {
            socialTotals.addAssigned(numAssigned);
        }
        else if (mediaType == GlobalVars.MEDIA_EMAIL)
        {
            emailTotals.addAssigned(numAssigned);
        }
        else if (mediaType == GlobalVars.MEDIA_CHAT || mediaType == 1010)
        {
            chatTotals.addAssigned(numAssigned);
        }
    }

    public void addNotReviewedSPAM(int mediaType,int numNRSpam)
    {
        if (mediaType < 1000)
        {
            socialTotals.addNotReviewedSPAM(numNRSpam);
        }
        else if (mediaType == GlobalVars.MEDIA_EMAIL)
        {
            emailTotals.addNotReviewedSPAM(numNRSpam);
        }
        else if (mediaType == GlobalVars.MEDIA_CHAT || mediaType == 1010)
        {
            chatTotals.addNotReviewedSPAM(numNRSpam);
        }
    }

    public void addNotReviewed(int mediaType,int numNR)
    {
        if (mediaType < 1000)
        {
            socialTotals.addNotReviewed(numNR);
        }
        else if (mediaType == GlobalVars.MEDIA_EMAIL)
        {
            emailTotals.addNotReviewed(numNR);
        }
        else if (mediaType == GlobalVars.MEDIA_CHAT || mediaType == 1010)
        {
            chatTotals.addNotReviewed(numNR);
        }
    }

    public void addClosed(int mediaType,int numClosed)
    {
        if (mediaType < 1000)
        {
            socialTotals.addClosed(numClosed);
        }
        else if (mediaType == GlobalVars.MEDIA_EMAIL)
        {
            emailTotals.addClosed(numClosed);
        }
        else if (mediaType == GlobalVars.MEDIA_CHAT || mediaType == 1010)
        {
            chatTotals.addClosed(numClosed);
        }
    }

    public void addDropped(int mediaType,int numDropped)
    {
        if (mediaType < 1000)
        {
            socialTotals.addDropped(numDropped);
        }
        else if (mediaType == GlobalVars.MEDIA_EMAIL)
        {
            emailTotals.addDropped(numDropped);
        }
        else if (mediaType == GlobalVars.MEDIA_CHAT || mediaType == 1010)
        {
            chatTotals.addDropped(numDropped);
        }
    }

    /**
     * Orders by name alone, ignoring case: "alpha" sorts before "Beta" because 'a' compares below
     * 'b'. Two entities with names differing only in case compare as 0.
     */
    @Override
    public int compareTo(WallboardTotals other)
    {
        return name.compareToIgnoreCase(other.name);
    }
}
