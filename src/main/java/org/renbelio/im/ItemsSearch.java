/*
 * Pairs a list of Item results with a total count. The total is kept as its own value rather than
 * worked out from the list.
 */
package org.renbelio.im;


import java.util.List;

public class ItemsSearch {
    List<Item> listOfItems;
    int total;

    public ItemsSearch( List<Item> listOfItems, int total) {
        this.listOfItems = listOfItems;
        this.total = total;
    }

    public List<Item> getListOfItems() {
        return listOfItems;
    }

    public int getTotal() {
        return total;
    }
    
    
    
     
}
