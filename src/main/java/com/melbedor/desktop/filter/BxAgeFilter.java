package com.melbedor.desktop.filter;

import com.melbedor.desktop.profile.BxUser;

/**
  *
  * Filters users with age less of min and 
  * greater then max
  * 
 **/
public class BxAgeFilter extends BxFilter {

    private final int _def_minAge = 0;
    private final int _def_maxAge = 100;
    private int _minAge;
    private int _maxAge;
    
    public BxAgeFilter (int min, int max) {
        setValues(min, max);
    }

    /**
     * Both bounds are inclusive, so an age equal to min or max passes.
     */
    public boolean check(BxUser u) {
        return u.getAge() >= _minAge && u.getAge() <= _maxAge;
    }

    /**
     * Sets the age's range of users whom
     * the current user wants to see
     * 
     * @param min - the low limit for user
     * @param max - high limit for user
     */
    public void setValues (int min, int max) {
        
        // Only an out-of-range side is replaced: -5..120 becomes 0..100, while 30..40 is kept as
        // given.
        if (min < _def_minAge) 
            _minAge = _def_minAge;
        else
            _minAge = min;

        if (max > _def_maxAge)
            _maxAge = _def_maxAge;
        else
            _maxAge = max;
        
    }

}
