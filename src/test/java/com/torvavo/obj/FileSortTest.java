/*
 * Wraps temporary files in FileSort, sorts them with Collections.sort and checks the order of
 * their names in each mode.
 */
package com.torvavo.obj;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSortTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private List<String> sorted(int intMode, File... files) {
		List<FileSort> list = new ArrayList<FileSort>();
		for (File f : files) list.add(new FileSort(f, intMode));
		Collections.sort(list);
		List<String> names = new ArrayList<String>();
		for (FileSort fs : list) names.add(fs.getFile().getName());
		return names;
	}

	private File order(String name, String text) throws Exception {
		File f = tmp.newFile(name);
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	@Test
	public void nameModeSortsByName() throws Exception {
		assertEquals(List.of("a", "b", "c"), sorted(0, tmp.newFile("a"), tmp.newFile("c"), tmp.newFile("b")));
	}

	@Test
	public void reservationModesSortByPickupTime() throws Exception {
		// The fields of an order's text are separated by full-width spaces: order number, day,
		// pickup time and place.
		File late = order("1", "A001　06/01　09:30　台北市");
		File early = order("2", "A002　06/01　08:10　新北市");
		File blank = order("3", "");
		// Mode 1 puts the earlier pickup first and mode 2 the later one, whatever order the files
		// are given in.
		assertEquals(List.of("2", "1"), sorted(1, late, early));
		assertEquals(List.of("1", "2"), sorted(2, early, late));
		// an empty file is not compared
		assertEquals(List.of("3", "2"), sorted(1, blank, early));
	}
}
