/*
 * Builds a case-insensitive directory tree from flat, slash-separated asset paths. Each path is
 * walked part by part, and every directory level gets a TreeMap keyed by its lowercased name.
 * Children therefore list in lowercase-key order, while each Child keeps the original spelling.
 * After construction the maps are frozen into unmodifiable lists, and lookups lowercase the query
 * with Locale.ROOT.
 */
package com.cynoria.mkxpz;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** Case-insensitive, immutable directory listing built from a flat list of asset paths. */
public final class WebAssetIndex {
	/**
	 * Keyed by the lowercased, slash-joined directory path, with "" for the root.
	 */
	private final Map<String, List<Child>> directories = new HashMap<>();

	public WebAssetIndex(Collection<String> paths) {
		Map<String, TreeMap<String, Child>> builder = new HashMap<>();
		// The root is created up front so top-level parts always find a parent map.
		builder.put("", new TreeMap<>());
		for (String path : paths) {
			String[] parts = path.split("/");
			String parent = "";
			for (int i = 0; i < parts.length; i++) {
				// Every part but the last is a directory. For example, "Graphics/Pictures/a.png"
				// yields directories graphics and graphics/pictures, then the file a.png.
				boolean directory = i < parts.length - 1;
				String key = parts[i].toLowerCase(Locale.ROOT);
				TreeMap<String, Child> children = builder.get(parent);
				Child current = children.get(key);
				// A directory entry is added once; a file entry replaces whatever was there.
				if (current == null || !directory) children.put(key, new Child(parts[i], directory));
				parent = parent.isEmpty() ? key : parent + "/" + key;
				// Creates the child map now so the next part's builder.get(parent) finds it.
				if (directory) builder.computeIfAbsent(parent, ignored -> new TreeMap<>());
			}
		}
		for (Map.Entry<String, TreeMap<String, Child>> entry : builder.entrySet())
			directories.put(entry.getKey(), Collections.unmodifiableList(
				new ArrayList<>(entry.getValue().values())));
	}

	/**
	 * True only for paths that appeared as a directory part; a path seen only as a file has no
	 * map.
	 */
	public boolean isDirectory(String path) {
		return directories.containsKey(path.toLowerCase(Locale.ROOT));
	}

	public List<Child> children(String directory) {
		List<Child> children = directories.get(directory.toLowerCase(Locale.ROOT));
		// Unknown directories yield an empty list, never null.
		return children == null ? Collections.emptyList() : children;
	}

	public static final class Child {
		public final String name;
		public final boolean directory;

		Child(String name, boolean directory) {
			this.name = name;
			this.directory = directory;
		}
	}
}
