package com.melbedor.desktop.filter;

import com.melbedor.desktop.profile.BxUser;

/**
 * Represents the absract filter class.
 * Any filter that uses in system must be inherited from this class
 * 
 **/
public abstract class BxFilter {
    
    /**
     * Checks the user on the possibility of his displaying
     * 
     * @param user - user object to be checked
     * @return <code>true</code> if the presented user must be displayed according to the current filter.<br>
     * Otherwise, returns <code>false</code>
     */
    public abstract boolean check(BxUser user);

}
