/*
 * Integer constants 0 to 4 naming each state of a preview offer.
 */
package org.renbelio.im;

public class PreviewOfferStates {
    public static final int NotOffered = 0;
    public static final int Offered = 1;
    public static final int OfferAccepted = 2;
    public static final int ContactEdited = 3;
    public static final int OfferRejected = 4;
}
