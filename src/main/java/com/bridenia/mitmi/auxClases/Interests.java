/*
 * A serialisable record of one interest: its id, its name, and whether the user has chosen it.
 */
package com.bridenia.mitmi.auxClases;

import java.io.Serializable;

/** An interest (a global channel) that the user can select. */
public class Interests implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String nombre;
	/**
	 * This is false until setSelected is called, because a new object starts with the boolean
	 * default.
	 */
	private boolean selected;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
