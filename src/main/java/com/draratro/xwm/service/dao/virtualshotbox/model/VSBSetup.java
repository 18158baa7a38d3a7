/*
 * Root of a setup tree: an id, a name and the ordered banks holding the buttons.
 */
package com.draratro.xwm.service.dao.virtualshotbox.model;

import java.util.ArrayList;
import java.util.List;

public class VSBSetup {

	private int id;
	private String name;
	/**
	 * Starts as an empty list so addBank works on a new setup. getBanks returns the live list, not
	 * a copy.
	 */
	private List<VSBBank> banks = new ArrayList<VSBBank>();

	public VSBSetup() {
	}

	public VSBSetup(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<VSBBank> getBanks() {
		return banks;
	}

	public void setBanks(List<VSBBank> banks) {
		this.banks = banks;
	}

	public void addBank(VSBBank bank) {
		banks.add(bank);
	}
}
