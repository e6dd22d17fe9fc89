/*
 * Holds one parameterized SQL update whose placeholders bind tenantId first, then the item id.
 */
package com.syratec.ac.query;

public final class Query {
  public static final String QRY_UPDATE_SI_4_TERMINATION = 
      "UPDATE socialitems SET workedById=-5000, assignedTime=-1 where tenantId=? AND id=?";
}
