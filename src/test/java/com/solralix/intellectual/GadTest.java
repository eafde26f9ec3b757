/*
 * Checks Gad, a string store of sections written as [name]…{name} that hold [key=value] entries.
 * The first test covers reading, setting and adding keys and sections: a missing key or section
 * reads as "", and a write that can't land returns 0. The second builds lists, whose entries are
 * keyed by name plus index with the last index kept under list.
 */
package com.solralix.intellectual;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GadTest {

    @Test
    public void valuesAreReadSetAndAddedBySection() {
        Gad gad = new Gad("[file][path=/a/b.mp4][size=10]{file}[end][num=1]{end}");
        assertEquals("/a/b.mp4", gad.getDataAt("path", "file"));
        assertEquals("1", gad.getDataAt("num", "end"));
        // Keys are looked up only inside the named section: num exists only in end, so reading it
        // from file gives "".
        assertEquals("", gad.getDataAt("num", "file"));
        assertEquals("", gad.getDataAt("path", "none"));

        assertEquals(1, gad.setDataAt("20", "size", "file"));
        assertEquals("20", gad.getDataAt("size", "file"));
        // setDataAt changes only an existing key. type is absent from file and num exists only in
        // end, so both return 0 and end is left unchanged.
        assertEquals(0, gad.setDataAt("20", "type", "file"));
        assertEquals(0, gad.setDataAt("2", "num", "file"));
        assertEquals("1", gad.getDataAt("num", "end"));

        // addTitle puts the new key at the front of its section, as the full string below shows.
        assertEquals(1, gad.addTitle("mp4", "type", "file"));
        assertEquals("mp4", gad.getDataAt("type", "file"));
        assertEquals(0, gad.addTitle("mp4", "type", "none"));

        assertEquals(0, gad.checkHeadExists("queue"));
        gad.addHead("queue");
        assertEquals(1, gad.checkHeadExists("queue"));
        assertEquals(1, gad.addTitle("x", "f_name", "queue"));
        assertEquals("[file][type=mp4][path=/a/b.mp4][size=20]{file}[end][num=1]{end}[queue][f_name=x]{queue}", gad.getDat());

        assertTrue(gad.checkTitleExists("size", "file") > 0);
        // checkTitleExists is positive for a present key, -1 for a key missing from an existing
        // section, and 0 for a missing section.
        assertEquals(-1, gad.checkTitleExists("name", "file"));
        assertEquals(0, gad.checkTitleExists("size", "none"));
    }

    @Test
    public void listsAreAddedToReadWholeAndSetByIndex() {
        Gad gad = new Gad("");
        gad.createList("items");
        assertArrayEquals(new String[0], gad.getAll("item", "items"));
        gad.addToList("a", "item", "items", 0);
        gad.addToList("b", "item", "items", 1);
        gad.addToList("c", "item", "items", 2);
        // list holds the last index added, 2 after three items, not the count.
        assertEquals("2", gad.getDataAt("list", "items"));
        assertArrayEquals(new String[]{"a", "b", "c"}, gad.getAll("item", "items"));
        gad.createList("others");
        gad.addToList("x", "other", "others", 0);
        gad.addToList("y", "other", "others", 1);
        assertArrayEquals(new String[]{"x", "y"}, gad.getAll("other", "others"));

        assertEquals(1, gad.setDataAtIndex("B", "item", "items", 1));
        // Index 5 is past the end, and other is not a key of items, so both calls return 0 and
        // leave both lists unchanged.
        assertEquals(0, gad.setDataAtIndex("x", "item", "items", 5));
        assertEquals(0, gad.setDataAtIndex("z", "other", "items", 0));
        assertArrayEquals(new String[]{"x", "y"}, gad.getAll("other", "others"));
        assertArrayEquals(new String[]{"a", "B", "c"}, gad.getAll("item", "items"));
    }
}
