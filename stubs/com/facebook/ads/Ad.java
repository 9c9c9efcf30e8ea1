// Stand-in for the Facebook Audience Network SDK, which this build cannot have: an ad.
package com.facebook.ads;

public interface Ad {
}
