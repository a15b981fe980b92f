/*
 * Supplies the resource ids that ViewDisposer uses as view tag keys.
 */
package viewtag;

import com.lorrilix.yourstock.R;

public abstract class ViewIds {

    public static final int flagKeyId = R.id.is_pooling_container_tag;

    public static final int holderKeyId = R.id.pooling_container_listener_holder_tag;
}
