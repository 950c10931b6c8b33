package net.ixralia.core.jdbc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Columns {

	private final List<String> names = new ArrayList<>();

	public static Columns create() {
		return new Columns();
	}

	public Columns col(String name) {
		names.add(name);
		return this;
	}

	/**
	 * The column names, comma separated, in the order they were added.
	 */
	public String names() {
		return String.join(", ", names);
	}

	/**
	 * One parameter placeholder per column.
	 */
	public String values() {
		return String.join(", ", Collections.nCopies(names.size(), "?"));
	}

}
