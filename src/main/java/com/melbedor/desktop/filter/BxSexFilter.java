package com.melbedor.desktop.filter;

import com.melbedor.desktop.profile.BxUser;

/**
 * 
 *
 * Filters users with sex which not equals the _sSex.
 * If the _sSex equals to empty string then <code>check</code> always returns <code>true</code>
 * 
 * Compare algorithm is case insensitive.
 * 
 **/
public class BxSexFilter extends BxFilter {
    private String _sSex;

    public BxSexFilter (String sSex) {
        _sSex = sSex;
    }

    public boolean check(BxUser u) {
        // The match ignores case, and an empty filter value lets every user pass. Both u.getSex()
        // and _sSex must be non-null, or toLowerCase throws.
        return u.getSex().toLowerCase().equals(_sSex.toLowerCase()) || (_sSex.equals(""));
    }

}
