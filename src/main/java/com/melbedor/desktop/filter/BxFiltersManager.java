package com.melbedor.desktop.filter;

import com.melbedor.desktop.profile.BxUser;

import java.util.HashMap;

public class BxFiltersManager {
    private static HashMap _filters;
    private static boolean _isEnabled;
    
    /**
     * Adds a filter to filters list. One filter can be added only once.
     * To replace exists filter add the new one.
     * 
     * @param id - filter's identificator. Can take value from Class. For example, BxAgeFilter.class or BxSexFilter.class.
     * This id will be as a key for the collections.
     * 
     * @param f - filter object
     */
    public static void addFilter(Class id, BxFilter f) {
        if (_filters == null)
            _filters = new HashMap();
        
        // The key is the filter's class, so adding a filter under an existing key replaces the old
        // filter instead of adding a second one.
        _filters.put(id, f);
    }
    
    /**
     * Filter the presented user by each of the filters
     * 
     * @param user - user object
     * @return <code>true</code> - user presented can be displayed,
     * <code>false</code> - otherwise.
     */
    public static boolean makeFiltering(BxUser user) {
        
        // With no filter ever added, or with filtering off, every user passes. _isEnabled starts
        // false, so setEnabled(true) is needed before any filter applies.
        if (_filters == null || !_isEnabled)
            return true;
        
        // A user must pass every registered filter, and the first failing filter ends the check.
        for (Object oId : _filters.keySet())
            if (!((BxFilter)_filters.get(oId)).check(user))
                return false;
        
        return true;
    }
    
    /**
     * Allows/disallows the filters
     * 
     * @param isEnabled value
     */
    public static void setEnabled(boolean isEnabled) {
        _isEnabled = isEnabled;
    }

}
