package com.melbedor.desktop.filter;

import com.melbedor.desktop.profile.BxUser;

/**
 * 
 *
 * Filters users with the online status == false, 
 * it means that the user is offline.
 * If there is <code>false</code> param in constructor,
 * then all users will be not filtered
 * 
 **/
public class BxOnlineFilter extends BxFilter {
    
    boolean _online;
    
    public BxOnlineFilter(boolean online) {
        _online = online;
    }

    public boolean check(BxUser u) {
        // When _online is false every user passes. When it is true, only users reported online
        // pass.
        return (_online && u.isOnline()) || (!_online);
    }

}
