package common;

/**
 * The launcher creates one of these with its other fields; no member of it is used.
 */
public class QuoteHolder {
}
