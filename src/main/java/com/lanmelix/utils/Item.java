package com.lanmelix.utils;

/**
 * One row of a file list: the shown name, a size or item count, the change date, the full path
 * and the name of the drawable used as icon.
 */
public class Item implements Comparable<Item> {
	private String name;
	private String data;
	private String date;
	private String path;
	private String image;

	public Item(String name, String data, String date, String path, String image) {
		this.name = name;
		this.data = data;
		this.date = date;
		this.path = path;
		this.image = image;
	}

	public String getName() {
		return name;
	}

	public String getData() {
		return data;
	}

	public String getDate() {
		return date;
	}

	public String getPath() {
		return path;
	}

	public String getImage() {
		return image;
	}

	/**
	 * Items sort by name, ignoring case.
	 */
	public int compareTo(Item o) {
		return this.name.toLowerCase().compareTo(o.getName().toLowerCase());
	}
}
