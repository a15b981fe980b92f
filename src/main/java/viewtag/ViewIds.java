package viewtag;

/**
 * Tag keys for ViewDisposer, kept distinct so the holder and flag tags never collide.
 */
public abstract class ViewIds {

    public static final int flagKeyId;

    public static final int holderKeyId;

    static {
        flagKeyId = 2131296501;
        holderKeyId = 2131296596;
    }
}
