/*
 * Serializable holder pairing a count with a list of numbered text items. The count is stored as
 * given and is not derived from the list's size.
 */
package app.logic;

import java.io.Serializable;
import java.util.ArrayList;

public class LogSnapshot implements Serializable {
  public final int                 count;
  public final ArrayList<Item> entries;

  public LogSnapshot(int count, ArrayList<Item> entries) {
    this.count = count;
    this.entries = entries;
  }

  public static class Item implements Serializable {
    public final int    id;
    public final String text;

    public Item(int id, String text) {
      this.id = id;
      this.text = text;
    }
  }
}
