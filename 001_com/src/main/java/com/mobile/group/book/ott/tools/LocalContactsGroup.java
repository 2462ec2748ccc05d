package com.mobile.group.book.ott.tools;

import java.util.ArrayList;
import java.util.List;

/**
 * One device contact in the contact picker: the contact id, its name, the number it is picked by
 * (the first one found) and all of its numbers.
 */
public class LocalContactsGroup {

	private long id;
	private String name;
	private String number;
	private List<String> numbers = new ArrayList<String>();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public List<String> getNumbers() {
		return numbers;
	}

	public void setNumbers(List<String> numbers) {
		this.numbers = numbers;
	}
}
